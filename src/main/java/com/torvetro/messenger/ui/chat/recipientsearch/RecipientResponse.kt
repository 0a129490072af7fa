/*
 * Wraps a list of recipient models under a recipients field.
 */
package com.torvetro.messenger.ui.chat.recipientsearch

data class RecipientResponse(val recipients:List<RecipientModel>)
