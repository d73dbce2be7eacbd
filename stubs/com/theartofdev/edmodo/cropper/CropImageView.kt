// Stand-in for the Android Image Cropper view: keeps a bitmap, flips and rotates it, and crops the
// largest centred region with the set aspect ratio.
package com.theartofdev.edmodo.cropper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class CropImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    enum class Guidelines { ON }

    private var bitmap: Bitmap? = null
    private var aspectX = 1
    private var aspectY = 1
    private val boxPaint = Paint().apply { style = Paint.Style.STROKE; strokeWidth = 3f }

    fun setImageBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
        invalidate()
    }

    fun setAspectRatio(aspectRatioX: Int, aspectRatioY: Int) {
        aspectX = aspectRatioX
        aspectY = aspectRatioY
        invalidate()
    }

    fun flipImageHorizontally() = transform(false) { x, y, w, _ -> y * w + w - 1 - x }

    fun flipImageVertically() = transform(false) { x, y, w, h -> (h - 1 - y) * w + x }

    /** Clockwise, in quarter turns. */
    fun rotateImage(degrees: Int) = repeat((degrees / 90 % 4 + 4) % 4) { transform(true) { x, y, w, h -> (h - 1 - x) * w + y } }

    /**
     * Moves the pixels themselves (a Matrix transform draws nothing under Robolectric's legacy
     * graphics): pixel (x, y) of the result comes from index [from] (x, y, old width, old height).
     */
    private fun transform(swap: Boolean, from: (Int, Int, Int, Int) -> Int) {
        val b = bitmap ?: return
        val w = b.width
        val h = b.height
        val px = IntArray(w * h).also { b.getPixels(it, 0, w, 0, 0, w, h) }
        val nw = if (swap) h else w
        val nh = if (swap) w else h
        setImageBitmap(Bitmap.createBitmap(IntArray(nw * nh) { px[from(it % nw, it / nw, w, h)] }, nw, nh, Bitmap.Config.ARGB_8888))
    }

    /**
     * The crop box inside a bitmap of the given size: full height or full width, centred.
     */
    private fun cropRect(w: Int, h: Int): RectF {
        val cw = minOf(w.toFloat(), h.toFloat() * aspectX / aspectY)
        val ch = cw * aspectY / aspectX
        return RectF((w - cw) / 2, (h - ch) / 2, (w + cw) / 2, (h + ch) / 2)
    }

    /**
     * Throws when no image is set.
     */
    val croppedImage: Bitmap
        get() {
            val b = bitmap!!
            val r = cropRect(b.width, b.height)
            return Bitmap.createBitmap(
                b, r.left.toInt(), r.top.toInt(),
                maxOf(1, r.width().toInt()), maxOf(1, r.height().toInt())
            )
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val b = bitmap ?: return
        val scale = minOf(width.toFloat() / b.width, height.toFloat() / b.height)
        val dx = (width - b.width * scale) / 2
        val dy = (height - b.height * scale) / 2
        canvas.save()
        canvas.translate(dx, dy)
        canvas.scale(scale, scale)
        canvas.drawBitmap(b, 0f, 0f, null)
        canvas.drawRect(cropRect(b.width, b.height), boxPaint.apply { strokeWidth = 3f / scale })
        canvas.restore()
    }
}
