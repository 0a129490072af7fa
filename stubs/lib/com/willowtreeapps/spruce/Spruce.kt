// Stand-in for Spruce (com.willowtreeapps.spruce): plays the given animators on every child of a
// ViewGroup, each child retargeted and started after the delay its sort function gives it.
package com.willowtreeapps.spruce

import android.animation.Animator
import android.animation.AnimatorSet
import android.view.ViewGroup
import androidx.core.view.children
import com.willowtreeapps.spruce.sort.SortFunction

class Spruce private constructor() {

    class SpruceBuilder(private val viewGroup: ViewGroup) {

        private var sortFunction: SortFunction? = null
        private var animators: Array<out Animator> = emptyArray()

        fun sortWith(function: SortFunction): SpruceBuilder {
            sortFunction = function
            return this
        }

        fun animateWith(vararg animators: Animator): SpruceBuilder {
            this.animators = animators
            return this
        }

        /** Starts the animation at once and returns it. */
        fun start(): Animator {
            val children = viewGroup.children.toList()
            val delays = sortFunction?.getDelays(children) ?: children.map { 0L }
            val childAnimators = children.indices.flatMap { i ->
                animators.map { animator ->
                    animator.clone().apply {
                        setTarget(children[i])
                        startDelay += delays[i]
                    }
                }
            }
            return AnimatorSet().apply {
                playTogether(childAnimators)
                start()
            }
        }
    }
}
