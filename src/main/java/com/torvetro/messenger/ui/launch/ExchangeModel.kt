/*
 * Mutable three-string data class; @Keep stops code shrinking from removing or renaming it.
 */
package com.torvetro.messenger.ui.launch

import androidx.annotation.Keep

@Keep
data class ExchangeModel(
        var authToken: String,
        var apiToken: String,
        var app: String
)
