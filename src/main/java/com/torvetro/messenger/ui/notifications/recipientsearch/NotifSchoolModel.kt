/*
 * A Parcelable school entry with a title and a mutable selection flag.
 */
package com.torvetro.messenger.ui.notifications.recipientsearch

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class NotifSchoolModel(
        val title: String,
        var isSelected: Boolean = false
) : Parcelable
