package com.torvetro.messenger.ui.feedback

import com.torvetro.messenger.ui.app.BaseFragment
import com.torvetro.messenger.ui.app.BasePresenter

/**
 * MVP for the feedback prompt and text dialogs
 */
interface FeedbackContract {

    interface Presenter : BasePresenter<View> {
        /**
         * Sends the feedback text, with the star rating if one was given
         */
        fun sendFeedback(rating: Float?, message: String)
    }

    /**
     * The view is a fragment, bound to this contract's Presenter through BaseFragment.
     */
    abstract class View : BaseFragment<Presenter>()
}
