/*
 * A CoordinatorLayout behavior that keeps a FrameLayout above a Snackbar. The layout calls
 * onDependentViewChanged whenever the snackbar moves or resizes.
 */
package com.torvetro.messenger.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.snackbar.Snackbar

import kotlin.math.min

class MoveUpwardBehavior(context: Context, attrs: AttributeSet?) :
    CoordinatorLayout.Behavior<FrameLayout>(context, attrs) {

    override fun layoutDependsOn(parent: CoordinatorLayout, child: FrameLayout, dependency: View): Boolean {
        // Only snackbar layouts count as dependencies, so other siblings never move the child.
        return dependency is Snackbar.SnackbarLayout
    }

    // Shift the child up so it stays above a visible snackbar
    override fun onDependentViewChanged(parent: CoordinatorLayout, child: FrameLayout, dependency: View): Boolean {
        // For a 120px snackbar fully shown at translationY 0, the child moves to -120. While the
        // snackbar slides in at 120, the result is 0. min caps the value at 0, so the child never
        // moves down.
        child.translationY = min(0f, dependency.translationY - dependency.height)
        child.invalidate()
        return true
    }
}
