/*
 * Shows a loading spinner dialog whose caption is picked from three flags. The caller must set a
 * flag before the view is created, because onViewCreated reads the flags once to choose the text.
 * The fragment instance is retained, so the flags survive configuration changes.
 */
package com.torvetro.messenger.utils

import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torvetro.messenger.R

class LoadingSpinnerDialogFragment : DialogFragment() {
    /**
     * The flags are checked in declaration order, so the first true flag wins. With none set, the
     * generic loading text is shown.
     */
    var schoolChangeFromLogin = false
    var schoolChangeFromHome = false
    var feedbackActivity = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Touches outside the dialog won't dismiss it, so the spinner stays up until the caller
        // dismisses it.
        dialog.setCanceledOnTouchOutside(false)
        return inflater.inflate(R.layout.dialog_loading_spinner, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (schoolChangeFromLogin) {
            this.view.findViewById<TextView>(R.id.school_loading_text)?.text = getString(R.string.school_loading_dialog_selecting_text)
        } else if (schoolChangeFromHome) {
            this.view.findViewById<TextView>(R.id.school_loading_text)?.text = getString(R.string.dialog_changing_school_title)
        } else if (feedbackActivity) {
            this.view.findViewById<TextView>(R.id.school_loading_text)?.text = getString(R.string.feedback_loading_spinner_dialog_text)
        } else {
            this.view.findViewById<TextView>(R.id.school_loading_text)?.text = getString(R.string.loading_text_generic)
        }
    }
}
