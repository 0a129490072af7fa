/*
 * Request body bundling per-guardian notifications with one shared SMS flag.
 */
package com.torvetro.messenger.ui.notifications.notificationcomposer

data class NewNotificationGuardianModel(var notifications: ArrayList<SendNotificationModel>, var sms: Boolean)
