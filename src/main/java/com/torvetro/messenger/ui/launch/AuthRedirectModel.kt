/*
 * Holds four immutable strings; as a data class, equality and hashing compare all four.
 */
package com.torvetro.messenger.ui.launch

data class AuthRedirectModel(
        val redirectUri: String,
        val state: String,
        val clientId: String,
        val authServer: String
)
