/*
 * One translated message text with its language id; only id is reassignable.
 */
package com.torvetro.messenger.ui.chat.messages

data class Translation(
    var id: Long = 0,
    val translatedMessage: String = "",
    val languageId: String = ""
)
