package com.torvetro.messenger.ui.UserModel

//Used to store the user settings
data class UserSettingsModel(
    var sms: Boolean,
    var languageId: Long?,
    var phoneNumber: Long?
)
