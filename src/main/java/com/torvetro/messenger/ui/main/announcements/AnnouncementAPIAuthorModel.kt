/*
 * Plain record of an announcement author's id, names, school and district.
 */
package com.torvetro.messenger.ui.main.announcements

data class AnnouncementAPIAuthorModel (
    val id: Long = 0,
    val firstName: String?,
    val lastName: String?,
    val schoolId: String?,
    val districtId: String?
)
