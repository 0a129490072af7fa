/*
 * One recipient entry: nullable user and guardian ids plus a type string.
 */
package com.torvetro.messenger.ui.chat.recipientsearch

data class NewChannelRecipientModel(var userId:Long?,var guardianId:Long?, var type:String)
