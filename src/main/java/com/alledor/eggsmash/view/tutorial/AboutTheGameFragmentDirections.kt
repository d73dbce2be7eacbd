/*
 * Lists the three exits from the about-the-game screen as argument-free NavDirections. The
 * fragment itself navigates by raw action id with a bundle, so these objects carry no "from_home"
 * value.
 */
package com.alledor.eggsmash.view.tutorial

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alledor.eggsmash.R

class AboutTheGameFragmentDirections private constructor() {
  companion object {
    /**
     * Skip target when the tutorial was not opened from home.
     */
    fun actionAboutTheGameFragmentToDecorateEggFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_aboutTheGameFragment_to_decorateEggFragment)

    fun actionAboutTheGameFragmentToTutorialSecondStepFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_aboutTheGameFragment_to_tutorialSecondStepFragment)

    /**
     * Skip target when it was opened from home.
     */
    fun actionAboutTheGameFragmentToHomeFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_aboutTheGameFragment_to_homeFragment)
  }
}
