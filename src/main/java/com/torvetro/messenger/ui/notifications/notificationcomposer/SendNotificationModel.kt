/*
 * Mutable pair of a recipient id and message text, with data-class equality and copy.
 */
package com.torvetro.messenger.ui.notifications.notificationcomposer

data class SendNotificationModel(var recipientId: String, var message: String)
