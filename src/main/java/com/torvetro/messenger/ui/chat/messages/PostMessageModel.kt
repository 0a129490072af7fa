/*
 * Body sent by postMessage: channel id, message text and type.
 */
package com.torvetro.messenger.ui.chat.messages

data class PostMessageModel(
    val channelId: Long,
    val message: String,
    val type: String
)
