/*
 * Reply to the set-school request: a status string and an optional message.
 */
package com.torvetro.messenger.ui.launch.schoolslist

data class SetSchoolResponseModel(var status: String,
                                  var message: String?)
