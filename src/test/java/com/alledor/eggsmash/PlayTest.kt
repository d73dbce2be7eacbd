/*
 * Plays games as the guest against a seeded host. It covers joining by link or by game id,
 * refusing a taken or missing game, a best-of-three with a drawn match, a draw reported last by
 * the opponent, and quitting from either side. join() starts the activity with the game id and
 * picks an egg. setUpGuest() writes the user, one egg for each side and host-only games, which
 * each test then drives through the game document.
 */
package com.alledor.eggsmash

import android.content.Intent
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import androidx.lifecycle.ViewModelProvider
import com.alledor.eggsmash.model.Game
import com.alledor.eggsmash.model.MatchStatus
import com.alledor.eggsmash.model.Player
import com.alledor.eggsmash.view.MainActivity
import com.alledor.eggsmash.viewmodel.GameViewModel
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class PlayTest : GameTests() {

    private fun join(game: String, link: Boolean = false) {
        // Both starts carry the game id, either as the last path segment of the URL-encoded link
        // parameter or as the gameID extra.
        a = start(
            if (link) Intent(Intent.ACTION_VIEW, Uri.parse("https://game-links.example/?link=https%3A%2F%2Fgame-links.example%2F$game"))
            else Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("gameID", game)
        )
        pickEgg()
    }

    private fun setUpGuest(vararg ids: String) {
        // The guest's egg g is blue and the host's egg h is red, so the egg views can be told
        // apart by pixel colour.
        user("Ana"); egg("g", me, BLUE); egg("h", "B", RED)
        for (id in ids) doc("games/$id").set(Game(Player("h", "Bo", "B")))
    }

    @Test
    fun joinByLinkWritesGuest() {
        setUpGuest("x")
        join("x", true)
        assertEquals("Game", label())
        assertEquals(Player("g", "Ana", me), doc("games/x").get().result.toObject(Game::class.java)!!.guest)
        // The ids field is the host id followed by the guest id.
        assertEquals("B$me", g("games/x", "ids"))
        // As guest: own egg on top, the host's in the centre.
        until { px(R.id.iv_egg_top) == BLUE && px(R.id.iv_egg_center) == RED }
        assertEquals("Bo", text(R.id.tv_opponent_lbl))
    }

    @Test
    fun takenOrMissingGameShowsDialog() {
        setUpGuest()
        // Game x already has guest C, so the join must leave it unchanged and show the taken
        // dialog.
        doc("games/x").set(Game(Player("h", "Bo", "B"), Player("c", "Cy", "C")))
        join("x")
        assertEquals("Two players are already playing this game", msg())
        assertEquals("C", g("games/x", "guest.id"))
        answer()
        assertEquals("Pick an egg", label())
        join("none")
        assertEquals("This game does not exist", msg())
        doc("games/y").set(Game(Player("h", "Bo", "B")))
        // Adding games to failing makes requests on that collection fail, so the join of y ends in
        // an error status rather than a dialog.
        FirebaseFirestore.failing += "games"
        join("y")
        val game = a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments[0]
        assertTrue(ViewModelProvider(game)[GameViewModel::class.java].matchStatus.value is MatchStatus.Error)
    }

    @Test
    fun bestOfThreeWithDrawEndsInResult() {
        setUpGuest("x")
        join("x")
        match("x", "guest", "firstMatch", 1200, 2.0)
        // An own time of 1200 shows as 1.2, beside the opponent's 2.0.
        assertEquals(listOf("1.2", "2.0"), listOf(text(R.id.tv_your_result), text(R.id.tv_opponent_result)))
        won(true)
        run(300)
        // The lower time wins, so the opponent's centre egg cracks and the own top egg stays
        // whole.
        assertTrue(cracked(R.id.iv_egg_center) && !cracked(R.id.iv_egg_top))
        match("x", "guest", "secondMatch", 1500, 1.5)
        // Equal times, 1500 and 1.5, make a draw: the own time is reset to 0.0 and the match is
        // played again.
        assertTrue(ShadowToast.showedToast("Draw! Play the match again"))
        assertEquals(0.0, g("games/x", "secondMatch.guestTime"))
        // The host's time is cleared as well, so the replay starts from zero on both sides.
        w("games/x", "secondMatch.hostTime", 0.0)
        match("x", "guest", "secondMatch", 1500, 1.0)
        won(false)
        run(300)
        // Losing the replay 1.5 to 1.0 cracks the own egg, leaving one match won by each side.
        assertTrue(cracked(R.id.iv_egg_top))
        match("x", "guest", "thirdMatch", 1100, 3.0)
        won(true)
        until { label() == "Result" }
        assertEquals("You smashed that egg!", text(R.id.tv_you_lose))
        // The deciding 1.1 to 3.0 win ends on the result screen, which shows the own time of the
        // third match.
        assertEquals("1.1", text(R.id.loser_time_3))
    }

    @Test
    fun drawReplayedWhenOpponentReportsLast() {
        setUpGuest("x")
        join("x")
        countedDown()
        // One touch starts the match, 1000 ms pass, and 39 more touches end it. The own time then
        // equals the 1.0 the host writes afterwards, which makes a draw.
        touch(R.id.iv_egg_center); run(1000); repeat(39) { touch(R.id.iv_egg_center) }; run(100)
        w("games/x", "firstMatch.hostTime", 1.0)
        assertTrue(ShadowToast.showedToast("Draw! Play the match again"))
        assertEquals(0.0, g("games/x", "firstMatch.guestTime"))
    }

    @Test
    fun opponentQuitAndOwnBackCancel() {
        setUpGuest("x", "y")
        join("x"); run(100)
        // Deleting the game document while the guest is in it is shown as the opponent quitting.
        doc("games/x").delete(); run(50)
        assertEquals("Your opponent quit the game", msg())
        answer()
        assertEquals("Pick an egg", label())
        join("y")
        // Backing out and confirming cancels the game: the game document, the own egg document and
        // the egg's stored image are all removed.
        a.onBackPressed(); run(); answer()
        assertFalse(doc("games/y").get().result.exists())
        assertFalse(doc("eggs/g").get().result.exists())
        assertFalse(FirebaseStorage.getInstance().reference.child("g").downloadUrl.isSuccessful)
    }
}
