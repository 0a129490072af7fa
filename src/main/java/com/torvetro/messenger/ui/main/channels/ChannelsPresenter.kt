/*
 * Drives the channel list: an ObjectBox query subscription pushes sorted ChannelModel lists to the
 * view on the main thread, while server syncs write fetched channels into the same box, so the box
 * observer rather than the network callback refreshes the list. requestAdapter subscribes, shows a
 * full-screen loader if the box is empty, starts a one-second timer that shows a loading snackbar
 * if the sync is still running, and requests page 0. The callback's onFinish cancels that timer
 * and removes the snackbar. The presenter also sends user feedback and decides from
 * StaticPreferences whether a feedback prompt is due.
 */
package com.torvetro.messenger.ui.main.channels

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.CountDownTimer
import android.util.Log
import android.widget.Toast

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.JsonObject
import com.torvetro.messenger.R
import com.torvetro.messenger.network.IOCall
import com.torvetro.messenger.network.IOCallback
import com.torvetro.messenger.sharedprefs.StaticPreferences
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.app.BaseActivity
import com.torvetro.messenger.ui.feedback.FeedbackResponseModel
import com.torvetro.messenger.ui.main.HomeService
import com.torvetro.messenger.ui.main.channels.apimodel.ChannelAPIModel
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelModel
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelModel_
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelUserModel
import com.torvetro.messenger.utils.SkedulaService
import com.torvetro.messenger.utils.Utils

import io.objectbox.BoxStore
import io.objectbox.android.AndroidScheduler
import io.objectbox.reactive.DataObserver
import io.objectbox.reactive.DataSubscription

import java.util.Calendar

import org.json.JSONObject

import retrofit2.Response

class ChannelsPresenter(boxStore: BoxStore, private val service: HomeService, private val skedulaService: SkedulaService)
    : ChannelsContract.Presenter {
    /**
     * Must be assigned before resume, since requestAdapter, the timer and the sync callback all
     * read it.
     */
    override lateinit var view: ChannelsContract.Fragment
    private var loadingSnackbar: Snackbar? = null

    override var call : IOCall<*>? = null

    /**
     * Fires onFinish once after 1000 ms, and the 500 ms ticks do nothing; if callback.onFinish
     * cancels it first, no snackbar appears, so only syncs slower than a second show one.
     */
    private val needToDisplayLoadingTimer = object: CountDownTimer(1000, 500) {

        override fun onFinish() {
            loadingSnackbar = Utils.displayLoadingSnackbar(view.activity as Context, view.getString(R.string.loading_convos))
            // display loading indicator
        }

        override fun onTick(p0: Long) { }
    }

    /**
     * Both query subscriptions read this box and the sync callback writes to it, and each write
     * re-triggers the active observer.
     */
    private var boxChannel = boxStore.boxFor(ChannelModel::class.java)
    /**
     * Holds the active query observer; filterChannelBox and stop cancel it through this reference.
     */
    private var subscription: DataSubscription? = null
    var channelFinalList = ArrayList<ChannelModel>()

    /**
     * Each resume subscribes again and starts another page-0 sync.
     */
    override fun resume() {
        requestAdapter()
    }

    /**
     * Cancels the current subscription; filterChannelBox cancels the one it replaces.
     */
    override fun stop() {
        subscription?.cancel()
        super.stop()
    }

    /**
     * Subscribes to the whole box with the newest last message first; ObjectBox delivers the
     * current contents on subscribe and again after each change, so cached channels show at once
     * and the list refreshes when the sync's put lands. The full-screen loader appears only when
     * the box holds no channels, while the one-second snackbar timer covers syncs that start with
     * data already cached. The sync asks for page 0 with an empty title filter.
     */
    override fun requestAdapter() {

        // Data observers
        subscription = boxChannel.query()
                .sort(RequestAdapterQueryComparator)
                .build()
                .subscribe()
                .on(AndroidScheduler.mainThread())
                .observer(object : DataObserver<MutableList<ChannelModel>> {
                    override fun onData(data: MutableList<ChannelModel>) {
                        Log.d("CHANNEL QUERY", "Hit observer")
                        updateAdapter(data)
                    }
                })

        // Check channel service
        if (boxChannel.count() < 1) {
            // If first load display full screen loader
            view.displayLoader()
        }

        // Start loading timeout
        needToDisplayLoadingTimer.start()

        // Sync with server
        syncWithServer(false, 0, "")
    }

    private fun updateAdapter(data: MutableList<ChannelModel>) {
        view.updateData(data)
    }

    /**
     * Replaces the active subscription with one limited to channels whose guardianNames contains
     * queryStr, sorted the same way; cancelling first keeps a single observer pushing to the view.
     * Filtering works on stored data only and makes no server request.
     */
    override fun filterChannelBox(queryStr: String) {
        // Set up subscription to the box for changes, in place of the one observing until now
        subscription?.cancel()
        subscription = boxChannel
                .query()
                .sort(FilterChannelBoxQueryComparator)
                .contains(ChannelModel_.guardianNames, queryStr)
                .build()
                .subscribe()
                .on(AndroidScheduler.mainThread())
                .observer(object : DataObserver<MutableList<ChannelModel>> {
                    override fun onData(data: MutableList<ChannelModel>) {
                        Log.d("CHANNEL QUERY", "Hit observer")

                        updateAdapter(data)
                    }
                })
    }

    /**
     * Shows the bottom spinner and requests one page of NUMBER_CHANNELS_TO_LOAD channels, 30
     * unless changed; the response goes to callback, which stores the results, and the list itself
     * updates through the box observer.
     */
    override fun syncWithServer(newMessages: Boolean, page: Int, query: String) {

        // Show bottom loader
        view.showBottomLoadingSpinner()

        // FORM THE EXPANDED FIELDS
        val expandFieldList = ArrayList<String>()
        // Asks the server to inline related objects; callback reads each channel's users and
        // contacts from the response.
        expandFieldList.add("lastMessage")
        expandFieldList.add("lastMessage.author")
        expandFieldList.add("users.students")
        expandFieldList.add("contacts")

        // Setup prop list
        val props = JSONObject()
        // The query string is sent as a title filter; requestAdapter sends an empty one.
        props.put("title", query)

        // Request channels
        service.getActiveChannels(expandFieldList, NUMBER_CHANNELS_TO_LOAD, page, props)
                .enqueue(callback, this@ChannelsPresenter)


    }

    private fun displayChannelsNewMessages(data: JSONObject?) {

        view.activity?.runOnUiThread(object : Runnable {
            override fun run() {
                // Convert objects to values
                val id = data?.get("channelId") as Int

                // Load all channels
                val channels = boxChannel.all

                // Filter the main list for the corresponding id
                for (channel in channels) {
                    if (channel.id == id.toLong()) {
                        channel.hasNewMessages = true
                    }
                }

                // Save the updated channels
                boxChannel.put(channels)
            }

        })

    }

    override fun updateUIOnCallFailure() {
        // Empty method
        // nothing to update since uses streams
    }

    override fun triggerErrorMessage(what: Int, obj: Any?, e: Throwable?) {
        // Empty method
        // nothing to update since uses streams
    }

    /**
     * Sets userActionComplete before sending, so isUserReadyForFeedbackPrompt returns false from
     * then on whatever the outcome of the request.
     */
    override fun sendFeedback(rating: Float?, feedback: String) {
        StaticPreferences.userActionComplete = true
        var appVersion = ""
        val emailSubjectLine = view.getString(R.string.feedback_email_title)
        try {
            // appVersion stays empty when the activity is gone or the package lookup throws, and
            // that empty value is still stored as lastAppVersionRated.
            appVersion = view.activity?.packageManager?.getPackageInfo(view.activity?.packageName, 0)?.versionName ?: ""
        } catch (ex: PackageManager.NameNotFoundException) {
            ex.printStackTrace()
        }
        StaticPreferences.lastAppVersionRated = appVersion

        // Metadata sent with the feedback text: rating, app version, device model and OS, and the
        // signed-in user's school, ids, name and type.
        val obj = JsonObject()
        obj.addProperty("star rating", rating)
        obj.addProperty("app", "Messenger Android")
        obj.addProperty("version", appVersion)
        obj.addProperty("school", UserPrefs.currentSchoolName)
        obj.addProperty("userId", UserPrefs.userId)
        obj.addProperty("prompted", true)
        obj.addProperty("clientOS", "Android")
        obj.addProperty("product model", "${Build.MODEL} (${Build.PRODUCT})")
        obj.addProperty("os", "${Build.VERSION.RELEASE}: APK ${Build.VERSION.SDK_INT}")
        obj.addProperty("user email", UserPrefs.userName)
        obj.addProperty("username", "${UserPrefs.userFirstName} ${UserPrefs.userLastName}")
        obj.addProperty("user type", UserPrefs.userType.toString())

        // Kept in a field so the success callback can log the event; the cast requires the host
        // activity to be a BaseActivity.
        val baseActivity = view.activity as BaseActivity<*>
        this@ChannelsPresenter.localFirebaseAnalytics = baseActivity.firebaseAnalytics
        skedulaService.sendFeedback(
                "skedula.api",
                UserPrefs.skdAuthToken,
                appVersion,
                emailSubjectLine,
                feedback,
                obj
        ).enqueue(object : IOCallback<FeedbackResponseModel>() {
            override fun success(response: Response<FeedbackResponseModel>) {
                val responseFromServer = response.body()
                // Only a body status of exactly "Success" counts; a null body or any other status
                // shows the error toast, and only while the fragment still has an activity.
                if (responseFromServer?.status == "Success") {
                    Utils.logFirebaseEvent(this@ChannelsPresenter.localFirebaseAnalytics, "send_feedback")
                    val toast = Toast.makeText(
                            this@ChannelsPresenter.view.activity,
                            baseActivity.getString(R.string.feedback_sent_thank_you_toast_message),
                            Toast.LENGTH_SHORT)
                    toast.show()
                } else {
                    this@ChannelsPresenter.view.activity?.let {
                        val toast = Toast.makeText(
                                it,
                                this@ChannelsPresenter.view.getString(R.string.feedback_unexpected_error_toast_message),
                                Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }

            }
        }, this@ChannelsPresenter)
    }

    /**
     * Checks in order: opt-out, feedback already sent, and too few app wakes for this version each
     * return false. If a last prompt date exists and parses, at least 604800000 ms (7 × 24 × 3600
     * × 1000) must have passed; e.g. a prompt three days ago gives 259200000 ms and returns false.
     * With no date, or one that fails to parse, the prompt is allowed.
     */
    override fun isUserReadyForFeedbackPrompt(): Boolean {
        if (StaticPreferences.userOptedOut) {
            return false
        }
        if (StaticPreferences.userActionComplete) {
            return false
        }
        if (StaticPreferences.appWakesForCurrentVersion < ChannelsFragment.MINIMUM_APP_WAKE_BEFORE_PROMPT) {
            return false
        }
        if (StaticPreferences.lastUserPromptDate != null) {
            val last = Utils.convertStringDatFeedbackToTimestamp(StaticPreferences.lastUserPromptDate)
            if (last != null) {
                val currentTime = Calendar.getInstance().time
                val diffInMills = currentTime.time - last
                // at least one week since the last prompt
                return diffInMills >= 604800000L
            }
        }
        return true
    }

    /**
     * Handles sync responses; a null body is treated as an empty result list.
     */
    private val callback = object: IOCallback<ChannelsResponse>() {
        override fun success(response: Response<ChannelsResponse>) {
            val results = response.body()?.results ?: ArrayList<ChannelAPIModel>()
            val page = response.body()?.page
            val boxUser = boxStore.boxFor(ChannelUserModel::class.java)

            if (results.isEmpty()) {
                // An empty page is reported as the end of data; isLastPage is true only when the
                // response page is 0, and false when it is null or any other value.
                val isLastPage = page?.let { it == 0 } ?: false
                view.noMoreDataToLoad(false, isLastPage)
                // If request returns nothing, no more conversations to load
            } else {

                // organize the returned results
                val finalList = ArrayList<ChannelModel>()
                // Each API channel becomes a DB entity attached to the box so its users relation
                // can be filled before the entity is put; users and contacts both go into that one
                // relation, each stored first so it has an id.
                for (convo in results) {
                    val realconvo = convo.convertForDB()
                    boxChannel.attach(realconvo)

                    // add users to the channel model
                    for (user in convo.users) {
                        val realmUser = user.convertForDB()
                        boxUser.put(realmUser)
                        realconvo.users.add(realmUser)
                    }
                    for (user in convo.contacts) {
                        val realmUser = user.convertForDB()
                        boxUser.put(realmUser)
                        realconvo.users.add(realmUser)
                    }
                    finalList.add(realconvo)
                }

                // enter all the conversations into the database
                boxChannel.put(finalList)

                // notify that the sync finished
                view.syncComplete(page)
            }

            // Called here so both branches cancel the snackbar timer and remove any snackbar
            // already shown.
            onFinish()
        }

        override fun onFinish() {
            // remove timeout
            needToDisplayLoadingTimer.cancel()

            // remove loader
            Utils.removeLoadingSnackbar(loadingSnackbar)
        }
    }

    /**
     * Set by sendFeedback just before its request is enqueued.
     */
    private var localFirebaseAnalytics : FirebaseAnalytics? = null

    companion object {
        /**
         * Page size sent with each channel request; it is mutable and shared by all presenters.
         */
        var NUMBER_CHANNELS_TO_LOAD = 30
    }
}
