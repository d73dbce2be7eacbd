/*
 * Starts the tutorial and offers three ways forward: how to play (second step), about the
 * traditional game, or skip. The "from_home" argument is read once and passed on in each forward
 * bundle, so whichever path the user takes, the final screen knows whether to return home or move
 * on to egg decoration. When the flag is true, skipping pops the back stack down through the
 * existing home entry before opening home.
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

class FirstStepFragment : Fragment(R.layout.tutorial_first_step) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Read in onViewCreated, so each recreated view reads it again from the same arguments;
        // the value is false when the key or the whole bundle is absent.
        val fromHome = arguments?.getBoolean("from_home", false) ?: false

        // Both forward buttons pass the same flag because neither later screen has any other way
        // to learn where the tutorial began.
        requireView().findViewById<Button>(R.id.btn_how_to_play).setOnClickListener {
            findNavControllerSafely()?.navigate(
                R.id.action_firstStepFragment_to_tutorialSecondStepFragment,
                bundleOf("from_home" to fromHome)
            )
        }

        // The about screen has its own skip and continue paths and keeps the flag going.
        requireView().findViewById<Button>(R.id.btn_about_traditional_game).setOnClickListener {
            findNavControllerSafely()?.navigate(
                R.id.action_firstStepFragment_to_aboutTheGameFragment,
                bundleOf("from_home" to fromHome)
            )
        }

        requireView().findViewById<TextView>(R.id.tv_skip_tutorial).setOnClickListener {
            if (fromHome) {
                // Pops the existing homeFragment entry too (inclusive), so the new home replaces
                // it and the tutorial screens are removed.
                val navOptions = NavOptions.Builder()
                    .setPopUpTo(R.id.homeFragment, true)
                    .build()

                findNavControllerSafely()?.navigate(
                    R.id.action_firstStepFragment_to_homeFragment,
                    null,
                    navOptions
                )
            } else {
                // The first-use path leaves the back stack as it is, so back from egg decoration
                // can return to this screen.
                findNavControllerSafely()?.navigate(
                    R.id.action_firstStepFragment_to_decorateEggFragment
                )
            }
        }
    }
}
