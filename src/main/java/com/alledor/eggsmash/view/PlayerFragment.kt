/*
 * Shows another player's profile, reusing BaseProfileFragment's egg list and user data loading for
 * the id passed as user_id. Its main button becomes a challenge button that opens the pick-an-egg
 * screen with that id as the invited player, and the logout icon is swapped for a back arrow.
 */
package com.alledor.eggsmash.view

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.alledor.eggsmash.R
import com.alledor.eggsmash.findNavControllerSafely

class PlayerFragment : BaseProfileFragment() {

    private var userId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate so the adapter exists before onViewCreated starts the observers.
        adapter = ListOfEggsAdapter(findNavController())
        userId = arguments?.getString("user_id")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeEggs(userId)
        observeUserData(userId)

        adapter.setIsMyProfile(false)
        // If the fragment has no context the method returns here, skipping the icon visibility
        // changes and both click listeners.
        requireView().findViewById<Button>(R.id.btn_add_new_egg).text =
            context?.getString(R.string.challange)
                ?: return

        requireView().findViewById<ImageView>(R.id.iv_logout).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.iv_back).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            activity?.onBackPressed()
        }

        // to challenge this player with one of own eggs
        requireView().findViewById<Button>(R.id.btn_add_new_egg).setOnClickListener {
            (activity as MainActivity).setLanguage()
            // PickAnEggFragment reads this player key and passes it on to its adapter as the
            // invited player.
            findNavControllerSafely()?.navigate(
                R.id.pickAnEggFragment, bundleOf(
                    "player" to userId
                )
            )
        }

    }
}
