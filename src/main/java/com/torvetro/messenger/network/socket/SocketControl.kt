/*
 * Keeps one Socket.IO connection to the messenger server and turns its events into local state,
 * screen callbacks and notifications. turnOnSocket attaches a listener per event, starts the
 * connection and sends the user:register auth request; turnOffSocket undoes that, and logOutSocket
 * sets cyclingSockets so the next registerSocketAuth turns everything back on. Disconnects,
 * connect errors and timeouts start a timed retry loop that cycles the socket until auth succeeds
 * or ten tries pass, then offers a Snackbar. Incoming messages are matched to a channel in the
 * ObjectBox store, or fetched with get:channel when the channel is unknown, and passed to
 * notifyUserNewMessage. Push token handling chains storePushInfo, emitFirebaseToken, the token
 * list reply and add:firebase:token.
 */
package com.torvetro.messenger.network.socket

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.torvetro.messenger.R
import com.torvetro.messenger.sharedprefs.StaticPreferences
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.app.BaseActivity
import com.torvetro.messenger.ui.app.BaseFragment
import com.torvetro.messenger.ui.app.BasePresenter
import com.torvetro.messenger.ui.chat.messages.MessageAPIModel
import com.torvetro.messenger.ui.chat.messages.MessageDBModel
import com.torvetro.messenger.ui.main.channels.apimodel.ChannelMessageReadAPIModel
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelModel
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelModel_
import com.torvetro.messenger.utils.Utils
import com.torvetro.messenger.utils.createNotification
import io.objectbox.BoxStore
import io.socket.client.IO
import io.socket.client.Manager
import io.socket.client.Socket
import io.socket.emitter.Emitter
import java.net.URI
import java.util.ArrayList
import java.util.Timer
import kotlin.concurrent.timerTask
import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject

/**
 * boxStore is only read here, to find the channel of an incoming message. activity and appContext
 * are set from outside; every UI callback goes through them with null-safe calls, so nothing is
 * shown while they are null.
 */
class SocketControl(val boxStore: BoxStore) {

    private val tag = "SocketControl"
    /**
     * Push token last fetched or copied from UserPrefs; getTokenSuccess compares the server's list
     * against it, and an empty value sends add:firebase:token without a token field.
     */
    private var token = ""

    var activity: BaseActivity<out BasePresenter<*>>? = null
    var fragment: BaseFragment<out BasePresenter<*>>? = null
    var appContext: Context? = null
    /**
     * Ids of messages already notified through the local-channel path; it only grows, so each id
     * notifies once for the life of this object.
     */
    private val messagesNotified = arrayListOf<Long>()

    /**
     * Set by auth success and cleared by disconnect, connect error, timeout and auth failure; the
     * retry loop stops once it reads true, and registerSocketAuth sends nothing while it is true.
     */
    internal var isRegistered = false

    /**
     * Keeps a second loss event from starting another retry schedule while one is running.
     */
    internal var isTryingToReconnect = false
    /**
     * Together with dataHasBeenPulledAfterDisconnection this decides when onSocketConnect shows
     * the reconnected status: only after a loss has happened, and not again within 3 s of the last
     * time.
     */
    private var connectionHasBeenLostOneTime = false
    private var dataHasBeenPulledAfterDisconnection = false
    /**
     * Set by logOutSocket; it makes onSocketDisconnect skip the retry loop and makes the next
     * registerSocketAuth call turnOnSocket first.
     */
    private var cyclingSockets = false

    /**
     * Replaced with a fresh Timer in startReconnectionSchedule, since a cancelled java.util.Timer
     * cannot take new tasks. All timers here run as daemon threads.
     */
    private var connectionTimer = Timer("Connection retry", true)
    private var dataPulledTimer = Timer("Boolean timer", true)
    private var authTimer = Timer("Auth timer", true)
    private var notifyTimer = Timer("Notify timer", true)
    private var unregisterSmsTimer = Timer("Unregister SMS timer", true)
    internal var readMessageTimer = Timer("Read Message timer", true)

    /**
     * Each of these three flags is a 3-second throttle: set when the guarded action runs and
     * cleared by a task on its own timer.
     */
    private var isTryingAuthSockets = false
    private var isNotifyingUser = false
    private var isUnregisteringSMS = false

    /**
     * Holds the single message waiting for its channel from get:channel; a newer unknown-channel
     * message overwrites it.
     */
    private var pendingNewMessage: MessageDBModel? = null

    private val socket: Socket

    init {
        val options = IO.Options()
        options.path = "/socket.io"
        options.transports = arrayOf("websocket")
        // Only the websocket transport is used, at path /socket.io on the messenger base URL; the
        // socket on namespace / is built once and reused by every turn on and off.
        val manager = Manager(URI(StaticPreferences.baseUrlMessenger), options)
        socket = manager.socket("/")
    }

    fun turnOnSocket() {
        Log.d(tag, "Turning on Sockets")

        // Socket Listeners
        socket.on(Socket.EVENT_CONNECT, onSocketConnect())
        socket.on(Socket.EVENT_DISCONNECT, onSocketDisconnect())
        socket.on(Socket.EVENT_CONNECT_ERROR, onSocketConnectError())
        socket.on(Socket.EVENT_CONNECT_TIMEOUT, onSocketConnectTimeout())
        socket.on("new:channel:messages", onSocketNewMessage())
        socket.on("user:register:success", onSocketAuthSuccess())
        socket.on("user:register:failure", onSocketAuthFailure())
        // The token list request and its success event both go to getTokenSuccess.
        socket.on("get:firebase:tokens", getTokenSuccess())
        socket.on("get:firebase:tokens:success", getTokenSuccess())
        socket.on("add:firebase:token:success", addTokenSuccess())
        socket.on("add:firebase:token:failure", addTokenFailure())
        socket.on("remove:firebase:token:success", removeTokenSuccess())
        socket.on("remove:firebase:token:failure", removeTokenFailure())
        socket.on("get:channel:success", getChannelSuccess())
        socket.on("update:channel:message:read:success", onSocketChannelMessageRead())

        // Establish connection
        socket.connect()

        // Auth is sent right after connect is started; if it does not succeed, the 3 s auth flag
        // lets a later call send it again.
        registerSocketAuth()
    }

    fun registerSocketAuth() {
        // After logOutSocket the listeners are gone, so they are attached and the socket
        // reconnected here; clearing the flag first keeps turnOnSocket's own call back into this
        // method from cycling again.
        if (cyclingSockets) {
            cyclingSockets = false
            turnOnSocket()
        }

        // Ensure user auth token has value
        if (UserPrefs.authToken.isNotEmpty() && !isRegistered) {
            // Authorize socket
            val json = JSONObject()
            // The stored token must have at least seven characters; only the part after the
            // seventh is sent as apiToken.
            json.put("apiToken", (UserPrefs.authToken.substring(startIndex = 7)))
            // At most one user:register per 3 s: calls at 0 s and 1 s send once, and a call at 3.5
            // s sends again if still not registered.
            if (!isTryingAuthSockets) {
                socket.emit("user:register", json)
                isTryingAuthSockets = true
                startTimerForAuthBoolean()
            }
        }
    }

    fun turnOffSocket() {
        Log.d(tag, "Switching off sockets")

        // The socket reports its disconnect on its own thread, after the listeners below are
        // removed, so the disconnect is handled here while the socket is still connected
        if (socket.connected()) onSocketDisconnect().call()
        // Close connection
        socket.disconnect()

        // Each event's listeners all go: turnOnSocket adds new instances every time
        socket.off(Socket.EVENT_CONNECT)
        socket.off(Socket.EVENT_DISCONNECT)
        socket.off(Socket.EVENT_CONNECT_ERROR)
        socket.off(Socket.EVENT_CONNECT_TIMEOUT)
        socket.off("new:channel:messages")
        socket.off("user:register:success")
        socket.off("user:register:failure")
        socket.off("get:firebase:tokens")
        socket.off("get:firebase:tokens:success")
        socket.off("add:firebase:token:success")
        socket.off("add:firebase:token:failure")
        socket.off("remove:firebase:token:success")
        socket.off("remove:firebase:token:failure")
        socket.off("get:channel:success")
        socket.off("update:channel:message:read:success")

        socket.close()
    }

    /**
     * Shuts the sockets down; the next auth registration turns them back on.
     */
    fun logOutSocket() {
        // Set before turnOffSocket so the disconnect handled inside it does not start the retry
        // loop.
        cyclingSockets = true
        turnOffSocket()
    }

    private fun onSocketConnect(): Emitter.Listener {
        return Emitter.Listener { args ->
            Log.d(tag, "Connected")
            Utils.areSocketsConnected = true
            // A connect ends the reconnect state, so a later loss can start a new schedule.
            isTryingToReconnect = false
            // The reconnected status is shown at most once per 3 seconds after a connection loss.
            // dataHasBeenPulledAfterDisconnection is reset by dataPulledTimer.
            if (connectionHasBeenLostOneTime && !dataHasBeenPulledAfterDisconnection) {
                Utils.showTryingToReconnectStatus(
                    activity?.applicationContext,
                    activity?.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0),
                    false,
                    activity
                )
                dataHasBeenPulledAfterDisconnection = true
                startTimerForDataPulledBoolean()
            }
            // Stops a running retry loop; when none is running this cancels an idle timer, which
            // startReconnectionSchedule later replaces.
            connectionTimer.cancel()
        }
    }

    private fun startTimerForDataPulledBoolean() {
        // Clears the flag 3 s after the reconnected status was shown, so the next loss and
        // reconnect can show it again.
        dataPulledTimer.schedule(timerTask { dataHasBeenPulledAfterDisconnection = false }, 3000)
    }

    private fun startTimerForAuthBoolean() {
        authTimer.schedule(timerTask { isTryingAuthSockets = false }, 3000)
    }

    private fun startTimerForNotifyBoolean() {
        notifyTimer.schedule(timerTask { isNotifyingUser = false }, 3000)
    }

    private fun startTimerForDeregisterSMSBoolean() {
        unregisterSmsTimer.schedule(timerTask { isUnregisteringSMS = false }, 3000)
    }

    private fun onSocketDisconnect(): Emitter.Listener {
        return Emitter.Listener { args ->
            connectionHasBeenLostOneTime = true
            isRegistered = false
            Utils.areSocketsConnected = false
            if (!isTryingToReconnect) {
                // Skipped while logging out, so after logOutSocket the socket stays offline until
                // registerSocketAuth runs.
                if (!cyclingSockets) {
                    startReconnectionSchedule()
                }
            }
            Log.d(tag, "Disconnected")
        }
    }

    private fun onSocketConnectError(): Emitter.Listener {
        return Emitter.Listener { args ->
            connectionHasBeenLostOneTime = true
            isRegistered = false
            Utils.areSocketsConnected = false
            // Unlike a disconnect, connect errors and timeouts start the retry loop even while
            // cyclingSockets is set.
            if (!isTryingToReconnect) {
                startReconnectionSchedule()
            }
            Log.e(tag, "Connection error")
        }
    }

    private fun onSocketConnectTimeout(): Emitter.Listener {
        return Emitter.Listener { args ->
            connectionHasBeenLostOneTime = true
            isRegistered = false
            Utils.areSocketsConnected = false
            if (!isTryingToReconnect) {
                startReconnectionSchedule()
            }
            Log.e(tag, "Connection timeout")
        }
    }

    /**
     * Retry the connection every few seconds for 1.5 minutes. Then the user should manually initiate a retry.
     */
    private fun startReconnectionSchedule() {
        isTryingToReconnect = true
        // Counts attempts for the give-up check below.
        var count = 1
        Utils.showTryingToReconnectStatus(activity?.applicationContext, activity?.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0), true, activity)
        connectionTimer = Timer("Connection retry", true)
        // First tick after 1 s, then every 10 s at a fixed rate.
        connectionTimer.scheduleAtFixedRate(timerTask {
            Log.d("TIMER", "Connection retry: $count")
            // Progress is judged by auth, not by connect, since isRegistered is only set by
            // user:register:success.
            if (!isRegistered) {
                retryConnection()
                count++
                if (count == 11) {
                    connectionTimer.cancel()
                    showRetryConnectionSnackbar()
                }
            } else {
                // Auth has succeeded: the Utils display flags are reset and the reconnecting
                // status is hidden before the loop stops itself.
                isTryingToReconnect = false
                Utils.areSocketsConnected = true
                Utils.isSocketConnectionRetryDisplayed = false
                Utils.isTryingToReconnectSnackbarDisplayed = false
                Utils.showTryingToReconnectStatus(activity?.applicationContext, activity?.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0), false, activity)
                connectionTimer.cancel()
            }
        }, 1000, 10000)
    }

    /**
     * Returns null when no activity is attached or its content view has no child to anchor to; the
     * flag set here lets the next screen show the bar.
     */
    fun showRetryConnectionSnackbar(): Snackbar? {

        var snackbar: Snackbar? = null

        // Set before the early return, so the flag stays on even when no bar could be shown.
        Utils.isSocketConnectionRetryDisplayed = true

        val backgroundColor = ContextCompat.getColor(
            activity?.applicationContext ?: return snackbar,
            R.color.yellow_light_snackbar
        )
        val container =
            activity?.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)
        if (container != null) {
            snackbar =
                Snackbar.make(container, "Couldn't connect to the internet", Snackbar.LENGTH_INDEFINITE)
            val snackbarView = snackbar.view as Snackbar.SnackbarLayout
            val textView =
                snackbar.view.findViewById<TextView>(R.id.snackbar_text)
            textView.setTextColor(Color.BLACK)
            snackbar.view.setBackgroundColor(backgroundColor)
            // Retry clears the flag and starts a fresh ten-try schedule.
            snackbar.setAction(R.string.retry) {
                Utils.isSocketConnectionRetryDisplayed = false
                startReconnectionSchedule()
            }
            snackbar.show()
            Utils.removeSwipeToDismissBehavior(snackbarView)
        }
        return snackbar
    }

    private fun retryConnection() {
        // Full cycle: listeners removed and socket closed, then listeners added again, connect
        // started and auth sent.
        turnOffSocket()
        turnOnSocket()
    }

    private fun onSocketNewMessage(): Emitter.Listener {
        return Emitter.Listener { args ->
            val data = args[0] as JSONObject
            val messageAPIModelList: ArrayList<MessageAPIModel> = Gson().fromJson(
                data.getJSONArray("messages").toString(),
                object : TypeToken<ArrayList<MessageAPIModel?>?>() {}.type
            )
            val newMessageList = arrayListOf<MessageDBModel>()
            for (apiMessage in messageAPIModelList) {
                newMessageList.add(apiMessage.convertForDB())
            }
            Log.d(tag, "New message received: ${newMessageList[0].message}")

            // Looks up the channel in the local box by the first message's channelId; null means
            // it is not stored yet.
            val channel = boxStore.boxFor(ChannelModel::class.java).query().equal(ChannelModel_.id, newMessageList[0].channelId).build().findFirst()

            if (channel != null) {
                var author = ""
                var userId = 0L
                // The author is matched on the channel user's id here, while getChannelSuccess
                // matches on userId; with no match author stays empty and userId stays 0.
                for (channelUser in channel.users) {
                    val id = channelUser.id
                    if (newMessageList[0].authorId != null &&
                        id == (newMessageList[0].authorId)) {
                        author = channelUser.firstName + " " + channelUser.lastName
                        userId = channelUser.id
                        break
                    }
                }
                // De-duplicates by message id; this check covers only this path, while the
                // get:channel path relies on the isNotifyingUser throttle instead.
                if (!messagesNotified.contains(newMessageList[0].id)) {
                    messagesNotified.add(newMessageList[0].id)
                    Log.d(tag, "Notifying user for: ${newMessageList[0].message}")
                    notifyUserNewMessage(newMessageList[0], author, userId, data)
                }
            } else {
                // Request Room with Channel ID | Get request
                pendingNewMessage = newMessageList[0]
                val json = JSONObject()
                json.put("channelId", pendingNewMessage!!.channelId)
                // The reply arrives as get:channel:success and is matched against
                // pendingNewMessage by channel id.
                socket.emit("get:channel", json)
            }
        }
    }

    private fun getChannelSuccess(): Emitter.Listener {
        return Emitter.Listener { args ->
            Log.d(tag, "Channel successfully retrieved")
            val data = args[0] as JSONObject
            val channelSocketModel = Gson().fromJson(data.toString(), ChannelSocketModel::class.java)
            val newChannel = channelSocketModel?.channel
             if (pendingNewMessage != null) {
                 // Replies for another channel, or with no channel, are ignored and leave the
                 // pending message in place.
                 if (newChannel != null && pendingNewMessage!!.channelId == newChannel.id) {
                     var userId = 0L
                     var channelUserName = ""
                     for (channelUser in newChannel.users) {
                         if (pendingNewMessage!!.authorId != null &&
                             pendingNewMessage!!.authorId == channelUser.userId
                         ) {
                             channelUserName = channelUser.firstName + " " + channelUser.lastName
                             userId = channelUser.userId
                             break
                         }
                     }
                     // Notifies at most once per 3 s through this path; the whole reply object is
                     // passed on as the socket data.
                     if (!isNotifyingUser) {
                         notifyUserNewMessage(this.pendingNewMessage!!, channelUserName, userId, data)
                         isNotifyingUser = true
                         startTimerForNotifyBoolean()
                     }
                 }
             }
        }
    }

    private fun onSocketChannelMessageRead(): Emitter.Listener {
        return Emitter.Listener { args ->
            Log.d(tag, "Message Read")

            val data = args[0] as JSONObject
            val channelMessageReadAPIModel: ChannelMessageReadAPIModel = Gson().fromJson(
                data.toString(),
                object : TypeToken<ChannelMessageReadAPIModel?>() {}.type
            )
            // Only the channel id from the read event reaches the activity.
            activity?.onMessageRead(channelMessageReadAPIModel.channelId)
        }
    }

    private fun notifyUserNewMessage(
        newMessage: MessageDBModel,
        author: String,
        userId: Long, socketJSONObj: JSONObject
    ) {

        // Foreground means the process lifecycle is at least STARTED: messages then go to the
        // activity callback; otherwise a system notification is built from appContext.
        val appLifecycleState = ProcessLifecycleOwner.get().lifecycle.currentState

        if ( appLifecycleState.isAtLeast(Lifecycle.State.STARTED ) ) {
            // Messages the current user wrote are skipped; an unmatched author gives userId 0,
            // which passes unless the stored userId is also 0.
            if (userId != UserPrefs.userId) {
                activity?.onSocketNewMessageBaseView(newMessage, author, socketJSONObj)
            }
        } else {
            // Background notifications also need pushEnabled, which addTokenFailure turns off.
            if (userId != UserPrefs.userId && UserPrefs.pushEnabled) {
                appContext?.let { it.createNotification(newMessage, author) }
            }
        }
    }

    private fun onSocketAuthSuccess(): Emitter.Listener {
        return Emitter.Listener { args ->
            isRegistered = true
            Utils.areSocketsConnected = true
            isTryingToReconnect = false
            Log.d(tag, "Auth success")
            // One second after auth the activity is asked to mark reads with a null channel id;
            // readMessageTimer is never cancelled here, so each auth success adds one task to it.
            readMessageTimer.schedule(timerTask { activity?.onMessageRead(null) }, 1000)
        }
    }

    private fun onSocketAuthFailure(): Emitter.Listener {
        return Emitter.Listener { args ->
            isRegistered = false
            Utils.areSocketsConnected = false
            Log.e(tag, "Auth failure")
        }
    }

    private fun addTokenSuccess(): Emitter.Listener {
        return Emitter.Listener {
            Log.d("FCM Register", "Firebase Token Successfully Registered with Messenger API")
            // Unregister local device SMS capabilities
            if (!isUnregisteringSMS) {
                isUnregisteringSMS = true
                startTimerForDeregisterSMSBoolean()
                activity?.unregisterSMS()
            }
        }
    }

    private fun addTokenFailure(): Emitter.Listener {
        return Emitter.Listener {
            Log.d("FCM Register", "Firebase Token Messenger API Registration Failed")
            // Turning push off stops background notifications in notifyUserNewMessage.
            UserPrefs.pushEnabled = false
        }
    }

    private fun getTokenSuccess(): Emitter.Listener {
        return Emitter.Listener { args ->
            val responseData = args[0] as JSONObject
            val tokens: JSONArray = responseData.get("tokens") as JSONArray
            // Non-empty list: it is walked in order. Empty list: the else branch adds the token
            // straight away.
            if (tokens.length() - 1 >= 0) {
                for (index in 0..(tokens.length() - 1)) {
                    val token = tokens.get(index)
                    Log.d(tag, "Stored Firebase Token: $token")
                    // A match anywhere ends the listener without sending anything.
                    if ((token as String) == this.token) {
                        return@Listener
                    }
                    // Reached only when no earlier entry matched: with tokens [a, b] and token c,
                    // index 0 fails, index 1 fails and is last, so add:firebase:token is sent
                    // once.
                    if (index == tokens.length() - 1) { // Isn't registered || Isn't match last
                        val tokenData = JSONObject()
                        if (this.token.isNotEmpty()) {
                            tokenData.put("token", this.token)
                        }
                        socket.emit("add:firebase:token", tokenData)
                    }
                }
            } else {
                // The server has no tokens stored, so this device's token is added.
                val tokenData = JSONObject()
                if (this.token.isNotEmpty()) {
                    tokenData.put("token", this.token)
                }
                socket.emit("add:firebase:token", tokenData)
            }
        }
    }

    fun emitFirebaseToken() {
        // onNewToken stores the refreshed token only in UserPrefs
        token = UserPrefs.pushToken
        // The reply goes to getTokenSuccess, which adds the token when the server list lacks it.
        socket.emit("get:firebase:tokens")
    }

    fun storePushInfo() {
        // Asynchronous: the token is stored and sent only in the completion callback; on failure
        // nothing is stored or sent.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(
            OnCompleteListener<InstanceIdResult> { task ->
                if (!task.isSuccessful) {
                    Log.w(tag, "getInstanceId failed", task.exception)
                    return@OnCompleteListener
                }
                // Get new Instance ID token
                token = task.result!!.token
                UserPrefs.pushToken = token
                emitFirebaseToken()
                // Log
                Log.d("Home Presenter", "FCM TOKEN : $token")
            })
    }

    fun deleteFirebaseToken(andLogout: Boolean) {
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(
            OnCompleteListener<InstanceIdResult> { task ->
                if (!task.isSuccessful) {
                    Log.w(tag, "getInstanceId failed", task.exception)
                    // Without a token there is nothing to remove, but a logout still signs the socket out
                    if (andLogout) { logOutSocket() }
                    return@OnCompleteListener
                }
                // Get new Instance ID token
                token = task.result!!.token
                val tokenData = JSONObject()
                tokenData.put("token", token)
                // The current token is removed on the server before the instance id is deleted on
                // a background thread, and logOutSocket closes the socket afterwards when
                // requested.
                socket.emit("remove:firebase:token", tokenData)
                appContext.doAsync { FirebaseInstanceId.getInstance().deleteInstanceId() }
                if (andLogout) { logOutSocket() }
            })
    }

    private fun removeTokenSuccess(): Emitter.Listener {
        return Emitter.Listener { Log.d(tag, "Firebase Token Successfully deleted") }
    }

    private fun removeTokenFailure(): Emitter.Listener {
        return Emitter.Listener { Log.d(tag, "Firebase Token Not deleted") }
    }

    fun emitChannelReadMessage(channelId: Long?, lastReadMessageId: Long?) {
        if (channelId != null && lastReadMessageId != null) {
            val readMessageData = JSONObject()
            readMessageData.put("channelId", channelId)
            readMessageData.put("lastReadMessageId", lastReadMessageId)
            // Marks the channel fully read: unreadMessageCount is always 0, and the call sends
            // nothing when either id is null.
            readMessageData.put("unreadMessageCount", 0)
            socket.emit("update:channel:message:read", readMessageData)
        }
    }
}
