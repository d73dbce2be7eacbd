/*
 * Checks where the app starts in both sign-in states. Without a signIn call it lands on Login with
 * the bottom bar gone; after signIn it lands on Home with the bar visible.
 */
package com.alledor.eggsmash

import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTest() {

    @Test
    fun signedOutShowsLogin() {
        val activity = start()
        assertEquals("Login", Screen.label(activity))
        assertEquals(View.GONE, activity.findViewById<BottomNavigationView>(R.id.bottom_bar).visibility)
    }

    @Test
    fun signedInShowsHomeWithBottomBar() {
        signIn("Ana")
        val activity = start()
        assertEquals("Home", Screen.label(activity))
        assertEquals(View.VISIBLE, activity.findViewById<BottomNavigationView>(R.id.bottom_bar).visibility)
    }
}
