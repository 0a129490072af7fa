/*
 * Saves the push-notification switch to UserPrefs, then either has the socket layer store push
 * info or delete the Firebase token. Its error and call-failure callbacks do nothing.
 */
package com.torvetro.messenger.ui.app

import com.torvetro.messenger.network.IOCall
import com.torvetro.messenger.network.socket.SocketControl
import com.torvetro.messenger.sharedprefs.UserPrefs

class SettingsPresenter(private val socketControl: SocketControl) : SettingsContract.Presenter {
    override var call: IOCall<*>? = null
    override lateinit var view: SettingsContract.View

    override fun storePushInfo(isPushEnabled: Boolean) {

        // The preference is written first, so it keeps the new value even if the socket call that
        // follows throws.
        UserPrefs.pushEnabled = isPushEnabled

        if (isPushEnabled) {
            socketControl.storePushInfo()

        } else {
            socketControl.deleteFirebaseToken(false)
        }
    }

    override fun updateUIOnCallFailure() {}

    override fun triggerErrorMessage(what: Int, requestObject: Any?, t: Throwable?) {}

    override fun stop() {
        super.stop()
    }


}
