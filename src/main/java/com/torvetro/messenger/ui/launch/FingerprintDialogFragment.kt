package com.torvetro.messenger.ui.launch

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.github.ajalt.reprint.core.AuthenticationFailureReason
import com.github.ajalt.reprint.core.AuthenticationListener
import com.github.ajalt.reprint.core.Reprint
import com.torvetro.messenger.R
import com.torvetro.messenger.sharedprefs.UserPrefs

/**
 * Shows a fingerprint prompt through Reprint. fingerprintMode chooses which success callback fires
 * and how failures are reported.
 */
class FingerprintDialogFragment : DialogFragment() {

    private var resultListener: FingerprintResultListener? = null
    /**
     * Only "confirmation" and "authentication" are compared. Any other value is treated as
     * authentication on success and as confirmation on failure.
     */
    var fingerprintMode = "confirmation"

    /**
     * Called to do initial creation of a fragment.  This is called after
     * [.onAttach] and before
     * [.onCreateView].
     *
     *
     * Note that this can be called while the fragment's activity is
     * still in the process of being created.  As such, you can not rely
     * on things like the activity's content view hierarchy being initialized
     * at this point.  If you want to do work once the activity itself is
     * created, see [.onActivityCreated].
     *
     *
     * Any restored child fragments will be created before the base
     * `Fragment.onCreate` method returns.
     *
     * @param savedInstanceState If the fragment is being re-created from
     * a previous saved state, this is the state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retained so that resultListener, which is never saved to the bundle, survives rotation.
        retainInstance = true
    }


    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null (which
     * is the default implementation).  This will be called between
     * [.onCreate] and [.onActivityCreated].
     *
     *
     * If you return a View from here, you will later be called in
     * [.onDestroyView] when the view is being released.
     *
     * @param inflater The `LayoutInflater` object that can be used to inflate
     * any views in the fragment,
     * @param container If non-null, this is the parent view that the fragment's
     * UI should be attached to.  The fragment should not add the view itself,
     * but this can be used to generate the `LayoutParams` of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * from a previous saved state as given here.
     *
     * @return Return the View for the fragment's UI, or null.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialog?.setTitle(R.string.fingerprint_dialog_title)
        dialog?.setCanceledOnTouchOutside(false)
        val view = inflater.inflate(R.layout.dialog_fingerprint, container, false)
        // Scanning starts as soon as the view is built, before it is attached. Results arrive
        // through listener.
        Reprint.authenticate(listener)

        return view
    }

    /**
     * Called immediately after [.onCreateView]
     * has returned, but before any saved state has been restored in to the view.
     * This gives subclasses a chance to initialize themselves once
     * they know their view hierarchy has been completely created.  The fragment's
     * view hierarchy is not however attached to its parent at this point.
     * @param view The View returned by [.onCreateView].
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * from a previous saved state as given here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val descriptionText = String.format(resources.getString(R.string.fingerprint_description), UserPrefs.userName)
        val description: TextView = requireView().findViewById(R.id.fingerprint_description)
        description.text = descriptionText

        requireView().findViewById<Button>(R.id.button_fingerprint_cancel).setOnClickListener {
            // Without a resultListener, the cancel button does nothing and the dialog stays open.
            if (resultListener != null) {
                var errorString: CharSequence? = null
                // In authentication mode the caller receives the fixed marker
                // "canceledAuthentication". In confirmation mode it receives null.
                if (fingerprintMode == "authentication") {
                    errorString = "canceledAuthentication"
                }
                resultListener?.onFingerprintFailure(errorString)
                dialog?.dismiss()
            }

        }

    }

    override fun onDestroyView() {
        // The scan started in onCreateView ends with the view, so a dialog closed without a result
        // (cancel button, back key) cannot report a later touch of the sensor.
        Reprint.cancelAuthentication()
        super.onDestroyView()
    }

    /**
     * Call this before the scan finishes. Success with no listener leaves the dialog open.
     */
    fun setResultListener(resultListener: FingerprintResultListener) {
        this.resultListener = resultListener
    }

    private val listener = object : AuthenticationListener {

        override fun onSuccess(moduleTag: Int) {
            // The dialog only closes on success when someone is told about the result.
            if (resultListener != null) {
                if (fingerprintMode == "confirmation") {
                    resultListener?.onFingerprintConfirmationSuccess()
                } else {
                    resultListener?.onFingerprintAuthenticationSuccess()
                }

                dialog?.dismiss()
            }

        }

        override fun onFailure(failureReason: AuthenticationFailureReason, fatal: Boolean, errorMessage: CharSequence, moduleTag: Int, errorCode: Int) {
            Log.e("ReprintFailure", "Fatal: " + fatal + "; ErrorCode: " + errorCode + "; Message: " + errorMessage)
            val activity = activity
            // Results that arrive after the fragment is detached are ignored apart from logging.
            if (activity != null) {
                // Fatal errors, or running without a dialog, end the flow. Non-fatal errors leave
                // the scan running and only update the icon and status text.
                if (fatal || dialog == null) {
                    var errorString = errorMessage
                    // Authentication mode hides the library message behind the same marker that
                    // the cancel button uses.
                    if (fingerprintMode == "authentication") {
                        errorString = "canceledAuthentication"
                    }
                    resultListener?.onFingerprintFailure(errorString)
                    // Stops the scanner explicitly so it does not keep listening once the flow has
                    // ended.
                    Reprint.cancelAuthentication()
                    if (dialog != null) {
                        dismiss()
                    }
                } else {
                    requireView().findViewById<ImageView>(R.id.fingerprint_icon)?.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_fingerprint_error))
                    val statusText: TextView = requireView().findViewById(R.id.fingerprint_status)
                    statusText.text = errorMessage
                }
            }
        }
    }

    interface FingerprintResultListener {
        fun onFingerprintFailure(errorMessage: CharSequence?)
        fun onFingerprintConfirmationSuccess()
        fun onFingerprintAuthenticationSuccess()
    }

}
