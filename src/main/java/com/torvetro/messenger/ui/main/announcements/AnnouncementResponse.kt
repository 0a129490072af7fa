/*
 * Holds one parsed page of announcements and its page number, which may be null.
 */
package com.torvetro.messenger.ui.main.announcements

data class AnnouncementResponse(
    val results: ArrayList<AnnouncementAPIModel>,
    val page: Int?
)
