/*
 * Shows the third tutorial step: "next" goes to the fourth step with the "from_home" flag, and
 * skip either returns home, popping the old home entry, or goes on to egg decoration. The flag
 * comes only from this fragment's arguments, so a caller that leaves it out makes skip take the
 * first-use branch.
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

class ThirdStepFragment : Fragment(R.layout.tutorial_third_step) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The value is false if the bundle or the key is missing.
        val fromHome = arguments?.getBoolean("from_home", false) ?: false

        // The fourth step reads this same key, so the name must stay "from_home" on both sides.
        requireView().findViewById<Button>(R.id.btn_next_step).setOnClickListener {
            findNavControllerSafely()?.navigate(
                R.id.action_thirdStepFragment_to_forthStepFragment,
                bundleOf("from_home" to fromHome)
            )
        }

        requireView().findViewById<TextView>(R.id.tv_skip_tutorial).setOnClickListener {
            if (fromHome) {
                // Pops the existing homeFragment entry, inclusive, so the tutorial and the old
                // home leave the back stack.
                val navOptions = NavOptions.Builder()
                    .setPopUpTo(R.id.homeFragment, true)
                    .build()

                findNavControllerSafely()?.navigate(R.id.action_thirdStepFragment_to_homeFragment, null, navOptions)
            } else {
                // With no popUpTo, back from egg decoration returns to this step.
                findNavControllerSafely()?.navigate(R.id.action_thirdStepFragment_to_decorateEggFragment)
            }
        }
    }
}
