/*
 * Checks the home screen for a user seeded with two friend records. Each tap on a row, a challenge
 * icon or a button is followed to the screen and the navigation argument it produces. A second
 * test checks the text shown when there are no friends.
 */
package com.alledor.eggsmash

import org.junit.Assert.*
import org.junit.Test

class HomeTest : ScreenFlows() {

    @Test
    fun friendsAndButtonsOpenTheirScreens() {
        val uid = signIn("Ana")
        put("users/$uid/friends/F1", "fullName" to "Bob", "wins" to 3, "losses" to 1)
        put("users/$uid/friends/F2", "fullName" to "Cy", "wins" to 0, "losses" to 2)
        val a = open()
        // Rows appear in the order of the seeded friends, and wins and losses show as plain
        // numbers.
        assertEquals(listOf("Bob", "3", "1"), a.row(R.id.rv_friends, 0).texts(R.id.full_name, R.id.tv_wins, R.id.tv_losses))
        assertEquals(listOf("Cy", "0", "2"), a.row(R.id.rv_friends, 1).texts(R.id.full_name, R.id.tv_wins, R.id.tv_losses))
        // The view inside the row is visible for Bob, who has 3 wins and 1 loss, and hidden for
        // Cy, who has 0 and 2.
        assertTrue(a.row(R.id.rv_friends, 0).shown(R.id.view))
        assertFalse(a.row(R.id.rv_friends, 1).shown(R.id.view))
        a.row(R.id.rv_friends, 0).findViewById<android.view.View>(R.id.ib_challenge_friend).tap()
        assertEquals("Pick an egg", a.label())
        assertEquals("F1", a.arg("player"))
        a.back()
        a.row(R.id.rv_friends, 1).tap()
        assertEquals("Player", a.label())
        assertEquals("F2", a.arg("user_id"))
        a.back()
        a.click(R.id.btn_invite_friend)
        assertEquals("Pick an egg", a.label())
        // Invite passes no isGameRoom argument at all, while Just play passes true; both open the
        // same picker.
        assertNull(a.arg("isGameRoom"))
        a.back()
        a.click(R.id.btn_just_play)
        assertEquals("Pick an egg", a.label())
        assertEquals(true, a.arg("isGameRoom"))
        a.back()
        a.click(R.id.iv_help)
        assertEquals("Tutorial", a.label())
        assertEquals(true, a.arg("from_home"))
    }

    @Test
    fun noFriendsText() {
        signIn("Ana")
        val a = open()
        assertTrue(a.shows(a.getString(R.string.no_friends)))
    }
}
