/*
 * Classroom entry with a selection flag, made Parcelable by hand so it can be put in a Bundle or
 * Intent. writeToParcel and CREATOR.createFromParcel must keep the same field order: id, the four
 * nullable strings, then isSelected as an int.
 */
package com.torvetro.messenger.ui.notifications.recipientsearch

import android.os.Parcel
import android.os.Parcelable

data class NotifClassroomModel(var id: Long = 0,
                               var extClassroomId: String?,
                               var extTitle: String?,
                               var extSchoolId: String?,
                               var extDisctrictId: String?,
                               var isSelected: Boolean) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(this.id)
        parcel.writeString(this.extClassroomId)
        parcel.writeString(this.extTitle)
        parcel.writeString(this.extSchoolId)
        parcel.writeString(this.extDisctrictId)
        // The flag is stored as 1 or 0, and createFromParcel treats any nonzero int as true.
        parcel.writeInt(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NotifClassroomModel> = object : Parcelable.Creator<NotifClassroomModel> {
            override fun createFromParcel(parcel: Parcel): NotifClassroomModel {
                // Reads the fields in exactly the order they were written, so a new field must be
                // added on both sides or every later field shifts.
                return NotifClassroomModel(parcel.readLong(), parcel.readString(), parcel.readString(),
                    parcel.readString(), parcel.readString(), parcel.readInt() != 0)
            }

            override fun newArray(size: Int): Array<NotifClassroomModel?> {
                return arrayOfNulls(size)
            }
        }
    }
}
