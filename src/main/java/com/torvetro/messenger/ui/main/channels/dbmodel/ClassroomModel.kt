/*
 * Holds a classroom's id and title as a plain data class.
 */
package com.torvetro.messenger.ui.main.channels.dbmodel

data class ClassroomModel(
        var id:String,
        var title:String)
