/*
 * Keeps a paged list of announcements in step with the server through a local ObjectBox store.
 * requestAdapter subscribes a live query sorted newest first, whose observer hands the view the
 * whole list, and then fetches page 0. Each fetched page is written to the box rather than passed
 * on directly, so the query, not the callback, refreshes the view. A one-second timer started with
 * that first fetch shows a loading snackbar unless the callback's onFinish cancels it first. stop
 * cancels the subscription, and resume checks for that to subscribe again.
 */
package com.torvetro.messenger.ui.main.announcements

import android.content.Context
import android.os.CountDownTimer
import android.util.Log
import com.google.android.material.snackbar.Snackbar
import com.torvetro.messenger.network.IOCall
import com.torvetro.messenger.network.IOCallback
import com.torvetro.messenger.ui.main.HomeService
import com.torvetro.messenger.utils.Utils
import io.objectbox.Box
import io.objectbox.BoxStore
import io.objectbox.android.AndroidScheduler
import io.objectbox.reactive.DataSubscription
import org.json.JSONObject
import retrofit2.Response

class AnnouncementPresenter(
    boxStore: BoxStore,
    val service: HomeService
) : AnnouncementContract.Presenter {

    companion object {
        // How many announcements to load from the server per request
        var NUMBER_ANNOUNCEMENTS_TO_LOAD = 20
    }

    override var call: IOCall<*>? = null
    private var subscription: DataSubscription? = null
    private var announcementBox: Box<AnnouncementModel> = boxStore.boxFor(AnnouncementModel::class.java)
    private var loadingSnackbar: Snackbar? = null

    override lateinit var view: AnnouncementContract.Fragment


    // Shows a loading snackbar if the request has not finished within a second
    private val needToDisplayLoadingTimer = object : CountDownTimer(1000, 500) {
        override fun onTick(millisUntilFinished: Long) {}

        override fun onFinish() {
            loadingSnackbar = Utils.displayLoadingSnackbar(view.activity as Context)
        }
    }

    override fun stop() {
        // Cancelling the query stops the observer from pushing rows to a stopped view; resume
        // relies on isCanceled to know it must subscribe again.
        subscription?.cancel()
        super<AnnouncementContract.Presenter>.stop()
    }

    override fun requestAdapter() {

        subscription = announcementBox.query()
            .sort { o1, o2 -> o2.createdAt!!.compareTo(o1.createdAt) }
            .build()
            .subscribe().on(AndroidScheduler.mainThread())
            .observer { data ->
                Log.d("ANNOUNCEMENT QUERY", "Hit observer")
                // Runs on the main thread after each committed change to the box, passing the
                // whole sorted result rather than just the new rows.
                updateAdapter(data)
            }

        // Only this first fetch starts the loading timer; pages requested through requestMoreData
        // are fetched without it.
        needToDisplayLoadingTimer.start()
        getAnnouncements(0)

    }

    private fun updateAdapter(data: List<AnnouncementModel>) {
        view.updateData(data)
    }

    override fun resume() {
        // Resuming always refetches page 0 rather than the last page loaded. After a stop, which
        // cancelled the live query, it is subscribed again along with that fetch.
        if (subscription?.isCanceled == true) requestAdapter() else getAnnouncements(0)
    }

    /**
     * Requests one page of announcements from the server, with their authors expanded.
     */
    private fun getAnnouncements(page: Int) {

        val expand = ArrayList<String>()
        expand.add("author")

        val filter = JSONObject()
        filter.put("message", "")

        service.getAnnouncements(expand, page, NUMBER_ANNOUNCEMENTS_TO_LOAD, filter)
            .enqueue(callback, this)

    }

    override fun requestMoreData(page: Int) {
        getAnnouncements(page)
    }

    private var callback = object : IOCallback<AnnouncementResponse>() {
        override fun success(response: Response<AnnouncementResponse>) {

            // A missing body counts as an empty page.
            val announcements = response.body()?.results ?: ArrayList()
            val page = response.body()?.page
            val authorBox = boxStore.boxFor(AnnouncementAuthorModel::class.java)
            if (announcements.isEmpty()) {
                // Only an empty page 0 means there is no data at all; an empty later page, or one
                // with a null page number, just means the end of the list was reached.
                val isThereNoData = page != null && page == 0
                view.noMoreDataToLoad(isThereNoData)
            }
            else {

                val announcementsToInsertDB = ArrayList<AnnouncementModel>()
                for (announcement in announcements) {

                    // First, cast the top-level announcement object to the db model
                     val announcementToInsert = AnnouncementModel(
                         announcement.announcementId,
                         announcement.announcementType,
                         announcement.authorId,
                         announcement.createdAt,
                         announcement.districtId,
                         announcement.schoolId,
                         announcement.userId,
                         announcement.message,
                         AnnouncementAuthorModel(0, "", "", "", "")
                     )

                    // Attaching binds the unsaved entity to its box, which its author relation
                    // needs before a target can be set and stored.
                    announcementBox.attach(announcementToInsert)

                    // Then add the author
                    val authorDB = AnnouncementAuthorModel(
                        announcement.author.id,
                        announcement.author.firstName,
                        announcement.author.lastName,
                        announcement.author.schoolId,
                        announcement.author.districtId
                    )

                    authorBox.put(authorDB)


                    // Now link author down to announcement
                    announcementToInsert.author.setAndPutTarget(authorDB)

                    // Add the entire object to the list of completed announcements
                    announcementsToInsertDB.add(announcementToInsert)
                }

                // Bulk write!
                announcementBox.put(announcementsToInsertDB)

                // Passes on the page number from the body, which may be null.
                view.syncComplete(page)
            }

            onFinish()
        }

        override fun onFinish() {
            needToDisplayLoadingTimer.cancel()
            Utils.removeLoadingSnackbar(loadingSnackbar)
        }
    }

    override fun updateUIOnCallFailure() {


    }

    override fun triggerErrorMessage(what: Int, obj: Any?, throwable: Throwable?) {
        view.sendErrorMessage(what, obj, throwable)
    }
}
