/*
 * Holds a school's district, term and year details with an optional user type.
 */
package com.torvetro.messenger.ui.app

/**
 * Equality and copy cover all nine properties; only userType may be null.
 */
data class SchoolModel(var districtName: String,
                       var schoolName: String,
                       var schoolType: String,
                       var districtId: Long,
                       var schoolId: String,
                       var termId: String,
                       var schoolYear: String,
                       var schoolTerm: String,
                       var userType: String?)
