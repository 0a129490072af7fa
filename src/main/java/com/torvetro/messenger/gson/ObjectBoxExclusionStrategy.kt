/*
 * Makes Gson skip every field that carries the Exclude annotation, while never skipping a whole
 * class; a null field description is not skipped.
 */
package com.torvetro.messenger.gson

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes

/**
 * 'Exclude' annotated variables are ignored by GSON
 */
class ObjectBoxExclusionStrategy : ExclusionStrategy {
    override fun shouldSkipField(f: FieldAttributes?): Boolean = f?.getAnnotation(Exclude::class.java) != null
    override fun shouldSkipClass(clazz: Class<*>?): Boolean = false
}
