/*
 * Provides the argument-free NavDirections that moves the create-game screen to the game screen,
 * through the companion, since the constructor is private.
 */
package com.alledor.eggsmash.view.game

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alledor.eggsmash.R

class CreateGameFragmentDirections private constructor() {
  companion object {
    fun actionCreateGameFragmentToGameFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_createGameFragment_to_gameFragment)
  }
}
