/*
 * Lists friends with their name and win and loss counts, and sends a tap to either a challenge
 * flow or the friend's profile. The adapter owns its own list. setFriends replaces that list in
 * full and triggers a rebind of every row. bind uses the row's position to decide whether to show
 * the divider.
 */
package com.alledor.eggsmash.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.alledor.eggsmash.R
import com.alledor.eggsmash.model.Friend
import com.alledor.eggsmash.navigateSafe
import kotlinx.android.synthetic.main.item_friend.view.*

class FriendsAdapter(val navController: NavController) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val friends = ArrayList<Friend>()

    inner class FriendViewHolder(private val view: View) : ViewHolder(view) {
        fun bind(friend: Friend) {
            view.full_name.text = friend.fullName
            // Hide the divider on the last item
            view.view.visibility = if (adapterPosition != itemCount - 1) View.VISIBLE else View.GONE
            view.ib_challenge_friend.setOnClickListener {
                // The challenge button passes the friend's id under "player" to the same action
                // the home screen's play buttons use.
                navController.navigateSafe(R.id.action_homeFragment_to_pickAnEggFragment, bundleOf("player" to friend.id))
            }
            view.setOnClickListener {
                // is_my_profile set to false marks this as another user's profile, and user_id
                // names which one; this path uses plain navigate with a destination id.
                navController.navigate(R.id.playerFragment, bundleOf("is_my_profile" to false, "user_id" to friend.id))
            }

            view.tv_wins.text = friend.wins.toString()
            view.tv_losses.text = friend.losses.toString()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_friend, parent, false)
        return FriendViewHolder(view)
    }

    // The cast holds because onCreateViewHolder only ever creates FriendViewHolder.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        (holder as FriendViewHolder).bind(friends[position])
    }

    override fun getItemCount() = friends.size

    // Copies the entries into the adapter's own list, so later changes to the caller's list do not
    // reach it; the full rebind also re-runs the last-row divider check in bind for every row.
    fun setFriends(update: List<Friend>) {
        friends.clear()
        friends.addAll(update)
        notifyDataSetChanged()
    }
}
