/*
 * Hosts the three home tabs in one frame and switches between them through displayFragment, which
 * the navigation bar, onCreate and the presenter's view contract all use. currentView and
 * currentFragment hold the shown tab. They decide the new button, the search item and its mode,
 * and where a reconnection refresh goes. onCreate binds the presenter before anything calls it,
 * signs the socket in, and shows the tab the presenter picks. It asks about push each time until
 * the user answers. Guardians (PARENT) see announcements in the notification tab, can start
 * nothing from it, and search announcements.
 */
package com.torvetro.messenger.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.torvetro.messenger.R
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.sharedprefs.ViewPrefs
import com.torvetro.messenger.ui.app.BaseFragment
import com.torvetro.messenger.ui.app.SettingsFragment
import com.torvetro.messenger.ui.chat.ChatActivity
import com.torvetro.messenger.ui.launch.LaunchActivity
import com.torvetro.messenger.ui.main.announcements.AnnouncementFragment
import com.torvetro.messenger.ui.main.channels.ChannelsFragment
import com.torvetro.messenger.ui.main.notifications.NotificationTypeChoiceFragment
import com.torvetro.messenger.ui.main.notifications.NotificationsFragment
import com.torvetro.messenger.ui.main.search.GeneralSearchActivity
import com.torvetro.messenger.ui.notifications.NotificationsActivity
import kotlinx.android.synthetic.main.activity_home.*
import org.koin.android.ext.android.inject

/**
 * Home screen with one tab per HOME_VIEW: conversations, notifications (the announcements for
 * guardians, who send no notifications) and settings. From it the user starts a new conversation,
 * a new notification or a search.
 */
class HomeActivity : HomeContract.View(), SettingsFragment.LogoutHandler,
    NotificationTypeChoiceFragment.NotificationBottomSheetClickHandler {

    /**
     * Koin resolves this lazily, on first use in onCreate.
     */
    override val presenter: HomeContract.Presenter by inject()

    /**
     * Channel until displayFragment runs. startNew, the search item and the search mode all read
     * it.
     */
    private var currentView = ViewPrefs.HOME_VIEW.channel
    /**
     * The tab now shown. The next switch hides it, and pullDataAfterDisconnection is passed to it
     * alone.
     */
    private var currentFragment: Fragment? = null
    /**
     * Set last, so it turns true only after the first tab is shown and the push dialog is
     * requested.
     */
    private var activityCreated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter needs the view before getSchoolInfo and getFragmentType below.
        presenter.view = this
        setContentView(R.layout.activity_home)
        setSupportActionBar(toolbar)

        // The socket is logged out on a school switch or at launch; this signs it in again
        socketControl.registerSocketAuth()
        presenter.getSchoolInfo(UserPrefs.currentSchoolId)

        // The title is set once. A tab's kind is fixed for the life of this activity.
        if (showsAnnouncements()) {
            home_navigation.menu.findItem(R.id.home_nav_notification).setTitle(R.string.home_tab_announcements)
        }
        // Returning true marks the tapped item as selected.
        home_navigation.setOnNavigationItemSelectedListener { item ->
            displayFragment(
                when (item.itemId) {
                    R.id.home_nav_notification -> ViewPrefs.HOME_VIEW.notification
                    R.id.home_nav_settings -> ViewPrefs.HOME_VIEW.settings
                    else -> ViewPrefs.HOME_VIEW.channel
                }
            )
            true
        }
        home_new_button.setOnClickListener { startNew() }

        // The presenter picks the first tab, for example the one stored in lastHomeView.
        displayFragment(presenter.getFragmentType())

        // pushAsked is set only by the dialog's answer, so the dialog returns on every onCreate
        // until the user picks yes or no.
        if (!UserPrefs.pushAsked) triggerPushDialog()
        activityCreated = true
    }

    /**
     * Used by HomeActivityIdlingResource.
     */
    fun isActivityCreated(): Boolean = activityCreated

    override fun displayFragment(type: ViewPrefs.HOME_VIEW) {
        // Stored so a later start can reopen this tab.
        ViewPrefs.lastHomeView = type
        currentView = type
        // Tabs are kept once made and only hidden, so an answer that arrives for a tab that is no
        // longer shown still finds its views
        val transaction = supportFragmentManager.beginTransaction()
        currentFragment?.let { transaction.hide(it) }
        // The tag is the enum name, so each tab has at most one fragment. The first visit adds it
        // and later visits only show it again.
        val fragment = supportFragmentManager.findFragmentByTag(type.name)?.also { transaction.show(it) }
            ?: when (type) {
                ViewPrefs.HOME_VIEW.channel -> ChannelsFragment.newInstance()
                ViewPrefs.HOME_VIEW.notification ->
                    if (showsAnnouncements()) AnnouncementFragment() else NotificationsFragment.newInstance()
                // The logout handler is set only when this activity creates the fragment.
                ViewPrefs.HOME_VIEW.settings -> SettingsFragment.newInstance().also { it.listener = this }
            }.also { transaction.add(home_frame.id, it, type.name) }
        // commit runs later on the main thread, but currentFragment is updated now.
        transaction.commit()
        currentFragment = fragment

        // Needed when the switch comes from onCreate or the presenter instead of a tap, so the bar
        // shows the right tab.
        home_navigation.menu.findItem(
            when (type) {
                ViewPrefs.HOME_VIEW.channel -> R.id.home_nav_channel
                ViewPrefs.HOME_VIEW.notification -> R.id.home_nav_notification
                ViewPrefs.HOME_VIEW.settings -> R.id.home_nav_settings
            }
        ).isChecked = true
        // Nothing is created from settings, and guardians send no notifications
        if (type == ViewPrefs.HOME_VIEW.settings || (type == ViewPrefs.HOME_VIEW.notification && showsAnnouncements()))
            home_new_button.hide()
        else
            home_new_button.show()
        // This reruns onPrepareOptionsMenu, which hides search on the settings tab.
        invalidateOptionsMenu()
    }

    private fun showsAnnouncements() = UserPrefs.userType == UserPrefs.UserType.PARENT

    /**
     * A new conversation from the conversations tab, otherwise the notification type sheet.
     */
    private fun startNew() {
        if (currentView == ViewPrefs.HOME_VIEW.channel) {
            // ChatActivity without a channel id opens the last chat view
            ViewPrefs.lastChatView = ViewPrefs.CHAT_VIEW.recipient_search
            startActivity(Intent(this, ChatActivity::class.java))
        } else {
            // The button is hidden on settings and on the guardians' notification tab, so this
            // branch runs from the notifications tab of other users.
            val notificationTypeChoice = NotificationTypeChoiceFragment()
            notificationTypeChoice.setClickListener(this)
            notificationTypeChoice.show(supportFragmentManager, "NotificationTypeChoiceFragment")
        }
    }

    /**
     * The action chosen in the sheet is passed unchanged to NotificationsActivity.
     */
    override fun onNotificationActionClick(notificationAction: String) {
        val intent = Intent(this, NotificationsActivity::class.java)
        intent.putExtra(NotificationsActivity.NOTIFICATION_ACTION_SELECTED, notificationAction)
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.home_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.home_search).isVisible = currentView != ViewPrefs.HOME_VIEW.settings
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.home_search) {
            val intent = Intent(this, GeneralSearchActivity::class.java)
            intent.putExtra(
                GeneralSearchActivity.SEARCH_MODE,
                when {
                    // For example, the channel tab searches "channels", a guardian's notification
                    // tab "announcements", and anyone else's "notifications".
                    currentView == ViewPrefs.HOME_VIEW.channel -> "channels"
                    showsAnnouncements() -> "announcements"
                    else -> "notifications"
                }
            )
            startActivity(intent)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun triggerPushDialog() {
        // Either answer stores pushAsked and passes the choice to the presenter.
        val answer = { enable: Boolean ->
            UserPrefs.pushAsked = true
            presenter.storePushInfo(enable)
        }
        // setCancelable(false) leaves yes or no as the only ways to close the dialog.
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_allow_push_notifications)
            .setMessage(
                if (UserPrefs.userType == UserPrefs.UserType.PARENT) R.string.settings_enable_push_guardian
                else R.string.settings_enable_push
            )
            .setPositiveButton(R.string.yes) { dialog, _ ->
                dialog.dismiss()
                answer(true)
            }
            .setNegativeButton(R.string.no) { dialog, _ ->
                dialog.dismiss()
                answer(false)
            }
            .setCancelable(false)
            .create()
            .show()
    }

    /**
     * Removes this device's push token and turns the socket off, empties the boxes and drops the
     * session; the launch screen then logs the user out and opens the login.
     */
    override fun logout() {
        socketControl.deleteFirebaseToken(true)
        presenter.clearBoxesData()
        // The token is emptied before the launch screen starts, so it finds no session.
        UserPrefs.authToken = ""
        val intent = Intent(this, LaunchActivity::class.java)
        // Clearing the task drops this activity and the ones under it, so back does not return to
        // the home screen.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * Only the tab now shown is refreshed. A current fragment that is not a BaseFragment is
     * skipped.
     */
    override fun pullDataAfterDisconnection() {
        (currentFragment as? BaseFragment<*>)?.pullDataAfterDisconnection()
    }

    /**
     * Handled by fetching the user settings again.
     */
    override fun unregisterSMS() {
        presenter.getUserSettings()
    }

    override fun onMessageRead(channelId: Long?) {
        presenter.onMessageReadPresenter(channelId)
    }
}
