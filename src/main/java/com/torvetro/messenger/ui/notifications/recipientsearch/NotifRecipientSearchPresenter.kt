/*
 * Loads notification recipients for a search screen, either classrooms or students, depending on
 * the chosen notification action. Typed queries go through SearchTimer: query() stores the page
 * and restarts the timer, then onFinish runs the matching search. requestAdapter loads page 0 with
 * an empty filter right away. Each search sends a JSON filter to NotificationsService and fills a
 * list with a section title followed by the result models. That list is pushed to the view, which
 * must be assigned before any call.
 */
package com.torvetro.messenger.ui.notifications.recipientsearch

import com.torvetro.messenger.R
import com.torvetro.messenger.network.IOCall
import com.torvetro.messenger.network.IOCallback
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.notifications.NotificationsActivity
import com.torvetro.messenger.ui.notifications.NotificationsService
import com.torvetro.messenger.utils.SearchTimer

import org.json.JSONObject

import retrofit2.Response

class NotifRecipientSearchPresenter(
        private val service: NotificationsService
) : NotifRecipientSearchContract.Presenter, SearchTimer.OnTimerFinishListener {
    /**
     * Starts as "none", which permits both searches. Classroom search runs only for "classroom" or
     * "none", and student search only for "studentGuardian" or "none".
     */
    private var recipientsSelectedType = ID_STUDENT_NONE
    override lateinit var view: NotifRecipientSearchContract.View
    /**
     * Written by query() and read later in onFinish. requestAdapter passes 0 directly and leaves
     * this value unchanged.
     */
    var page = 0
    /**
     * Any value other than CLASSROOM_NOTIFICATION, including null, routes searches to students.
     */
    private var notificationActionSelected: String? = ""
    override var call: IOCall<*>? = null

    /**
     * Registers this presenter as the listener, so the query reaches onFinish only after the timer
     * fires.
     */
    val searchTimer = SearchTimer(this)

    override fun updateUIOnCallFailure() {
        view.updateFragmentUIOnCallFailure()
    }

    override fun setNotificationAction(notificationAction: String?) {
        this.notificationActionSelected = notificationAction
    }

    override fun triggerErrorMessage(what: Int, obj: Any?, throwable: Throwable?) {
        view.sendErrorMessage(what, obj, throwable)
    }

    private fun updateAdapter(data: ArrayList<Any>) {
        view.updateData(data)
    }

    /**
     * Each search starts from a fresh list, so the view receives only this page's title and rows.
     */
    override fun onFinish(query: String) {
        if (notificationActionSelected == NotificationsActivity.CLASSROOM_NOTIFICATION) {
            searchClassroomContacts(query, page, ArrayList())
        } else {
            searchStudentContacts(query, page, ArrayList())
        }
    }

    override fun requestAdapter() {
        if (notificationActionSelected == NotificationsActivity.CLASSROOM_NOTIFICATION) {
            searchClassroomContacts("", 0, ArrayList())
        } else {
            searchStudentContacts("", 0, ArrayList())
        }
    }

    /**
     * The page is stored before the reset so the delayed onFinish uses it. If query() is called
     * several times, the last page stored is the one searched.
     */
    override fun query(query: String, page: Int) {
        this.page = page
        searchTimer.reset(query)
    }

    override fun setRecipientSelectedType(type: String) {
        this.recipientsSelectedType = type
    }

    /**
     * When the condition below fails, no request is made and the view gets no callback. Student
     * search behaves differently and always updates the view.
     */
    override fun searchClassroomContacts(query: String, page: Int, recipientList: ArrayList<Any>) {
        val params = JSONObject()
        params.put("extTitle", query)

        if (notificationActionSelected == NotificationsActivity.CLASSROOM_NOTIFICATION &&
                (recipientsSelectedType == ID_CLASSROOM || recipientsSelectedType == ID_STUDENT_NONE)) {
            // Requests pages of 10 classrooms, filtered by title through the JSON params.
            service.getUserClassrooms(UserPrefs.authToken, 10, page, true, params)
                    .enqueue(object : IOCallback<NotifClassroomResponse>() {
                public override fun success(response: Response<NotifClassroomResponse>) {
                    // As for students: results that arrive after the fragment is detached are
                    // dropped, since reading its resources would throw.
                    if (!view.isAdded) return
                    val notifClassroomResponse = response.body()
                    // A missing body is treated as an empty result.
                    val classroomModels = notifClassroomResponse?.results ?: ArrayList()

                    // An empty page signals the end of paging. The list is still handed to the
                    // adapter, and with a fresh list that leads to displayNoData.
                    if (classroomModels.isEmpty()) {
                        view.noMoreDataToLoad()
                    } else {
                        val title = view.resources.getString(R.string.notification_recipient_classrooms_title)
                        // The contains check keeps a single header when the caller passes a list
                        // that already holds the title.
                        if (classroomModels.isNotEmpty() && !recipientList.contains(title)) {
                            recipientList.add(title)
                        }

                        for (model in classroomModels) {
                            // Each response model is copied field by field into a new instance
                            // before being added.
                            val newModel = NotifClassroomModel(
                                    model.id,
                                    model.extClassroomId,
                                    model.extTitle,
                                    model.extSchoolId,
                                    model.extDisctrictId,
                                    model.isSelected)

                            recipientList.add(newModel)
                        }
                        view.syncComplete()
                    }

                    // Example: 3 classrooms give a list of 4 items, the title plus 3 models, so
                    // displayData is called.
                    updateAdapter(recipientList)
                    if (recipientList.isEmpty()) {
                        view.displayNoData()
                    } else {
                        view.displayData()
                    }
                }
            }, this)
        }
    }

    override fun searchStudentContacts(query: String, page: Int, recipientList: ArrayList<Any>) {
        val params = JSONObject()
        params.put("name", query)

        // Requests pages of 30 students, filtered by name.
        if (recipientsSelectedType == ID_GUARDIANS || recipientsSelectedType == ID_STUDENT_NONE) {
            service.getRecipientsStudents(UserPrefs.authToken, 30, page, params)
                    .enqueue(object : IOCallback<NotifRecipientResponse>() {
                public override fun success(response: Response<NotifRecipientResponse>) {
                    // Results can arrive after the fragment is detached, and reading resources on a
                    // detached fragment would throw.
                    if (view.isAdded) {
                        val notifRecipientResponse = response.body()
                        val recipients = notifRecipientResponse?.results ?: ArrayList()

                        if (recipients.isEmpty()) {
                            view.noMoreDataToLoad()
                        } else {
                            val title = view.resources.getString(R.string.notifications_recipient_guardians_title)
                            if (recipients.isNotEmpty() && !recipientList.contains(title)) {
                                recipientList.add(title)
                            }

                            for (model in recipients) {
                                val newModel = NotifRecipientModel(
                                        model.studentId,
                                        model.firstName,
                                        model.lastName,
                                        model.schoolId,
                                        model.districtId,
                                        model.isSelected,
                                        model.guardians)
                                recipientList.add(newModel)
                            }
                            view.syncComplete()
                        }

                        updateAdapter(recipientList)
                        if (recipientList.isEmpty()) {
                            view.displayNoData()
                        } else {
                            view.displayData()
                        }
                    }
                }
            }, this)
        } else {
            // Reached when the type is "classroom": no request is made, and the view is told that
            // loading finished and no more pages exist. With an empty list the adapter is left
            // untouched and only displayNoData is called.
            view.syncComplete()
            view.noMoreDataToLoad()
            if (recipientList.isEmpty()) {
                view.displayNoData()
            } else {
                updateAdapter(recipientList)
                view.displayData()
            }
        }
    }

    /**
     * Compared against the string passed to setRecipientSelectedType.
     */
    companion object {
        private const val ID_GUARDIANS = "studentGuardian"
        private const val ID_STUDENT_NONE = "none"
        private const val ID_CLASSROOM = "classroom"
    }
}
