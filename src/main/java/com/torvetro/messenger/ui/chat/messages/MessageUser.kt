package com.torvetro.messenger.ui.chat.messages

import com.torvetro.messenger.views.ChannelListAvatar
import com.stfalcon.chatkit.commons.models.IUser

/**
 * Sender shown beside a message; getId returns the numeric id as text, so 7 becomes "7".
 */
class MessageUser(
        val username: String,
        // Exposed to Java as getId_2 so it does not clash with IUser.getId()
        @get:JvmName("getId_2") val numericId: Long,
        val userType: ChannelListAvatar.UserType,
        val avatarIndex: String = "drawable"

) : IUser {
    /**
     * Returns avatarIndex unchanged, which is "drawable" unless the caller passes another value.
     */
    override fun getAvatar(): String {
        return avatarIndex
    }

    override fun getName(): String {
        return username
    }

    override fun getId(): String {
        return "$numericId"
    }
}
