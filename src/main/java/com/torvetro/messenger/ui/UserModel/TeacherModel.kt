package com.torvetro.messenger.ui.UserModel

import io.objectbox.BoxStore
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.annotation.Relation
import io.objectbox.relation.ToMany

/**
 * ObjectBox entity. An id of 0 marks a new object, and the store assigns the real id when it is
 * first put.
 */
@Entity
data class TeacherModel(
    //ObjectBox
    @Id var id:Long = 0,
        override var userId: Long = 0,

        //Backend Data
        override val type: String = "",
        override val firstName: String = "",
        override val lastName: String = "",
        val teacher: Boolean = false,
        val schoolAdmin: Boolean = false,

        //Include the relation for passing teacher models around.
        //Also, when editing a teacher, you'll want all the initially related objects
        @Transient @Relation(targetField = "teacher") val classrooms: List<Classroom> = arrayListOf()
) : UserModel {

        /**
         * Holds the persisted classroom links. It and __boxStore are set up here, as no ObjectBox
         * byte-code transformer runs on this build.
         */
        @JvmField var classroomRelation: ToMany<Classroom> = ToMany(this, TeacherModel_.classroomRelation)

        @JvmField @Transient var __boxStore: BoxStore? = null
}
