/*
 * Wraps the second step's three actions as argument-free NavDirections. The action ids carry the
 * tutorialSecondStepFragment prefix, unlike the fragment class name.
 */
package com.alledor.eggsmash.view.tutorial

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alledor.eggsmash.R

class SecondStepFragmentDirections private constructor() {
  companion object {
    /**
     * The skip target for first use.
     */
    fun actionTutorialSecondStepFragmentToDecorateEggFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_tutorialSecondStepFragment_to_decorateEggFragment)

    /**
     * The forward step, which in the fragment also needs the "from_home" bundle.
     */
    fun actionTutorialSecondStepFragmentToThirdStepFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_tutorialSecondStepFragment_to_thirdStepFragment)

    fun actionTutorialSecondStepFragmentToHomeFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_tutorialSecondStepFragment_to_homeFragment)
  }
}
