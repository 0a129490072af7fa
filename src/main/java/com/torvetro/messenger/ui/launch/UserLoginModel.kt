/*
 * Carries a code and a state value as two mutable strings.
 */
package com.torvetro.messenger.ui.launch

data class UserLoginModel(
    var code: String,
    var state: String
)
