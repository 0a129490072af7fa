/*
 * Serializes and restores a user record for Android's Parcelable mechanism, reading and writing
 * every field in one fixed order. writeToParcel writes scalars and strings, then each list guarded
 * by a presence flag, and CREATOR.createFromParcel reads the same sequence back to rebuild the
 * object. The nested students entries are delegated to NotifRecipientModel's own parceling, so
 * both sides must agree on its layout too. Any field added, removed or reordered must change both
 * methods identically.
 */
package com.torvetro.messenger.ui.main.channels.dbmodel

import android.os.Parcel
import android.os.Parcelable

import com.torvetro.messenger.ui.notifications.recipientsearch.NotifRecipientModel

data class ChannelUserModel(
        var id: Long = 0,
        var firstName: String? = "",
        var lastName: String? = "",
        var username: String? = "",
        var schoolAdmin: Boolean = false,
        var districtAdmin: Boolean = false,
        var teacher: Boolean = false,
        var parent: Boolean = false,
        var student: Boolean = false,
        var districtId: String? = "",
        var schoolId: String? = "",
        var isContact: Boolean = false,
        var classroomIds: ArrayList<String>? = ArrayList(),
        var studentIds: ArrayList<String>? = ArrayList(),
        var teacherId: String? = "",
        var students: ArrayList<NotifRecipientModel>? = ArrayList()
): Parcelable {
    companion object CREATOR : Parcelable.Creator<ChannelUserModel> {
        override fun createFromParcel(parcel: Parcel): ChannelUserModel {
            // Reads must follow exactly the order of writes in writeToParcel, because a Parcel has
            // no field names and one misplaced read shifts every later value.
            val id=parcel.readLong()
            val firstName= parcel.readString()
            val lastName=parcel.readString()
            val username=parcel.readString()
            // Booleans travel as ints, so any non-zero value reads as true and 0 as false.
            val isSchoolAdmin=parcel.readInt() != 0
            val isDistrictAdmin=parcel.readInt() != 0
            val isTeacher=parcel.readInt() != 0
            val isParent=parcel.readInt() != 0
            val isStudent=parcel.readInt() != 0
            val districtId=parcel.readString()
            val schoolId=parcel.readString()
            val isContact=parcel.readInt() != 0
            val classRoomIds:  ArrayList<String>?
            if (parcel.readInt() != 0){
                // The loop counts size down to zero, so a stored size of 0 yields an empty list
                // rather than null.
                var size = parcel.readInt()
                classRoomIds = ArrayList<String>(size).apply {
                    while (size != 0){
                        add(parcel.readString())
                        size--
                    }
                }
            } else {
                // A flag of 0 restores null, keeping null distinct from an empty list across the
                // round trip.
                classRoomIds = null
            }
            val studentIds:  ArrayList<String>?
            if (parcel.readInt() != 0){
                var size = parcel.readInt()
                studentIds = ArrayList<String>(size).apply {
                    while (size != 0){
                        add(parcel.readString())
                        size--
                    }
                }
            } else {
                studentIds = null
            }
            val teacherId=parcel.readString()
            val students:  ArrayList<NotifRecipientModel>?
            if (parcel.readInt() != 0){
                var size = parcel.readInt()
                students = ArrayList<NotifRecipientModel>(size).apply {
                    while (size != 0){
                        add(parcel.run {
                            // Each element consumes exactly what NotifRecipientModel.writeToParcel
                            // wrote for it, leaving the parcel positioned at the next element.
                            NotifRecipientModel.CREATOR.createFromParcel(this)
                        })
                        size--
                    }
                }
            } else {
                students = null
            }

            // Arguments are positional and follow the constructor's order, so the sixteen values
            // must stay aligned with the property list.
            return ChannelUserModel(id,firstName, lastName, username, isSchoolAdmin, isDistrictAdmin,
                                    isTeacher, isParent, isStudent,districtId, schoolId, isContact,
                                    classRoomIds, studentIds, teacherId,students)
         }

        override fun newArray(size: Int): Array<ChannelUserModel?> {
             // Returns an array of the requested length filled with nulls.
             return arrayOfNulls(size)
         }
    }
    override fun describeContents(): Int {
        // Returns 0 because no file descriptors are written.
        return 0
    }

    fun getFullName():String?{
        // With firstName "Ann" and lastName "Lee" this returns "Ann Lee", joined by one space.
        return "$firstName $lastName"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Each list is written as a presence flag, then its size and elements
        parcel.run {
            writeLong(id)
            writeString(firstName)
            writeString(lastName)
            writeString(username)
            // Written as 1 or 0 to match the != 0 test in createFromParcel.
            writeInt(if(schoolAdmin) 1 else 0)
            writeInt(if(districtAdmin) 1 else 0)
            writeInt(if(teacher) 1 else 0)
            writeInt(if(parent) 1 else 0)
            writeInt(if(student) 1 else 0)
            writeString(districtId)
            writeString(schoolId)
            writeInt(if(isContact) 1 else 0)
            // The elvis branch writes the 0 flag only when the list is null; a non-null list
            // writes 1, its size, then each string.
            classroomIds?.let{
                writeInt(1)
                writeInt(it.size)
                it.forEach {
                    writeString(it)
                }
            } ?: writeInt(0)
            studentIds?.let{
                writeInt(1)
                writeInt(it.size)
                it.forEach {
                    writeString(it)
                }
            } ?: writeInt(0)
            writeString(teacherId)
            students?.let{
                writeInt(1)
                writeInt(it.size)
                it.forEach {
                    // Elements are written inline with flags 0, matching the CREATOR call used
                    // when reading.
                    it.writeToParcel(this,0)
                }
            } ?:writeInt(0)
        }

    }
}
