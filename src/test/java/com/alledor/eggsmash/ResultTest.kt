/*
 * Opens the result screen for game x with seeded matches, as host or guest. It checks the scores
 * and times shown and the wins, losses and XP written to the user, egg and friend records. It also
 * checks the buttons for adding a friend, sharing, leaving and rematching in both directions.
 * result() writes both eggs and the game with its ids field, then starts on the result destination
 * with the game object, the host flag and the id as arguments.
 */
package com.alledor.eggsmash

import android.content.Intent
import android.net.Uri
import com.alledor.eggsmash.model.Friend
import com.alledor.eggsmash.model.Game
import com.alledor.eggsmash.model.Match
import com.alledor.eggsmash.model.Player
import androidx.navigation.findNavController
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class ResultTest : GameTests() {

    /**
     * Each test reads these views in order: the headline, the own and opponent scores, then four
     * match times.
     */
    private val times = listOf(R.id.tv_you_lose, R.id.loser_your_result, R.id.winner_opponent_result,
        R.id.loser_time_1, R.id.loser_time_2, R.id.loser_time_4, R.id.loser_time_5)

    /** Opens the result of game x: host egg h, guest egg g; I am the host or the guest, B the other. */
    private fun result(host: Boolean, vararg m: Match) {
        egg("h", if (host) me else "B", RED); egg("g", if (host) "B" else me, BLUE)
        val game = if (host) Game(Player("h", "Ana", me), Player("g", "Bo", "B")) else Game(Player("h", "Bo", "B"), Player("g", "Ana", me))
        // Two matches are enough when one side won both or each side won one; a third is set only
        // if one is passed.
        game.firstMatch = m[0]; game.secondMatch = m[1]; m.getOrNull(2)?.let { game.thirdMatch = it }
        doc("games/x").set(game)
        w("games/x", "ids", game.host.id + game.guest.id)
        a = start()
        nav(R.id.resultFragment, "game_object" to game, "isHost" to host, "gameID" to "x")
    }

    @Test
    fun hostWinnerScoresFirstGameAndAddsFriend() {
        user("Ana")
        result(true, Match(1.0, 2.0), Match(2.0, 1.0), Match(1.5, 1.6))
        // Each Match holds the host time, then the guest time, and the lower time wins. The host
        // takes 1.0 over 2.0 and 1.5 over 1.6 and loses 2.0 to 1.0, so the score is 2 to 1. Times
        // 1 and 2 are the own times, and times 4 and 5 the opponent's.
        assertEquals(listOf("You smashed that egg!", "2", "1", "1.0", "2.0", "2.0", "1.0"), times.map(::text))
        assertEquals(listOf("1.5", "1.6"), listOf(text(R.id.loser_time_3), text(R.id.loser_time_6)))
        // A first game between the two gives one win and 10 XP to both the user and the winning
        // egg.
        assertEquals(listOf(1L, 10L), listOf(g("users/$me", "wins"), g("users/$me", "xp")))
        assertEquals(listOf(1L, 10L), listOf(g("eggs/h", "wins"), g("eggs/h", "xp")))
        assertTrue(shown(R.id.btn_add_friend))
        click(R.id.btn_add_friend)
        // The new friend record holds the opponent's name and id.
        assertEquals(Friend("Bo", 0, 1, "B"), doc("users/$me/friends/B").get().result.toObject(Friend::class.java))
        assertTrue(ShadowToast.showedToast("Friend added"))
        assertFalse(shown(R.id.btn_add_friend))
        // Once the guest declines a rematch, the button is disabled and says so.
        w("games/x", "guest.rematch", false)
        assertEquals("Opponent left the game", text(R.id.btn_rematch))
        assertFalse(a.findViewById<android.view.View>(R.id.btn_rematch).isEnabled)
    }

    @Test
    fun tieGoesToGuestLaterGameAndExistingFriendCounted() {
        user("Ana")
        // games/old already pairs the two ids, so this is not their first game, and the guest's
        // egg gets 2 XP instead of the 10 in the first-game test.
        doc("games/old").set(mapOf("ids" to me + "B"))
        doc("users/$me/friends/B").set(Friend("Bo", 0, 3, "B"))
        result(false, Match(1.0, 2.0), Match(2.0, 1.0))
        // One match each is decided for the guest, so here the guest wins at 1 to 1.
        assertEquals(listOf("You smashed that egg!", "1", "1", "2.0", "1.0", "1.0", "2.0"), times.map(::text))
        assertFalse(shown(R.id.loser_time_3))
        assertEquals(listOf(1L, 2L), listOf(g("users/$me", "wins"), g("eggs/g", "xp")))
        // The existing friend record is updated rather than added: its wins rise to 4, and no add
        // button is shown.
        assertEquals(4L, g("users/$me/friends/B", "wins"))
        assertFalse(shown(R.id.btn_add_friend))
        click(R.id.btn_share)
        // The share chooser wraps the real intent, whose stream is a content URI from the app's
        // file provider pointing at the saved screenshot.
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.alledor.eggsmash.provider", uri.authority)
        assertTrue(File(a.getExternalFilesDir("Pictures"), "screenshot.jpeg").length() > 0)
        click(R.id.btn_egg_list)
        // Leaving for the egg list declines the rematch on the game record.
        assertEquals(false, g("games/x", "guest.rematch"))
        assertEquals("Home", label())
    }

    @Test
    fun loserAcceptsRematchAndPicksNewEgg() {
        user("Ana")
        result(true, Match(2.0, 1.0), Match(2.0, 1.5))
        // As host, 2.0 loses to 1.0 and 2.0 loses to 1.5, so the score is 0 to 2 and one loss is
        // recorded.
        assertEquals(listOf("You lost!", "0", "2", "2.0", "2.0", "1.0", "1.5"), times.map(::text))
        assertEquals(1L, g("users/$me", "losses"))
        w("games/x", "guest.rematch", true)
        assertEquals("Accept rematch", text(R.id.btn_rematch))
        // Accepting writes host.rematch. The opponent's new game y and the rematchID on x then
        // send the loser to the picker to join y as guest.
        click(R.id.btn_rematch)
        assertEquals(true, g("games/x", "host.rematch"))
        doc("games/y").set(Game(Player("g", "Bo", "B")))
        w("games/x", "rematchID", "y")
        assertEquals("Pick an egg", label())
        pickEgg()
        assertEquals("Game", label())
        assertEquals(me, g("games/y", "guest.id"))
    }

    @Test
    fun resultLeftForRematchIsNotShownAgain() {
        user("Ana")
        result(true, Match(2.0, 1.0), Match(2.0, 1.5))
        w("games/x", "rematchID", "y")
        assertEquals("Pick an egg", label())
        // After leaving for the rematch, back goes to Home rather than to this result, and the
        // loss is still counted only once.
        a.onBackPressed(); run(100)
        assertEquals("Home", label())
        assertEquals(1L, g("users/$me", "losses"))
    }

    @Test
    fun winnerWaitsThenCreatesLinkedRematch() {
        user("Ana")
        result(false, Match(2.0, 1.0), Match(2.0, 1.5))
        // The winner asks first and waits; the host's acceptance moves it to Create game, with
        // Home beneath.
        click(R.id.btn_rematch)
        assertEquals("Waiting for opponent…", text(R.id.btn_rematch))
        w("games/x", "host.rematch", true)
        assertEquals("Create game", label())
        assertEquals("Home", a.findNavController(R.id.nav_host_fragment).previousBackStackEntry!!.destination.label)
        // The rematch game is created with the own egg as host, and its id is written back to x as
        // rematchID.
        until { games().size == 2 }
        val new = games().single { it.id != "x" }
        assertEquals(Player("g", "Ana", me), new.toObject(Game::class.java)!!.host)
        until { g("games/x", "rematchID") == new.id }
        // The invite link buttons stay hidden for a rematch.
        assertFalse(shown(R.id.ll_invite_link_btn))
    }
}
