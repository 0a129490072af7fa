package com.torvetro.messenger.ui.main.channels.dbmodel

import io.objectbox.BoxStore
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.relation.ToMany
import java.util.Date

/**
 * Stored conversation. users is the persisted member relation; usersArray is not stored and holds
 * the members of channels that are only shown, such as search results.
 */
@Entity
data class ChannelModel(
    @Id var id: Long = 0,
    var ownerId: Long? = null,
    var userId: Long? = null,
    var contactId: String? = null,
    var guardian: Boolean = false,
    var direct: Boolean = false,
    var type: String? = null,
    var group: Boolean = false,
    var createdAt: Date? = null,
    var updatedAt: Date? = null,
    var lastMessageTimestamp: Date? = null,
    var sms: Boolean = false,
    var lastMessageContent: String? = null,
    var userGuardianId: Long = 0,
    var studentId: String? = null,
    var studentNames: String = "",
    var guardianNames: String = "",
    var title: String? = null,
    var hasNewMessages: Boolean = false,
    var unreadMessageCount: Int = 0,
    @Transient var usersArray: ArrayList<ChannelUserModel> = arrayListOf()
) {
    // Set up here and through __boxStore, as no ObjectBox byte-code transformer runs on this build
    @JvmField var users: ToMany<ChannelUserModel> = ToMany(this, ChannelModel_.users)
    @JvmField @Transient var __boxStore: BoxStore? = null
}
