// Stand-in for Reprint's fingerprint API (com.github.ajalt.reprint.core.Reprint). There is no sensor
// on this host: the device it describes (hardware, enrolled finger, what a scan ends in) is only what
// a test sets through the calls marked "for tests"; by default there is no hardware.
package com.github.ajalt.reprint.core

import android.content.Context
import android.os.Handler
import android.os.Looper

object Reprint {

    private const val MODULE_TAG = 1

    @Volatile
    private var hardwarePresent = false
    @Volatile
    private var fingerprintRegistered = false
    private var scanListener: AuthenticationListener? = null
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Does nothing here; Reprint's initialize sets up the device's fingerprint modules, which the
     * test calls below stand in for.
     */
    fun initialize(context: Context) {}

    fun isHardwarePresent(): Boolean = hardwarePresent

    fun hasFingerprintRegistered(): Boolean = hardwarePresent && fingerprintRegistered

    /**
     * Starts a scan. Without hardware or an enrolled finger it fails at once (fatal); otherwise it
     * runs until it ends by a test's [finishScanForTest] or is cancelled. Results come on the main
     * thread.
     */
    fun authenticate(listener: AuthenticationListener) {
        when {
            !hardwarePresent -> fail(listener, AuthenticationFailureReason.NO_HARDWARE, "No fingerprint hardware")
            !fingerprintRegistered -> fail(listener, AuthenticationFailureReason.NO_FINGERPRINTS_REGISTERED, "No fingerprints registered")
            else -> scanListener = listener
        }
    }

    fun cancelAuthentication() {
        scanListener = null
    }

    private fun fail(listener: AuthenticationListener, reason: AuthenticationFailureReason, message: CharSequence) {
        mainHandler.post { listener.onFailure(reason, true, message, MODULE_TAG, 0) }
    }

    // ---- For tests: the stand-in device. ----

    /** Sets whether the device has a fingerprint reader and an enrolled finger. */
    fun setDeviceForTest(hardwarePresent: Boolean, fingerprintRegistered: Boolean) {
        this.hardwarePresent = hardwarePresent
        this.fingerprintRegistered = fingerprintRegistered
    }

    /**
     * Ends or goes on with the running scan as a finger on the sensor would: [failure] null means the
     * finger was recognised; a non-[fatal] failure leaves the scan running. Does nothing when no scan
     * runs.
     */
    fun finishScanForTest(failure: AuthenticationFailureReason?, fatal: Boolean = false, errorMessage: CharSequence = "", errorCode: Int = 0) {
        val listener = scanListener ?: return
        if (failure == null || fatal) scanListener = null
        mainHandler.post {
            if (failure == null) listener.onSuccess(MODULE_TAG)
            else listener.onFailure(failure, fatal, errorMessage, MODULE_TAG, errorCode)
        }
    }
}
