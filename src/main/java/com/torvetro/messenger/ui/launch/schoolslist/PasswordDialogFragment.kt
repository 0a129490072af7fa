/*
 * Shows a dialog asking for the password of the user whose name is stored in UserPrefs, with that
 * name in the title. A non-empty password goes, with the stored name, to the listener given to
 * setResultListener; an empty one only shows a toast. OK never dismisses the dialog itself; only
 * Cancel does.
 */
package com.torvetro.messenger.ui.launch.schoolslist

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.fragment.app.DialogFragment

import com.torvetro.messenger.R
import com.torvetro.messenger.sharedprefs.UserPrefs

import kotlinx.android.synthetic.main.dialog_password.view.*
import org.jetbrains.anko.toast

class PasswordDialogFragment : DialogFragment() {

    private var resultListener: PasswordResultListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance across configuration changes, so the listener set by the host is not
        // lost when the activity is recreated.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The string resource is filled in with the user name and then parsed as HTML, so the
        // resource may carry markup.
        this.view!!.password_edit_title.text = Html.fromHtml(String.format(resources.getString(R.string.password_dialog_title_description), UserPrefs.userName))

        this.view!!.button_password_cancel.setOnClickListener {
            dialog?.dismiss()
        }

        this.view!!.button_password_ok.setOnClickListener {
            val passwordView : EditText = this.view!!.password_edit_text_content
            val password = passwordView.text.toString()
            // Only empty text is refused; whitespace passes through unchanged.
            if (password.isNotEmpty()) {
                resultListener?.onPasswordEntered(UserPrefs.userName, password)
            } else {
                activity?.toast(getString(R.string.password_dialog_empty_toast_message))
            }
        }
    }

    fun setResultListener(resultListener: PasswordResultListener) {
        this.resultListener = resultListener
    }

    interface PasswordResultListener {
        fun onPasswordEntered(userName: String, password: String)
    }
}
