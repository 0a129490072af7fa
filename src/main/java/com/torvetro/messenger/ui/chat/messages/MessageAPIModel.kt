/*
 * Holds a chat message as received from the API and turns it into the database model, rewriting
 * authorId on this instance first when it is missing.
 */
package com.torvetro.messenger.ui.chat.messages

import java.util.Date

/**
 * authorId is the only mutable field, which lets convertForDB fill it in.
 */
data class MessageAPIModel(
    val id: Long,
    val index: Int?,
    val channelId: Long,
    var authorId: Long?,
    val message: String,
    val type: String?,
    val translatedMessage: String?,
    val language: String?,
    val createdAt: Date,
    val updatedAt: Date,
    val guardianId: Long?,
    val phoneNumber: String?,
    val bulkMessage: Boolean,
    val sms: Boolean,
    val linkedMessageId: Long?,
    val studentGuardianNotificationId: Long?,
    val classroomNotificationId: Long?,
    val schoolNotificationId: Long?
) {
    fun convertForDB(): MessageDBModel {
        // Messages without an author are stored under the negated guardian id
        if (authorId == null && guardianId != null) {
            // For example, guardianId 42 with no author gives -42. The change stays on this
            // object, so later reads and repeated calls see -42.
            authorId = guardianId * -1
        }
        // language fills both language and languageId.
        return MessageDBModel(
            authorId = authorId,
            phoneNumber = phoneNumber,
            createdAt = createdAt,
            language = language,
            schoolNotificationId = schoolNotificationId,
            type = type,
            studentGuardianNotificationId = studentGuardianNotificationId,
            index = index,
            linkedMessageId = linkedMessageId,
            sms = sms,
            id = id,
            bulkMessage = bulkMessage,
            classroomNotificationId = classroomNotificationId,
            updatedAt = updatedAt,
            guardianId = guardianId,
            translatedMessage = translatedMessage,
            message = message,
            channelId = channelId,
            languageId = language
        )
    }
}
