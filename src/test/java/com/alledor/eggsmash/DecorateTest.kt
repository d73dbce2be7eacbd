/*
 * EggScreens adds navigation, click and query helpers over MainActivity and the eggs collection.
 * DecorateTest opens the decorate screen from the profile and checks drawing: the colour and brush
 * width of each stroke, undo and clear. It also checks that a save stores an egg record plus a
 * JPEG in storage, and covers the failure paths for loading colours and for saving. The last tests
 * check that the owner is taken at save time and where navigation goes after a save.
 */
package com.alledor.eggsmash

import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Switch
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.alledor.eggsmash.view.ColorCircle
import com.alledor.eggsmash.view.DecorateEggView
import com.alledor.eggsmash.view.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Helpers for the decorate, decoration and egg picker tests. */
abstract class EggScreens : AppTest() {

    fun MainActivity.nav(): NavController = findNavController(R.id.nav_host_fragment)

    /**
     * Throws if the current destination has no arguments.
     */
    fun MainActivity.args() = nav().currentBackStackEntry!!.arguments!!

    fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    fun MainActivity.egg() = findViewById<DecorateEggView>(R.id.iv_egg)

    /**
     * Returns the ids of all stored eggs, used to find the one a save adds.
     */
    fun eggIds() = FirebaseFirestore.getInstance().collection("eggs").get().result.map { it.id }.toSet()
}

class DecorateTest : EggScreens() {

    /**
     * Sends one down, move and up sequence at column x, with y at 10, 60 and 110.
     */
    private fun stroke(v: View, x: Float) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)
        .forEachIndexed { i, a -> v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), a, x, 10f + 50 * i, 0)) }

    /** Opens decorating from the profile's add-egg button. */
    private fun decorate(): MainActivity {
        val a = start()
        // Selecting this bottom bar item switches to the profile screen, where the add-egg button
        // is.
        a.findViewById<BottomNavigationView>(R.id.bottom_bar).selectedItemId = R.id.profileFragment
        idle()
        a.click(R.id.btn_add_new_egg)
        idle()
        assertEquals("Decorate egg", Screen.label(a))
        return a
    }

    @Test
    fun decorateAndSaveEgg() {
        val uid = signIn("Ana")
        val a = decorate()
        assertTrue(Screen.texts(a).contains("Hi Ana!"))
        assertEquals(View.GONE, a.findViewById<View>(R.id.progress_bar).visibility)
        val colors = a.findViewById<RecyclerView>(R.id.rv_colors)
        // Ten colours are offered once loading ends.
        assertEquals(10, colors.adapter!!.itemCount)
        stroke(a.egg(), 20f)
        // first colour, medium brush (22dp - 3 * 2dp border)
        assertEquals(Color.parseColor("#E53935") to 16f, a.egg().strokes[0].let { it.brushColor to it.width })
        // The fourth colour and the third size apply from the next stroke on, while the first
        // stroke keeps its own colour and width.
        colors.getChildAt(3).performClick()
        a.click(R.id.btn_third_size)
        stroke(a.egg(), 60f)
        assertEquals(Color.parseColor("#43A047") to 26f, a.egg().strokes[1].let { it.brushColor to it.width })
        val canvas = android.graphics.Canvas()
        a.findViewById<ColorCircle>(R.id.btn_first_size).draw(canvas)
        // The size buttons draw their circle in the selected colour.
        assertEquals(Color.parseColor("#43A047"), shadowOf(canvas).getDrawnCircle(0).paint.color)
        a.click(R.id.tv_undo)
        // Undo removes only the last stroke.
        assertEquals(listOf(Color.parseColor("#E53935")), a.egg().strokes.map { it.brushColor })
        stroke(a.egg(), 90f)
        a.click(R.id.tv_clear)
        assertEquals(0, a.egg().strokes.size)

        // With the switch off, the egg is saved with competing false.
        a.findViewById<Switch>(R.id.switch_button).isChecked = false
        a.click(R.id.btn_add_egg)
        idle()
        assertEquals("Home", Screen.label(a))
        val egg = FirebaseFirestore.getInstance().collection("eggs").get().result.single()
        assertEquals(listOf(uid, "Ana", false), listOf("ownerID", "ownerName", "competing").map { egg.get(it) })
        val jpeg = FirebaseStorage.getInstance().reference.child(egg.id).getBytes(Long.MAX_VALUE).result
        // Every JPEG file starts with the bytes 0xFF 0xD8, so the stored image is a JPEG.
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })
    }

    @Test
    fun colourLoadFailureShowsToast() {
        signIn("Ana")
        // Without this colors document the colour load fails, which shows exactly one toast and
        // hides the progress bar.
        FirebaseFirestore.getInstance().collection("colors").document("M42Mj0HmDaqd40OY3E8t").delete()
        val a = decorate()
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(View.GONE, a.findViewById<View>(R.id.progress_bar).visibility)
    }

    @Test
    fun failedSaveCanBeTriedAgain() {
        signIn("Ana")
        val a = decorate()
        // Saving fails while eggs fails; the button stays enabled so that the same save can be
        // retried once the failure is cleared.
        FirebaseFirestore.failing += "eggs"
        a.click(R.id.btn_add_egg)
        idle()
        assertEquals("Could not save the egg", ShadowToast.getTextOfLatestToast())
        assertTrue(a.findViewById<View>(R.id.btn_add_egg).isEnabled)
        assertEquals(View.GONE, a.findViewById<View>(R.id.progress_bar).visibility)
        FirebaseFirestore.failing.clear()
        a.click(R.id.btn_add_egg)
        idle()
        assertEquals("Home", Screen.label(a))
    }

    @Test
    fun eggSavedUnderUserSignedInAtSave() {
        signIn("Ana")
        val a = decorate()
        // Ownership comes from the user signed in at save time, not from the user who opened the
        // screen.
        FirebaseAuth.getInstance().signOut()
        val uid = signIn("Bo")
        a.click(R.id.btn_add_egg)
        idle()
        val egg = FirebaseFirestore.getInstance().collection("eggs").get().result.single()
        assertEquals(listOf(uid, "Bo"), listOf(egg.get("ownerID"), egg.get("ownerName")))
    }

    /** A game id in MainActivity beats the rematch id; each save goes on with the egg just saved. */
    @Test
    fun savedEggGoesToTheGame() {
        signIn("Ana")
        val a = decorate()
        a.click(R.id.btn_add_egg)
        idle()
        // With no game id held, the rematch id "r1" becomes gameID; with "g1" held, "g1" wins. In
        // both passes the player joins as guest with the new egg.
        for (held in listOf(null, "g1")) {
            a.gameId = held
            a.nav().navigate(R.id.pickAnEggFragment, bundleOf("rematch_id" to "r1"))
            idle()
            a.click(R.id.btn_add_new_egg)
            idle()
            // Only the egg saved in this pass is new, so the set difference picks it out.
            val before = eggIds()
            a.click(R.id.btn_add_egg)
            idle()
            assertEquals("Game", Screen.label(a))
            assertEquals(
                listOf((eggIds() - before).single(), held ?: "r1", false),
                a.args().let { listOf(it.getString("egg_obj"), it.getString("gameID"), it.getBoolean("isHost")) })
        }
    }
}
