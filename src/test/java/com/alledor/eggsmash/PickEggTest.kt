/*
 * Exercises the egg picker: its empty state, adding an egg through the decorate screen, and
 * closing it. It also checks how a tapped egg is routed, either to joining a game or to creating
 * one, depending on the activity's game id and the navigation arguments.
 */
package com.alledor.eggsmash

import android.content.Intent
import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.alledor.eggsmash.model.Egg
import com.alledor.eggsmash.view.MainActivity
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Test

class PickEggTest : EggScreens() {

    private fun MainActivity.eggs() = findViewById<RecyclerView>(R.id.rv_eggs)

    /** The create-game screen's egg bobs for ever, so the looper is not idled after a tap. */
    private fun MainActivity.tapEgg() = eggs().getChildAt(0).performClick()

    @Test
    fun pickAddAndCloseEggs() {
        signIn("Ana")
        val a = start()
        a.click(R.id.btn_invite_friend)
        idle()
        assertEquals("Pick an egg", Screen.label(a))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.no_eggs).visibility)
        a.click(R.id.btn_add_new_egg)
        idle()
        assertEquals("Decorate egg", Screen.label(a))
        assertEquals(true, a.args().getBoolean("isFromPickEgg"))
        a.click(R.id.btn_add_egg)
        idle()
        assertEquals("Pick an egg", Screen.label(a))
        assertEquals(View.GONE, a.findViewById<View>(R.id.no_eggs).visibility)
        // Adding writes exactly one egg document, and the tap then passes its id as egg_obj.
        val id = eggIds().single()
        a.tapEgg()
        assertEquals("Create game", Screen.label(a))
        assertEquals(id, a.args().getString("egg_obj"))
        a.nav().navigate(R.id.pickAnEggFragment)
        idle()
        a.click(R.id.ib_close)
        idle()
        assertEquals("Home", Screen.label(a))
    }

    /** A game id comes first (the activity's, then the rematch id), then the invited player, the room, the link. */
    @Test
    fun tapChoosesJoinOrCreate() {
        val uid = signIn("Ana")
        val eggs = FirebaseFirestore.getInstance().collection("eggs")
        // Only e1 is listed, because e2 has a previous owner and e3 belongs to someone else; the
        // item count of 1 below checks this.
        eggs.document("e1").set(Egg(ownerID = uid))
        eggs.document("e2").set(Egg(ownerID = uid, previousOwner = "Bo"))
        eggs.document("e3").set(Egg(ownerID = "bo"))
        val a = start(Intent().putExtra("gameID", "g1"))
        assertEquals("g1", a.gameId)
        // The first two cases share these arguments. The first run uses the activity's g1; because
        // gameId is cleared after each run, the second falls back to rematch_id r1.
        val all = bundleOf("rematch_id" to "r1", "player" to "f1", "isGameRoom" to true)
        for ((args, want) in listOf(
            all to "Game [egg_obj=e1, gameID=g1, isHost=false]",
            all to "Game [egg_obj=e1, gameID=r1, isHost=false]",
            bundleOf("player" to "f1", "isGameRoom" to true) to "Create game [egg_obj=e1, player=f1]",
            bundleOf("isGameRoom" to true) to "Create game [egg_obj=e1, isGameRoom=true]",
            null to "Create game [egg_obj=e1]"
        )) {
            a.nav().navigate(R.id.pickAnEggFragment, args)
            idle()
            assertEquals(1, a.eggs().adapter!!.itemCount)
            a.tapEgg()
            val got = a.args()
            // Joins the destination label with the sorted argument keys and their values, so each
            // case compares as one string.
            assertEquals(want, "${Screen.label(a)} ${got.keySet().sorted().map { "$it=${got.get(it)}" }}")
            // Clearing the id leaves the next case with only its own arguments.
            a.gameId = null
        }
    }
}
