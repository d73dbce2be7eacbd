/*
 * Builds the navigation actions that leave the third tutorial step. Each one is an argument-free
 * ActionOnlyNavDirections wrapping a generated action id, so callers can pass the result straight
 * to a NavController.
 */
package com.alledor.eggsmash.view.tutorial

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.alledor.eggsmash.R

/**
 * The private constructor leaves the companion factories as the only entry point.
 */
class ThirdStepFragmentDirections private constructor() {
  companion object {
    fun actionThirdStepFragmentToDecorateEggFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_thirdStepFragment_to_decorateEggFragment)

    fun actionThirdStepFragmentToForthStepFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_thirdStepFragment_to_forthStepFragment)

    fun actionThirdStepFragmentToHomeFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_thirdStepFragment_to_homeFragment)
  }
}
