/*
 * Navigation helpers for the pick-an-egg screen: each companion function wraps one action id in
 * ActionOnlyNavDirections, so none carries arguments, and the private constructor leaves the
 * companion as the only entry point.
 */
package com.alledor.eggsmash.view

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alledor.eggsmash.R

class PickAnEggFragmentDirections private constructor() {
  companion object {
    fun actionPickAnEggFragmentToDecorateEggFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_pickAnEggFragment_to_decorateEggFragment)

    fun actionPickAnEggFragmentToGameFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_pickAnEggFragment_to_gameFragment)

    fun actionPickAnEggFragmentToCreateGameFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_pickAnEggFragment_to_createGameFragment)
  }
}
