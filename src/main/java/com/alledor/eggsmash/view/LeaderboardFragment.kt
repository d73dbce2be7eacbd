/*
 * Shows the leaderboard of top eggs, a separate row for the signed-in user's best egg, and a
 * sign-out action. Once the view exists, the view model is asked for the top eggs. Each time that
 * list arrives, it goes to the adapter and then the user's best egg is requested, so the best-egg
 * observer can compare against the list already stored. A null best egg hides the user row.
 * Otherwise its XP and image are filled in, and the row is shown only when that owner is absent
 * from the top list.
 */
package com.alledor.eggsmash.view

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.alledor.eggsmash.R
import com.alledor.eggsmash.findNavControllerSafely
import com.alledor.eggsmash.model.Egg
import com.alledor.eggsmash.viewmodel.LeaderboardViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage

class LeaderboardFragment : Fragment(R.layout.fragment_leaderboard) {

    /**
     * Scoped to this fragment by viewModels(), so its LiveData outlives the view and is observed
     * again each time onViewCreated runs.
     */
    private val viewModel : LeaderboardViewModel by viewModels()

    lateinit var adapter : LeaderboardAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as MainActivity).setLanguage()
        // Built once per fragment instance and reused if the view is recreated; the nav controller
        // is handed over so rows can navigate.
        adapter = LeaderboardAdapter(findNavController())
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The user ID is read once and captured by the eggs observer below; LiveData delivers its
        // latest value when observation starts, so starting the fetch first loses nothing.
        val userID = viewModel.getUserID()
        viewModel.getTopEggs()

        requireView().findViewById<RecyclerView>(R.id.rv_eggs).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv_eggs).adapter = adapter
        viewModel.eggs.observe(viewLifecycleOwner, Observer { eggs ->
            adapter.setLeaderboard(eggs)
            // Requested only after the adapter has the list, so the myTopEgg observer's filter on
            // eggs.value sees the current top list rather than an empty one.
            viewModel.getMyBestEgg(userID)
        })

        viewModel.myTopEgg.observe(viewLifecycleOwner, Observer { egg: Egg? ->
            if (egg == null){
                hideYouView()
            }else {
                requireView().findViewById<TextView>(R.id.tv_xp_amount_top).text =
                    egg.xp.toString()
                // The separate "you" row is shown only when the user's egg is not already in the top list
                val eggsList = viewModel.eggs.value?.filter { it.ownerID == egg.ownerID }
                // Example: if the top list holds an egg whose ownerID matches the best egg's,
                // eggsList has one entry and showYouView is not called; a null or unmatched list
                // shows the row.
                if (eggsList == null || eggsList.isEmpty()){
                    showYouView()
                }
                if (egg.image != ""){
                    val storageRef = FirebaseStorage.getInstance().reference.child(egg.image)
                    // Skipped when the fragment is detached and context is null; the egg drawable
                    // stays as a placeholder until the storage image loads.
                    context?.let {
                        Glide.with(it).load(storageRef)
                            .centerInside()
                            .placeholder(R.drawable.egg)
                            .into(requireView().findViewById<ImageView>(R.id.iv_egg_top))
                    }
                }
            }
        })
        requireView().findViewById<TextView>(R.id.tv_sign_out).setOnClickListener {
            val signOutBuilder = AlertDialog.Builder(context)
                .setTitle(getString(R.string.do_you_want_to_sign_out))
                .setPositiveButton(R.string.yes) { _, _ ->
                    FirebaseAuth.getInstance().signOut()

                    // Two back-stack pops, then navigation to the login screen; each call is
                    // skipped when no nav controller is returned.
                    findNavControllerSafely()?.popBackStack()
                    findNavControllerSafely()?.popBackStack()
                    findNavControllerSafely()?.navigate(R.id.loginFragment)
                }
                .setNegativeButton(R.string.i_dont_wont) { dialog, _ ->
                    dialog.dismiss()
                }
            signOutBuilder.show()
        }

    }

    /**
     * Makes visible the five views that form the user's own row; hideYouView sets the same five to
     * GONE so the row takes no space.
     */
    fun showYouView() {
        requireView().findViewById<View>(R.id.v_background_you).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.iv_egg_top).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.full_name_top).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_xp_amount_top).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_xp_top).visibility = View.VISIBLE
    }

    fun hideYouView() {
        requireView().findViewById<View>(R.id.v_background_you).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.full_name_top).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.iv_egg_top).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_xp_amount_top).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_xp_top).visibility = View.GONE
    }

}
