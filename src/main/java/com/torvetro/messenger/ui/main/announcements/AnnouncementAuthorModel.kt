/*
 * Author of an announcement that can be written to and rebuilt from an Android Parcel, and that
 * joins first and last name for display.
 */
package com.torvetro.messenger.ui.main.announcements

import android.os.Parcel
import android.os.Parcelable

data class AnnouncementAuthorModel (
    var id: Long = 0,
    val firstName: String?,
    val lastName: String?,
    val schoolId: String?,
    val districtId: String?
): Parcelable {

    /**
     * Built on each read; a null part shows as the text null, e.g. firstName null and lastName
     * Smith give "null Smith".
     */
    val fullName: String
        get() = "$firstName $lastName"

    /**
     * Write order must match the read order in createFromParcel, or values land in the wrong
     * properties.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(schoolId)
        parcel.writeString(districtId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AnnouncementAuthorModel> {
        override fun createFromParcel(parcel: Parcel): AnnouncementAuthorModel {
            return AnnouncementAuthorModel(
                parcel.readLong(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString())
        }

        override fun newArray(size: Int): Array<AnnouncementAuthorModel?> {
            return arrayOfNulls(size)
        }
    }
}
