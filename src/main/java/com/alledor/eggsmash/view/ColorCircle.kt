/*
 * Draws a filled circle in a color the caller sets, with a ring in the frame color around it while
 * selected. The radius comes from the view's height and the width only sets the horizontal center.
 * setInnerColor and setIsColorSelected call invalidate, so they redraw at once. setBorderWidth
 * does not, so a new width shows only at the next redraw. Until a color is set, only the ring can
 * appear.
 */
package com.alledor.eggsmash.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.alledor.eggsmash.R

class ColorCircle(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private var innerColor: Int? = null
    private var isColorSelected: Boolean = false

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var strokeWidth = resources.getDimension(R.dimen.border_width)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val viewWidth = width
        val viewHeight = height
        // Integer division, so a height of 101 gives a radius and center Y of 50.
        val radius = (viewHeight / 2)
        val centerX = (viewWidth / 2)
        val centerY = (viewHeight / 2)

        drawInnerCircle(centerX, centerY, radius, canvas)
        if (isColorSelected) drawOuterCircle(centerX, centerY, radius, canvas)
    }

    fun setBorderWidth(width: Float) {
        // No invalidate here, so the change waits for another redraw.
        this.strokeWidth = width
    }

    fun setInnerColor(color: Int) {
        innerColor = color
        invalidate()
    }

    fun setIsColorSelected(selected: Boolean) {
        isColorSelected = selected
        invalidate()
    }

    private fun drawInnerCircle(x: Int, y: Int, radius: Int, canvas: Canvas) {
        // With no color set, no inner circle is drawn.
        innerColor?.let {
            paint.color = it
            paint.style = Paint.Style.FILL_AND_STROKE
            // The fill shrinks by three stroke widths to leave a gap for the ring; a radius of 50
            // with a stroke of 4 gives 38.
            canvas.drawCircle(x.toFloat(), y.toFloat(), (radius - (strokeWidth * 3)), paint)
        }
    }

    private fun drawOuterCircle(x: Int, y: Int, radius: Int, canvas: Canvas) {
        paint.strokeWidth = strokeWidth
        paint.color = ContextCompat.getColor(context, R.color.circle_frame_color)
        paint.style = Paint.Style.STROKE
        // A stroke is centered on its path, so an inset of one stroke width keeps the ring inside
        // the view: a radius of 50 and a stroke of 4 draw a ring from 44 to 48.
        canvas.drawCircle(x.toFloat(), y.toFloat(), radius - strokeWidth, paint)
    }
}
