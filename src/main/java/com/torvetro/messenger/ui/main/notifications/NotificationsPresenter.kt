/*
 * Drives the sent-notifications screen by making the ObjectBox notification box the only source
 * the view reads from. A live query, sorted newest first, pushes every change in the box to the
 * view on the main thread; server pages and resend results are only ever written into the box.
 * requestAdapter must run first, because it sets the lateinit application context and the first
 * subscription. pause, resume, filterNotificationBox and stop then replace or cancel that one
 * subscription, and the subscribed flag keeps resume from subscribing twice. A resend marks the
 * clicked row pending and posts a guardian, classroom or school payload; on success the row is
 * replaced by the server's rows, and on any failure it is marked unsent and a system notification
 * is raised.
 */
package com.torvetro.messenger.ui.main.notifications

import android.content.Context
import android.os.CountDownTimer
import android.util.Log
import android.widget.Toast

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.torvetro.messenger.MessengerApp
import com.torvetro.messenger.R
import com.torvetro.messenger.network.IOCall
import com.torvetro.messenger.network.IOCallback
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.app.BasePresenter
import com.torvetro.messenger.ui.main.HomeActivity
import com.torvetro.messenger.ui.main.HomeService
import com.torvetro.messenger.ui.notifications.notificationcomposer.NewNotificationClassroomModel
import com.torvetro.messenger.ui.notifications.notificationcomposer.NewNotificationGuardianModel
import com.torvetro.messenger.ui.notifications.notificationcomposer.NewSchoolNotificationModel
import com.torvetro.messenger.ui.notifications.notificationcomposer.NotificationSchoolResponse
import com.torvetro.messenger.ui.notifications.notificationcomposer.SendNotificationModel
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifClassroomModel
import com.torvetro.messenger.ui.notifications.recipientsearch.NotifRecipientModel
import com.torvetro.messenger.utils.Utils

import io.objectbox.BoxStore
import io.objectbox.android.AndroidScheduler
import io.objectbox.query.Query
import io.objectbox.reactive.DataSubscription

import java.io.IOException
import java.util.Date

import org.json.JSONObject

import retrofit2.Response

/**
 * boxStore supplies the notification box and the transaction used in updateNotificationInBox;
 * service supplies every network call, and each call is enqueued with this presenter as its owner.
 */
class NotificationsPresenter(val boxStore: BoxStore,
                             private val service: HomeService
): NotificationContract.Presenter {

    companion object {
        /**
         * Page size for getNotificationsSent. Because it is a var in the companion, a change
         * applies to every instance and to the next request.
         */
        var NUMBER_NOTIFICATIONS_TO_LOAD = 20
    }

    override lateinit var view: NotificationContract.Fragment
    override var call: IOCall<*>? = null
    private var boxNotification = boxStore.boxFor(NotificationModel::class.java)
    /**
     * The query and subscription are always replaced together; requestAdapter, resume and
     * filterNotificationBox each overwrite both.
     */
    private var query: Query<NotificationModel>? = null
    private var subscription: DataSubscription? = null
    /**
     * True while a subscription made by requestAdapter or resume is live. resume checks it so that
     * it never builds a second observer, and pause resets it.
     */
    private var subscribed = false
    /**
     * Set only when the loading timer finishes; onFinish of a page request removes it.
     */
    private var loadingSnackbar: Snackbar? = null
    /**
     * Set in requestAdapter and read by changeNotificationToUnsentAndNotify, so a resend failure
     * before requestAdapter has run would throw on the lateinit access.
     */
    private lateinit var applicationContext: Context
    private var localFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Runs for 1000 ms with ticks every 500 ms that do nothing; only onFinish matters. The
     * snackbar therefore appears only when a page request is still open after one second. Example:
     * a reply after 400 ms cancels the timer in onFinish, and no snackbar is shown.
     */
    private val needToDisplayLoadingTimer: CountDownTimer = object : CountDownTimer(1000, 500) {
        override fun onTick(millisUntilFinished: Long) {
            // Do nothing
        }

        override fun onFinish() {
            // view.activity is null once the fragment is detached, and the nullable cast passes
            // that null on to Utils.
            loadingSnackbar = Utils.displayLoadingSnackbar(view.activity as Context?)
        }

    }

    override fun requestAdapter() {
        val activity = view.activity as HomeActivity?
        localFirebaseAnalytics = activity?.firebaseAnalytics
        // Kept so that later failure notifications can read strings without depending on the
        // fragment's activity.
        applicationContext = (activity?.application as MessengerApp)
                .applicationContext

        // The comparator orders rows by createdAt descending, newest first. Both compared rows
        // need a non-null createdAt, or the comparison throws.
        query = boxNotification.query()
                .sort(Comparator { first, second -> second.createdAt!!.compareTo(first.createdAt) })
                .build()

        // The observer receives the current results once on subscribing and again after every
        // change to the box, on the main thread. Writes from the network callbacks therefore
        // refresh the list without calling the view directly.
        subscription = query?.subscribe()?.on(AndroidScheduler.mainThread())
                ?.observer {
                    Log.d("NOTIFICATION QUERY", "Hit observer")
                    updateAdapter(it)
                }

        subscribed = true

        // When cached rows exist, the observer shows them at once; the loader is shown only for an
        // empty box.
        if (boxNotification.count() < 1) {
            view.displayLoader()
        }

        // Started before the request so that the request's onFinish can cancel it.
        needToDisplayLoadingTimer.start()

        // Page 0 is the first page; later pages come from the view through getNotificationList.
        getNotificationList(0)
    }

    /**
     * Flags every row that is still pending but not yet unsent. Rows already flagged are skipped,
     * so a second call writes nothing, and each put wakes the live query.
     */
    override fun updatePendingNotifications() {
        val pendingNotificationList = boxNotification.all
        for (pendingNotification in pendingNotificationList) {
            if (pendingNotification.pendingNotification &&
                    !pendingNotification.unsentNotification) {
                pendingNotification.unsentNotification = true
                boxNotification.put(pendingNotification)
            }
        }
    }

    private fun updateAdapter(data: MutableList<NotificationModel>) {
        view.updateData(data)
    }

    override fun getNotificationList(page: Int) {
        getNotificationsSent(page)
    }

    private fun getNotificationsSent(page: Int) {
        val call: IOCall<NotificationsResponse> = service.getNotificationsSent(UserPrefs.authToken,
                ArrayList(),
                page,
                NUMBER_NOTIFICATIONS_TO_LOAD,
                JSONObject().put("message",""))

        call.enqueue(object : IOCallback<NotificationsResponse>() {

            override fun success(response: Response<NotificationsResponse>) {
                // A missing body is treated as an empty list, and page then stays null.
                var notificationList = response.body()?.results ?: ArrayList()
                val page: Int? = response.body()?.page

                if (notificationList.isEmpty()) {
                    // noMore is true only when the server reports page 0 with no results; an empty
                    // later page or a null page passes false. Example: an empty page 2 gives
                    // noMoreDataToLoad(false).
                    val noMore = page != null && page == 0
                    view.noMoreDataToLoad(noMore)
                } else {
                    val notificationListToAdd = ArrayList<NotificationModel>()

                    for (notification in notificationList) {
                        val notificationIdToAdd = "${notification.notificationId}"

                         // Each row is rebuilt from the server fields, with the id repeated as a
                         // string and both boolean slots set to false.
                         notificationListToAdd.add(
                                NotificationModel(notification.notificationId,
                                        notification.notificationType,
                                        notification.districtId,
                                        notification.schoolId,
                                        notification.authorId,
                                        notification.message,
                                        notification.sms,
                                        notification.createdAt,
                                        notification.classroomId,
                                        notification.studentId,
                                        notification.recipientLabel,
                                        notificationIdToAdd,
                                        false,
                                        notification.recipientsSelected,
                                        false))
                    }

                    // One batch put; the live query then delivers the refreshed list, so the view
                    // is never handed these rows directly.
                    boxNotification.put(notificationListToAdd)

                    // Reached only for a non-empty page, and passes the page number taken from the
                    // body.
                    view.syncComplete(page)
                }

                // success calls onFinish itself, so the timer stops and any snackbar is removed
                // after the rows are stored.
                onFinish()
            }

            override fun onFinish() {
                // Cancelling before one second has passed keeps the snackbar from ever appearing.
                needToDisplayLoadingTimer.cancel()
                Utils.removeLoadingSnackbar(loadingSnackbar)
            }

        }, this)
    }

    /**
     * Resends a stored row. The row shows as pending at once and is then either replaced by the
     * server's rows or marked unsent again.
     */
    override fun reSendNotifications( recipientsSelected: ArrayList<NotifRecipientModel>,
                                      classroomsSelected: ArrayList<NotifClassroomModel>,
                                      notificationType: String,
                                      message: String?,
                                      notificationClicked: NotificationModel) {
        // The put fires the observer, so the row shows as pending before the request is sent.
        notificationClicked.unsentNotification = false
        notificationClicked.pendingNotification = true
        boxNotification.put(notificationClicked)

        var newGuardianNotification: NewNotificationGuardianModel? = null
        var newClassroomNotification: NewNotificationClassroomModel? = null
        var newSchoolNotification: NewSchoolNotificationModel? = null
        val studentIdsList = ArrayList<SendNotificationModel>()
        val classroomIdsList = ArrayList<String>()
        var recipientLabel = ""
        // Holds one label per accepted recipient or classroom, in the same order as the ids sent,
        // so updateNotificationInBox can pair each label by index with the server's reply.
        val recipientLabels = ArrayList<String>()

        when (notificationType) {
            "studentGuardianNotification" -> {
                // A recipient without a studentId adds neither an id nor a label, and when message
                // is null no recipient adds either.
                for (recipient in recipientsSelected) {
                    if (recipient.studentId != null && message != null) {
                        val studentIdToAdd = recipient.studentId!!
                        studentIdsList.add(SendNotificationModel(studentIdToAdd, message))
                        // Example: a recipient with firstName A and lastName B yields the label
                        // "Guardians of A B".
                        recipientLabels.add("Guardians of ${recipient.firstName} " +
                                "${recipient.lastName}")
                        recipientLabel += "${recipient.firstName} ${recipient.lastName}"

                        if (recipientsSelected.size > 1) {
                            recipientLabel += ", "
                        }
                    }
                }
            }
            "classroomNotification" -> {
                for (classroom in classroomsSelected) {
                    if (message != null) {
                        classroomIdsList.add(classroom.id.toString())
                        // A null extTitle becomes an empty label, so the list keeps one entry per
                        // classroom id.
                        recipientLabels.add(classroom.extTitle ?: "")
                        recipientLabel += "${classroom.extTitle}"

                        if (recipientsSelected.size > 1) {
                            recipientLabel += ", "
                        }
                    }
                }
            }
            else -> { }
        }

        // Exactly one of the three models is set, chosen by notificationType; any type other than
        // the two named ones builds the school model.
        when (notificationType) {
            "studentGuardianNotification" -> {
                newGuardianNotification = NewNotificationGuardianModel( studentIdsList,
                        false)
            }
            "classroomNotification" -> {
                // A null message becomes empty here, but the check below stops empty messages
                // before any request is made.
                val messageToSend = if (message != null) message else ""
                newClassroomNotification = NewNotificationClassroomModel(messageToSend,
                        false,
                        classroomIdsList)
            }
            else -> {
                val messageToSend = if (message != null) message else ""
                newSchoolNotification = NewSchoolNotificationModel(messageToSend, false)
            }
        }

        // A null or empty message sends nothing, whatever the type, and the else branch restores
        // the row.
        if (message != null && message.isNotEmpty()) {
            // The branches are checked in this order, but only one model is non-null, so the
            // branch taken always matches notificationType.
            when {
                newGuardianNotification != null -> {
                    val call: IOCall<NotificationPostedResponse> =
                            service.postNotificationToGuardians(UserPrefs.authToken,
                                    newGuardianNotification)

                    // this is passed as the owning presenter, which the error handlers also
                    // receive.
                    call.enqueue(object : IOCallback<NotificationPostedResponse>() {

                        override fun success(response: Response<NotificationPostedResponse>) {
                            Utils.logFirebaseEvent(localFirebaseAnalytics, "resend_guardian_notification")

                            // The toast is skipped when the fragment no longer has an activity;
                            // the box update below runs either way.
                            view.activity?.let { context ->
                                val text = view.getString(R.string.notification_sent_toast)
                                val duration = Toast.LENGTH_SHORT
                                val toast = Toast.makeText(context, text, duration)
                                toast.show()
                            }

                            // The body's notifications are cast to a list of posted rows, which
                            // must match recipientLabels in count and order.
                            val notificationsPosted: ArrayList<NotificationPostedModel> =
                                    (response.body()?.notifications) as ArrayList<NotificationPostedModel>

                            updateNotificationInBox(notificationClicked,
                                    notificationsPosted,
                                    recipientLabels)
                        }

                        // Each kind of failure first runs the base handling, then marks the row
                        // unsent and posts a system notification.
                        override fun networkError(e: IOException, presenter: BasePresenter<*>) {
                            super.networkError(e, presenter)
                            changeNotificationToUnsentAndNotify(notificationClicked)
                        }

                        override fun clientError(response: Response<*>, presenter: BasePresenter<*>) {
                            super.clientError(response, presenter)
                            changeNotificationToUnsentAndNotify(notificationClicked)
                        }

                        override fun serverError(response: Response<*>, presenter: BasePresenter<*>) {
                            super.serverError(response, presenter)
                            changeNotificationToUnsentAndNotify(notificationClicked)
                        }

                        override fun unexpectedError(t: Throwable, presenter: BasePresenter<*>) {
                            super.unexpectedError(t, presenter)
                            changeNotificationToUnsentAndNotify(notificationClicked)
                        }
                    }, this)
                }
                newClassroomNotification != null -> {
                    val call: IOCall<NotificationPostedResponse> =
                            service.postNotificationToClassrooms(UserPrefs.authToken,
                                    newClassroomNotification)

                    call.enqueue(object : IOCallback<NotificationPostedResponse>() {

                        override fun success(response: Response<NotificationPostedResponse>) {
                            Utils.logFirebaseEvent(localFirebaseAnalytics, "resend_classroom_notification")

                            view.activity?.let { context ->
                                val text = view.getString(R.string.notification_sent_toast)
                                val duration = Toast.LENGTH_SHORT
                                val toast = Toast.makeText(context, text, duration)
                                toast.show()
                            }

                            val notificationsPosted: ArrayList<NotificationPostedModel> =
                                    (response.body()?.notifications) as ArrayList<NotificationPostedModel>

                            updateNotificationInBox(notificationClicked,
                                    notificationsPosted,
                                    recipientLabels)
                        }

                        // Failures are handled exactly as for the guardian call.
                        override fun networkError(e: IOException, presenter: BasePresenter<*>) {
                            super.networkError(e, presenter)
                            changeNotificationToUnsentAndNotify(notificationClicked)
                        }

                        override fun clientError(response: Response<*>, presenter: BasePresenter<*>) {
                            super.clientError(response, presenter)
                            changeNotificationToUnsentAndNotify(notificationClicked)
                        }

                        override fun serverError(response: Response<*>, presenter: BasePresenter<*>) {
                            super.serverError(response, presenter)
                            changeNotificationToUnsentAndNotify(notificationClicked)
                        }

                        override fun unexpectedError(t: Throwable, presenter: BasePresenter<*>) {
                            super.unexpectedError(t, presenter)
                            changeNotificationToUnsentAndNotify(notificationClicked)
                        }
                    }, this)
                }
                newSchoolNotification != null -> {
                    // The school call takes only the model, without the auth token that the other
                    // two posts pass.
                    val call: IOCall<NotificationSchoolResponse> =
                            service.postNotificationToSchool(newSchoolNotification)

                    call.enqueue(object : IOCallback<NotificationSchoolResponse>() {

                        override fun success(response: Response<NotificationSchoolResponse>) {
                            Utils.logFirebaseEvent(localFirebaseAnalytics, "resend_school_notification")

                            view.activity?.let { context ->
                                val text = view.getString(R.string.notification_sent_toast)
                                val duration = Toast.LENGTH_SHORT
                                val toast = Toast.makeText(context, text, duration)
                                toast.show()
                            }

                            // Here notifications is a single object rather than a list, so it is
                            // wrapped into a one-element list below.
                            val notificationPosted: NotificationPostedModel =
                                    (response.body()?.notifications) as NotificationPostedModel

                            val notificationsPosted = arrayListOf(notificationPosted)

                            // Shadows the outer list, which is empty for school sends. Its one
                            // label, the current school name, pairs with the one posted row.
                            val recipientLabels = arrayListOf(UserPrefs.currentSchoolName)

                            updateNotificationInBox(notificationClicked,
                                    notificationsPosted,
                                    recipientLabels)
                        }

                        override fun networkError(e: IOException, presenter: BasePresenter<*>) {
                            super.networkError(e, presenter)
                            changeNotificationToUnsentAndNotify(notificationClicked)
                        }

                        override fun clientError(response: Response<*>, presenter: BasePresenter<*>) {
                            super.clientError(response, presenter)
                            changeNotificationToUnsentAndNotify(notificationClicked)
                        }

                        override fun serverError(response: Response<*>, presenter: BasePresenter<*>) {
                            super.serverError(response, presenter)
                            changeNotificationToUnsentAndNotify(notificationClicked)
                        }

                        override fun unexpectedError(t: Throwable, presenter: BasePresenter<*>) {
                            super.unexpectedError(t, presenter)
                            changeNotificationToUnsentAndNotify(notificationClicked)
                        }
                    }, this)
                }
            }
        } else {
            // Reached when message is null or empty. Nothing is sent, so the row is unsent again.
            notificationClicked.unsentNotification = true
            // The put makes the live query show the row as unsent again, while pendingNotification
            // stays true from the start of this method.
            boxNotification.put(notificationClicked)
            view.activity?.let { context ->
                val text = view.getString(R.string.send_notification_empty_error_message)
                val duration = Toast.LENGTH_SHORT
                val toast = Toast.makeText(context, text, duration)
                toast.show()
            }
        }
    }

    /**
     * Turns the server's posted rows into stored rows, copying the type from the pending row and
     * the label at the same index. Example: a guardian resend to two students returns two posted
     * rows with the labels "Guardians of A B" and "Guardians of C D", and the one pending row
     * becomes two rows. A reply with more rows than labels throws at recipientsLabels[index].
     */
    private fun updateNotificationInBox(pendingNotification: NotificationModel,
                                        sentNotifications: ArrayList<NotificationPostedModel>,
                                        recipientsLabels: ArrayList<String>) {

        val updatedNotifications = ArrayList<NotificationModel>()
        for ((index, notification) in sentNotifications.withIndex()) {
            updatedNotifications.add(NotificationModel(notification.id,
                    pendingNotification.notificationType,
                    notification.districtId,
                    notification.schoolId,
                    notification.senderId,
                    notification.message,
                    notification.sms,
                    notification.createdAt,
                    notification.classroomId,
                    notification.studentId,
                    recipientsLabels[index],
                    "${notification.id}",
                    false,
                    null,
                    false))
        }

        // The removal and the insert commit in one transaction, so observers are notified once
        // after the commit. They never see the pending row together with its replacements, nor a
        // moment with neither.
        boxStore.runInTx {
            boxNotification.remove(pendingNotification)
            boxNotification.put(updatedNotifications)
        }
    }

    /**
     * Called from every failure callback. It uses applicationContext, so it does not need the
     * fragment to still be attached.
     */
    private fun changeNotificationToUnsentAndNotify(pendingNotification: NotificationModel) {
        pendingNotification.unsentNotification = true
        boxNotification.put(pendingNotification)

        val channelIdUnsent = true
        val notificationTitle = applicationContext.getString(R.string.notif_unsent_notification_title)
        val content = applicationContext.getString(R.string.notification_notif_unsent_text)
        Utils.sendNotificationUnsent(applicationContext, null, channelIdUnsent, notificationTitle, content)
    }

    /**
     * Merges rows that share the same createdAt. The first row for a given date is kept, and each
     * later row with that date appends ", label" to the kept row's recipientLabel and " id" to its
     * sameNotificationIdsStr. Rows without a createdAt are dropped, kept rows are changed in
     * place, and the result follows HashMap order rather than input order. Example: labels X, Y
     * and Z at one time give one row labelled "X, Y, Z".
     */
    private fun regroupSameNotifications(notificationList: ArrayList<NotificationModel>): ArrayList<NotificationModel> {
        val fusedList = HashMap<Date, NotificationModel>()
        val returnFusedList = ArrayList<NotificationModel>()

        for (i in 0 until notificationList.size) {
            if (notificationList[i].createdAt != null) {
                val notificationDate = notificationList[i].createdAt!!
                if (fusedList[notificationDate] != null) {
                    val currentNotification = fusedList[notificationDate]
                    currentNotification?.recipientLabel +=
                            ", ${notificationList[i].recipientLabel}"
                    currentNotification?.sameNotificationIdsStr +=
                            " ${notificationList[i].notificationId}"
                    fusedList[notificationDate] = currentNotification!!
                } else {
                    fusedList[notificationDate] = notificationList[i]
                }
            }
        }
        returnFusedList += fusedList.values
        return returnFusedList
    }

    /**
     * Keeps only the loaded rows whose createdAt equals no stored row's createdAt, comparing every
     * loaded row with every stored row. Example: loaded rows at t1 and t2, with t2 already stored,
     * return only the t1 row.
     */
    private fun removeDoublesWithCurrentBox(notificationList: ArrayList<NotificationModel>): ArrayList<NotificationModel> {
        val returnNotifications = ArrayList<NotificationModel>()
        val notificationsInBox = boxNotification.all

        // Nothing stored yet, so nothing to filter out
        if(notificationsInBox.isEmpty()) {
            // The caller gets its own list back, not a new one.
            return notificationList
        }

        for (loadedNotification in notificationList) {
            returnNotifications.add(loadedNotification)

            for (savedNotification in notificationsInBox) {
                if (loadedNotification.createdAt == savedNotification.createdAt) {
                    // The row was added just before this loop and is taken out again on a match,
                    // so matching several stored rows still removes it only once.
                    returnNotifications.remove(loadedNotification)
                }
            }
        }

        return returnNotifications
    }

    override fun pause() {
        // Pausing only clears the flag: BaseFragment.onPause has just cancelled the subscription
        // through stop(), so the resume below subscribes once again.
        subscribed = false
    }

    override fun resume() {
        // Skipped when requestAdapter or an earlier resume has already left a live subscription.
        if (!subscribed) {
            // Rebuilds the unfiltered newest-first query, so a text filter set by
            // filterNotificationBox is not restored after a pause.
            query = boxNotification.query()
                    .sort(Comparator { first, second -> second.createdAt!!.compareTo(first.createdAt) })
                    .build()
            subscription = query?.subscribe()?.on(AndroidScheduler.mainThread())?.observer {
                Log.d("NOTIFICATION QUERY", "Hit observer")
                updateAdapter(it)
            }
            subscribed = true
        }
    }

    /**
     * Matches rows whose message contains queryStr, with a new subscription replacing the stored
     * one, which is cancelled first so that only the filtered list reaches the adapter.
     */
    override fun filterNotificationBox(queryStr: String) {
        subscription?.cancel()
        query = boxNotification.query()
                .sort(Comparator { first, second ->  second.createdAt!!.compareTo(first.createdAt)})
                .contains(NotificationModel_.message, queryStr)
                .build()
        // subscribed is not changed here, so it stays true and resume leaves this filtered
        // subscription in place.
        subscription = query?.subscribe()?.on(AndroidScheduler.mainThread())?.observer {
            Log.d("NOTIFICATION QUERY", "Hit observer")
            updateAdapter(it)
        }
    }


    override fun triggerErrorMessage(what: Int, obj: Any?, throwable: Throwable?) {

    }

    override fun updateUIOnCallFailure() {

    }

    override fun stop() {
       // The one live subscription: filterNotificationBox cancels the one it replaces.
       subscription?.cancel()
       super.stop()
    }
}
