/*
 * Sorts filtered channels newest last message first by comparing right to left; a null timestamp
 * on the right channel throws NullPointerException.
 */
package com.torvetro.messenger.ui.main.channels

import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelModel

import java.util.Comparator

internal object FilterChannelBoxQueryComparator : Comparator<ChannelModel> {
    override fun compare(modelLeft: ChannelModel, modelRight: ChannelModel): Int {
        return (modelRight.lastMessageTimestamp ?: throw NullPointerException        ()).compareTo(modelLeft.lastMessageTimestamp)
    }
}
