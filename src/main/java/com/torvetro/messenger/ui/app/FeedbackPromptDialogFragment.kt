/*
 * Dialog that asks for a star rating and reports the outcome to a listener set through
 * setResultListener. On submit, a rating at or above the channels screen's threshold opens a
 * follow-up alert with rate, never and later choices. A lower rating reports a negative result
 * with that rating. Every choice notifies the listener, if one is set, and dismisses this dialog.
 */
package com.torvetro.messenger.ui.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.torvetro.messenger.R
import com.torvetro.messenger.ui.main.channels.ChannelsFragment

class FeedbackPromptDialogFragment : DialogFragment() {

    /**
     * Not saved in instance state; retainInstance keeps it across configuration changes, and if it
     * was never set every callback is skipped.
     */
    private var resultListener: FeedbackResultListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this same instance, and so the listener, when the activity is recreated.
        retainInstance = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_feedback_prompt, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.feedback_prompt_submit_button)
            .setOnClickListener{
                // Read at click time, so the rating is whatever the bar shows when submit is
                // pressed.
                val rating = requireView().findViewById<RatingBar>(R.id.feedback_prompt_rating_stars).rating
                // The comparison is inclusive, so a rating exactly equal to the threshold takes
                // the positive branch.
                if (rating >= ChannelsFragment.FEEDBACK_STAR_THRESHOLD) {
                    showRateGooglePlayDialog()
                } else {
                    resultListener?.onFeedbackPromptNegative(rating)
                    dialog?.dismiss()
                }
            }

        requireView().findViewById<Button>(R.id.feedback_prompt_later_button)
            .setOnClickListener{
                resultListener?.onFeedbackPromptLater()
                dialog?.dismiss()
            }

    }

    fun setResultListener(resultListener: FeedbackResultListener) {
        this.resultListener = resultListener
    }

    private fun showRateGooglePlayDialog() {
        // If the fragment is detached, no alert is shown and this dialog stays open.
        val activity = activity ?: return
        AlertDialog.Builder(activity )
            .setTitle(getString(R.string.feedback_play_store_dialog_title))
            .setMessage(getString(R.string.feedback_play_store_dialog_content))
            .setPositiveButton(getString(R.string.feedback_play_store_dialog_yes)) { di, _ ->
                resultListener?.onFeedbackPromptRatePlayStore()
                // Both the follow-up alert and the rating dialog beneath it are dismissed, so
                // neither stays on screen.
                di.dismiss()
                dialog?.dismiss()
            }
            .setNeutralButton(getString(R.string.feedback_text_never_button_text)) { di, _ ->
                resultListener?.onFeedbackPromptNever()
                di.dismiss()
                dialog?.dismiss()
            }
            .setNegativeButton(getString(R.string.feedback_prompt_later_button_text)) { di, _ ->
                resultListener?.onFeedbackPromptLater()
                di.dismiss()
                dialog?.dismiss()
            }
            .create()
            .show()
    }

    /**
     * The host implements these callbacks, and exactly one of them fires for each button the user
     * presses.
     */
    interface FeedbackResultListener {
        fun onFeedbackPromptNegative(rating: Float)
        fun onFeedbackPromptLater()
        fun onFeedbackPromptNever()
        fun onFeedbackPromptRatePlayStore()
    }

}
