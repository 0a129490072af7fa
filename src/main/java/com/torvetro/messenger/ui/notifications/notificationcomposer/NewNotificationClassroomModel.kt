/*
 * Request body naming a message, SMS flag and target classroom ids.
 */
package com.torvetro.messenger.ui.notifications.notificationcomposer

data class NewNotificationClassroomModel(var message: String, var sms: Boolean, var classroomIds: ArrayList<String>)
