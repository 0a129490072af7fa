/*
 * Holds a student's optional last name, first name and id, all mutable.
 */
package com.torvetro.messenger.ui.notifications.recipientsearch

data class NotifStudentGuardianModel(
    var lastName: String?,
    var firstName: String?,
    var studentId: String?
)
