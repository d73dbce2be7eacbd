/*
 * Reads what MainActivity shows, for the tests and the start runner. label gives the current
 * navigation destination's label; texts walks the window's view tree for every non-blank TextView
 * text; describe joins both into one printable block.
 */
package com.alledor.eggsmash

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.findNavController
import com.alledor.eggsmash.view.MainActivity

/**
 * What MainActivity shows: the current destination's label and the texts of its visible views.
 */
object Screen {

    /**
     * With no current destination, or one without a label, this gives the text "null" and does not
     * throw.
     */
    fun label(activity: MainActivity): String =
        activity.findNavController(R.id.nav_host_fragment).currentDestination?.label.toString()

    fun texts(activity: MainActivity): List<String> {
        val texts = mutableListOf<String>()
        fun collect(view: View) {
            // isShown is false when this view or any ancestor is hidden, so a hidden group's whole
            // subtree is left out.
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(activity.window.decorView)
        return texts
    }

    fun describe(activity: MainActivity) =
        "Screen: ${label(activity)}\n" + texts(activity).joinToString("\n") { "  $it" }
}
