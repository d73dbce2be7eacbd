/*
 * Shows the signed-in user's friends, along with buttons that start a game, invite someone or open
 * help. The adapter is built once in onCreate with the fragment's NavController and attached to
 * the RecyclerView in onViewCreated. There the view model's getUser is called, and its friends
 * LiveData is observed for as long as the view lives. With no signed-in Firebase user, none of
 * this setup runs.
 */
package com.alledor.eggsmash.view

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.alledor.eggsmash.R
import com.alledor.eggsmash.findNavControllerSafely
import com.alledor.eggsmash.navigateSafe
import com.alledor.eggsmash.viewmodel.HomeViewModel
import com.google.firebase.auth.FirebaseAuth
import kotlinx.android.synthetic.main.fragment_home.*

class HomeFragment : Fragment(R.layout.fragment_home) {

    private val homeViewModel: HomeViewModel by viewModels()
    private lateinit var friendsAdapter: FriendsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Creating the adapter in onCreate keeps one instance per fragment, and each new view
        // reuses it.
        friendsAdapter = FriendsAdapter(findNavController())
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val user = FirebaseAuth.getInstance().currentUser
        // Returning early leaves the list without a layout manager or adapter and the buttons
        // without click handlers.
        if (user == null) {
            return
        }

        homeViewModel.getUser()
        rv_friends.layoutManager = LinearLayoutManager(context)
        rv_friends.adapter = friendsAdapter
        // Observing with viewLifecycleOwner drops the observer when the view is destroyed, so a
        // recreated view does not stack duplicate observers.
        homeViewModel.friends.observe(viewLifecycleOwner, { friends ->
            if (friends.isNotEmpty()) {
                rv_friends.visibility = View.VISIBLE
                tv_no_friends.visibility = View.GONE
                friendsAdapter.setFriends(friends)
                friendsAdapter.notifyDataSetChanged()
            } else {
                // An empty list only swaps visibility; the adapter keeps its previous entries,
                // which stay hidden.
                rv_friends.visibility = View.GONE
                tv_no_friends.visibility = View.VISIBLE
            }
        })

        btn_invite_friend.setOnClickListener {
            findNavControllerSafely()?.navigateSafe(R.id.action_homeFragment_to_pickAnEggFragment)
        }

        btn_just_play.setOnClickListener {
            // This is the same action as the invite button; the only difference is the
            // isGameRoom=true argument.
            findNavControllerSafely()?.navigateSafe(R.id.action_homeFragment_to_pickAnEggFragment, bundleOf("isGameRoom" to true))
        }

        iv_help.setOnClickListener {
            // from_home=true is passed so the first-step screen can tell it was opened from here.
            findNavControllerSafely()?.navigate(
                R.id.action_homeFragment_to_firstStepFragment,
                bundleOf("from_home" to true)
            )
        }

    }
}
