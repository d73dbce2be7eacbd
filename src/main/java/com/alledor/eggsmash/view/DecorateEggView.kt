/*
 * Lets the user paint on an egg: touch events build paths that are kept as strokes, and images
 * passed to setEggImage are scaled and kept as strokes too. Each onDraw works in a fixed order:
 * the egg with a base bitmap clipped to its shape, then every stored stroke, then the path still
 * being drawn, and last a mask layer drawn only where the egg is transparent, covering paint
 * outside the outline. The overlay size fields are shared by the sizing helpers and setBaseImage;
 * zero there means not yet computed, and base stays null until a non-zero size exists.
 */
package com.alledor.eggsmash.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View

import androidx.annotation.ColorInt

import com.alledor.eggsmash.R
import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DecorateEggView(context: Context, attrs: AttributeSet) : View(context, attrs),
    View.OnTouchListener {

    /**
     * Drawn with SRC_OUT in cutRest, so the mask keeps pixels only where the egg beneath is
     * transparent and clears the egg pixels under it, letting strokes inside the egg show through.
     */
    val maskPathPaint = Paint().apply {
        isAntiAlias = true

        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
    }
    val maskPaint = Paint().apply {
        isAntiAlias = true

        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_ATOP)
    }
    /**
     * Used in eggBase with SRC_ATOP, so the base bitmap shows only over opaque pixels of the
     * scaled egg and takes the egg's shape.
     */
    val basePaint = Paint().apply {
        isAntiAlias = true

        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
    }
    /**
     * Scaled copy of egg_plain set by setBaseImage; while it is null, eggBase draws nothing.
     */
    private var base: Bitmap? = null

    /**
     * Target size for scaled images, filled by calculateOverlaySize or calculateImageSize.
     */
    private var overlayImageNewHeight = 0
    private var overlayImageNewWidth = 0

    /**
     * Finished strokes in draw order: path strokes, plus image strokes (image non-null) added by
     * setEggImage.
     */
    var strokes = ArrayList<Stroke>()
    var egg = BitmapFactory.decodeResource(resources, R.drawable.egg_plain)
    var whiteMask = BitmapFactory.decodeResource(resources, R.drawable.white)
    /**
     * Path of the gesture in progress; it is drawn after strokes but joins strokes only when the
     * finger lifts.
     */
    private var currentStroke: Stroke

    init {
        // Setup
        setOnTouchListener(this)
        currentStroke = Stroke(
            Color.parseColor("#F59782"),
            resources.getDimension(R.dimen.brush_size_small)
        )
    }

    /**
     * Takes the offered sizes whatever the measure mode, so the view fills all the space its
     * parent allows.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        Log.d("DECORATE_DEBUG####", "DecorateEggView onDraw")


        // VIEW LIFE CYCLE nothing needs to be undrawed only draw what to be drawed
        eggBase(canvas)
        // Strokes are drawn in the order added, so later strokes and images cover earlier ones.
        for (stroke in strokes) {
            if (stroke.image == null) {
                canvas.drawPath(stroke.path, stroke.brush)
            } else {
                maskingProcess(
                    canvas,
                    stroke.image!!
                )
            }
        }
        canvas.drawPath(currentStroke.path, currentStroke.brush)

        // Must run last so the mask layer covers any strokes that reach past the egg outline.
        cutRest(canvas)
        // once the egg white is drawn it hides up the whole egg image and draw the egg image back
    }

    private fun eggBase(viewCanvas: Canvas) {
        // Draws the egg with the base image clipped onto it
        if (base != null)
            try {
                // createBitmap throws when width or height is zero, e.g. before layout; the catch
                // absorbs this, and that frame shows no egg base.
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val scaledEgg = Bitmap.createScaledBitmap(
                    egg,
                    width, height, true
                )
                val canvas = Canvas(bitmap)

                // SET INITIAL FOREGROUND EGG PNG
                canvas.drawBitmap(
                    scaledEgg,
                    0f,
                    0f,
                    null
                )
                // SET BASE IMAGE W/ MASK EFFECT (BITMAP PARAM)
                canvas.drawBitmap(
                    base!!,
                    0f,
                    0f,
                    basePaint
                )
                viewCanvas.drawBitmap(
                    bitmap,
                    0f,
                    0f,
                    null
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
    }

    private fun cutRest(viewCanvas: Canvas) {
        // 1) resize whiteMask the same as canvas height and proportional width.
        // 2)combine egg png  with whiteMask to eggBase[T] @Param whiteMask.png
        var bitmap: Bitmap? = null
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val scaledEgg = Bitmap.createScaledBitmap(egg, width, height, true)

            // The mask is rescaled to the view height with its aspect ratio kept, and the field is
            // replaced. E.g. a 400x800 mask in a 1200-pixel-high view gives r = 1.5 and 600x1200;
            // later draws find r = 1 and keep that size.
            val r = height.toFloat() / whiteMask.height.toFloat()
            whiteMask =
                Bitmap.createScaledBitmap(whiteMask, (whiteMask.width * r).toInt(), height, true)

            val canvas = Canvas(bitmap)

            // SET INITIAL FOREGROUND EGG PNG
            canvas.drawBitmap(
                scaledEgg,
                0f,
                0f,
                null
            )
            canvas.drawBitmap(
                whiteMask,
                0f,
                0f,
                maskPathPaint
            )
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        // bitmap stays null if createBitmap threw, and then nothing is drawn.
        bitmap?.let { btm ->
            viewCanvas.drawBitmap(
                btm,
                0f,
                0f,
                null
            )
        }
    }

    /**
     * Copies the image into a view-sized bitmap at the top-left corner and draws that, so any part
     * beyond the view's width or height is cut off.
     */
    private fun maskingProcess(
        viewCanvas: Canvas,
        image: Bitmap
    ) {
        try {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

            val canvas = Canvas(bitmap)
            canvas.drawBitmap(
                image,
                0f,
                0f,
                null
            )

            viewCanvas.drawBitmap(
                bitmap,
                0f,
                0f,
                null
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override
    fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        Log.d("DECORATE_DEBUG####", "DecorateEggView onLayout")

    }


    /**
     * DOWN starts the path, MOVE extends it with straight segments, and UP stores the stroke and
     * starts a fresh one with the same color and width. Returning true keeps the rest of the
     * gesture coming to this view.
     */
    override fun onTouch(view: View?, event: MotionEvent): Boolean {

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                currentStroke.path.moveTo(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> {
                currentStroke.path.lineTo(event.x, event.y)
            }
            MotionEvent.ACTION_UP -> {
                strokes.add(currentStroke)
                currentStroke = Stroke(currentStroke.brushColor, currentStroke.width)
            }
        }
        postInvalidate()
        return true
    }

    /**
     * Renders the view, mask layer included, then lays the egg_transparent drawable, scaled to the
     * view size, on top.
     */
    fun getBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        draw(canvas)

        val frameOverlay = Bitmap.createScaledBitmap(
            BitmapFactory.decodeResource(resources, R.drawable.egg_transparent),
            width, height, true
        )

        canvas.drawBitmap(
            frameOverlay,
            0f,
            0f,
            null
        )

        return bitmap
    }


    /**
     * Adds the image as the newest stroke, scaled by calculateOverlaySize, then rebuilds base at
     * that same size.
     */
    fun setEggImage(image: Bitmap, height: Int, width: Int) {

        calculateOverlaySize(image, height, width)

        try {
            val newImage = Bitmap.createScaledBitmap(
                image, overlayImageNewWidth, overlayImageNewHeight, true
            )
            strokes.add(
                Stroke(
                    brushColor = 0,
                    width = 0f,
                    image = newImage
                )
            )
        } catch (e: Exception) {

            // On failure this retries after 100 ms on the main thread, unless a zero size made it
            // fail, which no retry mends. The base setup below still runs for this call.
            FirebaseCrashlytics.getInstance().recordException(e);
            // Retry after a short delay
            if (overlayImageNewWidth > 0 && overlayImageNewHeight > 0) GlobalScope.launch(Dispatchers.Main) {
                delay(100L)
                setEggImage(image, height, width)
            }
        }
        setBaseImage()
        postInvalidate()
    }

    /**
     * Decodes egg_plain and scales it to the overlay size. While that size is zero, it derives one
     * from the view size and calls itself again after 100 ms, repeating until the size is
     * non-zero, e.g. once the view has been laid out.
     */
    private fun setBaseImage() {
        val baseImage: Bitmap? = BitmapFactory.decodeResource(resources, R.drawable.egg_plain)
        if (baseImage != null) {
            if (overlayImageNewHeight == 0 || overlayImageNewWidth == 0) {
                calculateImageSize(baseImage)
                GlobalScope.launch {
                    delay(100L)
                    setBaseImage()
                }
            } else {
                try {
                    base =
                        Bitmap.createScaledBitmap(
                            baseImage,
                            overlayImageNewWidth,
                            overlayImageNewHeight,
                            true
                        )
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    GlobalScope.launch {
                        delay(100L)
                        setBaseImage()
                    }
                }
            }
        }
    }

    /**
     * Portrait or square images take eggHeight and a proportional width; others take eggWidth and
     * a proportional height. E.g. 500x1000 with eggHeight 1200 gives r = 1.2 and 600x1200, while
     * 1000x500 with eggWidth 800 gives r = 0.8 and 800x400.
     */
    private fun calculateOverlaySize(image: Bitmap, eggHeight: Int, eggWidth: Int) {

        if (image.height >= image.width) {
            val r = eggHeight.toFloat() / image.height.toFloat()
            overlayImageNewWidth = (image.width * r).toInt() // USING OF REVERSE FACTOR
            overlayImageNewHeight = eggHeight
        } else {
            val r = eggWidth.toFloat() / image.width.toFloat()
            overlayImageNewHeight = (image.height * r).toInt() // USING OF REVERSE FACTOR
            overlayImageNewWidth = eggWidth
        }
    }

    /**
     * Same fit as calculateOverlaySize, but against the view's own height and width, which are
     * zero before layout.
     */
    private fun calculateImageSize(image: Bitmap) {

        if (image.height >= image.width) {
            val r = height.toFloat() / image.height.toFloat()
            overlayImageNewWidth = (image.width * r).toInt() // USING OF REVERSE FACTOR
            overlayImageNewHeight = height
        } else {
            val r = width.toFloat() / image.width.toFloat()
            overlayImageNewHeight = (image.height * r).toInt() // USING OF REVERSE FACTOR
            overlayImageNewWidth = width
        }
    }

    /**
     * Replacing currentStroke drops any unfinished path, since the old stroke is never added to
     * strokes.
     */
    fun setBrushColor(@ColorInt color: Int) {
        currentStroke = Stroke(brushColor = color, width = currentStroke.width)
        postInvalidate()
    }

    fun setBrushSize(size: Float) {
        currentStroke = Stroke(brushColor = currentStroke.brushColor, width = size)
        postInvalidate()
    }

    /**
     * Rebuilds base and resets the current stroke; with isInit false it also removes every stroke,
     * including image strokes from setEggImage.
     */
    fun clear(isInit: Boolean = false) {
        setBaseImage()
        currentStroke = Stroke(brushColor = currentStroke.brushColor, width = currentStroke.width)
        if (!isInit) strokes.clear()
        postInvalidate()
    }

    /**
     * Keeps existing strokes and only rebuilds base and resets the current stroke.
     */
    fun init() {
        clear(true)
    }

    /**
     * Removes the newest stroke, which may be an image stroke from setEggImage; does nothing when
     * the list is empty.
     */
    fun undo() {
        if (strokes.size > 0) {
            strokes.removeAt(strokes.size - 1)
            postInvalidate()
        }
    }

}
