/*
 * Mutable channel record whose fields all have defaults. convertForDB copies part of it into a
 * ChannelModel for storage. The district, school and classroom ids, the users, userIds, contacts
 * and guardians lists, and the hasNewMessages flag are not copied.
 */
package com.torvetro.messenger.ui.main.channels.apimodel

import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelModel
import com.torvetro.messenger.ui.main.channels.dbmodel.LastMessageModel

import java.util.ArrayList
import java.util.Date

class ChannelAPIModel {
    var id: Long = 0
    var ownerId: Long? = 0
    var districtId: String? = ""
    var schoolId: String? = ""
    var classroomId: String? = ""
    var userId: Long? = 0
    var contactId: String? = ""
    var guardian: Boolean = false
    var direct: Boolean = false
    var type: String? = ""
    var group: Boolean = false
    /**
     * Defaults to the time the object is constructed.
     */
    var lastMessageTimestamp: Date = Date()
    var sms: Boolean = false
    var lastMessage: LastMessageModel? = null

    var studentId: String? = ""
    var studentNames: String = ""
    var guardianNames: String = ""
    var title: String? = ""
    var createdAt: Date? = null
    var updatedAt: Date? = null
    var userGuardianId: Long = 0
    var unreadMessageCount: Int = 0

    var users: ArrayList<ChannelUserAPIModel> = arrayListOf()
    var userIds: ArrayList<Long> = arrayListOf()

    /**
     * convertForDB ignores this field and derives the stored flag from unreadMessageCount instead.
     */
    var hasNewMessages: Boolean = false

    var contacts: ArrayList<ChannelContactAPIModel> = arrayListOf()
    var guardians: ArrayList<ChannelGuardianAPIModel> = arrayListOf()


    /**
     * Arguments are positional, so their order must match the ChannelModel constructor.
     * lastMessage becomes its message text, or null when absent. The new-messages flag is
     * unreadMessageCount != 0: 3 gives true, 0 gives false. The last argument is always an empty
     * list.
     */
    fun convertForDB(): ChannelModel {
        return ChannelModel(id,
            ownerId,
            userId,
            contactId,
            guardian,
            direct,
            type,
            group,
            createdAt,
            updatedAt,
            lastMessageTimestamp,
            sms,
            lastMessage?.message,
            userGuardianId,
            studentId,
            studentNames,
            guardianNames,
            title,
            unreadMessageCount != 0,
            unreadMessageCount,
            arrayListOf()
        )
    }
}
