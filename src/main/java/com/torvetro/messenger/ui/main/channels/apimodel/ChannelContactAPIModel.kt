/*
 * Channel contact that converts to a ChannelUserModel marked isContact. The id is negated in the
 * stored user.
 */
package com.torvetro.messenger.ui.main.channels.apimodel

import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelUserModel

data class ChannelContactAPIModel(
    val disabled: Boolean = false,
    val districtId: String?,
    val firstName: String?,
    val homeLanguageCode: String?,
    val id: Long,
    val lastName: String?,
    val phoneNumber: String?,
    val relation: String?,
    val schoolId: String = "",
    val studentId: String = ""
) {
    /**
     * The id is negated: 42 becomes -42, and 0 stays 0. phoneNumber, relation, homeLanguageCode
     * and studentId are dropped.
     */
    fun convertForDB(): ChannelUserModel {
        // The disabled flag from the API is not copied.
        return ChannelUserModel(
            id = id * -1,
            firstName = firstName,
            lastName = lastName,
            districtId = districtId,
            schoolId = schoolId,
            isContact = true
        )
    }
}
