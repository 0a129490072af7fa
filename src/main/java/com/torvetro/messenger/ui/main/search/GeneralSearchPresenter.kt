/*
 * Runs paged, text-filtered searches for channels, notifications and announcements through
 * HomeService and feeds the results to the search view. Each search cancels the in-flight call for
 * its category and enqueues a new one, with the query sent as a JSON where-object. On success it
 * copies the items into local models, appends them to that category's list and sends the whole
 * list to the view. An empty first page becomes noData and an empty later page becomes
 * noMoreDataToLoad. The lists persist between calls, so a new query has to start with
 * clearPulledData and then page 0.
 */
package com.torvetro.messenger.ui.main.search

import com.torvetro.messenger.network.IOCall
import com.torvetro.messenger.network.IOCallback
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.main.HomeService
import com.torvetro.messenger.ui.main.announcements.AnnouncementAuthorModel
import com.torvetro.messenger.ui.main.announcements.AnnouncementModel
import com.torvetro.messenger.ui.main.announcements.AnnouncementPresenter
import com.torvetro.messenger.ui.main.announcements.AnnouncementResponse
import com.torvetro.messenger.ui.main.channels.ChannelsPresenter
import com.torvetro.messenger.ui.main.channels.ChannelsResponse
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelModel
import com.torvetro.messenger.ui.main.notifications.NotificationModel
import com.torvetro.messenger.ui.main.notifications.NotificationsPresenter
import com.torvetro.messenger.ui.main.notifications.NotificationsResponse
import org.json.JSONObject
import retrofit2.Response

class GeneralSearchPresenter(private val service: HomeService): GeneralSearchContract.Presenter {

    /**
     * Each category has its own call, so starting a search cancels only the previous search of the
     * same kind.
     */
    private var channelCall: IOCall<ChannelsResponse>? = null
    private var notificationCall: IOCall<NotificationsResponse>? = null
    private var announcementCall: IOCall<AnnouncementResponse>? = null
    /**
     * Required by the base presenter; the code here never assigns it and uses the per-category
     * calls instead.
     */
    override var call: IOCall<*>? = null
    /**
     * Must be set before any response arrives, because every callback calls into it and an unset
     * lateinit throws.
     */
    override lateinit var view: GeneralSearchContract.View
    /**
     * Accumulated results per category, handed to the view whole on every update; emptied only by
     * clearPulledData.
     */
    private var channelsPulled = arrayListOf<ChannelModel>()
    private var notificationsPulled = arrayListOf<NotificationModel>()
    private var announcementsPulled = arrayListOf<AnnouncementModel>()
    override fun stop() {
        super.stop()
    }

    /**
     * Does nothing; the pulled lists simply stay as they are.
     */
    override fun resume() {

    }
    /**
     * Every search appends to these lists, so without this call a new query's results would follow
     * the old query's results.
     */
    override fun clearPulledData() {
        channelsPulled.clear()
        notificationsPulled.clear()
        announcementsPulled.clear()
    }
    override fun searchChannels(page: Int, query: String) {
        // Related fields requested along with each channel; the returned users and contacts are
        // merged into the channel below.
        val additionalQueries= arrayListOf<String>().apply {
            add("lastMessage")
            add("lastMessage.author")
            add("users.students")
            add("contacts")
        }
        // The query filters on the channel title.
        val whereQuery = JSONObject().apply { put("title", query) }
        // Cancels any earlier channel search before its reference is replaced.
        channelCall?.cancel()
        channelCall =
            service.getActiveChannels(additionalQueries, ChannelsPresenter.NUMBER_CHANNELS_TO_LOAD, page,
                whereQuery)
        channelCall?.enqueue(object : IOCallback<ChannelsResponse>() {
            override fun success(response: Response<ChannelsResponse>) {
                // A missing body or missing results list counts as empty, so it ends in noData or
                // noMoreDataToLoad.
                val results = response.body()?.results?: arrayListOf()
                // Null when the body is missing; it is passed to syncComplete as it is.
                val lastPageRequested = response.body()?.page
                // Example: page 0 returning [] means the query matched nothing, while page 2
                // returning [] means the earlier pages held everything.
                when {
                    //No Data
                    results.isEmpty() && page == 0 -> view.noData()
                    //No more data
                    results.isEmpty() && page != 0 -> view.noMoreDataToLoad()
                    //Data received
                    else -> {
                        //Update view
                        val pageChannels = arrayListOf<ChannelModel>()
                        // Each channel's users and then its contacts are converted and appended to
                        // its usersArray; a channel with 2 users and 1 contact gets 3 entries
                        // added.
                        results.forEach {
                            val channel = it.convertForDB()
                            it.users.forEach {
                                val channelUser = it.convertForDB()
                                channel.usersArray.add(channelUser)
                            }
                            it.contacts.forEach {
                                val channelUser = it.convertForDB()
                                channel.usersArray.add(channelUser)
                            }
                            pageChannels.add(channel)
                        }
                        // The view receives the whole accumulated list, not just this page; with
                        // pages of 20, page 1 leaves it holding 40 channels.
                        channelsPulled.addAll(pageChannels)
                        view.updateData(channelsPulled)
                    }
                }
            //Notify the view that the sync finished
                view.syncComplete(lastPagePulled = lastPageRequested)
            }
        }, this)
    }

    override fun searchNotifications(page: Int, query: String) {
        // No related fields are requested for notifications.
        val additionalQueries= arrayListOf<String>()
        // The query filters on the notification's message text.
        val whereQuery = JSONObject().apply { put("message", query) }
        notificationCall?.cancel()
        // Only this search also sends the stored auth token, and it passes the page number before
        // the page size.
        notificationCall =
            service.getNotificationsSent(UserPrefs.authToken, additionalQueries, page, NotificationsPresenter.NUMBER_NOTIFICATIONS_TO_LOAD, whereQuery)
        notificationCall?.enqueue(object : IOCallback<NotificationsResponse>() {
            override fun success(response: Response<NotificationsResponse>) {
                // A missing body or missing results list counts as empty, as it does for channels.
                val results = response.body()?.results?: arrayListOf()
                val lastPageRequested = response.body()?.page
                when {
                    //No Data
                    results.isEmpty() && page == 0 -> view.noData()
                    //No more data
                    results.isEmpty() && page != 0 -> view.noMoreDataToLoad()
                    //Data received
                    else -> {
                        //Update view
                        val finalUpdates = arrayListOf<NotificationModel>()
                        results.forEach {
                            // Stores only the notification id as text; recipient details are
                            // fetched later.
                            val notificationIdStr = "${it.notificationId}"
                            // Each result is copied field by field, and pendingNotification and
                            // unsentNotification are always false for search results.
                            val newRow = NotificationModel(
                                notificationId = it.notificationId,
                                notificationType = it.notificationType,
                                districtId = it.districtId,
                                schoolId = it.schoolId,
                                authorId = it.authorId,
                                message = it.message,
                                sms = it.sms,
                                createdAt = it.createdAt,
                                classroomId = it.classroomId,
                                studentId = it.studentId,
                                recipientLabel = it.recipientLabel,
                                sameNotificationIdsStr = notificationIdStr,
                                pendingNotification = false,
                                recipientsSelected =  it.recipientsSelected,
                                unsentNotification = false
                            )
                            finalUpdates.add(newRow)
                        }
                        // Appends to earlier pages, as channels and announcements do.
                        notificationsPulled.addAll(finalUpdates)
                        view.updateData(notificationsPulled)
                        // Here syncComplete runs only when data arrived; the two empty branches
                        // call only noData or noMoreDataToLoad, whereas the channel search calls
                        // syncComplete after every response.
                        view.syncComplete(lastPageRequested)
                    }
                }
            }
        }, this)
    }
    override fun searchAnnouncements(page: Int, query: String) {
        // The author is requested so that each result carries the fields read into authorObject
        // below.
        val paramsToLoad= arrayListOf<String>().apply {
            add("author")
        }
        // The query filters on the announcement's message text.
        val paramsToFilterBy = JSONObject().apply { put("message", query) }
        announcementCall?.cancel()
        // Like notifications, this passes the page number before the page size.
        announcementCall =
            service.getAnnouncements(paramsToLoad,page, AnnouncementPresenter.NUMBER_ANNOUNCEMENTS_TO_LOAD ,paramsToFilterBy)
        announcementCall?.enqueue(object : IOCallback<AnnouncementResponse>() {
            override fun success(response: Response<AnnouncementResponse>) {
                // Unlike the other two searches, a null results list is not treated as empty, and
                // the view gets no call at all.
                val results = response.body()?.results
                val lastPageRequested = response.body()?.page
                if (results != null) {
                    when {
                        //If First Query has no Data
                        results.isEmpty() && page == 0 -> view.noData()
                        //No more data
                        results.isEmpty() && page != 0 -> view.noMoreDataToLoad()
                        //Else use the actual response
                        else -> {
                            // Items go straight into announcementsPulled, without a per-page list
                            // in between.
                            results.forEach {
                                // A blank author is given to the constructor and is replaced right
                                // after by the response's author.
                                val newAnnouncement = AnnouncementModel(
                                    announcementId = it.announcementId,
                                    announcementType = it.announcementType,
                                    authorId = it.authorId,
                                    createdAt = it.createdAt,
                                    districtId = it.districtId,
                                    schoolId = it.schoolId,
                                    userId = it.userId,
                                    message = it.message,
                                    authorObject = AnnouncementAuthorModel(
                                        id = 0,
                                        firstName = "",
                                        lastName = "",
                                        schoolId = "",
                                        districtId = ""
                                        ))
                                // Reads it.author's fields directly, so every announcement in the
                                // response is expected to include its author.
                                newAnnouncement.authorObject =
                                    AnnouncementAuthorModel(
                                        id = it.author.id,
                                        firstName = it.author.firstName,
                                        lastName = it.author.lastName,
                                        schoolId = it.author.schoolId,
                                        districtId = it.author.districtId)
                                announcementsPulled.add(newAnnouncement)
                            }
                            // As elsewhere, the whole accumulated list is sent, and syncComplete
                            // follows only in this data branch.
                            view.updateData(announcementsPulled)
                            view.syncComplete(lastPageRequested)
                        }
                    }
                }
            }
        }, this)
    }

    /**
     * A failed call is shown through displayNoNetwork, which comes from the view's base activity;
     * noDataOrNetwork is not called here.
     */
    override fun updateUIOnCallFailure() {
        view.displayNoNetwork()
    }

    /**
     * The error code, object and throwable passed in are not used.
     */
    override fun triggerErrorMessage(what: Int, obj: Any?, throwable: Throwable?) {

    }
}
