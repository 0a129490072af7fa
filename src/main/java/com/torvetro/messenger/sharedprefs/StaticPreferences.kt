/*
 * Keeps app settings in SharedPreferences through Kotpref, where each delegated property reads or
 * writes its stored value on access.
 */
package com.torvetro.messenger.sharedprefs

import com.chibatching.kotpref.KotprefModel

object StaticPreferences: KotprefModel() {

    /**
     * Stays null until a value is stored.
     */
    var useFingerprint by nullableStringPref()
    var hasSeenPrivacyDialog by booleanPref()

    /**
     * The URL literals are only defaults, returned until another value is saved.
     */
    var baseUrlMessenger by stringPref("https://chat-server.example/")
    var baseUrlSkedula by stringPref("https://records-server.example/")
    var serverChoice by stringPref("prod")

    /**
     * For app rating dialogue
     */
    var appWakesForCurrentVersion by intPref()
    var userActionComplete by booleanPref()
    var userOptedOut by booleanPref()
    var lastUserPromptDate by nullableStringPref()
    var lastAppVersionRated by nullableStringPref()


    /**
     * Pilot schools for app
     */
    val pilotSchools by stringSetPref {
        // This sorted set is the default, returned only while nothing is stored under this key.
        return@stringSetPref sortedSetOf<String>().apply {
            add("25Q425")
            add("24Q600")
            add("31R440")
            add("03M403")
            add("28Q217")
        }
    }

}
