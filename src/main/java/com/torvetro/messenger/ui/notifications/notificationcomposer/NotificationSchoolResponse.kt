/*
 * Response wrapper exposing a single posted notification as its notifications property.
 */
package com.torvetro.messenger.ui.notifications.notificationcomposer

import com.torvetro.messenger.ui.main.notifications.NotificationPostedModel

data class NotificationSchoolResponse(
    val notifications: NotificationPostedModel
)
