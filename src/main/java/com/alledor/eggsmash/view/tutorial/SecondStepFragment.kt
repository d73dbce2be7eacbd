/*
 * Shows the second tutorial step, reached from the first step or from the about screen. The "next"
 * button passes the "from_home" flag on to the third step; the skip text uses it to choose between
 * returning home, which pops through the old home entry, and going on to egg decoration.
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

class SecondStepFragment : Fragment(R.layout.tutorial_second_step) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The flag arrives in the bundle set by whichever screen opened this one; without it, the
        // value is false.
        val fromHome = arguments?.getBoolean("from_home", false) ?: false

        // Forwarding the flag again keeps the chain whole up to the fourth step, where the final
        // exit is chosen.
        requireView().findViewById<Button>(R.id.btn_next_step).setOnClickListener {
            findNavControllerSafely()?.navigate(
                R.id.action_tutorialSecondStepFragment_to_thirdStepFragment,
                bundleOf("from_home" to fromHome)
            )
        }

        requireView().findViewById<TextView>(R.id.tv_skip_tutorial).setOnClickListener {
            if (fromHome) {
                // Pops the existing homeFragment entry too, removing the tutorial screens above,
                // so home is shown once.
                val navOptions = NavOptions.Builder()
                    .setPopUpTo(R.id.homeFragment, true)
                    .build()

                findNavControllerSafely()?.navigate(
                    R.id.action_tutorialSecondStepFragment_to_homeFragment,
                    null,
                    navOptions
                )
            } else {
                // This branch leaves the back stack unchanged, so back from egg decoration returns
                // here.
                findNavControllerSafely()?.navigate(
                    R.id.action_tutorialSecondStepFragment_to_decorateEggFragment
                )
            }
        }
    }
}
