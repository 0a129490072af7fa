/*
 * Pairs the chat screen's presenter, which picks the chat view for a channel id, with an abstract
 * activity base. That base must place the chosen view's fragment and set the screen title.
 */
package com.torvetro.messenger.ui.chat

import com.torvetro.messenger.sharedprefs.ViewPrefs
import com.torvetro.messenger.ui.app.BaseActivity
import com.torvetro.messenger.ui.app.BasePresenter
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelUserModel

interface ChatContract {

    interface Presenter : BasePresenter<View> {
        fun getFragmentType(channelId: Long): ViewPrefs.CHAT_VIEW
    }

    abstract class View : BaseActivity<Presenter>() {
        abstract fun displayFragment(
            type: ViewPrefs.CHAT_VIEW,
            channelId: Long,
            channelTitle: String?,
            channelType: String?,
            channelUsers: ArrayList<ChannelUserModel>,
            channelHasUnreadMessages: Boolean,
            switchingSchools: Boolean
        )

        abstract fun setActivityTitle(title: String)
    }
}
