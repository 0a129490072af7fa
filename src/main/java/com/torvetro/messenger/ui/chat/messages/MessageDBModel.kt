/*
 * Holds one chat message as stored locally, with nullable links to the notification, guardian,
 * author and linked message it relates to.
 */
package com.torvetro.messenger.ui.chat.messages

import java.util.Date

/**
 * Defaults give createdAt and updatedAt the construction time, id and channelId zero, and both
 * flags false; type, id and notSent are var so they can change after creation.
 */
data class MessageDBModel(

        val authorId: Long? = null,
        val phoneNumber: String? = null,
        val createdAt: Date = Date(),
        val language: String? = null,
        val schoolNotificationId: Long? = null,
        var type: String? = null,
        val studentGuardianNotificationId: Long? = null,
        val index: Int? = null,
        val linkedMessageId: Long? = null,
        val sms: Boolean? = null,
        var id: Long = 0L,
        val bulkMessage: Boolean? = null,
        val classroomNotificationId: Long? = null,
        val updatedAt: Date = Date(),
        val guardianId: Long? = null,
        val translatedMessage: String? = null,
        val message: String = "",
        val channelId : Long = 0L,
        val languageId: String? = null,
        val waitingForApproval: Boolean = false,
        var notSent: Boolean = false)
