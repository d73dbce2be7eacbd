/*
 * Holds one drawn line: a Path to build up point by point, plus a round-capped, anti-aliased
 * stroke Paint made from the given color and width.
 */
package com.alledor.eggsmash.view

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Path

data class Stroke(val brushColor: Int, val width: Float, var image: Bitmap? = null) {
    val path: Path = Path()

    val brush: Paint = Paint().apply {
        isAntiAlias = true
        color = brushColor
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeWidth = width
        strokeCap = Paint.Cap.ROUND
        // This is set after color, which carries its own alpha, so it overrides it: (0.8 *
        // 255).toInt() gives 204.
        alpha = (0.8 * 255).toInt()
    }
}
