/*
 * Dialog that collects free-text feedback after a rating. If a rating was set before the view is
 * created, the title shows it. The later, never and submit buttons each notify the listener, if
 * one is set, and then dismiss the dialog. Submit passes the rating together with the text typed
 * at that moment.
 */
package com.torvetro.messenger.ui.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.torvetro.messenger.R

class FeedbackTextDialogFragment : DialogFragment() {

    private var resultListener: FeedbackTextResultListener? = null

    /**
     * Can be set directly or through setRating. If it stays null, the title keeps its layout text
     * and submit reports a null rating.
     */
    var rating: Float? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the rating and listener on this same instance across configuration changes.
        retainInstance = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_feedback_text, container, false)
    }

    fun setRating(rating: Float) {
        this.rating = rating
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only a rating set before onViewCreated reaches the title; a later setRating affects only
        // what submit reports.
        if (rating != null) {
            requireView().findViewById<TextView>(R.id.feedback_text_title).text =
                String.format(
                    getString(R.string.feedback_text_title),
                    rating.toString()
                )
        }

        requireView().findViewById<Button>(R.id.feedback_text_later_button)
            .setOnClickListener{
                resultListener?.onFeedbackTextPromptLater()
                dialog?.dismiss()
            }

        requireView().findViewById<Button>(R.id.feedback_text_never_button)
            .setOnClickListener{
                resultListener?.onFeedbackTextPromptNever()
                dialog?.dismiss()
            }

        requireView().findViewById<Button>(R.id.feedback_text_submit_button)
            .setOnClickListener{
                // Empty input is still submitted, as an empty string, with the current rating.
                resultListener?.onFeedbackTextSubmit(
                    rating = rating,
                    feedbackContent = requireView().findViewById<EditText>(R.id.feedback_text_edittext)
                        .text.toString()
                )
                dialog?.dismiss()
            }

    }

    fun setResultListener(resultListener: FeedbackTextResultListener) {
        this.resultListener = resultListener
    }

    interface FeedbackTextResultListener {
        fun onFeedbackTextSubmit(rating: Float?, feedbackContent: String)
        fun onFeedbackTextPromptLater()
        fun onFeedbackTextPromptNever()
    }

}
