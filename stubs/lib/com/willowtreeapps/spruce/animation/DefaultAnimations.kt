// Stand-in for Spruce's DefaultAnimations (com.willowtreeapps.spruce.animation).
package com.willowtreeapps.spruce.animation

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View

object DefaultAnimations {

    fun fadeInAnimator(view: View, duration: Long): Animator =
            ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f).setDuration(duration)
}
