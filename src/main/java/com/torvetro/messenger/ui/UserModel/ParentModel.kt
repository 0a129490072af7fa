package com.torvetro.messenger.ui.UserModel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.objectbox.BoxStore
import io.objectbox.annotation.Backlink
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.relation.ToMany

/**
 * id is the local ObjectBox key, separate from userId. Only fields marked with Expose map to JSON
 * keys; userId, type and the names here carry no SerializedName.
 */
@Entity
data class ParentModel(
    @Id
    var id: Long = 0,
    override var userId: Long = 0,
    override val type: String = "",
    override val lastName: String = "",
    override val firstName: String = "",

    @SerializedName("students")
    @Expose
    val students: List<Student> = ArrayList<Student>(),

    @SerializedName("phone_number")
    @Expose
    val phoneNumber: String? = "",

    @SerializedName("parent")
    @Expose
    val parent: Boolean = false,

    @SerializedName("user_sms")
    @Expose
    val userSMS: Boolean = false,

    @SerializedName("registered")
    @Expose
    val registered: Boolean = false,

    @SerializedName("sms_opt_out")
    @Expose
    val smsOptOut: Boolean = false,

    @SerializedName("phone_number_verified")
    @Expose
    val userPhoneNumberVerified: Boolean = false)

 : UserModel {

    /**
     * Filled from Student.parents, so linking a parent means adding it to the student's parents.
     * The students list is separate data from the JSON field and is not kept in step with this
     * relation. It and __boxStore are set up here, as no ObjectBox byte-code transformer runs on
     * this build.
     */
    @Backlink(to = "parents")
    @JvmField var studentRelation: ToMany<Student> = ToMany(this, ParentModel_.studentRelation)

    @JvmField @Transient var __boxStore: BoxStore? = null


}
