/*
 * Read state for one channel; all three fields are nullable and start at 0.
 */
package com.torvetro.messenger.ui.main.channels.apimodel

class ChannelMessageReadAPIModel {
    var channelId: Long? = 0
    var lastReadMessageId: Long? = 0
    var unreadMessageCount: Int? = 0
}
