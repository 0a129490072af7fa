/*
 * Models one message recipient; the init block runs after every constructor and derives the final
 * id and type from the given fields.
 */
package com.torvetro.messenger.ui.chat.recipientsearch

import com.google.gson.annotations.SerializedName

data class RecipientModel(
        var userId: Long = 0,
        var guardianId: Long?,
        var typeEnum: RecipientType = RecipientType.GUARDIAN,
        @SerializedName("type") val typeString: String? = null,
        var registered: Boolean = true,
        var schoolId: String?,
        var districtId: String?,
        var firstName: String = "",
        var lastName: String = "",
        var phoneNumber: Long?,
        var userSms: Boolean = false,
        var userPhoneNumberVerified: Boolean = false,
        var isSelected: Boolean = false,
        var students: ArrayList<StudentGuardianModel>?

) {

    /**
     * Defaults give registered false and no guardian id, so init keeps userId 0 and sets GUARDIAN.
     */
    constructor() : this(0L, null, RecipientType.GUARDIAN, null, false, "", "", "", "", 0L, false, false, false, null)

    /**
     * An unknown type string makes valueOf throw, and any typeEnum passed in is always replaced.
     */
    init {
        // Recipients without a user id are keyed by their negated guardian id
        if (userId == 0L && guardianId != null) {
            // For example, guardianId 42 with userId 0 yields userId -42.
            userId = -1L * guardianId!!
        }
        // Unregistered guardians are contacts; otherwise the type comes from the serialized string
        typeEnum = if (!registered && guardianId != null) RecipientType.CONTACT
            else RecipientType.valueOf(typeString?.toUpperCase() ?: "GUARDIAN")
    }

    enum class  RecipientType {
        GUARDIAN, SCHOOLADMIN, TEACHER, CONTACT
    }
}
