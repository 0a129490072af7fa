/*
 * Wrapper holding a results list of NotifClassroomModel entries.
 */
package com.torvetro.messenger.ui.notifications.recipientsearch

data class NotifClassroomResponse(val results: List<NotifClassroomModel>)
