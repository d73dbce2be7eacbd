/*
 * Shows a finished game's outcome from the current player's side and drives what happens next:
 * sharing a screenshot, adding the opponent as a friend, leaving, or starting a rematch.
 * onViewCreated reads the Game, role and game id from the arguments, and processResult scores the
 * matches and sets hostIsWinner or guestIsWinner. The rematch observers read those flags to decide
 * which player navigates where, so scoring must run before they are registered. The winner goes on
 * to create the new game with their egg, while the loser picks a new egg once a rematch id
 * appears.
 */
package com.alledor.eggsmash.view

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.NavOptions
import com.bumptech.glide.Glide
import com.alledor.eggsmash.R
import com.alledor.eggsmash.findNavControllerSafely
import com.alledor.eggsmash.logEvent
import com.alledor.eggsmash.model.Game
import com.alledor.eggsmash.model.RematchStatus
import com.alledor.eggsmash.viewmodel.ResultViewModel
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import java.io.FileOutputStream

class ResultFragment : Fragment(R.layout.fragment_result) {

    /**
     * Scoped to this fragment; it supplies the live game snapshot, rematch status, friend state
     * and the win/loss bookkeeping.
     */
    private val viewModel: ResultViewModel by viewModels()
    private var isHost = false
    /**
     * Assigned only by the updatedGame observer; the BOTH_PLAYER_WANT_REMATCH branch reads it, so
     * that branch relies on a snapshot having arrived first.
     */
    private lateinit var updatedGame: Game
    private var gameId: String = ""
    /**
     * After processResult exactly one of these two flags is true. Ties are not kept: any total
     * that is not a host majority sets guestIsWinner.
     */
    var hostIsWinner: Boolean = false
    var guestIsWinner: Boolean = false

    private var isWon = false
    private var eggId: String? = null

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as MainActivity).setLanguage()
        firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
        newRewardedAd()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without a game argument nothing below runs, so no listeners or observers are attached
        // and the screen stays as inflated.
        val game = arguments?.getParcelable<Game>("game_object") ?: return
        isHost = arguments?.getBoolean("isHost") ?: false
        gameId = arguments?.getString("gameID") ?: ""

        // The first-game XP check reads the view model's game before any snapshot has arrived.
        viewModel.game = game
        processResult(game)

        // The four buttons are hidden so they do not appear in the captured screenshot; onResume
        // shows them again when the user returns from the share chooser.
        requireView().findViewById<ImageButton>(R.id.btn_share).setOnClickListener {
            requireView().findViewById<Button>(R.id.btn_egg_list).visibility = View.GONE
            requireView().findViewById<ImageButton>(R.id.btn_share).visibility = View.GONE
            requireView().findViewById<Button>(R.id.btn_add_friend).visibility = View.GONE
            requireView().findViewById<Button>(R.id.btn_rematch).visibility = View.GONE
            onShareClicked(view)
        }

        requireView().findViewById<Button>(R.id.btn_egg_list).setOnClickListener {
            // The view model is told this player has left before the result is popped, which is
            // what can drive the opponent's status to OPPONENT_LEFT.
            viewModel.leftGame(gameId, isHost)
            findNavControllerSafely()?.popBackStack()
        }

        // rematch
        viewModel.getChangedGame(gameId, isHost)
        // Once a rematch id exists, only the player who lost navigates here, to pick a new egg for
        // that rematch. For example, a guest with hostIsWinner true leaves, while the winning host
        // stays and waits for BOTH_PLAYER_WANT_REMATCH.
        viewModel.updatedGame.observe(viewLifecycleOwner) {
            updatedGame = it

            if (it.rematchID != null) {
                // go to choose a different egg
                if (!isHost && hostIsWinner) {
                    goToPickAnEggFragment()
                } else if (isHost && guestIsWinner) {
                    goToPickAnEggFragment()
                }
            }
        }

        requireView().findViewById<Button>(R.id.btn_rematch).setOnClickListener {
            viewModel.rematchClicked(gameId, isHost)
        }

        // Maps each rematch status to the button's label and enabled state. WAITING and
        // OPPONENT_LEFT disable it so the request cannot be sent again or to a player who has
        // gone.
        viewModel.rematch.observe(viewLifecycleOwner) {
            when (it) {
                RematchStatus.INITIAL -> {
                    requireView().findViewById<Button>(R.id.btn_rematch).isEnabled = true
                    requireView().findViewById<Button>(R.id.btn_rematch).text = getString(R.string.rematch)
                }
                RematchStatus.WAITING -> {
                    requireView().findViewById<Button>(R.id.btn_rematch).isEnabled = false
                    requireView().findViewById<Button>(R.id.btn_rematch).text =
                        getString(R.string.waiting_for_opponent)
                }
                RematchStatus.ACCEPT_REMATCH -> {
                    requireView().findViewById<Button>(R.id.btn_rematch).isEnabled = true
                    requireView().findViewById<Button>(R.id.btn_rematch).text = getString(R.string.accept_rematch)
                }
                RematchStatus.OPPONENT_LEFT -> {
                    requireView().findViewById<Button>(R.id.btn_rematch).isEnabled = false
                    requireView().findViewById<Button>(R.id.btn_rematch).text =
                        getString(R.string.opponent_left_the_game)
                }
                RematchStatus.BOTH_PLAYER_WANT_REMATCH -> {
                    // Only the winner navigates on this status, carrying their own egg from the
                    // latest snapshot; the loser does nothing here and waits for the rematch id in
                    // the updatedGame observer.
                    if (isHost && hostIsWinner) {
                        goToCreateGameFragment(updatedGame.host.egg)
                    } else if (!isHost && guestIsWinner) {
                        goToCreateGameFragment(updatedGame.guest.egg)
                    }

                }
                else -> {
                    // Any status not listed above puts the button back in its initial, clickable
                    // state.
                    requireView().findViewById<Button>(R.id.btn_rematch).isEnabled = true
                    requireView().findViewById<Button>(R.id.btn_rematch).text = getString(R.string.rematch)
                }
            }
        }

        // add friend
        val opponent = if (isHost) game.guest else game.host
        // The opponent is whichever side the current player is not. The add-friend button is shown
        // only while the lookup reports that they are not yet a friend.
        viewModel.isFriend(opponent.id).observe(viewLifecycleOwner) { isFriend ->
            requireView().findViewById<Button>(R.id.btn_add_friend).visibility =
                if (!isFriend) View.VISIBLE else View.GONE
        }

        requireView().findViewById<Button>(R.id.btn_add_friend).setOnClickListener {
            viewModel.addFriend(opponent.name, opponent.id)
        }

        // Handled only when contentIfNotHandled yields a value. A failed add (false) shows the
        // button again so the user can retry, and only a success shows the toast and logs the
        // analytics event.
        viewModel.friendAdded.observe(viewLifecycleOwner) {
            it.contentIfNotHandled?.let { added ->
                requireView().findViewById<Button>(R.id.btn_add_friend).visibility =
                    if (!added) View.VISIBLE else View.GONE
                if (added) {
                    Toast.makeText(requireContext(), R.string.friend_added, Toast.LENGTH_SHORT).show()
                    context?.logEvent("friend_added")
                }
            }
        }
    }

    /**
     * Sends the old game id, the winner's egg and who won to the create-game screen; leaveResult
     * removes this result from the back stack.
     */
    private fun goToCreateGameFragment(eggId: String) {
        findNavControllerSafely()?.navigate(
            R.id.createGameFragment, bundleOf(
                "old_game_id" to gameId, "egg_obj" to eggId,
                "is_host_winner" to hostIsWinner
            ), leaveResult
        )
    }

    /**
     * The rematch id comes from the latest snapshot, which is set just before this call in the
     * updatedGame observer.
     */
    private fun goToPickAnEggFragment() {
        findNavControllerSafely()?.navigate(
            R.id.pickAnEggFragment,
            bundleOf("rematch_id" to updatedGame.rematchID), leaveResult
        )
    }

    /**
     * Leaving for the rematch drops this result from the back stack, so each result is counted
     * once and "Back to egg list" on the rematch's result lands on the egg picker.
     */
    private val leaveResult = NavOptions.Builder().setPopUpTo(R.id.resultFragment, true).build()

    private fun showRewardedAdAndSaveReward() {

    }

    private fun onShareClicked(view: View) {
        // Always the same file name in the app's external pictures directory, so each share
        // overwrites the previous screenshot.
        val screenshot = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).let {
            File(it, "screenshot.jpeg")
        }
        view.isDrawingCacheEnabled = true
        // Bitmap.createBitmap copies the drawing cache, so the copy stays usable after the cache
        // is turned off on the next line.
        val backgroundBitmap = Bitmap.createBitmap(view.drawingCache)
        view.isDrawingCacheEnabled = false

        val fileOutputStream = FileOutputStream(screenshot)
        // JPEG at quality 80; the stream is flushed and closed before the URI is handed to another
        // app so the file is complete.
        backgroundBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream)
        fileOutputStream.flush()
        fileOutputStream.close()

        val share = Intent(Intent.ACTION_SEND)
        // If the fragment has already detached, the screenshot file is written but no chooser is
        // shown.
        val context = context ?: return
        // The authority is the package name plus ".provider", which has to match a FileProvider
        // declared for the app, or getUriForFile fails.
        val uri = FileProvider.getUriForFile(
            context,
            context.applicationContext?.packageName + ".provider",
            screenshot
        )
        share.type = "image/*"
        share.putExtra(Intent.EXTRA_STREAM, uri)
        // Grants the app that receives the intent read access to the content URI; without it that
        // app cannot open the image.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(share, getString(R.string.share_image_using)))
    }

    override fun onResume() {
        super.onResume()
        // Restores the buttons that the share click hid before taking the screenshot.
        requireView().findViewById<Button>(R.id.btn_egg_list).visibility = View.VISIBLE
        requireView().findViewById<ImageButton>(R.id.btn_share).visibility = View.VISIBLE
        // Only an explicit false shows the button, so while the friend state is still null the
        // button stays hidden.
        requireView().findViewById<Button>(R.id.btn_add_friend).visibility =
            if (viewModel.isFriend.value == false) View.VISIBLE else View.GONE
        requireView().findViewById<Button>(R.id.btn_rematch).visibility = View.VISIBLE
    }

    /**
     * Each match gives a point to the lower time, so lower times win; an equal time gives no
     * point. Example: host 2.1 vs guest 2.5 gives the host 1, then 3.0 vs 2.8 gives the guest 1.
     * With no third match the score is 1–1, which is not a host majority, so guestIsWinner is set.
     */
    private fun processResult(game: Game) {
        var hostScore: Int = 0
        var guestScore: Int = 0


        if (game.firstMatch.hostTime < game.firstMatch.guestTime) {
            hostScore++
        } else if (game.firstMatch.hostTime > game.firstMatch.guestTime) {
            guestScore++
        }

        if (game.secondMatch.hostTime < game.secondMatch.guestTime) {
            hostScore++
        } else if (game.secondMatch.hostTime > game.secondMatch.guestTime) {
            guestScore++
        }

        // third match exist ?
        if (game.thirdMatch.hostTime != 0.0) {
            if (game.thirdMatch.hostTime < game.thirdMatch.guestTime) {
                hostScore++
            } else if (game.thirdMatch.hostTime > game.thirdMatch.guestTime) {
                guestScore++
            }
        }

        if (hostScore > guestScore) {
            hostIsWinner = true
        } else {
            guestIsWinner = true
        }

        // One branch runs for each combination of role and winner, and it fills the same views
        // from the current player's point of view. The view IDs stay fixed whatever the outcome:
        // loser_your_result and loser_time_1 to 3 always hold this player's score and times, while
        // winner_opponent_result and loser_time_4 to 6 hold the opponent's.
        if (isHost && hostIsWinner) { // user won
            viewModel.onUserWon(game.host.egg)
            isWon = true

            view?.findViewById<TextView>(R.id.opponent_result_title)?.text = game.guest.name
            // The opponent's egg image is loaded from Firebase Storage, using the egg value as the
            // path under the root reference, whether the user won or lost.
            val storageReference = FirebaseStorage.getInstance().reference.child(game.guest.egg)
            view?.findViewById<ImageView>(R.id.iv_lost_broken_egg)?.let {
                Glide.with(requireContext()).load(storageReference).centerInside()
                    .into(it)
            }
            view?.findViewById<TextView>(R.id.tv_you_lose)?.text = getString(R.string.you_smashed_that_egg)
            view?.findViewById<TextView>(R.id.tv_you_lose)
                ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.you_won_color))
            view?.findViewById<TextView>(R.id.loser_your_result)
                ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.you_won_color))
            view?.findViewById<TextView>(R.id.loser_your_result)?.text = hostScore.toString()

            view?.findViewById<TextView>(R.id.winner_opponent_result)
                ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.subtitle_color))
            view?.findViewById<TextView>(R.id.winner_opponent_result)?.text = guestScore.toString()

            view?.findViewById<TextView>(R.id.loser_time_1)?.text = "${game.firstMatch.hostTime}"
            view?.findViewById<TextView>(R.id.loser_time_2)?.text = "${game.secondMatch.hostTime}"

            view?.findViewById<TextView>(R.id.loser_time_4)?.text = "${game.firstMatch.guestTime}"
            view?.findViewById<TextView>(R.id.loser_time_5)?.text = "${game.secondMatch.guestTime}"

            // check third match
            if (game.thirdMatch.hostTime != 0.0) {
                view?.findViewById<TextView>(R.id.loser_time_3)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.loser_time_6)?.visibility = View.VISIBLE

                view?.findViewById<TextView>(R.id.loser_time_3)?.text = "${game.thirdMatch.hostTime}"
                view?.findViewById<TextView>(R.id.loser_time_6)?.text = "${game.thirdMatch.guestTime}"
            } else {
                view?.findViewById<TextView>(R.id.loser_time_3)?.visibility = View.GONE
                view?.findViewById<TextView>(R.id.loser_time_6)?.visibility = View.GONE
            }

        } else if (isHost && guestIsWinner) { // user lost
            // On a loss the view model is told without an egg. Only on a win is the user's own egg
            // passed.
            viewModel.onUserLost()
            isWon = false
            eggId = game.host.egg


            view?.findViewById<TextView>(R.id.opponent_result_title)?.text = game.guest.name
            val storageReference = FirebaseStorage.getInstance().reference.child(game.guest.egg)
            view?.findViewById<ImageView>(R.id.iv_lost_broken_egg)?.let {
                Glide.with(requireContext()).load(storageReference)
                    .centerInside()
                    .into(it)
            }
            view?.findViewById<TextView>(R.id.tv_you_lose)?.text = getString(R.string.you_lost)
            view?.findViewById<TextView>(R.id.tv_you_lose)
                ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.subtitle_color))

            view?.findViewById<TextView>(R.id.loser_your_result)
                ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.subtitle_color))
            view?.findViewById<TextView>(R.id.loser_your_result)?.text = hostScore.toString()

            view?.findViewById<TextView>(R.id.winner_opponent_result)
                ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.you_won_color))
            view?.findViewById<TextView>(R.id.winner_opponent_result)?.text = guestScore.toString()

            view?.findViewById<TextView>(R.id.loser_time_1)?.text = "${game.firstMatch.hostTime}"
            view?.findViewById<TextView>(R.id.loser_time_2)?.text = "${game.secondMatch.hostTime}"

            view?.findViewById<TextView>(R.id.loser_time_4)?.text = "${game.firstMatch.guestTime}"
            view?.findViewById<TextView>(R.id.loser_time_5)?.text = "${game.secondMatch.guestTime}"

            // check third match
            if (game.thirdMatch.hostTime != 0.0) {
                view?.findViewById<TextView>(R.id.loser_time_3)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.loser_time_6)?.visibility = View.VISIBLE

                view?.findViewById<TextView>(R.id.loser_time_3)?.text = "${game.thirdMatch.hostTime}"
                view?.findViewById<TextView>(R.id.loser_time_6)?.text = "${game.thirdMatch.guestTime}"
            } else {
                view?.findViewById<TextView>(R.id.loser_time_3)?.visibility = View.GONE
                view?.findViewById<TextView>(R.id.loser_time_6)?.visibility = View.GONE
            }

        } else if (!isHost && hostIsWinner) {
            // user lost
            viewModel.onUserLost()
            isWon = false
            eggId = game.guest.egg


            // As the guest, the host is the opponent, so the host's name and egg fill the opponent
            // slots and the guest's score and times go in the user's slots.
            view?.findViewById<TextView>(R.id.opponent_result_title)?.text = game.host.name
            val storageReference = FirebaseStorage.getInstance().reference.child(game.host.egg)
            view?.findViewById<ImageView>(R.id.iv_lost_broken_egg)?.let {
                Glide.with(requireContext()).load(storageReference)
                    .centerInside()
                    .into(it)
            }
            view?.findViewById<TextView>(R.id.tv_you_lose)?.text = getString(R.string.you_lost)
            view?.findViewById<TextView>(R.id.tv_you_lose)
                ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.subtitle_color))

            view?.findViewById<TextView>(R.id.loser_your_result)
                ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.subtitle_color))
            view?.findViewById<TextView>(R.id.loser_your_result)?.text = guestScore.toString()

            view?.findViewById<TextView>(R.id.winner_opponent_result)
                ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.you_won_color))
            view?.findViewById<TextView>(R.id.winner_opponent_result)?.text = hostScore.toString()

            view?.findViewById<TextView>(R.id.loser_time_1)?.text = "${game.firstMatch.guestTime}"
            view?.findViewById<TextView>(R.id.loser_time_2)?.text = "${game.secondMatch.guestTime}"

            view?.findViewById<TextView>(R.id.loser_time_4)?.text = "${game.firstMatch.hostTime}"
            view?.findViewById<TextView>(R.id.loser_time_5)?.text = "${game.secondMatch.hostTime}"

            // check third match
            if (game.thirdMatch.hostTime != 0.0) {
                view?.findViewById<TextView>(R.id.loser_time_3)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.loser_time_6)?.visibility = View.VISIBLE

                // The guest's third time goes in the user's column and the host's in the
                // opponent's, mirroring the host branches.
                view?.findViewById<TextView>(R.id.loser_time_3)?.text = "${game.thirdMatch.guestTime}"
                view?.findViewById<TextView>(R.id.loser_time_6)?.text = "${game.thirdMatch.hostTime}"
            } else {
                view?.findViewById<TextView>(R.id.loser_time_3)?.visibility = View.GONE
                view?.findViewById<TextView>(R.id.loser_time_6)?.visibility = View.GONE
            }

        } else if (!isHost && guestIsWinner) {
            // user won
            viewModel.onUserWon(game.guest.egg)
            isWon = true

            // As the winning guest, the host's egg is shown as the smashed one and the guest's
            // score gets the winning colour.
            view?.findViewById<TextView>(R.id.opponent_result_title)?.text = game.host.name
            val storageReference = FirebaseStorage.getInstance().reference.child(game.host.egg)
            view?.findViewById<ImageView>(R.id.iv_lost_broken_egg)?.let {
                Glide.with(requireContext()).load(storageReference).centerInside()
                    .into(it)
            }
            view?.findViewById<TextView>(R.id.tv_you_lose)?.text = getString(R.string.you_smashed_that_egg)
            view?.findViewById<TextView>(R.id.tv_you_lose)
                ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.you_won_color))
            view?.findViewById<TextView>(R.id.loser_your_result)
                ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.you_won_color))
            view?.findViewById<TextView>(R.id.loser_your_result)?.text = guestScore.toString()

            view?.findViewById<TextView>(R.id.winner_opponent_result)
                ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.subtitle_color))
            view?.findViewById<TextView>(R.id.winner_opponent_result)?.text = hostScore.toString()

            view?.findViewById<TextView>(R.id.loser_time_1)?.text = "${game.firstMatch.guestTime}"
            view?.findViewById<TextView>(R.id.loser_time_2)?.text = "${game.secondMatch.guestTime}"

            view?.findViewById<TextView>(R.id.loser_time_4)?.text = "${game.firstMatch.hostTime}"
            view?.findViewById<TextView>(R.id.loser_time_5)?.text = "${game.secondMatch.hostTime}"

            // check third match
            if (game.thirdMatch.hostTime != 0.0) {
                view?.findViewById<TextView>(R.id.loser_time_3)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.loser_time_6)?.visibility = View.VISIBLE

                view?.findViewById<TextView>(R.id.loser_time_3)?.text = "${game.thirdMatch.guestTime}"
                view?.findViewById<TextView>(R.id.loser_time_6)?.text = "${game.thirdMatch.hostTime}"
            } else {
                view?.findViewById<TextView>(R.id.loser_time_3)?.visibility = View.GONE
                view?.findViewById<TextView>(R.id.loser_time_6)?.visibility = View.GONE
            }
        }
    }

    private fun newRewardedAd() {

    }
}
