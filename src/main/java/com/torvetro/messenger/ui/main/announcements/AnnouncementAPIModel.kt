/*
 * Announcement record whose properties all carry defaults, so it can be built with no arguments;
 * only announcementId can be reassigned after creation.
 */
package com.torvetro.messenger.ui.main.announcements

import java.util.Date

class AnnouncementAPIModel {
    var announcementId: Long = 0
    val message: String = ""
    val authorId: Long = 0
    val createdAt: Date? = null
    val userId: Int = 0
    val announcementType: String = ""
    val districtId: String = ""
    val schoolId: String = ""
    val author: AnnouncementAPIAuthorModel = AnnouncementAPIAuthorModel(0, "", "", "", "")
}
