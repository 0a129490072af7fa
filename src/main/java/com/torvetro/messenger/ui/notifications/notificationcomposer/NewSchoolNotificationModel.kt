/*
 * School-wide notification request: message text plus whether to send SMS.
 */
package com.torvetro.messenger.ui.notifications.notificationcomposer

data class NewSchoolNotificationModel(
    val message: String,
    val sms: Boolean
)
