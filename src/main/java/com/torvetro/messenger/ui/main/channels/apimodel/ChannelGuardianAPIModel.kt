package com.torvetro.messenger.ui.main.channels.apimodel

import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelUserModel

import java.util.ArrayList

data class ChannelGuardianAPIModel(
    var firstName: String = "",
    var guardianId: Long = 0,
    var lastName: String = "",
    var phoneNumber: String = "",
    var smsOptOut: Boolean = false,
    var students: ArrayList<Student> = arrayListOf()
) {
    /**
     * Guardians become pseudo users keyed by the negated guardianId, e.g. 7 becomes -7.
     */
    fun convertForDB(): ChannelUserModel {
        // The smsOptOut and students values are not copied; the stored user gets an empty student
        // list.
        return ChannelUserModel(
            id = guardianId * -1,
            firstName = firstName,
            lastName = lastName,
            districtId = "",
            schoolId = "",
            isContact = true,
            students = arrayListOf()
        )
    }
}
