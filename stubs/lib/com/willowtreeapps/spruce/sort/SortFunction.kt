// Stand-in for Spruce's SortFunction (com.willowtreeapps.spruce.sort): when each child starts.
package com.willowtreeapps.spruce.sort

import android.view.View

interface SortFunction {
    /** The start delay, in ms, of each of [children], in the same order. */
    fun getDelays(children: List<View>): List<Long>
}
