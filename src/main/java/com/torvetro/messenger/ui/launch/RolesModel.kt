/*
 * Holds one flag per account role, and each flag defaults to false when omitted.
 */
package com.torvetro.messenger.ui.launch

data class RolesModel(
    var superAdmin: Boolean = false,
    var schoolAdmin: Boolean = false,
    var districtAdmin: Boolean = false,
    var teacher: Boolean = false,
    var parent: Boolean = false,
    var student: Boolean = false
)
