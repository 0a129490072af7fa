package com.torvetro.messenger.ui.UserModel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.objectbox.annotation.Backlink
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.annotation.Unique
import io.objectbox.relation.ToMany

/**
 * dbId is the local ObjectBox key; id is the server key, unique, so a second row with the same id
 * is rejected.
 */
@Entity
data class Classroom(
    @Id
    var dbId: Long = 0,
    @Unique
    @SerializedName("id")
    @Expose
    val id: String = "",
    @SerializedName("title")
    @Expose
    val title: String = "") {

    /**
     * Filled from TeacherModel.classrooms; edit that side, not this one.
     */
    @Backlink(to = "classrooms")
    lateinit var teachers: ToMany<TeacherModel>

}
