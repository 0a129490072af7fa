/*
 * A RecyclerView whose height is capped at 150dp while its width is measured as usual.
 */
package com.torvetro.messenger.views

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.RecyclerView

import com.torvetro.messenger.utils.Utils

class RecyclerViewMaxHeight(context: Context, attrs: AttributeSet) : RecyclerView(context, attrs) {

    // Limit the height to at most 150dp
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // The parent's height spec is replaced. AT_MOST lets shorter content measure smaller than
        // the cap.
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(Utils.convertDpToPixel(150, context), MeasureSpec.AT_MOST))
    }
}
