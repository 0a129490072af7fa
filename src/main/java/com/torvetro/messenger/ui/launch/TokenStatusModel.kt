/*
 * Reports whether a session is active and when it expires, as a string.
 */
package com.torvetro.messenger.ui.launch

data class TokenStatusModel(
    val sessionIsActive: Boolean,
    val sessionExpirationDate: String
)
