/*
 * Wrapper holding a mutable ArrayList of NotifRecipientModel results.
 */
package com.torvetro.messenger.ui.notifications.recipientsearch

data class NotifRecipientResponse(val results: ArrayList<NotifRecipientModel>)
