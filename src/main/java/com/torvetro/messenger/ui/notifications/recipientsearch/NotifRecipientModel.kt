/*
 * Student recipient with names, optional ids, a selection flag and an optional guardian list, made
 * Parcelable by hand. Fields are written and read in one fixed order. The guardian list is stored
 * as a presence int, then its size, then each element through writeValue, so a null list and an
 * empty list stay distinct after a round trip.
 */
package com.torvetro.messenger.ui.notifications.recipientsearch

import android.os.Parcel
import android.os.Parcelable

data class NotifRecipientModel(
    var studentId: String?,
    var firstName: String,
    var lastName: String,
    var schoolId: String?,
    var districtId: String?,
    var isSelected: Boolean,
    var guardians: ArrayList<NotifStudentGuardianModel>?
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(studentId)
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(schoolId)
        parcel.writeString(districtId)
        parcel.writeInt(if (isSelected) 1 else 0)
        // The presence marker lets createFromParcel rebuild null rather than an empty list. For
        // example, null writes just 0, while an empty list writes 1 and then a size of 0.
        if (guardians != null) {
            parcel.writeInt(1)
            parcel.writeInt(guardians!!.size)
            guardians!!.forEach {
                // writeValue tags each element with its type, so NotifStudentGuardianModel must be
                // a type Parcel can write, or this throws.
                parcel.writeValue(it)
            }
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NotifRecipientModel> =
            object : Parcelable.Creator<NotifRecipientModel> {
                override fun createFromParcel(parcel: Parcel): NotifRecipientModel {
                    val studentId = parcel.readString()
                    // Both names are non-null in the model, so a null read here, as from a
                    // mismatched write order, throws NullPointerException.
                    val firstName = parcel.readString()!!
                    val lastName = parcel.readString()!!
                    val schoolId = parcel.readString()
                    val districtId = parcel.readString()
                    val isSelected = parcel.readInt() != 0

                    var arrList: ArrayList<NotifStudentGuardianModel>? = null
                    val isHasGuardians = parcel.readInt()
                    if (isHasGuardians != 0) {
                        var tempListSize = parcel.readInt()
                        arrList = ArrayList(tempListSize)

                        // Counts down from the written size and reads one guardian per step. A
                        // size of 0 leaves an empty, non-null list.
                        while (tempListSize != 0) {
                            // readValue needs the guardian class loader to rebuild the element,
                            // and the cast throws if the parcel holds another type.
                            arrList.add(parcel.readValue(NotifStudentGuardianModel::class.java.classLoader) as NotifStudentGuardianModel)
                            tempListSize--
                        }
                    }

                    return NotifRecipientModel(
                        studentId, firstName, lastName, schoolId,
                        districtId, isSelected, arrList
                    )
                }

                override fun newArray(size: Int): Array<NotifRecipientModel?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
