/*
 * Holds the oldest supported app version string for each mobile platform.
 */
package com.torvetro.messenger.ui.launch

data class MobileUpdateVersionModel(
    var ios: String,
    var android: String
)
