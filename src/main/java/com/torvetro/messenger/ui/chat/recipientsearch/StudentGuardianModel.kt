/*
 * Holds a student's first name, last name and id, all mutable and nullable.
 */
package com.torvetro.messenger.ui.chat.recipientsearch

data class StudentGuardianModel(

  var lastName: String?,

  var firstName: String?,

  var studentId: String?

)
