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
         * Holds the persisted classroom links. It is lateinit, so reading it before the box or the
         * test code sets it throws.
         */
        lateinit var classroomRelation: ToMany<Classroom>

        @Transient private lateinit var __boxStore: BoxStore
}
