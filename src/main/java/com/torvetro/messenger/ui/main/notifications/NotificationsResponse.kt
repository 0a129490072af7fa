/*
 * Holds one page of notifications and a page number that may be null.
 */
package com.torvetro.messenger.ui.main.notifications

data class NotificationsResponse(
    val results: List<NotificationModel>,
    val page: Int?
)
