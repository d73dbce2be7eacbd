package com.alledor.eggsmash

import android.os.Looper
import com.alledor.eggsmash.view.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start: launches MainActivity in its host (Robolectric) with the stand-ins and prints
 * the screen it shows. Run with `mvn -q test -Dtest=StartApp`; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println(Screen.describe(activity))
    }
}
