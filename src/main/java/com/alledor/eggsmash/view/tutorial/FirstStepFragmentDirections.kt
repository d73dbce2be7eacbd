/*
 * Wraps each of the first tutorial step's four actions in an argument-free NavDirections. Because
 * they add no bundle, using one of these instead of the raw id with bundleOf would lose the
 * "from_home" flag, and the next screen would then treat the visit as first use.
 */
package com.alledor.eggsmash.view.tutorial

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alledor.eggsmash.R

class FirstStepFragmentDirections private constructor() {
  companion object {
    /**
     * Leads to the second step, which is shared with the about screen.
     */
    fun actionFirstStepFragmentToTutorialSecondStepFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_firstStepFragment_to_tutorialSecondStepFragment)

    fun actionFirstStepFragmentToAboutTheGameFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_firstStepFragment_to_aboutTheGameFragment)

    fun actionFirstStepFragmentToDecorateEggFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_firstStepFragment_to_decorateEggFragment)

    fun actionFirstStepFragmentToHomeFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_firstStepFragment_to_homeFragment)
  }
}
