package com.torvetro.messenger.ui.main.announcements

import io.objectbox.BoxStore
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.relation.ToOne
import java.util.Date

/**
 * authorObject is transient, so it is not stored. It falls back to a blank author each time an
 * entity is built.
 */
@Entity
data class AnnouncementModel(
    @Id var announcementId: Long = 0,
    val announcementType: String = "",
    val authorId: Long = 0,
    val createdAt: Date? = null,
    val districtId: String = "",
    val schoolId: String = "",
    val userId: Int = 0,
    val message: String = "",
    @Transient var authorObject: AnnouncementAuthorModel = AnnouncementAuthorModel(0L, "", "", "", "")

){
    /**
     * The relation and __boxStore are set up here, as no ObjectBox byte-code transformer runs on
     * this build.
     */
    @JvmField var author: ToOne<AnnouncementAuthorModel> = ToOne(this, AnnouncementModel_.author)
    @JvmField @Transient var __boxStore: BoxStore? = null
}
