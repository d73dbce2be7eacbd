/*
 * Shows the screen about the game, from which the user either continues into the tutorial's second
 * step or skips it. The "from_home" argument decides where skipping leads: back to home with the
 * tutorial popped, or on to decorating an egg. The flag is passed along on each forward step, so
 * every later tutorial screen makes the same choice.
 */
package com.alledor.eggsmash.view.tutorial

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import com.alledor.eggsmash.R
import com.alledor.eggsmash.findNavControllerSafely

class AboutTheGameFragment : Fragment(R.layout.fragment_about_the_game) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing flag counts as false: getBoolean's default covers an absent key, and the elvis
        // covers a fragment started with no arguments.
        val fromHome = arguments?.getBoolean("from_home", false) ?: false

        // The flag goes into the bundle here because the next screen reads it again from its own
        // arguments.
        requireView().findViewById<Button>(R.id.btn_go_to_quick_tutorial).setOnClickListener {
            findNavControllerSafely()?.navigate(
                R.id.action_aboutTheGameFragment_to_tutorialSecondStepFragment,
                bundleOf("from_home" to fromHome)
            )
        }

        // The skip text behaves the same as the other tutorial screens' skip and finish actions.
        requireView().findViewById<TextView>(R.id.tv_skip_tutorial).setOnClickListener {
            if (fromHome) {
                // Pops the existing homeFragment entry with the tutorial screens above it, so
                // home is shown once.
                val navOptions = NavOptions.Builder()
                    .setPopUpTo(R.id.homeFragment, true)
                    .build()

                findNavControllerSafely()?.navigate(
                    R.id.action_aboutTheGameFragment_to_homeFragment,
                    null,
                    navOptions
                )
            } else {
                // With no "from_home" flag, the tutorial runs as part of first use, so it moves
                // ahead to egg decoration without popping anything.
                findNavControllerSafely()?.navigate(
                    R.id.action_aboutTheGameFragment_to_decorateEggFragment
                )
            }
        }
    }
}
