package com.torvetro.messenger.ui.launch

import android.app.DialogFragment
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.torvetro.messenger.R

/**
 * Dialog shown when the installed build is out of date. Set listener, userMessage and isExpired
 * before the view is created, because they are only read in onViewCreated.
 */
class AppUpdateDialogFragment : DialogFragment() {

    var listener: UpdateDialogClickListener? = null
    var userMessage: String? = null
    /**
     * Defaults to true, so unless a caller clears it the dialog only offers the store link and has
     * no way to dismiss it.
     */
    var isExpired = true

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
        // Keeps this instance and its listener and message fields across configuration changes,
        // since none of them are saved to the bundle.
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
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // dialog is only non-null when the fragment is shown as a dialog; embedding it as a plain
        // fragment would throw here. Touching outside is blocked so an expired build cannot be
        // dismissed by tapping away.
        dialog!!.setCanceledOnTouchOutside(false)
        return inflater?.inflate(R.layout.dialog_app_update, container, false)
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

       // When userMessage is null, the text from the layout stays in place.
       if (userMessage != null) {
           val name: TextView = this.view!!.findViewById(R.id.outdated_app_text)
           name.text = userMessage
       }


        // In expired mode the button never closes the dialog or calls the listener, so the user
        // cannot get past it.
        if (isExpired) {
            //User must update to continue using app
            this.view!!.findViewById<Button>(R.id.button_update).text = getString(R.string.button_update)
            this.view!!.findViewById<Button>(R.id.button_update).setOnClickListener {
                // Get package name to search Google Play for proper link
                val appPackageName = activity.packageName
                try {
                    // Tries the Play Store app first. If no activity handles the market scheme,
                    // the web page for the same package is opened instead.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                }
            }
        } else {
            //Only pop up a suggestion to update to continue, with option to dismiss this dialog
            this.view!!.findViewById<Button>(R.id.button_update).text = getString(R.string.ok)
            // Notifies the listener before dismissing, so the caller can carry on with launch.
            this.view!!.findViewById<Button>(R.id.button_update).setOnClickListener {
                listener?.onUpdateDialogMessageDismiss()
                dialog.dismiss()
            }
        }

    }

    interface UpdateDialogClickListener {
        fun onUpdateDialogMessageDismiss()
    }


}
