/*
 * Drives the tutorial through the helpers open, login and click, and checks each label. Entered
 * from About the game after login, the tutorial ends at Decorate egg. Entered from Home's help
 * icon, it returns to Home whether it is skipped or finished.
 */
package com.alledor.eggsmash

import org.junit.Assert.assertEquals
import org.junit.Test

class TutorialTest : ScreenFlows() {

    @Test
    fun afterSignInTutorialGoesOnToDecorating() {
        val a = open()
        a.login("Ana")
        a.click(R.id.btn_about_traditional_game)
        assertEquals("About the game", a.label())
        a.click(R.id.btn_go_to_quick_tutorial)
        assertEquals("Tutorial step 2", a.label())
        a.click(R.id.btn_next_step)
        assertEquals("Tutorial step 3", a.label())
        a.click(R.id.tv_skip_tutorial)
        assertEquals("Decorate egg", a.label())
    }

    @Test
    fun fromHomeTutorialReturnsHome() {
        signIn("Ana")
        val a = open()
        // The tutorial and the home it was opened from are popped: the back stack is as before.
        fun depth() = a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.backStackEntryCount
        // The count is taken before any tutorial opens, so both exits are checked against the same
        // starting stack.
        val home = depth()
        a.click(R.id.iv_help)
        a.click(R.id.tv_skip_tutorial)
        assertEquals("Home", a.label())
        assertEquals(home, depth())
        a.click(R.id.iv_help)
        a.click(R.id.btn_how_to_play)
        a.click(R.id.btn_next_step)
        a.click(R.id.btn_next_step)
        // btn_how_to_play lands on step 2, so two next steps reach step 4, the step with
        // btn_lets_go.
        assertEquals("Tutorial step 4", a.label())
        a.click(R.id.btn_lets_go)
        assertEquals("Home", a.label())
        assertEquals(home, depth())
    }
}
