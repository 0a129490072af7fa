/*
 * Response to postMessage, wrapping the message as a MessageDBModel.
 */
package com.torvetro.messenger.ui.chat.messages

data class PostMessageResponse(
    val message: MessageDBModel
)
