/*
 * Declares an ObjectBox entity for a posted notification, storing its sender, message, status and
 * retry count with creation and update times; an id of 0 lets ObjectBox assign one.
 */
package com.torvetro.messenger.ui.main.notifications

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import java.util.Date

@Entity
data class NotificationPostedModel (

        @Id
        var id: Long = 0,
        var districtId: String,
        var schoolId: String,
        var senderId: String,
        var message: String?,
        var sms: Boolean?,
        var status: String?,
        var retryCount: Int,
        var createdAt: Date?,
        var updatedAt: Date?,
        var classroomId: String?,
        var studentId: String?
)
