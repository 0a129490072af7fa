/*
 * Shows one sent notification. The message and recipient type come straight from the launching
 * intent, while the per-recipient rows are fetched by the presenter from the id list in that
 * intent. onCreate asks the presenter to load every id. The presenter then calls
 * onNotificationsLoadingFinished with the loaded models, which are turned into NotifRecipientModel
 * rows for NotificationDetailsAdapter. onStart gives the presenter the view reference that its
 * response callbacks use.
 */
package com.torvetro.messenger.ui.notificationdetails

import android.os.Bundle
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import com.torvetro.messenger.R
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.main.notifications.NotificationModel
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifRecipientModel
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifStudentGuardianModel
import com.torvetro.messenger.utils.Utils
import kotlinx.android.synthetic.main.activity_notification_details.*
import org.koin.android.ext.android.inject

class NotificationDetailsActivity : NotificationDetailsContract.View() {


    /**
     * Koin's inject delegate resolves this lazily on first access, which here is the
     * getNotifications call in onCreate.
     */
    override val presenter: NotificationDetailsContract.Presenter by inject()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_details)

        setSupportActionBar(toolbar)

        supportActionBar?.title = getString(R.string.notification_details_activity_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // All three extras are read as strings. notificationType also picks which endpoint the
        // presenter calls and how each row is built in getRecipientsFromNotificationsList.
        val notificationIds = intent.getStringExtra("notificationIds")
        val notificationType = intent.getStringExtra("notificationType")
        val message = intent.getStringExtra("message")

        recipient_type_content.text = notificationType
        message_content.text = message

        val notifIdsList = Utils.extractNotificationIds(notificationIds)

        presenter.getNotifications(notifIdsList, notificationType)

        // The count is the number of requested ids, known before any response arrives, not the
        // number of rows later shown.
        recipients_label.text =
                String.format(getString(R.string.notification_details_recipients_label), notifIdsList.size)
    }

    /**
     * Runs once the presenter has fetched every id, and replaces the adapter with a new one each
     * time instead of updating the existing one.
     */
    override fun onNotificationsLoadingFinished(notificationsList: ArrayList<NotificationModel>) {
        val recipientsList = this.getRecipientsFromNotificationsList(notificationsList)

        recyclerRecipients.adapter = NotificationDetailsAdapter(recipientsList)
        recyclerRecipients.layoutManager = LinearLayoutManager(this)

    }


    /**
     * Maps each loaded notification to one NotifRecipientModel in the same order. The list is
     * typed Any because the adapter also renders NotifClassroomModel items.
     */
    private fun getRecipientsFromNotificationsList(notificationsList: ArrayList<NotificationModel>): ArrayList<Any>{
        val recipientsList = arrayListOf<Any>()
        for(notification in notificationsList) {
            val recipientNames = getRecipientNames(notification)
            val recipientModel = when {
                // Student/guardian rows read two name parts; a part the label lacks (no "Guardians of "
                // prefix, or a one-word name) is left empty.
                notification.notificationType == "studentGuardianNotification" -> NotifRecipientModel(
                    notification.studentId,
                    recipientNames.getOrElse(0) { "" }, recipientNames.getOrElse(1) { "" },
                    notification.schoolId, notification.districtId,
                    false, arrayListOf<NotifStudentGuardianModel>()
                )
                // Classroom rows put the label and classroom id together in the first-name slot
                // and leave the last name empty; for example, label "Math" with id "12" gives
                // "Math (12)".
                notification.notificationType == "classroomNotification" -> NotifRecipientModel(
                    notification.schoolId,
                    "${notification.recipientLabel} (${notification.classroomId})",
                    "",
                    notification.schoolId, notification.districtId,
                    false, arrayListOf<NotifStudentGuardianModel>()
                )
                // School rows take the school name currently stored in UserPrefs rather than
                // anything carried by the notification.
                notification.notificationType == "schoolNotification" -> NotifRecipientModel(
                    notification.schoolId,
                    UserPrefs.currentSchoolName, "",
                    notification.schoolId, notification.districtId,
                    false, arrayListOf<NotifStudentGuardianModel>()
                )
                else -> NotifRecipientModel("", "", "", "", "", false, arrayListOf<NotifStudentGuardianModel>())
            }
            recipientsList.add(recipientModel)
        }

        return recipientsList
    }


    /**
     * Labels without the case-sensitive "Guardians of" text give an empty list, which the
     * student/guardian branch turns into two empty name parts.
     */
    private fun getRecipientNames(notification: NotificationModel): List<String> {
        return if (notification.recipientLabel.contains("Guardians of", false)) {
            // skip the "Guardians of " prefix, leaving first and last name
            val recipientName = notification.recipientLabel.substring(13)
            // "Guardians of Ana Lee" gives ["Ana", "Lee"], "Guardians of Mary Ann Lee" gives
            // ["Mary", "Ann Lee"]; a one-word name gives a single element.
            recipientName.split(" ", limit = 2)
        } else {
            arrayListOf()
        }
    }


    override fun onStart() {
        super.onStart()
        // The presenter's view is lateinit, so it must be assigned before any response callback
        // reaches it; assigning it on every start keeps it pointing at this instance.
        presenter.view = this
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar up arrow acts like back, and the event is still passed on to super
        // afterwards.
        if(item != null && item.itemId == android.R.id.home)
            onBackPressed()

        return super.onOptionsItemSelected(item)
    }
}
