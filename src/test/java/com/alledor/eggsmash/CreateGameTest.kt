/*
 * GameTests drives one MainActivity on a paused fake clock. Its helpers write and read documents
 * as the server and as the other player, move time in bounded steps, and read views, dialogs,
 * toasts and the pushes that reach the local server. CreateGameTest covers each way a game gets
 * created: by shared link, by a friend challenge with a push, and through the game room as joiner
 * or as owner. It also checks which source wins when the arguments name several.
 */
package com.alledor.eggsmash

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.alledor.eggsmash.model.*
import com.alledor.eggsmash.view.MainActivity
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.concurrent.TimeUnit.MILLISECONDS

/** Plays the server and the other device around one MainActivity. */
abstract class GameTests : AppTest() {
    /**
     * The instance is read on each use, so it follows the reset done before every test.
     */
    val db get() = FirebaseFirestore.getInstance()
    lateinit var a: MainActivity
    lateinit var me: String

    // Frames run only as the fake clock moves, so the endless waiting-egg animation can't hang idle().
    @Before
    fun setUp() {
        ShadowChoreographer.setPaused(true)
    }

    /** [ms] of fake time in 10 ms steps; the game timer reposts itself at once, so each step is bounded. */
    fun run(ms: Long = 10) {
        val l = shadowOf(Looper.getMainLooper())
        // The clock moves ms / 10 times, so run(1300) takes 130 steps and run(5) takes none.
        repeat((ms / 10).toInt()) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10))
            var n = 0
            // Each step runs at most 30 tasks, because a timer that reposts itself never lets the
            // looper go idle.
            while (!l.isIdle && n++ < 30) l.runOneTask()
        }
    }

    /** Also waits for IO threads (Glide, Dispatchers.IO, the push). */
    fun until(c: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!c()) {
            // The timeout message describes the current screen, so a must be set before until is
            // called.
            check(System.currentTimeMillis() < end) { Screen.describe(a) }
            // The sleep lets other threads finish, and run() then delivers their results on the
            // main looper.
            Thread.sleep(2); run()
        }
    }

    /**
     * Path segments alternate collection and document, e.g. "users/u/friends/B" gives
     * collection("users").document("u").collection("friends").document("B"); a path needs an even
     * number of segments, or s[i + 1] is out of range.
     */
    fun doc(p: String) = p.split('/').let { s ->
        (2 until s.size step 2).fold(db.collection(s[0]).document(s[1])) { d, i -> d.collection(s[i]).document(s[i + 1]) }
    }
    fun g(p: String, f: String) = doc(p).get().result.get(f)
    /**
     * Takes field and value pairs, e.g. w("games/x", "guest.name", "Bo", "guest.egg", "g") updates
     * both fields in one write, then runs 50 ms so that listeners react.
     */
    fun w(p: String, vararg kv: Any?) { doc(p).update(kv[0] as String, kv[1], *kv.drop(2).toTypedArray()); run(50) }
    fun games() = db.collection("games").get().result.documents
    /**
     * Signs the user in, keeps the uid in me and writes their user record with default stats.
     */
    fun user(name: String) = signIn(name).also { me = it; doc("users/$it").set(User(name)) }
    /**
     * Writes an egg record plus a 1×1 PNG in that colour under the same id in storage, so px can
     * later tell which egg a view shows.
     */
    fun egg(id: String, owner: String, color: Int) {
        doc("eggs/$id").set(Egg(ownerID = owner))
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(intArrayOf(color), 1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        FirebaseStorage.getInstance().reference.child(id).putBytes(out.toByteArray())
    }
    fun label() = Screen.label(a)
    fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
    fun shown(id: Int) = a.findViewById<View>(id).isShown
    /**
     * Returns the top-left pixel of the view's bitmap, or null while the view holds no
     * BitmapDrawable.
     */
    fun px(id: Int) = (a.findViewById<ImageView>(id).drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0)
    fun click(id: Int) { a.findViewById<View>(id).performClick(); run(100) }
    /**
     * Action 0 is ACTION_DOWN, so each call counts as one tap on the view.
     */
    fun touch(id: Int) = a.findViewById<View>(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, 0f, 0f, 0))
    fun rows(id: Int) = a.findViewById<RecyclerView>(id)
    /**
     * Waits for the egg list to fill, then picks its first egg.
     */
    fun pickEgg() { until { rows(R.id.rv_eggs)?.childCount ?: 0 > 0 }; rows(R.id.rv_eggs).getChildAt(0).performClick(); run(100) }
    fun nav(id: Int, vararg args: Pair<String, Any?>) { a.findNavController(R.id.nav_host_fragment).navigate(id, bundleOf(*args)); run(100) }
    fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    fun msg() = shadowOf(dialog()).message.toString()
    fun answer(b: Int = AlertDialog.BUTTON_POSITIVE) { dialog().getButton(b).performClick(); run(100) }
    /**
     * Returns the id of a game this device created that still waits for a guest, or null when none
     * waits.
     */
    fun prefs() = a.getSharedPreferences("pref", 0).getString("game_id_waiting", null)
    fun linkShown() = until { text(R.id.tv_invite_link).isNotEmpty() }
    fun push(): JSONObject {
        var r: RecordedRequest? = null
        // Polls with a 1 ms timeout inside until, so the main looper keeps running while the push
        // is sent.
        until { server.takeRequest(1, MILLISECONDS).also { r = it } != null }
        return JSONObject(r!!.body.readUtf8())
    }

    /**
     * Waits for the countdown's last text, after which taps count.
     */
    fun countedDown() = until { shown(R.id.ll_counter_container) && text(R.id.tv_counter) == "Tap the egg!" }

    /** This player's ([role]) 40 taps, [ms] after the first, once counted down; then the opponent's [other] time. */
    fun match(x: String, role: String, m: String, ms: Long, other: Double) {
        countedDown()
        // The first tap starts the clock; ms of fake time pass before 38 more taps, e.g. ms 1300
        // leads to a reported 1.3.
        touch(R.id.iv_egg_center); run(ms); repeat(38) { touch(R.id.iv_egg_center) }
        // After 39 taps no time is stored yet; the 40th tap below writes ms / 1000.0 under
        // "<m>.<role>Time".
        assertEquals(0.0, g("games/$x", "$m.${role}Time"))
        touch(R.id.iv_egg_center); run()
        assertEquals(ms / 1000.0, g("games/$x", "$m.${role}Time"))
        assertTrue(shown(R.id.tv_waiting_result))
        // Writes the opponent's time under the other role's field, which lets the screen decide
        // the match.
        w("games/$x", "$m.${if (role == "host") "guest" else "host"}Time", other)
    }

    fun won(mine: Boolean) {
        val green = ContextCompat.getColor(a, R.color.you_won_color)
        // The winner's result text uses you_won_color, and exactly one of the two views must have
        // it.
        assertEquals(mine, a.findViewById<TextView>(R.id.tv_your_result).currentTextColor == green)
        assertEquals(!mine, a.findViewById<TextView>(R.id.tv_opponent_result).currentTextColor == green)
    }

    /**
     * A cracked egg shows a bitmap wider than the 1×1 test images.
     */
    fun cracked(id: Int) = (a.findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap.width > 1

    companion object {
        /**
         * toInt is needed because these hex literals exceed the Int range and would otherwise be
         * Long.
         */
        const val RED = 0xFFFF0000.toInt()
        const val BLUE = 0xFF0000FF.toInt()
    }
}

class CreateGameTest : GameTests() {

    @Test
    fun byLinkSharesCopiesAndStartsWhenGuestJoins() {
        // Egg "h" belongs to Ana; egg "g" has another owner and serves as the guest's egg.
        user("Ana"); egg("h", me, RED); egg("g", "B", BLUE)
        a = start(); click(R.id.btn_invite_friend); pickEgg(); linkShown()
        val id = games().single().id
        assertEquals(Player("h", "Ana", me), games()[0].toObject(Game::class.java)!!.host)
        val link = text(R.id.tv_invite_link)
        assertTrue(link.endsWith(id))
        // The waiting game's id stays in preferences until a guest joins.
        assertEquals(id, prefs())
        click(R.id.btn_share_link)
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(link, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        touch(R.id.tv_invite_link)
        assertEquals(link, a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // Writing the guest's name and egg is what a joining device does; the game then starts and
        // the waiting id is cleared.
        w("games/$id", "guest.name", "Bo", "guest.egg", "g")
        assertEquals("Game", label())
        assertNull(prefs())
        // As host: own egg on top, the guest's in the centre.
        until { px(R.id.iv_egg_top) == RED && px(R.id.iv_egg_center) == BLUE }
        assertEquals("Bo", text(R.id.tv_opponent_lbl))
        // Ana takes 1.3 s against the guest's 1.0 s, so the guest wins and won(false) holds.
        match(id, "host", "firstMatch", 1300, 1.0)
        assertEquals(listOf("1.3", "1.0"), listOf(text(R.id.tv_your_result), text(R.id.tv_opponent_result)))
        won(false)
    }

    @Test
    fun waitingGameResumesAndBackCancelsIt() {
        user("Ana"); egg("h", me, RED)
        a = start(); click(R.id.btn_invite_friend); pickEgg(); linkShown()
        val link = text(R.id.tv_invite_link)
        // While reads of games fail, a restart cannot resume the waiting game and says so.
        FirebaseFirestore.failing += "games"
        a = start()
        until { ShadowToast.showedToast("This game does not exist") }
        FirebaseFirestore.failing.clear()
        a = start()
        assertEquals("Create game", label())
        until { text(R.id.tv_invite_link) == link }
        a.onBackPressed(); run()
        // The negative answer keeps the game; the positive answer below deletes it and clears the
        // waiting id.
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(1, games().size)
        a.onBackPressed(); run(); answer()
        run(3000) // the waiting egg's loop must end with the screen, not throw
        assertEquals("Home", label())
        assertEquals(0, games().size)
        assertNull(prefs())
    }

    @Test
    fun withFriendPushesInFriendsLanguage() {
        user("Ana"); egg("h", me, RED)
        // The friend's language code "sr" decides the language of the push title and body checked
        // below.
        doc("users/B").set(User("Bo", "tokB", "sr"))
        doc("users/$me/friends/B").set(Friend("Bo", id = "B"))
        a = start()
        until { rows(R.id.rv_friends).childCount > 0 }
        rows(R.id.rv_friends).getChildAt(0).findViewById<View>(R.id.ib_challenge_friend).performClick(); run(100)
        pickEgg(); linkShown()
        until { ShadowToast.showedToast("Your friend was invited") }
        val p = push()
        assertEquals("tokB", p["to"])
        assertEquals("Novi izazov!", p.getJSONObject("notification")["title"])
        assertEquals("Ana te poziva da igrate", p.getJSONObject("notification")["body"])
        assertEquals(games().single().id, p.getJSONObject("data")["gameID"])
    }

    /** A waiting link game is not the friend's; a failed read of the friend sends no push. */
    @Test
    fun friendInviteCreatesItsOwnGame() {
        user("Ana"); egg("h", me, RED)
        doc("games/w").set(Game(Player("h", "Ana", me)))
        a = start()
        // A waiting link game sits in preferences, yet the friend invite creates a new game and
        // pushes that game's id.
        a.getSharedPreferences("pref", 0).edit().putString("game_id_waiting", "w").commit()
        nav(R.id.createGameFragment, "player" to "B", "egg_obj" to "h")
        assertEquals(games().single { it.id != "w" }.id, push().getJSONObject("data")["gameID"])
        // With users failing, the friend's token cannot be read: a game is still created, but no
        // request reaches the server within 500 ms.
        FirebaseFirestore.failing += "users"
        nav(R.id.createGameFragment, "player" to "B", "egg_obj" to "h")
        until { games().size == 3 }
        run(500)
        assertNull(server.takeRequest(1, MILLISECONDS))
    }

    /** Leaving a joined room opens no room of one's own; a failed room lookup says so. */
    @Test
    fun roomLeftOpensNoOtherAndLookupFailureShown() {
        user("Ana"); egg("h", me, RED)
        // A room owned by someone else and not yet connected waits here for Ana to join.
        doc("game-room/r").set(GameRoomPlayer(ownerID = "B"))
        a = start(); click(R.id.btn_just_play); pickEgg()
        until { g("game-room/r", "connected") == true }
        // Leaving after joining deletes that room and opens no room for Ana.
        a.onBackPressed(); run(500)
        assertEquals(0, db.collection("game-room").get().result.size())
        FirebaseFirestore.failing += "game-room"
        pickEgg()
        until { ShadowToast.showedToast("Could not create the game") }
    }

    @Test
    fun roomOfAnotherIsJoinedThenGameEntered() {
        user("Ana"); egg("h", me, RED)
        doc("game-room/r").set(GameRoomPlayer(ownerID = "B"))
        // Ana's own room is skipped, so only r gets connected.
        doc("game-room/mine").set(GameRoomPlayer(ownerID = me))
        doc("games/x").set(Game(Player("g", "Bo", "B")))
        a = start(); click(R.id.btn_just_play); pickEgg()
        assertFalse(shown(R.id.tv_invite_friends))
        until { g("game-room/r", "connected") == true }
        // When the room owner sets gameID, the joiner enters that game as guest, the host stays
        // unchanged and the room is deleted.
        w("game-room/r", "gameID", "x")
        assertEquals("Game", label())
        assertEquals(Player("g", "Bo", "B"), doc("games/x").get().result.toObject(Game::class.java)!!.host)
        assertEquals(me, g("games/x", "guest.id"))
        assertFalse(doc("game-room/r").get().result.exists())
    }

    @Test
    fun roomIsOpenedAndOwnerCreatesGameWhenOpponentConnects() {
        user("Ana"); egg("h", me, RED)
        // A room that is already connected is not joined, so picking an egg opens a new room owned
        // by Ana.
        doc("game-room/r").set(GameRoomPlayer(ownerID = "B", connected = true))
        a = start(); click(R.id.btn_just_play); pickEgg()
        val room = db.collection("game-room").whereEqualTo("ownerID", me).get().result.documents.single().reference
        assertEquals(false, room.get().result.get("connected"))
        // Plays the opponent connecting; the owner then creates a game as host and stores its id
        // in the room.
        room.update("connected", true)
        until { room.get().result.get("gameID") != null }
        assertTrue(ShadowToast.showedToast("Opponent found"))
        val id = room.get().result.get("gameID")
        assertEquals(me, g("games/$id", "host.id"))
        w("games/$id", "guest.name", "Bo", "guest.egg", "g")
        assertEquals("Game", label())
        assertFalse(room.get().result.exists())
    }

    @Test
    fun roomBeatsFriendAndFriendBeatsRematch() {
        user("Ana"); egg("h", me, RED)
        doc("games/old").set(Game())
        a = start()
        // isGameRoom wins over player: a room opens, and no game is created beside "old".
        nav(R.id.createGameFragment, "isGameRoom" to true, "player" to "B", "egg_obj" to "h")
        until { db.collection("game-room").get().result.size() == 1 }
        assertEquals(1, games().size)
        a.findNavController(R.id.nav_host_fragment).popBackStack()
        // Given a player and an old game id, a friend game is created and pushed rather than a
        // rematch, and the old game's rematchID stays unset.
        nav(R.id.createGameFragment, "player" to "B", "old_game_id" to "old", "egg_obj" to "h")
        until { games().size == 2 }
        assertEquals(0, db.collection("game-room").get().result.size())
        assertEquals(games().single { it.id != "old" }.id, push().getJSONObject("data")["gameID"])
        assertNull(g("games/old", "rematchID"))
    }
}
