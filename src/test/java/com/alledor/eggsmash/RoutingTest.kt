/*
 * Holds ScreenFlows, the helper base for screen tests, and RoutingTest, which checks where the app
 * starts. RoutingTest covers the language stored on first launch, Home or a resumed waiting game
 * when signed in, and the bottom bar's visibility and back behaviour. It also covers game ids from
 * an extra or a link, routed through login to the egg picker. Most helpers act and then call
 * settle(), so assertions see the result of posted work. Firestore paths are split at the last
 * slash, so nested paths reach subcollections.
 */
package com.alledor.eggsmash

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.alledor.eggsmash.view.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.time.Duration
import java.util.Locale
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/** Helpers for the tests of start, sign-in, tutorial, home, profiles and leaderboard. */
abstract class ScreenFlows : AppTest() {
    /** Runs the main looper 200 ms on, so posted work, layouts and listeners settle. */
    fun settle() = repeat(4) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
    /**
     * Starts the activity, from an intent if one is given, and lets it settle.
     */
    fun open(i: Intent? = null) = start(i).also { settle() }
    fun MainActivity.click(id: Int) = findViewById<View>(id).performClick().also { settle() }
    fun MainActivity.label() = Screen.label(this)
    /**
     * Returns an argument of the current back stack entry; it is null when there are no arguments
     * or the key is absent.
     */
    fun MainActivity.arg(key: String) = findNavController(R.id.nav_host_fragment).currentBackStackEntry!!.arguments?.get(key)
    fun MainActivity.tab(id: Int) { findViewById<BottomNavigationView>(R.id.bottom_bar).selectedItemId = id; settle() }
    fun MainActivity.bar() = findViewById<View>(R.id.bottom_bar).visibility
    fun MainActivity.back() { onBackPressed(); settle() }
    /**
     * True when every given string appears among the texts on screen, in any order.
     */
    fun MainActivity.shows(vararg t: String) = Screen.texts(this).containsAll(t.toList())
    /**
     * The row must already be bound; a position that is not laid out makes the !! throw.
     */
    fun MainActivity.row(list: Int, i: Int): View = findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(i)!!.itemView
    fun MainActivity.login(name: String) { findViewById<EditText>(R.id.et_full_name).setText(name); click(R.id.btn_login) }
    fun View.tap() = performClick().also { settle() }
    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun View.texts(vararg ids: Int) = ids.map { text(it) }
    fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Accepts the latest dialog by pressing button -1, which is DialogInterface.BUTTON_POSITIVE,
     * on either dialog class.
     */
    fun yes() {
        when (val d = ShadowDialog.getLatestDialog()) {
            is android.app.AlertDialog -> d.getButton(-1)
            else -> (d as androidx.appcompat.app.AlertDialog).getButton(-1)
        }.performClick()
        settle()
    }
    /**
     * For users/u/friends/B, the collection is users/u/friends and the document is B.
     */
    fun ref(path: String) = FirebaseFirestore.getInstance().collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/'))
    fun put(path: String, vararg f: Pair<String, Any>) = ref(path).set(mapOf(*f))
    fun data(path: String) = ref(path).get().result.data
    /**
     * ownerName is set to the owner id, so ranked rows show the id as the name unless the egg is
     * the user's own.
     */
    fun egg(id: String, owner: String, xp: Int, prev: String = "", competing: Boolean = true) =
        put("eggs/$id", "ownerID" to owner, "ownerName" to owner, "xp" to xp, "previousOwner" to prev, "competing" to competing)
    /**
     * Opens the preferences file named pref, where the tests set token, language and
     * game_id_waiting for the app to read.
     */
    fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE)
    fun user() = FirebaseAuth.getInstance().currentUser
}

class RoutingTest : ScreenFlows() {

    @Test
    fun languageStoredOnFirstLaunchThenApplied() {
        start()
        // The first launch writes the device language; a stored language is then applied to the
        // next activity's resources.
        assertEquals(Locale.getDefault().language, prefs().getString("language", null))
        prefs().edit().putString("language", "fr").commit()
        assertEquals("fr", start().resources.configuration.locales[0].language)
    }

    @Test
    fun signedInGoesHomeOrResumesWaitingGame() {
        ShadowChoreographer.setPaused(true) // the waiting egg bobs for ever: frames only when settle() moves the clock
        val uid = signIn("Ana")
        // A blank waiting-game id counts as none, so the app lands on Home.
        prefs().edit().putString("game_id_waiting", " ").commit()
        assertEquals("Home", open().label())
        prefs().edit().putString("game_id_waiting", "G1").commit()
        // With a stored id and a game whose host is the user, the app resumes creating that game.
        put("games/G1", "host" to mapOf("egg" to "E1", "name" to "Ana", "id" to uid))
        val a = open()
        assertEquals("Create game", a.label())
        // The saved game is resumed: its share link is shown.
        val link = { a.window.decorView.text(R.id.tv_invite_link) }
        // The link is filled in asynchronously, so the test waits until it ends with the game id.
        waitFor { link().endsWith("G1") }
        assertTrue(link().endsWith("G1"))
    }

    @Test
    fun bottomBarAndBack() {
        signIn("Ana")
        var a = open()
        a.tab(R.id.leaderboardFragment)
        assertEquals(View.VISIBLE, a.bar())
        a.tab(R.id.profileFragment)
        assertEquals(View.VISIBLE, a.bar())
        // Back from a bottom-bar tab finishes the activity rather than returning to Home.
        a.back()
        assertTrue(a.isFinishing)
        a = open()
        a.click(R.id.btn_invite_friend)
        assertEquals("Pick an egg", a.label())
        // The bar is hidden on the picker. Back returns to Home, and a second back finishes the
        // activity.
        assertEquals(View.GONE, a.bar())
        a.back()
        assertEquals("Home", a.label())
        assertFalse(a.isFinishing)
        a.back()
        assertTrue(a.isFinishing)
        FirebaseAuth.getInstance().signOut()
        // When signed out the app opens on Login, and back there finishes the activity too.
        a = open()
        a.back()
        assertTrue(a.isFinishing)
    }

    @Test
    fun gameIdExtraOrLinkOpensPicker() {
        var a = open(Intent().putExtra("gameID", "G7"))
        // A game id received while signed out survives sign-in and lands on the picker.
        assertEquals("Login", a.label())
        a.login("Ana")
        assertEquals("Pick an egg", a.label())
        assertEquals("G7", a.gameId)
        a.back()
        assertEquals("Home", a.label())
        // The link parameter holds a URL-encoded game link whose last path segment is the game id.
        a = open(Intent(Intent.ACTION_VIEW, Uri.parse("https://game-links.example/?link=https%3A%2F%2Fgame-links.example%2FG8")))
        assertEquals("Pick an egg", a.label())
        assertEquals("G8", a.gameId)
    }
}
