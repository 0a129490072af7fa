/*
 * Pairs a channel type string with the mutable list of recipients to add.
 */
package com.torvetro.messenger.ui.chat.recipientsearch

data class NewChannelModel(var type: String, var recipients: ArrayList<NewChannelRecipientModel>)
