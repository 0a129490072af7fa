/*
 * Pairs the oldest supported versions per platform with an optional user message.
 */
package com.torvetro.messenger.ui.launch

data class MobileVersionWrapperModel(
    var oldestSupportedVersions: MobileUpdateVersionModel,
    var userMessage: String?
)
