// Stand-in for vector-compat's ResourcesCompat (com.wnafee.vector.compat): the platform and AndroidX
// load (animated) vector drawables themselves.
package com.wnafee.vector.compat

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

object ResourcesCompat {

    fun getDrawable(c: Context, resId: Int): Drawable? = ContextCompat.getDrawable(c, resId)
}
