/*
 * Runs the host's waiting screen while a game waits for an opponent. Navigation arguments choose
 * one of four game types, and the type decides the path. A room game reacts to the room view model
 * and creates a game once an opponent connects. A friend invite or rematch always creates a new
 * game, and a link game may reload a saved waiting one. The id of a game still waiting is kept in
 * shared preferences under "game_id_waiting" and cleared on join, on error or on a confirmed back
 * press. When either view model reports a join, the screen moves to the game screen with the game
 * id, egg and host flag.
 */
package com.alledor.eggsmash.view.game

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels

import com.bumptech.glide.Glide
import com.alledor.eggsmash.R
import com.alledor.eggsmash.findNavControllerSafely
import com.alledor.eggsmash.logEvent
import com.alledor.eggsmash.navigateSafe
import com.alledor.eggsmash.model.GameRoomStatus
import com.alledor.eggsmash.model.GameStatus
import com.alledor.eggsmash.model.GameType
import com.alledor.eggsmash.model.Resource
import com.alledor.eggsmash.model.Game
import com.alledor.eggsmash.view.MainActivity
import com.alledor.eggsmash.viewmodel.CreateGameViewModel
import com.alledor.eggsmash.viewmodel.GameRoomViewModel
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.storage.FirebaseStorage
import com.yodo1.mas.Yodo1Mas
import com.yodo1.mas.banner.Yodo1MasBannerAdSize
import com.yodo1.mas.banner.Yodo1MasBannerAdView
import com.yodo1.mas.error.Yodo1MasError

class CreateGameFragment : Fragment(R.layout.fragment_create_game) {

    /**
     * Both view models are scoped to this fragment through viewModels(), so their state survives
     * configuration changes but not leaving this fragment.
     */
    private val viewModel: CreateGameViewModel by viewModels()
    private val roomViewModel: GameRoomViewModel by viewModels()
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Path of the egg image in the default Firebase Storage bucket. It comes from the "egg_obj"
     * argument and is replaced by the host's egg when a saved game is reloaded.
     */
    private var chosenEgg: String? = null

    /**
     * Stays null in room mode, so every ?.edit() write to the waiting id does nothing there.
     */
    private var sharedPrefs: SharedPreferences? = null

    private var invitedPlayer: String? = null

    private var oldGameId: String? = null

    private var isHostWinner: Boolean? = null

    /**
     * Set in onViewCreated; onResume and onPause read it, and the fragment lifecycle runs both
     * after the view is created.
     */
    private lateinit var gameType: GameType

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as MainActivity).setLanguage()
        firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        invitedPlayer = arguments?.getString("player")
        oldGameId = arguments?.getString("old_game_id")
        // getBoolean on a present bundle returns false when the key is missing, so this is null
        // only when the fragment has no arguments at all.
        isHostWinner = arguments?.getBoolean("is_host_winner")
        chosenEgg = arguments?.getString("egg_obj")
        val isGameRoom = arguments?.getBoolean("isGameRoom") ?: false
        // Checks run in priority order: room, then friend, then rematch, then link. For example,
        // arguments holding both "player" and "old_game_id" give FRIEND, not REMATCH.
        gameType =
            if (isGameRoom) GameType.ROOM else if (invitedPlayer != null) GameType.FRIEND else if (oldGameId != null) GameType.REMATCH else GameType.LINK
        animateEgg()
        if (gameType == GameType.ROOM) {
            roomViewModel.eggId = chosenEgg
            // With no egg in room mode this returns from onViewCreated itself, so no observer,
            // invite-control visibility change or ad is set up.
            loadEggImage(chosenEgg ?: return)
            // JoinGame means this side joins another game as non-host. OpponentConnected means
            // this side creates the game, and gameCreated then reports its id back to the room
            // view model.
            roomViewModel.gameRoomLD.observe(viewLifecycleOwner) { status ->
                when (status) {
                    is GameRoomStatus.JoinGame -> {
                        sharedPrefs?.edit()?.putString("game_id_waiting", null)?.apply()
                        findNavControllerSafely()?.navigateSafe(
                            R.id.action_createGameFragment_to_gameFragment,
                            bundleOf(
                                "gameID" to status.gameId,
                                "egg_obj" to status.chosenEgg,
                                "isHost" to false
                            )
                        )
                    }
                    is GameRoomStatus.OpponentConnected -> {
                        Toast.makeText(
                            context,
                            R.string.opponent_found,
                            Toast.LENGTH_LONG
                        ).show()
                        viewModel.createNewGame(status.chosenEgg)
                    }
                    is GameRoomStatus.Error -> {
                        Toast.makeText(
                            context,
                            getString(R.string.error_creating_game),
                            Toast.LENGTH_LONG
                        )
                            .show()
                    }
                }
            }
        } else {
            // Preferences are read only outside room mode.
            sharedPrefs = activity?.applicationContext?.getSharedPreferences("pref", Context.MODE_PRIVATE)
            // The back confirmation is registered only outside room mode. In a room, back leaves
            // directly and onPause removes the room.
            handleBackPress()
            // A saved id means a game created earlier is still waiting for an opponent, so a link
            // game reloads it instead of creating a new one; a friend invite or rematch always
            // creates its own. The id is cleared on join, on error and on a confirmed back press.
            val savedGameId = sharedPrefs?.getString("game_id_waiting", null)
            // A saved "abc" with type LINK reloads game "abc". The same saved id with type FRIEND
            // creates a new game, whose id then overwrites "abc" in gameCreated.
            if (savedGameId.isNullOrBlank() || gameType != GameType.LINK) {
                chosenEgg?.let {
                    loadEggImage(it)
                    viewModel.createNewGame(it)
                } ?: Toast.makeText(
                    context,
                    getString(R.string.error_no_egg),
                    Toast.LENGTH_LONG
                )
                    .show()
            } else {
                // The returned LiveData is observed with the view's lifecycle, so it stops
                // delivering once the view is destroyed. The result only restores the egg image.
                viewModel.loadGame(savedGameId).observe(viewLifecycleOwner) { result ->
                    loadGame(result)
                }
            }
        }
        // Invite controls are hidden for rooms and rematches. Because isHostWinner is non-null
        // whenever arguments exist, oldGameId alone decides in practice.
        if ((oldGameId != null && isHostWinner != null) || isGameRoom) {
            requireView().findViewById<LinearLayout>(R.id.ll_invite_link_btn).visibility =
                View.GONE
            requireView().findViewById<TextView>(R.id.tv_invite_friends).visibility =
                View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.ll_invite_link_btn).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_invite_friends).visibility =
                View.VISIBLE
        }
        setupAd()
        // One observer serves all four game types; gameCreated and playerJoined branch on gameType
        // themselves.
        viewModel.createGameLD.observe(viewLifecycleOwner) { status ->
            when (status) {
                is GameStatus.GameCreated -> {
                    gameCreated(status)
                }
                is GameStatus.PlayerJoined -> {
                    playerJoined(status)
                }
                is GameStatus.Error -> {
                    // Clearing the id on error means the next link game creates a fresh game
                    // instead of reloading a failed one.
                    sharedPrefs?.edit()?.putString("game_id_waiting", null)?.apply()
                    Toast.makeText(
                        context,
                        getString(R.string.error_creating_game),
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            }
        }
        viewModel.invitedPlayer.observe(viewLifecycleOwner) {
            val player = it.contentIfNotHandled
            // Only a true result shows the toast; null or false shows nothing.
            if (player == true)
                Toast.makeText(
                    requireContext(), getString(R.string.friend_invited),
                    Toast.LENGTH_LONG
                ).show()
        }
    }

    /**
     * This and moveEggBack call each other from onAnimationEnd, so the egg bobs for as long as the
     * fragment's view exists. With one value, ofFloat animates from the current translationY. The
     * first swing goes 0 to d, and every later swing covers 2d (d to -d or back) in 500 ms.
     */
    private fun animateEgg() {
        view ?: return
        val eggDownAnimation = ObjectAnimator.ofFloat(
            requireView().findViewById<ImageView>(R.id.iv_egg), "translationY", activity?.resources?.getDimension(R.dimen.waiting_for_opponent_animation) ?: 0F
        )
        activity ?: return
        eggDownAnimation.duration = 500
        eggDownAnimation.start()
        // The listener is added just after start(), but onAnimationEnd is still received because
        // it fires after the 500 ms run completes.
        eggDownAnimation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                moveEggBack()
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}
        })
    }

    private fun moveEggBack() {
        view ?: return
        // Mirror of animateEgg with the negative offset, so the egg swings up to -d before
        // animateEgg sends it back down.
        val eggDownAnimation = ObjectAnimator.ofFloat(
            requireView().findViewById<ImageView>(R.id.iv_egg), "translationY", -(activity?.resources?.getDimension(R.dimen.waiting_for_opponent_animation) ?: 0F)
        )
        activity ?: return
        eggDownAnimation.duration = 500
        eggDownAnimation.start()
        eggDownAnimation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                animateEgg()
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}
        })
    }

    override fun onResume() {
        super.onResume()
        // Each resume asks the room view model for free players, and each pause removes the room.
        // Backgrounding the app therefore takes this player out of the room until it resumes.
        if (gameType == GameType.ROOM) {
            roomViewModel.getFreePlayers()
        }
    }

    override fun onPause() {
        super.onPause()
        if (gameType == GameType.ROOM) {
            roomViewModel.removeGameRoom()
        }
    }

    private fun gameCreated(gameStatus: GameStatus.GameCreated) {
        if (gameType == GameType.ROOM) {
            // A null id is passed on as an empty string. The early return keeps room games from
            // storing a waiting id or showing an invite link.
            roomViewModel.onGameCreated(gameStatus.gameId ?: "")
            context?.logEvent("game_created_from_room", bundleOf("gameID" to gameStatus.gameId))
            return
        }
        // A friend game also reaches the code below, so it stores the waiting id and, with no
        // oldGameId, shows the link too.
        invitedPlayer?.let {
            viewModel.invitePlayer(it, gameStatus.gameId)
            firebaseAnalytics.logEvent(
                "game_created_with_friend",
                bundleOf("gameID" to gameStatus.gameId)
            )
        }
        // Stored for friend, rematch and link games alike, so a later link game can reload it if
        // this one is never joined.
        sharedPrefs?.edit()?.putString("game_id_waiting", gameStatus.gameId)?.apply()
        if (oldGameId == null) {
            requireView().findViewById<TextView>(R.id.tv_invite_link).text = gameStatus.url
            requireView().findViewById<TextView>(R.id.btn_share_link).setOnClickListener {
                onShareClicked(requireView().findViewById<TextView>(R.id.tv_invite_link).text.toString())
            }
            // The listener returns false, so the view's own touch handling still runs. The copy
            // runs for every touch event the view receives, not only once per tap.
            requireView().findViewById<TextView>(R.id.tv_invite_link).setOnTouchListener { _: View, _: MotionEvent ->
                copyToClipboard(
                    requireView().findViewById<TextView>(R.id.tv_invite_link).text.toString()
                )
                false
            }
            if (invitedPlayer == null)
                firebaseAnalytics.logEvent(
                    "game_created_from_link",
                    bundleOf("gameID" to gameStatus.gameId)
                )
        } else {
            // This else branch also covers a friend invite that carries an old game id. Such a
            // game is FRIEND, so it skips the rematch update.
            if (gameType == GameType.REMATCH) {
                // oldGameId is non-null here because this branch runs only when it is not null.
                // The new id is linked to the old game and stored on the activity.
                viewModel.updateOldGameRematchId(gameStatus.gameId, oldGameId!!)
                (activity as MainActivity).gameId = gameStatus.gameId
                firebaseAnalytics.logEvent(
                    "game_rematch_created",
                    bundleOf("gameID" to gameStatus.gameId)
                )
            }
        }
    }

    private fun playerJoined(gameStatus: GameStatus.PlayerJoined) {
        // The waiting id is cleared before navigating, so returning later does not reload a game
        // that has already started.
        sharedPrefs?.edit()?.putString("game_id_waiting", null)?.apply()
        // Navigation exceptions are swallowed, so the start event below is logged even when the
        // move fails.
        try {
            findNavControllerSafely()?.navigateSafe(
                R.id.action_createGameFragment_to_gameFragment,
                bundleOf(
                    "gameID" to gameStatus.gameId,
                    "egg_obj" to gameStatus.chosenEgg,
                    "isHost" to true
                )
            )
        } catch (_: Exception) {
        }
        context?.logEvent(
            when (gameType) {
                GameType.ROOM -> "game_started_from_room"
                GameType.FRIEND -> "game_started_with_friend"
                GameType.REMATCH -> "game_rematch_started"
                GameType.LINK -> "game_started_from_link"
            },
            bundleOf("gameID" to gameStatus.gameId)
        )
    }

    /**
     * Initializes the ad SDK each time the view is created and loads the banner declared in the
     * layout as ad_view. A failed init only shows its error message.
     */
    private fun setupAd() {
        val bannerAdView = Yodo1MasBannerAdView(context)
        bannerAdView.setAdSize(Yodo1MasBannerAdSize.Banner)
        Yodo1Mas.getInstance().init(requireActivity(), "YOUR_YODO1_APP_KEY", object :
            Yodo1Mas.InitListener {
            override fun onMasInitSuccessful() {
            }

            override fun onMasInitFailed(error: Yodo1MasError) {
                Toast.makeText(context, error.message, Toast.LENGTH_SHORT).show()
            }
        })
        requireView().findViewById<Yodo1MasBannerAdView>(R.id.ad_view).loadAd()
    }

    /**
     * Success restores the host's egg, and Error tells the user the game is gone. Any other
     * Resource state is ignored.
     */
    private fun loadGame(resource: Resource<Game>) {
        when (resource) {
            is Resource.Success -> {
                chosenEgg = resource.data.host.egg
                chosenEgg?.let {
                    loadEggImage(it)
                }
            }
            is Resource.Error -> Toast.makeText(
                context,
                getString(R.string.game_does_not_exist),
                Toast.LENGTH_SHORT
            ).show()
            else -> {}
        }
    }

    private fun handleBackPress() {
        // The callback is created enabled and bound to viewLifecycleOwner, so it is removed with
        // the view. Back never leaves directly: "yes" clears the waiting id, cancels the game and
        // goes home, and the negative button only dismisses the dialog.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val builder: AlertDialog.Builder = AlertDialog.Builder(
                    activity as MainActivity,
                    R.style.AlertDialogStyle
                )
                builder.setTitle(getString(R.string.waiting_quit))
                    .setMessage(getString(R.string.waiting_confirm_quit))
                builder.setPositiveButton(getString(R.string.yes)) { _, _ ->
                    try {
                        sharedPrefs?.edit()?.putString("game_id_waiting", null)?.apply()
                        viewModel.cancelGame()
                        findNavControllerSafely()?.navigate(R.id.homeFragment)
                    } catch (_: Exception) {
                    }
                }.setNegativeButton(getString(R.string.i_dont_wont)) { dialog, _ ->
                    dialog.cancel()
                }.show()

            }
        }
        activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner, callback)
    }

    private fun loadEggImage(egg: String) {
        // Glide.with(this) ties the request to the fragment's lifecycle. The egg string is used as
        // a child path of the storage root.
        Glide.with(this).load(
            FirebaseStorage.getInstance().reference.child(egg)
        ).centerInside()
            .into(requireView().findViewById<ImageView>(R.id.iv_egg))
    }

    private fun onShareClicked(link: String) {
        // Returns silently when the fragment is detached and has no context.
        shareExcludingApp(context ?: return, link);
    }

    private fun copyToClipboard(url: String) {
        // The !! throws if the fragment has no context or the clipboard service is unavailable.
        val clipboard =
            context?.let { context -> ContextCompat.getSystemService(context, ClipboardManager::class.java) }!!
        clipboard.setPrimaryClip(ClipData.newPlainText("URL", url))
        Toast.makeText(context, getString(R.string.link_copied), Toast.LENGTH_LONG).show()
    }

    private fun shareExcludingApp(ctx: Context, text: String) {
        val intent = createShareIntent(text)
        // Wraps the send intent in the system chooser, titled with the share_link_dialog string.
        ctx.startActivity(
            Intent.createChooser(
                intent,
                getString(R.string.share_link_dialog)
            )
        )
    }

    private fun createShareIntent(text: String?): Intent {
        val sendIntent: Intent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        // A null text yields a plain-text send intent without EXTRA_TEXT.
        text?.let { sendIntent.putExtra(Intent.EXTRA_TEXT, it) }
        return sendIntent
    }
}
