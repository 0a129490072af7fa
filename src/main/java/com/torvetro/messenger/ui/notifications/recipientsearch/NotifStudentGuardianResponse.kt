/*
 * Holds a response whose results list carries NotifStudentGuardianModel entries.
 */
package com.torvetro.messenger.ui.notifications.recipientsearch

import java.util.ArrayList

data class NotifStudentGuardianResponse(
        val results: ArrayList<NotifStudentGuardianModel>
)
