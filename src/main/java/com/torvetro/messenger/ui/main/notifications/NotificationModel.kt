/*
 * Declares an ObjectBox entity for a notification record, keyed by a Long id that starts at 0 so
 * ObjectBox assigns one on insert. Parent and teacher links are ToMany relations built from the
 * generated NotificationModel_ property info. The companion holds string keys named after the ids,
 * type and message.
 */
package com.torvetro.messenger.ui.main.notifications

import com.torvetro.messenger.ui.UserModel.ParentModel
import com.torvetro.messenger.ui.UserModel.TeacherModel
import io.objectbox.BoxStore
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.relation.ToMany
import java.util.Date

@Entity
data class NotificationModel (

        @Id var notificationId: Long = 0,
        var notificationType: String,
        var districtId: String,
        var schoolId: String,
        var authorId: String,
        var message: String?,
        var sms: Boolean?,
        var createdAt: Date?,
        var classroomId: String?,
        var studentId: String?,
        var recipientLabel: String,
        var sameNotificationIdsStr: String,
        var pendingNotification: Boolean,
        var recipientsSelected: String?,
        var unsentNotification: Boolean
){

    /**
     * Relations and __boxStore are set up here, as no ObjectBox byte-code transformer runs on this
     * build.
     */
    @JvmField var parents: ToMany<ParentModel> = ToMany(this, NotificationModel_.parents)
    @JvmField var teachers: ToMany<TeacherModel> = ToMany(this, NotificationModel_.teachers)
    @JvmField @Transient var __boxStore: BoxStore? = null

    companion object {
        const val NOTIFICATION_IDs = "notificationIds"
        const val NOTIFICATION_TYPE = "notificationType"
        const val NOTIFICATION_MESSAGE = "message"
    }

    /**
     * ObjectBox needs a no-argument constructor; this one sets createdAt to the current time, both
     * flags to false and the other strings empty.
     */
    constructor(): this(0, "", "", "", "", null, null,
            Date(), "", "", "", "", false, null, false)

}
