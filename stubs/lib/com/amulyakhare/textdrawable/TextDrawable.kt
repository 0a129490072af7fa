// Stand-in for TextDrawable (com.amulyakhare.textdrawable): a round avatar, a circle of one colour
// with a text (the initials) centred on it.
package com.amulyakhare.textdrawable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape

class TextDrawable private constructor(private val text: String, color: Int, font: Typeface?) : ShapeDrawable(OvalShape()) {

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = font
    }

    init {
        paint.color = color
    }

    // No size of its own: an ImageView stretches it to its bounds (a size of 0 would not be drawn).
    override fun getIntrinsicWidth() = -1

    override fun getIntrinsicHeight() = -1

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val area = bounds
        textPaint.textSize = minOf(area.width(), area.height()) / 2f
        val baseline = area.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2
        canvas.drawText(text, area.exactCenterX(), baseline, textPaint)
    }

    class Builder internal constructor() {

        private var font: Typeface? = null

        fun beginConfig(): Builder = this

        fun useFont(font: Typeface?): Builder {
            this.font = font
            return this
        }

        fun endConfig(): Builder = this

        fun buildRound(text: String, color: Int): TextDrawable = TextDrawable(text, color, font)
    }

    companion object {
        fun builder(): Builder = Builder()
    }
}
