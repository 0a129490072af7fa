/*
 * Message record tied to a channel by channelId; every property has a default, so it can be built
 * with no arguments.
 */
package com.torvetro.messenger.ui.main.channels.dbmodel

import java.util.Date

data class LastMessageModel(
    var id: Long = 0,
    val authorId: Long? = null,
    val phoneNumber: String? = null,
    val createdAt: Date = Date(),
    val language: String? = null,
    val schoolNotificationId: Int? = null,
    val type: String? = null,
    val studentGuardianNotificationId: Int? = null,
    val index: Int? = null,
    val linkedMessageId: Int? = null,
    val sms: Boolean? = null,
    val bulkMessage: Boolean? = null,
    val classroomNotificationId: Int? = null,
    val updatedAt: Date = Date(),
    val guardianId: Int? = null,
    val translatedMessage: String? = null,
    val message: String = "",
    val channelId: Long = 0
)
