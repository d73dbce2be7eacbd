/*
 * Drives a signed-in user's decorate screen through the pattern picker, the crop screen and back,
 * and checks the sizes and pixels of the bitmaps passed between them. Each test starts from
 * decorate(). Bitmaps are read back with decode() from the Base64 strings the screens hand over,
 * either in navigation arguments or in DecorateEggViewModel.
 */
package com.alledor.eggsmash

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import android.util.Base64
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alledor.eggsmash.view.MainActivity
import com.alledor.eggsmash.viewmodel.DecorateEggViewModel
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

class DecorationTest : EggScreens() {

    /** Signs in and opens the decorate screen. */
    private fun decorate(): MainActivity {
        signIn("Ana")
        val a = start()
        a.nav().navigate(R.id.decorateEggFragment)
        idle()
        return a
    }

    /**
     * Reverses the Base64 text the screens use for bitmaps, then decodes the bytes; BitmapFactory
     * gives null when the bytes hold no image.
     */
    private fun decode(s: String?) = Base64.decode(s, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    @Test
    fun chooseCropAndPasteDecoration() {
        val a = decorate()
        a.click(R.id.iv_choose_decoration)
        idle()
        assertEquals("Choose decoration", Screen.label(a))
        val rv = a.findViewById<RecyclerView>(R.id.rv_patterns)
        // Pattern images load asynchronously, so the test polls until all three cells hold a
        // drawable before it taps one.
        waitFor { rv.childCount == 3 && (0..2).all { (rv.getChildAt(it) as ImageView).drawable != null } }
        assertEquals(3, (rv.layoutManager as GridLayoutManager).spanCount)
        rv.getChildAt(1).performClick()
        waitFor { Screen.label(a) == "Crop image" }
        // The tapped pattern reaches the crop screen unscaled, as a 120 x 160 bitmap in the
        // encoded_bitmap argument.
        assertEquals(120 to 160, decode(a.args().getString("encoded_bitmap")).let { it.width to it.height })

        a.click(R.id.btn_create_egg)
        idle()
        assertEquals("Decorate egg", Screen.label(a))
        // The crop keeps the full width of 120, so the height becomes 120 * 297 / 226 = 157.7, cut
        // to 157.
        val decoration = ViewModelProvider(a)[DecorateEggViewModel::class.java].decoration
        // 120 x 160 cut to 226:297
        assertEquals(120 to 157, decode(decoration).let { it.width to it.height })
        // pasted at the egg view's height
        val image = a.egg().strokes.last().image!!
        // The pasted stroke takes the egg view's height, and its width follows the 120:157 ratio,
        // rounded down by integer division.
        assertEquals(120 * a.egg().height / 157 to a.egg().height, image.width to image.height)
    }

    /** A paste at a zero size can't be scaled, and retrying won't change that. */
    @Test
    fun pasteThatCannotBeScaledIsNotRetried() {
        val a = decorate()
        // Failed pastes are counted through the number of log records under the Crashlytics tag.
        fun records() = ShadowLog.getLogsForTag("FirebaseCrashlytics").size
        a.egg().setEggImage(Bitmap.createBitmap(120, 157, Bitmap.Config.ARGB_8888), 0, 0)
        val n = records()
        // Both real time and looper time pass, so a retry scheduled by either clock would have had
        // ten chances to log again.
        repeat(10) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        assertEquals(n, records())
    }

    @Test
    fun cropKeepsRatioFlipsAndRotates() {
        val a = decorate()
        // each pixel holds its own position
        val px = IntArray(226 * 400) { (0xFF shl 24) or (it % 226 shl 10) or it / 226 }
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(px, 226, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        a.nav().navigate(R.id.imageCropFragment, bundleOf("encoded_bitmap" to Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)))
        idle()
        val crop = a.findViewById<CropImageView>(R.id.crop_image_view)
        // Returns the cropped image's width and height, then the column and row its top-left pixel
        // came from, decoded from the bits set above.
        fun corner() = crop.croppedImage.let { listOf(it.width, it.height, it.getPixel(0, 0) shr 10 and 1023, it.getPixel(0, 0) and 1023) }
        fun flip(item: Int) {
            a.click(R.id.iv_flip_horizontally_vertically)
            // Item 0 of the flip dialog mirrors columns and item 1 mirrors rows, as the corner
            // values below show.
            shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).clickOnItem(item)
            idle()
        }
        // The 226 x 400 source keeps its full width, and a 297-row window is centred on it: (400 -
        // 297) / 2 = 51.5, so the top row is 51.
        assertEquals(listOf(226, 297, 0, 51), corner())
        flip(0)
        // Mirroring columns puts column 225, the last of 226, at the left edge.
        assertEquals(listOf(226, 297, 225, 51), corner())
        flip(1)
        // Mirroring rows maps row 51 to 400 - 1 - 51 = 348.
        assertEquals(listOf(226, 297, 225, 348), corner())
        a.click(R.id.iv_rotate)
        // After a quarter turn the image is 400 x 226. The 226:297 window at a height of 226 is
        // 226 * 226 / 297 = 171.97 wide, cut to 171, and (400 - 171) / 2 = 114.5 rounds down to
        // the 114 in the corner.
        assertEquals(listOf(171, 226, 225, 114), corner())
        a.click(R.id.iv_back)
        idle()
        assertEquals("Decorate egg", Screen.label(a))
    }
}
