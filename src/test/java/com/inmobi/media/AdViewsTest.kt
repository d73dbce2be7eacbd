/*
 * Tests the ad view creators and the banner on the create-game screen. Each creator must build its
 * own view type, show the bound asset's drawable and clear it on recycle. Each must also refuse a
 * view of another type and leave it as it was. The last test starts MainActivity after signIn,
 * with a waiting game id in preferences. It expects the Create game screen with a banner measuring
 * 320 by 50 dp.
 */
package com.inmobi.media

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.alledor.eggsmash.AppTest
import com.alledor.eggsmash.R
import com.alledor.eggsmash.Screen
import com.alledor.eggsmash.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

class AdViewsTest : AppTest() {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun creatorsCreateBindAndRecycleTheirViews() {
        val factory = ViewFactory()
        for (creator in listOf(GifViewCreator(factory), ImageViewCreator(factory))) {
            val view = creator.createView(context) as ImageView
            // The view's class must match the creator: a GifView from GifViewCreator, and a
            // non-GifView from ImageViewCreator.
            assertEquals(creator is GifViewCreator, view is GifView)
            val drawable = ColorDrawable()
            creator.bindView(view, AdAsset(drawable), ViewHolder())
            assertSame(drawable, view.drawable)
            assertTrue(creator.recycleView(view))
            assertNull(view.drawable)
        }
    }

    @Test
    fun creatorsRejectForeignViewsUntouched() {
        val factory = ViewFactory()
        val image = ImageView(context).apply { setImageDrawable(ColorDrawable()) }
        assertFalse(GifViewCreator(factory).recycleView(image))
        assertFalse(ImageViewCreator(factory).recycleView(TextView(context)))
        assertTrue(image.drawable != null)
    }

    @Test
    fun createGameScreenLoadsTheBanner() {
        signIn("Ana")
        context.getSharedPreferences("pref", 0).edit().putString("game_id_waiting", "g1").commit()
        // The screen's egg bobs endlessly: frames only at explicit, bounded idling.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("Create game", Screen.label(activity))
        val banner = activity.findViewById<View>(R.id.ad_view)
        // Zero specs mean UNSPECIFIED on both axes, so the banner reports its own size rather than
        // a size imposed by its parent.
        banner.measure(0, 0)
        val density = activity.resources.displayMetrics.density
        // The dp sizes are turned into pixels through the density: at density 2 the expected pair
        // is 640 to 100.
        assertEquals((320 * density).toInt() to (50 * density).toInt(), banner.measuredWidth to banner.measuredHeight)
    }
}
