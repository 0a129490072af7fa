/*
 * Loads the notifications behind a list of ids one request at a time, then hands them all to the
 * view together. getNotifications starts a chain at index 0. Each successful response appends its
 * body and then either requests the next id or, after the last one, calls
 * onNotificationsLoadingFinished, so the list keeps the order of the ids. The endpoint is chosen
 * by notificationType, and errors reach the view through triggerErrorMessage.
 */
package com.torvetro.messenger.ui.notificationdetails

import com.torvetro.messenger.network.IOCall
import com.torvetro.messenger.network.IOCallback
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.main.notifications.NotificationModel
import retrofit2.Response

class NotificationDetailsPresenter(private val service: NotificationDetailsService)
    : NotificationDetailsContract.Presenter {

    /**
     * Assigned by the activity in onStart and read only from the response callbacks and
     * triggerErrorMessage.
     */
    override lateinit var view: NotificationDetailsContract.View
    /**
     * Required by BasePresenter; nothing in this class assigns it.
     */
    override var call: IOCall<*>? = null


    override fun getNotifications(
            notificationIds: ArrayList<String>, notificationType: String) {
        // Each call starts with a fresh empty accumulator, so separate loads do not share results.
        this.getNextNotification(0, notificationIds, arrayListOf(), notificationType)
    }



    /**
     * i is the index of the id to fetch now, and notificationsList holds the results already
     * received. With three ids the chain runs i = 0, 1, 2; at i = 2 the test 2 < 2 fails, so the
     * three-element list goes to the view. A type that matches no branch sends no request, and the
     * view is never called.
     */
    private fun getNextNotification(i: Int, notificationIds: ArrayList<String>, notificationsList: ArrayList<NotificationModel>,
                                    notificationType: String) {
        when(notificationType) {
            "classroomNotification" -> {
                // The three branches differ only in the service method they call; the presenter
                // itself is passed to enqueue along with the callback.
                service.getClassroomNotification(UserPrefs.authToken, notificationIds[i])
                        .enqueue(object : IOCallback<NotificationModel>() {

                            override fun success(response: Response<NotificationModel>) {
                                notificationsList.add(response.body() as NotificationModel)

                                // The recursion happens inside the success callback, so the next
                                // request starts only after the previous one succeeds.
                                if (i < notificationIds.size - 1)
                                    this@NotificationDetailsPresenter.getNextNotification(i + 1, notificationIds, notificationsList, notificationType)
                                else
                                    view.onNotificationsLoadingFinished(notificationsList)

                            }

                        }, this)
            }
            "studentGuardianNotification" -> {
                service.getGuardianNotification(UserPrefs.authToken, notificationIds[i])
                        .enqueue(object : IOCallback<NotificationModel>() {

                            override fun success(response: Response<NotificationModel>) {
                                notificationsList.add(response.body() as NotificationModel)

                                if (i < notificationIds.size - 1)
                                    this@NotificationDetailsPresenter.getNextNotification(i + 1, notificationIds, notificationsList, notificationType)
                                else
                                    view.onNotificationsLoadingFinished(notificationsList)

                            }

                        }, this)
            }
            "schoolNotification" -> {
                service.getSchoolNotification(UserPrefs.authToken, notificationIds[i])
                        .enqueue(object : IOCallback<NotificationModel>() {

                            override fun success(response: Response<NotificationModel>) {
                                notificationsList.add(response.body() as NotificationModel)

                                if (i < notificationIds.size - 1)
                                    this@NotificationDetailsPresenter.getNextNotification(i + 1, notificationIds, notificationsList, notificationType)
                                else
                                    view.onNotificationsLoadingFinished(notificationsList)

                            }

                        }, this)
            }
        }
    }






    /**
     * If a request fails the chain stops, and onNotificationsLoadingFinished is never called; the
     * view shows the error through triggerErrorMessage.
     */
    override fun updateUIOnCallFailure() {

    }

    /**
     * Passes the error details to the view unchanged.
     */
    override fun triggerErrorMessage(what: Int, obj: Any?, throwable: Throwable?) {
        view.sendErrorMessage(what, obj, throwable)
    }
}
