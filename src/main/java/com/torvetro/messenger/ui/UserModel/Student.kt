/*
 * Defines the ObjectBox entity for a student parsed by Gson, tying it to many ParentModel records
 * through parents, the side that ParentModel.studentRelation's backlink reads.
 */
package com.torvetro.messenger.ui.UserModel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.objectbox.BoxStore
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.annotation.Unique
import io.objectbox.relation.ToMany

/**
 * Only dbId has a default, so every other field must be passed when constructing a Student.
 */
@Entity
data class Student(
    @Id
    var dbId: Long = 0,

    @Unique
    @SerializedName("id")
    @Expose
    val id: String,


    var parents: ToMany<ParentModel>,

    @SerializedName("last_name")
    @Expose
    val lastName: String,

    @SerializedName("first_name")
    @Expose
    val firstName: String) {

    // Set by the cursor, as no ObjectBox byte-code transformer runs on this build
    @JvmField @Transient var __boxStore: BoxStore? = null
}
