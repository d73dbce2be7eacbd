/*
 * Covers the login screen. A valid name signs in, writes the user record with the stored device
 * token and the locale language, and opens the tutorial. A blank name is refused before anything
 * is written.
 */
package com.alledor.eggsmash

import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class LoginTest : ScreenFlows() {

    @Test
    fun signInStoresUserAndOpensTutorial() {
        // The token saved under "token" in the preferences ends up as deviceToken in the user
        // record.
        prefs().edit().putString("token", "T1").commit()
        val a = open()
        a.login(" Ana ")
        // The spaces around the name are trimmed before it is stored.
        assertEquals("Ana", user()!!.displayName)
        val lang = Locale.getDefault().language
        assertEquals(mapOf("deviceToken" to "T1", "languageCode" to lang, "fullName" to "Ana"), data("users/${user()!!.uid}"))
        assertEquals("Tutorial", a.label())
    }

    @Test
    fun emptyNameRefused() {
        val a = open()
        a.login("  ")
        assertEquals(a.getString(R.string.name_required), ShadowToast.getTextOfLatestToast())
        assertNull(user())
        assertEquals(0, FirebaseFirestore.getInstance().collection("users").get().result.size())
        assertEquals("Login", a.label())
    }
}
