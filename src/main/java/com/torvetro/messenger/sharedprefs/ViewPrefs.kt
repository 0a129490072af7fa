/*
 * Keeps the last screen and sub-screen the app showed, plus the last channel and message ids, as
 * Kotpref-backed shared preferences that are read and written on each property access.
 */
package com.torvetro.messenger.sharedprefs

import com.chibatching.kotpref.KotprefModel
import com.chibatching.kotpref.enumpref.enumValuePref

object ViewPrefs : KotprefModel() {
    /**
     * Default for both id prefs, so -1 means no channel or message id has been stored yet.
     */
    const val NO_ID_FOUND = -1

    enum class LAST_VIEW { home, chat }

    enum class NOTIFICATON_VIEW {
        recipient_search_notification, notification_composer
    }

    enum class HOME_VIEW { channel, notification, settings }

    enum class CHAT_VIEW { recipient_search, conversation }

    var lastView by enumValuePref(LAST_VIEW.home)
    var lastHomeView by enumValuePref(HOME_VIEW.channel)
    var lastChatView by enumValuePref(CHAT_VIEW.conversation)
    var lastNotificationView by enumValuePref(NOTIFICATON_VIEW.notification_composer)
    var lastChannelId by intPref(NO_ID_FOUND)
    var lastMessageId by intPref(NO_ID_FOUND)
}
