// Stand-in for Spruce's LinearSort (com.willowtreeapps.spruce.sort): children start one after another
// from top to bottom (the one direction the app uses), [interObjectDelay] ms apart; children in one
// line start together.
package com.willowtreeapps.spruce.sort

import android.view.View

class LinearSort(
        private val interObjectDelay: Long,
        private val reversed: Boolean,
        direction: Direction
) : SortFunction {

    /**
     * Only one value here; Spruce also sorts bottom-to-top, left-to-right and right-to-left.
     */
    enum class Direction {
        TOP_TO_BOTTOM
    }

    override fun getDelays(children: List<View>): List<Long> {
        val lines = children.map { it.top }.distinct().sorted()
        val order = if (reversed) lines.reversed() else lines
        return children.map { order.indexOf(it.top) * interObjectDelay }
    }
}
