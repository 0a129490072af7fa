/*
 * Tells ChatKit's MessageHolders which messages use the notification layout. A message matches
 * only for the NOTIFICATION type and only when it is a guardian or classroom notification.
 */
package com.torvetro.messenger.ui.chat.messages

import com.stfalcon.chatkit.messages.MessageHolders

class NotificationContentChecker : MessageHolders.ContentChecker<MessageDisplayModel> {

    override fun hasContentFor(message: MessageDisplayModel, type: Byte): Boolean {
        return type == NOTIFICATION
                && (message.guardianNotification
                || message.classroomNotification)
    }

    companion object {

        /**
         * The content type id checked in hasContentFor; any other type returns false.
         */
        const val NOTIFICATION: Byte = 1
    }
}
