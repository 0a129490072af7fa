/*
 * Wraps a single mutable ChannelAPIModel in a data class with value equality.
 */
package com.torvetro.messenger.network.socket

import com.torvetro.messenger.ui.main.channels.apimodel.ChannelAPIModel

data class ChannelSocketModel(
    var channel: ChannelAPIModel
)
