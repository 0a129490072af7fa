/*
 * Shared contract for user records; TeacherModel implements it, overriding every member.
 */
package com.torvetro.messenger.ui.UserModel

interface UserModel {
    var userId: Long
    val firstName: String
    val lastName: String
    val type: String
}
