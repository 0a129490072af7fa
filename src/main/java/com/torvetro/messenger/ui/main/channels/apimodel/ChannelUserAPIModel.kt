/*
 * Holds one user record with role flags and school, classroom and student identifiers, and turns
 * it into the stored channel user model through convertForDB.
 */
package com.torvetro.messenger.ui.main.channels.apimodel

import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelUserModel
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifRecipientModel

data class ChannelUserAPIModel(
    var userId: Long = 0,
    var id: Long = 0,
    var firstName: String = "",
    var lastName: String = "",
    var username: String = "",
    var schoolAdmin: Boolean = false,
    var districtAdmin: Boolean = false,
    var teacher: Boolean = false,
    var parent: Boolean = false,
    var student: Boolean = false,
    var districtId: String?,
    var schoolId: String?,
    var classroomIds: ArrayList<String>?,
    var studentIds: ArrayList<String>?,
    var teacherId: String?,
    var students: ArrayList<NotifRecipientModel> = arrayListOf()
    ) {
    fun convertForDB(): ChannelUserModel {
        // A userId of 0 counts as absent, so id is used instead: userId 0 with id 42 yields 42,
        // while userId 7 yields 7.
        val uid = if (userId == 0L)
            id
        else
            userId
        // Arguments are positional, so their order must match the model's constructor; a literal
        // false sits between schoolId and classroomIds.
        return ChannelUserModel(
            uid, firstName, lastName, username, schoolAdmin, districtAdmin, teacher, parent, student, districtId, schoolId,
            false, classroomIds, studentIds, teacherId, students
        )
    }
}
