/*
 * Builds NavDirections for the two argument-less actions out of the home screen; the private
 * constructor leaves the companion functions as the only entry point.
 */
package com.alledor.eggsmash.view

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alledor.eggsmash.R

class HomeFragmentDirections private constructor() {
    companion object {
        fun actionHomeFragmentToPickAnEggFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_homeFragment_to_pickAnEggFragment)

        fun actionHomeFragmentToFirstStepFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_homeFragment_to_firstStepFragment)
    }
}
