// Stand-in for the secure storage library's SecurePreferences
// (de.adorsys.android.securestoragelibrary): keeps the values in a private SharedPreferences file of
// the application (no encryption), so they last across app restarts.
package de.adorsys.android.securestoragelibrary

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

object SecurePreferences {

    private const val FILE_NAME = "SecurePreferences"

    /** The calls take no Context: the running Application is asked of the platform. */
    private val preferences: SharedPreferences
        get() {
            val application = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null) as Application
            return application.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        }

    fun getStringValue(key: String, defValue: String?): String? = preferences.getString(key, defValue)

    fun setValue(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }
}
