/*
 * Checks the own profile tab and another player's profile. It covers stats from the user record,
 * which eggs are listed, and deleting an egg together with its stored image. It also covers
 * creating a missing user record, logging out, and the challenge and back buttons on a player
 * page.
 */
package com.alledor.eggsmash

import com.alledor.eggsmash.view.MainActivity
import com.google.firebase.storage.FirebaseStorage
import org.junit.Assert.*
import org.junit.Test

class ProfileTest : ScreenFlows() {

    /**
     * Reads name, wins, losses and XP, in that order, from anywhere in the window.
     */
    private fun stats(a: MainActivity) = a.window.decorView.texts(R.id.tv_full_name, R.id.tv_wins, R.id.tv_losses, R.id.tv_xps)

    @Test
    fun ownStatsAndEggsWithoutPreviousOwnerThenDelete() {
        val uid = signIn("Ana")
        put("users/$uid", "fullName" to "Ana", "wins" to 2, "losses" to 1, "xp" to 30)
        egg("E1", uid, 5)
        egg("E2", uid, 7, prev = "Bob")
        egg("E3", "Bob", 9)
        // An image is stored under the egg id, so the test can see the delete remove it as well.
        val image = FirebaseStorage.getInstance().reference.child("E1")
        image.putBytes(byteArrayOf(1))
        val a = open()
        a.tab(R.id.profileFragment)
        assertEquals(listOf("Ana", "2", "1", "30"), stats(a))
        assertTrue(a.shows("5 XP"))
        // E2 has a previous owner and E3 has another owner, so only E1, worth 5 XP, is listed.
        assertFalse(a.shows("7 XP") || a.shows("9 XP"))
        val row = a.row(R.id.rv_eggs, 0)
        assertTrue(row.shown(R.id.iv_delete_egg))
        row.findViewById<android.view.View>(R.id.iv_delete_egg).tap()
        // Nothing is deleted until the confirmation dialog is accepted.
        assertNotNull(data("eggs/E1"))
        yes()
        assertNull(data("eggs/E1"))
        // Once the image is gone, getBytes with a 9-byte limit fails.
        assertFalse(image.getBytes(9).isSuccessful)
        assertTrue(a.shows(a.getString(R.string.no_egg_for_battle)))
    }

    @Test
    fun missingRecordCreatedAddEggAndLogOut() {
        val uid = signIn("Ana")
        val a = open()
        a.tab(R.id.profileFragment)
        // Opening the tab with no user record writes one that holds the signed-in name.
        assertEquals("Ana", data("users/$uid")!!["fullName"])
        assertTrue(a.shows("Ana", "0", a.getString(R.string.no_egg_for_battle)))
        a.click(R.id.btn_add_new_egg)
        assertEquals("Decorate egg", a.label())
        a.back()
        a.click(R.id.iv_logout)
        assertNotNull(user())
        yes()
        assertNull(user())
        assertEquals("Login", a.label())
    }

    @Test
    fun playerProfileShowsTheirEggsAndChallenges() {
        val uid = signIn("Ana")
        put("users/$uid/friends/B", "fullName" to "Bob")
        put("users/B", "fullName" to "Bob", "wins" to 4, "losses" to 6, "xp" to 12)
        egg("EB", "B", 3)
        val a = open()
        a.row(R.id.rv_friends, 0).tap()
        assertEquals(listOf("Bob", "4", "6", "12"), stats(a))
        assertTrue(a.shows("3 XP"))
        assertEquals(android.view.View.VISIBLE, a.bar())
        // Another player's eggs show no delete icon.
        assertFalse(a.row(R.id.rv_eggs, 0).shown(R.id.iv_delete_egg))
        // On a player page the same button starts a challenge and passes the player id to the
        // picker.
        a.click(R.id.btn_add_new_egg)
        assertEquals("Pick an egg", a.label())
        assertEquals("B", a.arg("player"))
        a.back()
        assertEquals("Player", a.label())
        a.click(R.id.iv_back)
        assertEquals("Home", a.label())
    }
}
