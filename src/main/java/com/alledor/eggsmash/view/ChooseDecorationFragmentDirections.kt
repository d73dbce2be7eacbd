/*
 * Supplies the navigation action from the decoration picker to the image crop screen, as
 * NavDirections with no arguments.
 */
package com.alledor.eggsmash.view

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alledor.eggsmash.R

class ChooseDecorationFragmentDirections private constructor() {
  companion object {
    fun actionChooseDecorationFragmentToImageCropFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_chooseDecorationFragment_to_imageCropFragment)
  }
}
