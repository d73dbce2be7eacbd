/*
 * Shows a list of eggs as ranked leaderboard rows. setLeaderboard replaces the whole list and
 * redraws every row. Each row shows a rank taken from its position, the egg's XP, the owner's name
 * (or a "you" label when the owner is the signed-in user) and the egg image loaded from Firebase
 * Storage through Glide. Tapping a row opens the player screen for that egg's owner.
 */
package com.alledor.eggsmash.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.alledor.eggsmash.R
import com.alledor.eggsmash.model.Egg
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage

class LeaderboardAdapter(val navController: NavController) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Read once when the adapter is built, so a user who signs in later isn't picked up by this
     * adapter.
     */
    val userId = FirebaseAuth.getInstance().currentUser?.uid
    private val eggs = ArrayList<Egg>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.leaderboard_item, parent, false)

        return LeaderboardViewHolder(v)
    }

    override fun getItemCount(): Int {
        return eggs.size
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates a LeaderboardViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as LeaderboardViewHolder).bind(eggs[position], position)
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the list passed in don't
     * change what is shown until this is called again.
     */
    fun setLeaderboard(eggs: List<Egg>){
        this.eggs.clear()
        this.eggs.addAll(eggs)
        notifyDataSetChanged()
    }

    inner class LeaderboardViewHolder (private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(egg : Egg, position : Int) {
            // The divider is hidden below the last item
            if (position == itemCount - 1)
                view.findViewById<View>(R.id.view).visibility = View.GONE
            else
                view.findViewById<View>(R.id.view).visibility = View.VISIBLE

            // Only the rank number gets the colour, and the owner's own eggs use a different
            // colour from everyone else's.
            val color: Int
            if(egg.ownerID == userId) {
                view.findViewById<TextView>(R.id.full_name).text = view.context.getString(R.string.you)
                color = ContextCompat.getColor(view.context, R.color.colorPrimary)
            }
            else {
                view.findViewById<TextView>(R.id.full_name).text = egg.ownerName
                color = ContextCompat.getColor(view.context, R.color.colorPrimaryDark)
            }
            view.findViewById<TextView>(R.id.tv_number).setTextColor(color)


            // An empty path means no stored image, so the default drawable is loaded directly;
            // otherwise that drawable stays as a placeholder while the download runs.
            if(egg.image != "") {
                val storageRef = FirebaseStorage.getInstance().reference.child(egg.image)
                Glide.with(view.context)
                    .load(storageRef)
                    .centerInside()
                    .placeholder(R.drawable.egg_default)
                    .into(view.findViewById<ImageView>(R.id.iv_egg))
            }
            else {
                Glide.with(view.context)
                    .load(R.drawable.egg_default)
                    .centerInside()
                    .into(view.findViewById<ImageView>(R.id.iv_egg))
            }
            // Positions start at zero, so the first row reads "#1"; the rank comes from list
            // order, not from XP, so the list must arrive already sorted.
            view.findViewById<TextView>(R.id.tv_number).text = "#${adapterPosition + 1}"
            view.findViewById<TextView>(R.id.tv_xp).text = "${egg.xp} XP"

            view.setOnClickListener {
                // Passes the owner's id with the profile flag set to false, even when the row
                // belongs to the signed-in user.
                navController.navigate(R.id.playerFragment, bundleOf("is_my_profile" to false, "user_id" to egg.ownerID))
            }
        }
    }
}
