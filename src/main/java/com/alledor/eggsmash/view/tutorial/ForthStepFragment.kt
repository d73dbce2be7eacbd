/*
 * Ends the tutorial with a single button. The "from_home" flag, carried forward from the earlier
 * steps, decides where it goes: back to home with the stack popped, or on to egg decoration. It is
 * the only step that offers no skip text, because finishing here and skipping lead to the same
 * places.
 */
package com.alledor.eggsmash.view.tutorial

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import com.alledor.eggsmash.R
import com.alledor.eggsmash.findNavControllerSafely

class ForthStepFragment : Fragment(R.layout.tutorial_forth_step) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Defaults to false, so reaching this screen without the flag ends on egg decoration.
        val fromHome = arguments?.getBoolean("from_home", false) ?: false

        requireView().findViewById<Button>(R.id.btn_lets_go).setOnClickListener {
            if (fromHome) {
                // Pops the existing homeFragment entry with the tutorial, so back from home
                // never reopens the tutorial or a second home.
                val navOptions = NavOptions.Builder()
                    .setPopUpTo(R.id.homeFragment, true)
                    .build()

                findNavControllerSafely()?.navigate(R.id.action_forthStepFragment_to_homeFragment, null, navOptions)
            } else {
                // No NavOptions here: the tutorial screens stay under egg decoration on the back
                // stack.
                findNavControllerSafely()?.navigate(R.id.action_forthStepFragment_to_decorateEggFragment)
            }
        }
    }
}
