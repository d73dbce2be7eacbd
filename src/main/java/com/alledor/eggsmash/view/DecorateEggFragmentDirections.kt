/*
 * Builds navigation actions from the decorate-egg screen to the game, home and choose-decoration
 * screens; each factory wraps one action id in an ActionOnlyNavDirections, which carries no
 * arguments.
 */
package com.alledor.eggsmash.view

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.alledor.eggsmash.R

/**
 * The private constructor means the class is used only through its companion's factories.
 */
class DecorateEggFragmentDirections private constructor() {
    companion object {
        fun actionDecorateEggFragmentToGameFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_decorateEggFragment_to_gameFragment)

        fun actionDecorateEggFragmentToHomeFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_decorateEggFragment_to_homeFragment)

        fun actionDecorateEggFragmentToChooseDecorationFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_decorateEggFragment_to_chooseDecorationFragment)
    }
}
