package com.torvetro.messenger.ui.UserModel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.objectbox.BoxStore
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
     * Filled from TeacherModel.classrooms; edit that side, not this one. It and __boxStore are set
     * up here, as no ObjectBox byte-code transformer runs on this build.
     */
    @Backlink(to = "classrooms")
    @JvmField var teachers: ToMany<TeacherModel> = ToMany(this, Classroom_.teachers)

    @JvmField @Transient var __boxStore: BoxStore? = null

}
