/*
 * Holds the list of posted notifications in one response object.
 */
package com.torvetro.messenger.ui.main.notifications

import java.util.ArrayList

data class NotificationPostedResponse(

	val notifications: ArrayList<NotificationPostedModel>
)
