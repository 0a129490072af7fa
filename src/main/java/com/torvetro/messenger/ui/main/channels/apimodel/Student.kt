/*
 * Holds a student's first name, last name and string id.
 */
package com.torvetro.messenger.ui.main.channels.apimodel

data class Student(
    var firstName: String = "",
    var id: String = "",
    var lastName: String = "")
