/*
 * Seeds eggs with different XP, competing flags and previous owners, then opens the leaderboard
 * tab. It checks which eggs are ranked, how the own egg is labelled and when the separate own row
 * appears. Signing out from the tab is covered too.
 */
package com.alledor.eggsmash

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.*
import org.junit.Test

class LeaderboardTest : ScreenFlows() {

    @Test
    fun competingEggsRankedWithOwnAsYou() {
        val uid = signIn("Ana")
        egg("Z", "Zed", 50)
        egg("A", uid, 30)
        // Two of the four eggs are left out: N is not competing and P has a previous owner, so
        // only Z and the own egg A are ranked.
        egg("N", "Nic", 99, competing = false)
        egg("P", "Pat", 80, prev = "Q")
        val a = open()
        a.tab(R.id.leaderboardFragment)
        assertEquals(2, a.findViewById<RecyclerView>(R.id.rv_eggs).adapter!!.itemCount)
        val (first, second) = listOf(a.row(R.id.rv_eggs, 0), a.row(R.id.rv_eggs, 1))
        assertEquals(listOf("#1", "Zed", "50 XP"), first.texts(R.id.tv_number, R.id.full_name, R.id.tv_xp))
        assertEquals(listOf("#2", "You", "30 XP"), second.texts(R.id.tv_number, R.id.full_name, R.id.tv_xp))
        // The first rank uses the darker primary colour and the next one uses the plain primary
        // colour.
        assertEquals(ContextCompat.getColor(a, R.color.colorPrimaryDark), first.findViewById<android.widget.TextView>(R.id.tv_number).currentTextColor)
        assertEquals(ContextCompat.getColor(a, R.color.colorPrimary), second.findViewById<android.widget.TextView>(R.id.tv_number).currentTextColor)
        // The own best egg is in the list, so the separate row stays hidden.
        assertFalse(a.findViewById<android.view.View>(R.id.v_background_you).isShown)
        first.tap()
        assertEquals("Player", a.label())
        assertEquals("Zed", a.arg("user_id"))
        a.back()
        a.click(R.id.tv_sign_out)
        assertNotNull(user())
        // Sign-out waits for its confirmation dialog; the user stays signed in until yes() presses
        // the positive button.
        yes()
        assertNull(user())
        assertEquals("Login", a.label())
    }

    @Test
    fun ownRowOnlyWhenOwnEggOutsideTop25() {
        val uid = signIn("Ana")
        // Twenty-six eggs worth 101 to 126 XP are seeded, none of them the user's own; the list is
        // capped at 25 and starts with the highest.
        for (i in 1..26) egg("O$i", "O$i", 100 + i)
        val a = open()
        a.tab(R.id.leaderboardFragment)
        assertEquals(25, a.findViewById<RecyclerView>(R.id.rv_eggs).adapter!!.itemCount)
        assertEquals("126 XP", a.row(R.id.rv_eggs, 0).text(R.id.tv_xp))
        // No own egg: no separate row.
        assertFalse(a.findViewById<android.view.View>(R.id.v_background_you).isShown)
        egg("A", uid, 7)
        settle()
        // The own egg, worth 7 XP, falls outside the top 25, so once it is written the separate
        // row showing You and 7 appears beside the list.
        assertTrue(a.shows("You", "7", "126 XP"))
    }
}
