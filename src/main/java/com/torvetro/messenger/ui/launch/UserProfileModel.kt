/*
 * Holds a user's names, id, roles and school id; every field has a default.
 */
package com.torvetro.messenger.ui.launch

data class UserProfileModel(
        val firstName: String? = null,
        val lastName: String? = null,
        val userId: Long = 0,
        val roles: RolesModel? = null,
        val schoolId: String? = null)
