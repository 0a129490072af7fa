package com.torvetro.messenger.ui.feedback

/**
 * Answer of the support call; any status other than "Success" counts as a failure.
 */
data class FeedbackResponseModel(var status: String?)
