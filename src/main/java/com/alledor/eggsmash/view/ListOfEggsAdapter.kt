/*
 * Binds a list of eggs to RecyclerView rows and turns a row tap into navigation to either a game
 * or game creation. Each row loads its image from a Firebase Storage path, shows its XP, and
 * offers a delete icon only on the user's own profile when a delete callback was supplied. The
 * host screen sets the list through setEggs and sets the state: game ID, invited player, game-room
 * flag and profile flag. The tap route is decided from that state at click time, while the delete
 * icon's visibility is fixed when a row is bound.
 */
package com.alledor.eggsmash.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.alledor.eggsmash.R
import com.alledor.eggsmash.model.Egg
import com.alledor.eggsmash.navigateSafe
import com.google.firebase.storage.FirebaseStorage

/**
 * onDeleteClicked is optional; without it no delete icon appears, whatever the profile flag says.
 */
class ListOfEggsAdapter(
    private val navController: NavController,
    val onDeleteClicked: OnDeleteClicked? = null
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The adapter's own copy of the items; only setEggs changes it, always replacing the whole
     * list.
     */
    private val eggs = ArrayList<Egg>()
    private var gameId: String? = null
    var invitedPlayer: String? = null
    private var isMyProfile = false
    var isGameRoom = false

    inner class EggViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(egg: Egg) {
            // An empty image path skips the load and clears what a recycled row showed.
            if (egg.image != "") {
                val storageRef = FirebaseStorage.getInstance().reference.child(egg.image)
                Glide.with(view.context).load(storageRef)
                    .centerInside()
                    .into(view.findViewById<ImageView>(R.id.iv_egg))
            } else Glide.with(view.context).clear(view.findViewById<ImageView>(R.id.iv_egg))
            view.findViewById<ImageView>(R.id.iv_delete_egg).visibility =
                if (isMyProfile && onDeleteClicked != null) View.VISIBLE else View.GONE
            view.findViewById<TextView>(R.id.tv_xp).text = "${egg.xp} XP"

            // Set again on every bind so a recycled row's listener refers to the egg now bound;
            // the callback runs only after the user confirms.
            view.findViewById<ImageView>(R.id.iv_delete_egg).setOnClickListener {
                val builder = AlertDialog.Builder(view.context, R.style.AlertDialogStyle)
                builder.setMessage(
                    view.context.getString(R.string.are_you_sure_you_want_to_delete_this_egg)
                )
                    .setPositiveButton(view.context.getString(R.string.yes)) { _, _ ->
                        onDeleteClicked?.onDeleteClicked(egg)
                    }
                    .setNegativeButton(view.context.getString(R.string.no)) { dialog, _ ->
                        dialog.cancel()
                    }.show()

            }
            view.setOnClickListener {
                chooseEgg(egg)
            }

        }
    }

    interface OnDeleteClicked {
        fun onDeleteClicked(egg: Egg)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val eggView = layoutInflater.inflate(R.layout.one_egg, parent, false)
        return EggViewHolder(eggView)
    }

    override fun getItemCount(): Int = eggs.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only EggViewHolder is ever created, so this cast holds for every position.
        val eggViewHolder = holder as EggViewHolder
        eggViewHolder.bind(eggs[position])
    }

    /**
     * Routes are checked in order: a game ID wins over an invited player, which wins over the
     * game-room flag. Example: with gameId and invitedPlayer both set, the user goes to the game
     * fragment as non-host and the invited player is not passed on. Every route sends the egg's
     * image path as egg_obj.
     */
    private fun chooseEgg(egg: Egg) {
        if (gameId != null) {
            val bundle =
                bundleOf("egg_obj" to egg.image, "gameID" to gameId, "isHost" to false)

            navController.navigateSafe(
                R.id.action_pickAnEggFragment_to_gameFragment,
                bundle
            )
        } else {
            if (invitedPlayer != null) {
                val bundle = bundleOf("player" to invitedPlayer, "egg_obj" to egg.image)
                navController.navigateSafe(R.id.action_pickAnEggFragment_to_createGameFragment, bundle )
            } else if (isGameRoom) {
                val bundle = bundleOf("egg_obj" to egg.image, "isGameRoom" to true)
                navController.navigateSafe(
                    R.id.action_pickAnEggFragment_to_createGameFragment,
                    bundle
                )
            } else {
                val bundle = bundleOf("egg_obj" to egg.image)
                navController.navigateSafe(
                    R.id.action_pickAnEggFragment_to_createGameFragment,
                    bundle
                )
            }
        }
    }

    /**
     * Replaces the contents and redraws every row, which also applies the current profile flag to
     * the delete icons.
     */
    fun setEggs(eggs: List<Egg>) {
        this.eggs.clear()
        this.eggs.addAll(eggs)
        notifyDataSetChanged()
    }

    /**
     * Neither setter notifies the adapter: the game ID is read when a row is tapped, and the
     * profile flag takes effect only for rows bound afterwards.
     */
    fun setGameId(gameId: String?) {
        this.gameId = gameId
    }

    fun setIsMyProfile(isMyProfile: Boolean) {
        this.isMyProfile = isMyProfile
    }
}
