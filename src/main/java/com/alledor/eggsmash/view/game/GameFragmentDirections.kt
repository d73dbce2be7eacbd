/*
 * Provides the argument-free NavDirections for going from the game screen to the result screen;
 * only the companion function is usable, as the constructor is private.
 */
package com.alledor.eggsmash.view.game

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alledor.eggsmash.R

class GameFragmentDirections private constructor() {
  companion object {
    fun actionGameFragmentToResultFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_gameFragment_to_resultFragment)
  }
}
