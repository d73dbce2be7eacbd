/*
 * Shows the signed-in user's own eggs in a two-column grid so one can be picked for a game, or a
 * new egg decorated. The arguments read in onCreate (an invited player, a rematch id, a game-room
 * flag) and the activity's game id are handed to the adapter before the egg list is observed. The
 * view model then fills the adapter, and an empty result swaps the grid for a no-eggs message.
 */
package com.alledor.eggsmash.view

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alledor.eggsmash.R
import com.alledor.eggsmash.findNavControllerSafely
import com.alledor.eggsmash.navigateSafe
import com.alledor.eggsmash.viewmodel.ProfileViewModel
import com.google.firebase.auth.FirebaseAuth

class PickAnEggFragment : Fragment(R.layout.fragment_pick_an_egg) {

    private lateinit var adapter: ListOfEggsAdapter
    private val viewModel: ProfileViewModel by viewModels()
    /**
     * Read once when the fragment instance is constructed, so it holds whoever was signed in at
     * that moment.
     */
    private val currentUser = FirebaseAuth.getInstance().currentUser
    private var invitedPlayer: String? = null
    private var rematchId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as MainActivity).setLanguage()
        invitedPlayer = arguments?.getString("player")
        rematchId = arguments?.getString("rematch_id")
        // Built once per fragment instance, so the adapter and its invited player outlive view
        // recreation; onViewCreated only attaches it and sets more of its state.
        adapter = ListOfEggsAdapter(findNavController())
        adapter.invitedPlayer = invitedPlayer
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.rv_eggs).layoutManager =
            GridLayoutManager(context, 2)
        requireView().findViewById<RecyclerView>(R.id.rv_eggs).adapter = adapter

        // The activity's game id takes precedence; a null or blank one falls back to the rematch
        // id, and if that is null too, setGameId is never called.
        if (!(activity as MainActivity).gameId.isNullOrBlank()) {
            adapter.setGameId((activity as MainActivity).gameId)
        } else rematchId?.also {
            adapter.setGameId(rematchId)
        }
        adapter.setIsMyProfile(true)
        // A null arguments bundle and a missing key both give false.
        adapter.isGameRoom = arguments?.getBoolean("isGameRoom") ?: false

        observeMyEggs()

        requireView().findViewById<ImageButton>(R.id.ib_close).setOnClickListener {
            findNavControllerSafely()?.navigate(R.id.homeFragment)
        }

        // to add a new egg to the already created collection
        requireView().findViewById<Button>(R.id.btn_add_new_egg).setOnClickListener {
            (activity as MainActivity).setLanguage()
            // Forwards the rematch id and an isFromPickEgg flag to the decorate screen.
            findNavControllerSafely()?.navigateSafe(
                R.id.action_pickAnEggFragment_to_decorateEggFragment,
                bundleOf(
                    "rematch_id" to rematchId,
                    "isFromPickEgg" to true
                )
            )
        }
    }

    // to observe eggs of the current player
    private fun observeMyEggs() {
        viewModel.getOnlyUserEggs(currentUser?.uid)
        // Bound to the view lifecycle, so emissions stop when the view is destroyed; each emission
        // either shows the message or hides it and refreshes the grid.
        viewModel.eggs.observe(viewLifecycleOwner) {
            if (it.isEmpty()) {
                showText()
            } else {
                hideText()

                adapter.setEggs(it)
            }
        }
    }

    // if there are user eggs the list is shown and this text is hidden
    private fun hideText() {
        requireView().findViewById<RecyclerView>(R.id.rv_eggs).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.no_eggs).visibility = View.GONE
    }

    // if user doesn't have any eggs this text will be shown
    private fun showText() {
        requireView().findViewById<RecyclerView>(R.id.rv_eggs).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.no_eggs).visibility = View.VISIBLE
    }
}
