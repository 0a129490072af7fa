/*
 * Adapts one message to the chat list's IMessage contract, keeping the numeric id beside the
 * string form the list library asks for.
 */
package com.torvetro.messenger.ui.chat.messages

import com.stfalcon.chatkit.commons.models.IMessage
import com.stfalcon.chatkit.commons.models.IUser
import com.stfalcon.chatkit.commons.models.MessageContentType

import java.util.Date

/**
 * waitingForApproval and notSent are var, so a message already shown can change state in place.
 */
class MessageDisplayModel(
        // Exposed to Java as getId_2 so it does not clash with IMessage.getId()
        @get:JvmName("getId_2") val numericId: Long,
        val createdDate: Date,
        val userObj: MessageUser,
        val message: String,
        var waitingForApproval: Boolean,
        var notSent: Boolean,
        val guardianNotification: Boolean,
        val classroomNotification: Boolean


) : IMessage, MessageContentType {
    /**
     * Turns numericId into its decimal string, so 42 becomes "42".
     */
    override fun getId(): String {
        return "" + numericId
    }

    override fun getCreatedAt(): Date {
        return createdDate

    }

    override fun getUser(): IUser {
        return userObj
    }

    override fun getText(): String {
        return message
    }


    /**
     * Equality rests on numericId alone, so two instances with the same numericId match even if
     * text, flags or author differ.
     */
    override fun equals(other: Any?): Boolean {
        return other is MessageDisplayModel && other.numericId == numericId
    }

}
