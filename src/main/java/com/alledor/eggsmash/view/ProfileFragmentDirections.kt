/*
 * Navigation helper holding one argument-free action, from the profile screen to the egg
 * decorating screen.
 */
package com.alledor.eggsmash.view

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alledor.eggsmash.R

class ProfileFragmentDirections private constructor() {
  companion object {
    fun actionProfileFragmentToDecorateEggFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_profileFragment_to_decorateEggFragment)
  }
}
