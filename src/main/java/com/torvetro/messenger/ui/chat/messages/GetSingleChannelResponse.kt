/*
 * Wraps the channel returned when a single channel is fetched.
 */
package com.torvetro.messenger.ui.chat.messages

import com.torvetro.messenger.ui.main.channels.apimodel.ChannelAPIModel

data class GetSingleChannelResponse (
    val channel: ChannelAPIModel
)
