/*
 * Sends a composed notification to selected classrooms, the whole school or the guardians of
 * selected students, and keeps a local copy of it in an ObjectBox box. Each send method first
 * rejects empty text with a toast. It then builds a request payload and stores a pending
 * placeholder through storePendingNotification. It enqueues the network call and finishes the
 * hosting activity without waiting for the reply. On success, updateNotificationInBox swaps the
 * placeholder for the server's notifications in one transaction. On any failure,
 * changeNotificationToUnsentAndNotify flags the placeholder as unsent and posts a system
 * notification, which needs the context that requestAdapter captures.
 */
package com.torvetro.messenger.ui.notifications.notificationcomposer

import android.content.Context
import android.widget.Toast

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.torvetro.messenger.MessengerApp
import com.torvetro.messenger.R
import com.torvetro.messenger.network.IOCall
import com.torvetro.messenger.network.IOCallback
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.app.BasePresenter
import com.torvetro.messenger.ui.main.notifications.NotificationModel
import com.torvetro.messenger.ui.main.notifications.NotificationModel_
import com.torvetro.messenger.ui.main.notifications.NotificationPostedModel
import com.torvetro.messenger.ui.main.notifications.NotificationPostedResponse
import com.torvetro.messenger.ui.notifications.NotificationsActivity
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifClassroomModel
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifRecipientModel
import com.torvetro.messenger.utils.Utils

import io.objectbox.Box
import io.objectbox.BoxStore

import java.io.IOException
import java.util.Calendar

/**
 * Presenter for the composer fragment; the injected service performs the three POST requests and
 * boxStore holds the local notification history.
 */
class NotificationsComposerPresenter(private val service: NotificationsComposerService,
                                     val boxStore: BoxStore) :
    NotificationsComposerContract.FragPresenter {

    /**
     * Stays null until requestAdapter runs; every analytics call in the callbacks passes whatever
     * value it holds at that moment.
     */
    private var localFirebaseAnalytics: FirebaseAnalytics? = null
    override var call: IOCall<*>? = null
    override lateinit var view: NotificationsComposerContract.Fragment
    /**
     * Set only in requestAdapter and read only by changeNotificationToUnsentAndNotify, so
     * requestAdapter must run before any send can fail, or Kotlin throws on the uninitialized
     * lateinit.
     */
    private lateinit var applicationContext: Context

    /**
     * Box of NotificationModel entries opened from the injected store; it holds the pending,
     * unsent and sent entries that the send methods write.
     */
    private var boxNotification: Box<NotificationModel>

    init {
        boxNotification = boxStore.boxFor(NotificationModel::class.java)
    }

    /**
     * Adds nothing to the contract's default stop behaviour.
     */
    override fun stop() {
        super.stop()
    }

    /**
     * Shows a fixed short toast only while the view still has an activity; otherwise it does
     * nothing.
     */
    override fun updateUIOnCallFailure() {
        val context: Context? = view.getActivity()
        if (context != null) {
            Toast.makeText(context, "error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Passes the error details straight to the fragment, which decides how to present them.
     */
    override fun triggerErrorMessage(what: Int, obj: Any?, throwable: Throwable?) {
        view.sendErrorMessage(what, obj, throwable)
    }

    /**
     * Captures the analytics instance and the application context from the hosting
     * NotificationsActivity so later callbacks don't depend on the activity, which the send
     * methods finish.
     */
    override fun requestAdapter() {
        val activity: NotificationsActivity? = view.getActivity() as NotificationsActivity?
        localFirebaseAnalytics = activity?.firebaseAnalytics
        val application: MessengerApp = activity?.application as MessengerApp
        applicationContext = application.applicationContext
    }


    private fun updateAdapter(data: MutableList<NotifRecipientModel>) {
        view.updateData(data)
    }

    /**
     * Sends one message to every selected classroom; the order of recipientsSelected sets the
     * order of arrClassroomNames, which later labels the server's notifications by position.
     */
    override fun sendNotificationToClassrooms(notificationContent: String,
                                              recipientsSelected: ArrayList<NotifClassroomModel>,
                                              sendSms: Boolean) {
        if (notificationContent.isNotEmpty()) {
            val arrClassrooms = ArrayList<String>()
            val arrClassroomNames = ArrayList<String>()
            var namesString = ""
            // Builds the id list for the request, a per-classroom title list and one joined label
            // for the placeholder, all in selection order.
            for (i in 0..recipientsSelected.size - 1) {
                arrClassrooms.add(recipientsSelected.get(i).extClassroomId.toString())
                arrClassroomNames.add(recipientsSelected.get(i).extTitle ?: "")
                namesString += recipientsSelected.get(i).extTitle
                // The separator goes after every title but the last. Titles "A" and "B" give
                // "A, B".
                if (i < recipientsSelected.size - 1) {
                    namesString += ", "
                }
            }

            // The whole selection is serialized and kept on the placeholder, presumably so the
            // recipients can be recovered if the send fails.
            val notifClassroomsJson = Gson().toJson(recipientsSelected)

            // One payload covers all classrooms: a single message, the sms flag and the list of
            // classroom ids as strings.
            val notification = NewNotificationClassroomModel(message = notificationContent,
                sms = sendSms,
                classroomIds = arrClassrooms)
            // The placeholder is written before the request is enqueued, so the box already holds
            // the message if the activity is gone by the time the callback runs.
            val unsentNotification = storePendingNotification(notification, namesString,
                notifClassroomsJson)

            // The call is enqueued with this presenter, which the base failure handlers receive as
            // their presenter argument.
            service.postNotificationToClassrooms(UserPrefs.authToken, notification)
                .enqueue(object : IOCallback<NotificationPostedResponse>() {
                    override fun success(response: retrofit2.Response<NotificationPostedResponse>) {
                        // Logged before anything else so the event is recorded even when no
                        // activity remains for the toast.
                        Utils.logFirebaseEvent(localFirebaseAnalytics,
                            "send_classroom_notification")
                        val context: Context? = view.getActivity()
                        if (context != null) {
                            Toast.makeText(context,
                                view.getString(R.string.notification_sent_toast),
                                Toast.LENGTH_SHORT).show()
                        }

                        // The i-th returned notification is labelled with the i-th selected title
                        // in updateNotificationInBox, so the labels line up only when the server
                        // returns them in selection order.
                        val postedNotification: ArrayList<NotificationPostedModel> =
                            response.body()?.notifications as ArrayList<NotificationPostedModel>
                        updateNotificationInBox(unsentNotification, postedNotification,
                            arrClassroomNames, "classroomNotification")
                    }

                    // Each failure path first lets the base callback do its own handling, then
                    // logs the failure event and keeps the message as an unsent entry; the four
                    // overrides differ only in the base method called.
                    override fun networkError(e: IOException,
                                              presenter: BasePresenter<*>) {
                        super.networkError(e, presenter)
                        Utils.logFirebaseEvent(localFirebaseAnalytics,
                            "send_classroom_notification_failure")
                        changeNotificationToUnsentAndNotify(unsentNotification)
                    }

                    override fun clientError(response: retrofit2.Response<*>,
                                             presenter: BasePresenter<*>) {
                        super.clientError(response, presenter)
                        Utils.logFirebaseEvent(localFirebaseAnalytics,
                            "send_classroom_notification_failure")
                        changeNotificationToUnsentAndNotify(unsentNotification)
                    }

                    override fun serverError(response: retrofit2.Response<*>,
                                             presenter: BasePresenter<*>) {
                        super.serverError(response, presenter)
                        Utils.logFirebaseEvent(localFirebaseAnalytics,
                            "send_classroom_notification_failure")
                        changeNotificationToUnsentAndNotify(unsentNotification)
                    }

                    override fun unexpectedError(t: Throwable,
                                                 presenter: BasePresenter<*>) {
                        super.unexpectedError(t, presenter)
                        Utils.logFirebaseEvent(localFirebaseAnalytics,
                            "send_classroom_notification_failure")
                        changeNotificationToUnsentAndNotify(unsentNotification)
                    }

                }, this)
            // The keyboard is hidden and the screen closed right after enqueueing, so the
            // callbacks usually run with no activity and skip their toasts.
            Utils.hideKeyboard(view.getActivity())
            view.getActivity()?.finish()
        } else {
            // Empty text sends nothing and stores nothing; the screen stays open so the user can
            // type a message.
            val context: Context? = view.getActivity()
            if (context != null) {
                Toast.makeText(context,
                    view.getString(R.string.send_notification_empty_error_message),
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Sends one message to the current school; unlike the other two paths it passes no auth token
     * and stores no recipient JSON.
     */
    override fun sendNotificationToSchool(notificationData: String,
                                          sendSms: Boolean) {
        if (notificationData.isNotEmpty()) {
            val notification = NewSchoolNotificationModel(message = notificationData,
                sms = sendSms)
            // The school name read here is the placeholder label, and it also becomes the single
            // label passed on success.
            val schoolName = UserPrefs.currentSchoolName
            val unsentNotification = storePendingNotification(notification, schoolName)

            // The callback mirrors the classroom one; only the response type and the event names
            // differ.
            service.postNotificationToSchool(notification)
                .enqueue(object : IOCallback<NotificationSchoolResponse>() {
                    override fun success(response: retrofit2.Response<NotificationSchoolResponse>) {
                        Utils.logFirebaseEvent(localFirebaseAnalytics, "send_school_notification")
                        val context: Context? = view.getActivity()
                        if (context != null) {
                            Toast.makeText(context,
                                view.getString(R.string.notification_sent_toast),
                                Toast.LENGTH_SHORT).show()
                        }
                        // This response carries one notification rather than a list, so it is
                        // wrapped into a one-item list to reuse updateNotificationInBox.
                        val postedNotification: ArrayList<NotificationPostedModel> =
                            arrayListOf(response.body()?.notifications as NotificationPostedModel)
                        updateNotificationInBox(unsentNotification, postedNotification,
                            arrayListOf(schoolName), "schoolNotification")
                    }

                    override fun networkError(e: IOException,
                                              presenter: BasePresenter<*>) {
                        super.networkError(e, presenter)
                        Utils.logFirebaseEvent(localFirebaseAnalytics,
                            "send_school_notification_failure")
                        changeNotificationToUnsentAndNotify(unsentNotification)
                    }

                    override fun clientError(response: retrofit2.Response<*>,
                                             presenter: BasePresenter<*>) {
                        super.clientError(response, presenter)
                        Utils.logFirebaseEvent(localFirebaseAnalytics,
                            "send_school_notification_failure")
                        changeNotificationToUnsentAndNotify(unsentNotification)
                    }

                    override fun serverError(response: retrofit2.Response<*>,
                                             presenter: BasePresenter<*>) {
                        super.serverError(response, presenter)
                        Utils.logFirebaseEvent(localFirebaseAnalytics,
                            "send_school_notification_failure")
                        changeNotificationToUnsentAndNotify(unsentNotification)
                    }

                    override fun unexpectedError(t: Throwable,
                                                 presenter: BasePresenter<*>) {
                        super.unexpectedError(t, presenter)
                        Utils.logFirebaseEvent(localFirebaseAnalytics,
                            "send_school_notification_failure")
                        changeNotificationToUnsentAndNotify(unsentNotification)
                    }

                }, this)
            // The screen closes right after enqueueing here too, but this path does not hide the
            // keyboard first.
            view.getActivity()?.finish()
        } else {
            val context: Context? = view.getActivity()
            if (context != null) {
                Toast.makeText(context,
                    view.getString(R.string.send_notification_empty_error_message),
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Sends one copy of the message per selected student, addressed to that student's guardians,
     * in a single request.
     */
    override fun sendNotificationToGuardians(notificationContent: String,
                                             recipientsSelected: ArrayList<NotifRecipientModel>,
                                             sendSms: Boolean
    ) {
        if (notificationContent.isNotEmpty()) {
            val arrNotifications = ArrayList<SendNotificationModel>()
            val arrStudentNames = ArrayList<String>()
            var studentNamesString = ""
            for (i in 0..recipientsSelected.size - 1) {
                // A recipient without a studentId is skipped entirely, so it adds no payload item
                // and no name, and arrStudentNames can be shorter than recipientsSelected.
                if (recipientsSelected.get(i).studentId != null) {
                    // Every item repeats the same message text and differs only in recipientId.
                    arrNotifications.add(SendNotificationModel(
                        recipientId = recipientsSelected.get(i).studentId!!,
                        message = notificationContent))
                    arrStudentNames.add(recipientsSelected.get(
                        i).firstName + " " + recipientsSelected.get(i).lastName)
                    studentNamesString = studentNamesString + recipientsSelected.get(
                        i).firstName + " " + recipientsSelected.get(i).lastName
                    // The separator goes after every name but the last selected. Two selected
                    // names give "X Y, Z W".
                    if (i < recipientsSelected.size - 1) {
                        studentNamesString += ", "
                    }
                }
            }

            // The JSON covers the whole selection, including any recipients skipped above for
            // having no studentId.
            val notifStudentsJson = Gson().toJson(recipientsSelected)
            // The sms flag is set once for the whole batch, not per item.
            val notification = NewNotificationGuardianModel(notifications = arrNotifications,
                sms = sendSms)

            val unsentNotification = storePendingNotification(notification, studentNamesString,
                notifStudentsJson)

            service.postNotificationToGuardians(UserPrefs.authToken, notification)
                .enqueue(object : IOCallback<NotificationPostedResponse>() {
                    override fun success(response: retrofit2.Response<NotificationPostedResponse>) {
                        Utils.logFirebaseEvent(localFirebaseAnalytics,
                            "send_guardian_notification")
                        val context: Context? = view.getActivity()
                        if (context != null) {
                            Toast.makeText(context,
                                view.getString(R.string.notification_sent_toast),
                                Toast.LENGTH_SHORT).show()
                        }

                        // Labels are paired by position with arrStudentNames, which lists only
                        // students that had an id, in selection order.
                        val postedNotification: ArrayList<NotificationPostedModel> =
                            response.body()?.notifications as ArrayList<NotificationPostedModel>
                        updateNotificationInBox(unsentNotification, postedNotification,
                            arrStudentNames, "studentGuardianNotification")
                    }

                    override fun networkError(e: IOException,
                                              presenter: BasePresenter<*>) {
                        super.networkError(e, presenter)
                        Utils.logFirebaseEvent(localFirebaseAnalytics,
                            "send_guardian_notification_failure")
                        changeNotificationToUnsentAndNotify(unsentNotification)
                    }

                    override fun clientError(response: retrofit2.Response<*>,
                                             presenter: BasePresenter<*>) {
                        super.clientError(response, presenter)
                        Utils.logFirebaseEvent(localFirebaseAnalytics,
                            "send_guardian_notification_failure")
                        changeNotificationToUnsentAndNotify(unsentNotification)
                    }

                    override fun serverError(response: retrofit2.Response<*>,
                                             presenter: BasePresenter<*>) {
                        super.serverError(response, presenter)
                        Utils.logFirebaseEvent(localFirebaseAnalytics,
                            "send_guardian_notification_failure")
                        changeNotificationToUnsentAndNotify(unsentNotification)
                    }

                    override fun unexpectedError(t: Throwable,
                                                 presenter: BasePresenter<*>) {
                        super.unexpectedError(t, presenter)
                        Utils.logFirebaseEvent(localFirebaseAnalytics,
                            "send_guardian_notification_failure")
                        changeNotificationToUnsentAndNotify(unsentNotification)
                    }

                }, this)

            // As in the classroom path, the screen closes without waiting for the result.
            Utils.hideKeyboard(view.getActivity())
            view.getActivity()?.finish()
        } else {
            val context: Context? = view.getActivity()
            if (context != null) {
                Toast.makeText(context,
                    view.getString(R.string.send_notification_empty_error_message),
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Builds and saves a local placeholder for a send in progress and returns it, so the callbacks
     * can later replace it or mark it unsent; the payload's class picks which kind of entry is
     * built.
     */
    private fun storePendingNotification(notificationData: Any,
                                         recipientsNames: String,
                                         recipientsSelectedJson: String? = null
    ): NotificationModel {
        // Stays 0 when the user has no stored notifications, so the first placeholder gets id
        // 500000.
        var lastNotificationId = 0L

        // Only entries whose authorId matches the current user are read; the id of the last entry
        // the query returns is the base for the new placeholder's id.
        var listNotifications = boxNotification.query()
            .equal(NotificationModel_.authorId, UserPrefs.userId.toString()).build().find()

        if (listNotifications.isNotEmpty()) {
            // With a last notificationId of 42, the placeholder below gets 500042.
            lastNotificationId = listNotifications.get(listNotifications.size - 1).notificationId
        }

        // A payload of any other class falls through and this default model is what gets saved and
        // returned.
        var unsentNotification: NotificationModel = NotificationModel()
        if (notificationData is NewNotificationGuardianModel) {
            // The guardian placeholder takes its message from the first per-student item, because
            // each item in that payload carries the same message text; with no item it has none.
            unsentNotification = NotificationModel(500000 + lastNotificationId,
                "studentGuardianNotification",
                "",
                "",
                UserPrefs.userId.toString(),
                notificationData.notifications.firstOrNull()?.message,
                notificationData.sms,
                Calendar.getInstance().time,
                null,
                "",
                "Guardians of " + recipientsNames,
                "",
                true,
                recipientsSelectedJson,
                false)
        } else if (notificationData is NewNotificationClassroomModel) {
            // A classroom placeholder carries the joined titles as its label and the serialized
            // selection; the flag before the JSON marks it pending.
            unsentNotification = NotificationModel(500000 + lastNotificationId,
                "classroomNotification",
                "",
                "",
                UserPrefs.userId.toString(),
                notificationData.message,
                notificationData.sms,
                Calendar.getInstance().time,
                null,
                "",
                recipientsNames,
                "",
                true,
                recipientsSelectedJson,
                false)
        } else if (notificationData is NewSchoolNotificationModel) {
            // A school placeholder stores no recipient JSON, since the school name alone
            // identifies the audience.
            unsentNotification = NotificationModel(500000 + lastNotificationId, "schoolNotification",
                "",
                "",
                UserPrefs.userId.toString(),
                notificationData.message,
                notificationData.sms,
                Calendar.getInstance().time,
                null,
                "",
                recipientsNames,
                "",
                true,
                null,
                false)
        }
        // Saved before the request goes out, so the message stays in the box whatever the network
        // outcome.
        boxNotification.put(unsentNotification)

        return unsentNotification
    }

    /**
     * Turns the server's reply into final local entries and swaps them in for the placeholder;
     * recipientsNames is indexed in step with sentNotifications.
     */
    private fun updateNotificationInBox(unsentNotification: NotificationModel,
                                        sentNotifications: ArrayList<NotificationPostedModel>,
                                        recipientsNames: ArrayList<String>,
                                        notificationType: String) {
        var i = 0
        var newSentNotificationList = ArrayList<NotificationModel>()

        for (notification in sentNotifications) {
            // The label depends on the type. Guardian entries get the prefix "Guardians of "
            // before the i-th name, classroom entries use the i-th title, school entries use the
            // current school name, and any other type gets an empty label.
            val recipientLabel: String = if (notificationType
                == "studentGuardianNotification") {
                "Guardians of " + recipientsNames[i]
            } else if (notificationType == "classroomNotification") {
                recipientsNames[i]
            } else if (notificationType == "schoolNotification") {
                UserPrefs.currentSchoolName
            } else ""

            // Each sent entry takes the server id both as its own id and as a string field, and
            // its pending flag is false with no recipient JSON, unlike the placeholder.
            val newSentNotification = NotificationModel(
                notification.id,
                notificationType,
                notification.districtId,
                notification.schoolId,
                notification.senderId,
                notification.message,
                notification.sms,
                notification.createdAt,
                notification.classroomId,
                notification.studentId,
                recipientLabel,
                notification.id.toString(),
                false,
                null, false
            )
            newSentNotificationList.add(newSentNotification)
            // The counter advances once per returned notification, keeping it aligned with
            // recipientsNames.
            i++
        }

        // Replace the pending local entry with the notifications returned by the server
        boxStore.runInTx {
            // Removal and insert share one transaction, so the box never holds both the
            // placeholder and its replacements, nor neither of them.
            boxNotification.remove(unsentNotification)
            boxNotification.put(newSentNotificationList)
        }
    }

    /**
     * Called from every failure callback: the placeholder stays in the box under the same id but
     * is flagged unsent, and the user is told through a system notification.
     */
    private fun changeNotificationToUnsentAndNotify(unsentNotification: NotificationModel) {
        // The flag is changed on the instance the callbacks captured, so the put below writes over
        // the stored placeholder instead of adding a new entry.
        unsentNotification.unsentNotification = true
        boxNotification.put(unsentNotification)
        // The application context is used because the activity has usually been finished by the
        // time a send fails.
        Utils.sendNotificationUnsent(applicationContext,
            null, true,
            applicationContext.getString(R.string.notif_unsent_notification_title),
            applicationContext.getString(R.string.notification_notif_unsent_text))
    }

}
