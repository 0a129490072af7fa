/*
 * Carries one page of messages with total, page and count figures.
 */
package com.torvetro.messenger.ui.chat.messages

import java.util.ArrayList

data class MessagesResponse (
        val results : ArrayList<MessageAPIModel>,
        val total: Long,
        val page : Int,
        val count : Int
)
