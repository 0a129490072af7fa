/*
 * Base class for the app's MVP activities. It wires the screen to shared socket, connectivity and
 * async-task state while the activity is in the foreground. Each onResume points the socket
 * control at this activity and starts a session check, except on the launch and login screens. It
 * also registers a connectivity receiver and an async receiver, and re-shows or hides connection
 * snackbars based on flags in Utils. onPause unregisters both receivers and onStop stops the
 * presenter. Subclasses supply the presenter and override the empty hooks.
 */
package com.torvetro.messenger.ui.app

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.GsonBuilder
import com.torvetro.messenger.R
import com.torvetro.messenger.gson.ObjectBoxExclusionStrategy
import com.torvetro.messenger.network.ConnectivityBroadcastReceiver
import com.torvetro.messenger.network.ErrorHandlingCallAdapterFactory
import com.torvetro.messenger.network.IOCallback
import com.torvetro.messenger.network.socket.SocketControl
import com.torvetro.messenger.service.AsyncBroadcastReceiver
import com.torvetro.messenger.sharedprefs.StaticPreferences
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.chat.ChatActivity
import com.torvetro.messenger.ui.chat.messages.MessageDBModel
import com.torvetro.messenger.ui.launch.LaunchActivity
import com.torvetro.messenger.ui.launch.LoginActivity
import com.torvetro.messenger.ui.launch.TokenStatusModel
import com.torvetro.messenger.utils.ErrorMessagesHandler
import com.torvetro.messenger.utils.Utils
import org.json.JSONObject
import org.koin.android.ext.android.inject
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Calendar

/**
 * Acting as a MVP view, this is a base class for activities within the app.
 * The corresponding presenter is a [BasePresenter].
 */
abstract class BaseActivity<T : BasePresenter<*>> : AppCompatActivity(), BaseView<T> {

    /**
     * Set in onCreate and null before it, so later uses go through safe calls.
     */
    override var errorMessagesHandler: ErrorMessagesHandler? = null
    override var firebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Kept between resumes so a later onResume can hide it once the Utils flags are cleared.
     */
    var reconnectionSnackbar: Snackbar? = null
    var retrySnackbar: Snackbar? = null
    /**
     * Replaced on each onResume and unregistered in onPause.
     */
    var receiver: ConnectivityBroadcastReceiver? = null
    /**
     * Resolved lazily through Koin on first access.
     */
    val socketControl: SocketControl by inject()
    val asyncReceiver: AsyncBroadcastReceiver by inject()

    /**
     * Sets up analytics and the error message handler for the content view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // Binds the handler to the activity's root content frame.
        errorMessagesHandler = ErrorMessagesHandler(this, findViewById(android.R.id.content))
    }

    /**
     * Checks the session, registers the broadcast receivers and restores the connection snackbars.
     */
    override fun onResume() {
        super.onResume()
        // Points the shared socket control at the activity now in front.
        socketControl.activity = this
        errorMessagesHandler?.enableHandler()
        // Casts presenter.view to Activity, so a view that is not an Activity throws
        // ClassCastException here.
        val activity = presenter.view as Activity
        if (activity !is LaunchActivity && activity !is LoginActivity) checkIfAuthStillValid()
        val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        // Prefers the layout's first child of the content frame. getChildAt returns null when no
        // layout is set, and then the frame itself is used.
        var mainView = (findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)
        if (mainView == null) mainView = findViewById(android.R.id.content)
        // If both lookups give null, no receiver is registered and the field keeps its previous
        // value.
        if (mainView != null) {
            receiver = ConnectivityBroadcastReceiver(mainView, this)
            registerReceiver(receiver, intentFilter)
        }
        // Show the connection status snackbars again, or hide stale ones
        when {
            Utils.isSocketConnectionRetryDisplayed -> retrySnackbar = socketControl.showRetryConnectionSnackbar()
            Utils.isTryingToReconnectSnackbarDisplayed -> {
                reconnectionSnackbar = Utils.showTryingToReconnectStatus(this, mainView, true, this)
            }
            reconnectionSnackbar != null -> Utils.hideSnackbar(reconnectionSnackbar)
            retrySnackbar != null -> Utils.hideSnackbar(retrySnackbar)
        }
        val asyncIntentFilter = IntentFilter()
        asyncIntentFilter.addAction("com.torvetro.messenger.AsyncTaskComplete")
        // Registered on every resume, paired with the unregister in onPause.
        registerReceiver(asyncReceiver, asyncIntentFilter)
    }

    /**
     * Checks if the current user token is still valid and starts the launch screen if it has expired.
     */
    private fun checkIfAuthStillValid() {
        // A new Retrofit client is built on every check. Gson skips fields according to
        // ObjectBoxExclusionStrategy.
        val service: BaseActivityService =
            Retrofit
                .Builder()
                .baseUrl(StaticPreferences.baseUrlMessenger)
                .addCallAdapterFactory(ErrorHandlingCallAdapterFactory())
                .addConverterFactory(
                    GsonConverterFactory.create(
                        GsonBuilder()
                            .setExclusionStrategies(ObjectBoxExclusionStrategy())
                            .create()
                    )
                )
                .build()
                .create(
                    BaseActivityService::class.java
                )
        val call = service.getTokenStatus(UserPrefs.authToken)
        call.enqueue(

            object : IOCallback<TokenStatusModel>() {


                override fun success(response: Response<TokenStatusModel>) {
                    // Casts the body without a null check, so an empty body throws here.
                    Utils.startLaunchActivityIfAuthExpired(response.body() as TokenStatusModel, this@BaseActivity.presenter.view as Activity)
                }

                override fun clientError(response: Response<*>, presenter: BasePresenter<*>) {
                    super.clientError(response, presenter)
                    // A 403 is turned into an invalid status stamped with the current time, so the
                    // same expiry path as a normal response runs.
                    if (response.code() == 403) {
                        val calendar = Calendar.getInstance()
                        val tokenStatusModel: TokenStatusModel = TokenStatusModel(false, calendar.time.toString())
                        Utils.startLaunchActivityIfAuthExpired(tokenStatusModel, presenter.view as Activity)
                    }
                }
            }, presenter
        )

    }

    /**
     * Cancels error message handling and unregisters the broadcast receivers.
     */
    override fun onPause() {
        super.onPause()
        errorMessagesHandler?.cancelHandler()
        try {
            // An unregistered or null receiver throws IllegalArgumentException. This is logged,
            // and any unregister call left in the block is skipped.
            unregisterReceiver(receiver)
            unregisterReceiver(asyncReceiver)
        } catch (e: IllegalArgumentException) {
            Log.e("Activity: ", resources.getString(R.string.no_broadcast_receiver))
        }
    }

    /**
     * Stops the presenter.
     */
    override fun onStop() {
        super.onStop()
        // Runs on every stop, including when another activity is opened on top.
        presenter.stop()
    }

    /**
     * Hook for async-task broadcasts; does nothing unless overridden.
     */
    open fun receiveAsyncBroadcast(intent: Intent) {

    }

    override fun displayNoData() {
        //Empty by default; subclasses override as needed
    }

    override fun displayNoNetwork() {
        //Empty by default; subclasses override as needed
    }

    override fun displayNoNetworkNoData() {
        //Empty by default; subclasses override as needed
    }


    override fun pullDataAfterDisconnection() {
        //Empty by default; subclasses override as needed
    }


    /**
     * Shows an in-app snackbar for a new message that opens the corresponding chat.
     * @param data: JSON information relating to user, channel and message.
     * @param authorString: Sender's name.
     */
    open fun onSocketNewMessageBaseView(message: MessageDBModel, authorString: String, data: JSONObject) {
        Utils.logFirebaseEvent(firebaseAnalytics, "new_message_received")
        // Expects the layout root to be a ViewGroup. The snackbar anchor is the root when it is a
        // CoordinatorLayout, otherwise its first CoordinatorLayout child. first throws
        // NoSuchElementException if there is none.
        val contentChild = (findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0) as ViewGroup
        val mainView: View =
            if (contentChild is CoordinatorLayout) contentChild
            else contentChild.children.first { v -> (v is CoordinatorLayout) }

        val intent = Intent(
            this,
            ChatActivity::class.java
        )
        intent.putExtra(

            "channelId",

            message.channelId
        )

        intent.putExtra(

            "has_unread_messages",

            true
        )

        // If a ChatActivity is already in the task, the activities above it are cleared instead of
        // stacking another one.
        intent.addFlags(

            Intent.FLAG_ACTIVITY_CLEAR_TOP
        )

        val color = ContextCompat.getColor(this, R.color.colorPrimaryLight)
        // The sender name is inserted into the notification string resource via String.format.
        val snack = Snackbar.make(mainView, String.format(getString(R.string.notify_user_new_message_in_app), authorString), Snackbar.LENGTH_LONG)
        snack.view.setBackgroundColor(color)

        snack.setAction(
            R.string.view
        ) {
            startActivity(intent)
        }

        snack.setActionTextColor(ContextCompat.getColor(this, R.color.white))
        snack.show()
    }

    /**
     * Supplied by each subclass. onResume, the session check and onStop all read it.
     */
    abstract override val presenter: T

    open fun unregisterSMS() {
        //Empty by default; subclasses override as needed
    }

    open fun onMessageRead(channelId: Long?) {
        //Empty by default; subclasses override as needed
    }
}
