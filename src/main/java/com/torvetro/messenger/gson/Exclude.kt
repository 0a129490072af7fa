package com.torvetro.messenger.gson

import kotlin.annotation.AnnotationTarget

/**
 *@description: When placed on fields in the class, they are ignored by GSON
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Exclude
