/*
 * Names the last tutorial step's exits as argument-free NavDirections: one to egg decoration and
 * two separate action ids that both lead to home.
 */
package com.alledor.eggsmash.view.tutorial

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alledor.eggsmash.R

class ForthStepFragmentDirections private constructor() {
  companion object {
    fun actionForthStepFragmentToDecorateEggFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_forthStepFragment_to_decorateEggFragment)

    /**
     * This id is the one the fragment uses for the from-home finish.
     */
    fun actionForthStepFragmentToHomeFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_forthStepFragment_to_homeFragment)

    fun actionForthStepFragmentToHomeFragment2(): NavDirections =
        ActionOnlyNavDirections(R.id.action_forthStepFragment_to_homeFragment2)
  }
}
