/*
 * Keeps the signed-in user's session, push, school and profile settings as Kotpref-backed
 * properties on one shared object, so values persist across app restarts and any caller reads the
 * same stored state.
 */
package com.torvetro.messenger.sharedprefs

import com.chibatching.kotpref.KotprefModel
import com.chibatching.kotpref.enumpref.enumValuePref

object UserPrefs : KotprefModel() {
    var authToken by stringPref()
    var authState by stringPref()
    var authServer by stringPref()
    var clientId by stringPref()
    var userId by longPref()
    var pushEnabled by booleanPref(default = false)
    var pushAsked by booleanPref(default = false)
    var pushToken by stringPref(default = "")
    /**
     * Reads return PARENT until a user type has been stored.
     */
    var userType by enumValuePref(UserType.PARENT)
    var alsoAdmin by booleanPref(default = false)
    var currentSchoolName by stringPref()
    var currentSchoolId by stringPref()
    var retrievedSchoolId by stringPref()
    var currentTermId by stringPref()
    var singleSchoolUser by booleanPref(default = false)
    var channelsLastMessageIdMap by stringPref()
    var channelsSyncingStatus by stringPref()
    var skdAuthToken by stringPref()
    var versionName by stringPref()
    var versionCode by intPref()
    var userName by stringPref()
    var userFirstName by stringPref()
    var userLastName by stringPref()

    /**
     * Login status depends only on authToken being non-empty; userId, authState and the other
     * fields are not checked.
     */
    fun isLoggedIn() = authToken.isNotEmpty()

    enum class UserType {
        PARENT, TEACHER, ADMIN, SUPERADMIN, STUDENT, SCHOOLADMIN, DISTRICTADMIN, SMSCONTACT
    }
}
