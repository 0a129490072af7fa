/*
 * One page of API channels plus its page number, which may be null.
 */
package com.torvetro.messenger.ui.main.channels

import com.torvetro.messenger.ui.main.channels.apimodel.ChannelAPIModel

data class ChannelsResponse (
        val results: ArrayList<ChannelAPIModel>,
        val page: Int?
)
