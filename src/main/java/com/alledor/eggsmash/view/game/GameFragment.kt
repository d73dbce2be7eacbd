/*
 * Runs one two-player egg-tapping match. It reads the egg, host flag and game id from its
 * arguments, asks GameViewModel to join, then reacts to each MatchStatus the view model emits.
 * GameStarted and DrawMatch start a four-second countdown. Its last tick tells the view model the
 * countdown is over and arms the center egg, so the first touch starts the view model timer and
 * every touch reports a click. MatchResult shows both times, counts wins and loses and plays the
 * join animation, which starts the next countdown unless the view model reports the game finished.
 */
package com.alledor.eggsmash.view.game

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.alledor.eggsmash.Const
import com.alledor.eggsmash.R
import com.alledor.eggsmash.findNavControllerSafely
import com.alledor.eggsmash.model.MatchStatus
import com.alledor.eggsmash.navigateSafe
import com.alledor.eggsmash.view.MainActivity
import com.alledor.eggsmash.viewmodel.GameViewModel
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.storage.FirebaseStorage

import kotlin.random.Random

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GameFragment : Fragment(R.layout.fragment_game) {

    /**
     * viewModels() scopes this view model to the fragment, so it outlives configuration changes
     * but is not shared with other fragments.
     */
    private val viewModel: GameViewModel by viewModels()

    /**
     * Holds the most recently started countdown so onDestroy can cancel it.
     */
    private var countDownTimer: CountDownTimer? = null

    private var chosenEgg: String? = null
    /**
     * Decides which side of each game and match record belongs to this player: the host reads
     * hostTime and host data, the guest reads the guest side.
     */
    private var isHost = false
    private var gameId: String? = null
    /**
     * wins and loses count results seen by this fragment; joinEggsAnimation uses the counts 1 and
     * 2 to choose which crack to draw.
     */
    private var wins = 0
    private var loses = 0
    private var isGameFinished = false

    /**
     * Set only by the countdown's final tick and cleared by the first touch on the center egg, so
     * the view model timer is started once per round.
     */
    private var isTimerFinished = false
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as MainActivity).setLanguage()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
        // A missing key leaves chosenEgg or gameId null and isHost false.
        chosenEgg = arguments?.getString("egg_obj")
        isHost = arguments?.getBoolean("isHost") ?: false
        gameId = arguments?.getString("gameID")

        (activity as MainActivity).gameId = null

        // Joining needs both the egg and the game id; if either is null, no join is requested and
        // the screen only waits for statuses.
        chosenEgg?.let { egg ->
            gameId?.let { id ->
                loadTopEggImage(egg)
                viewModel.joinGame(egg, id, isHost)
            }
        }
        // Observers and the back callback are bound to viewLifecycleOwner, so they stop when this
        // view is destroyed.
        setupObservers()
        handleBackPress()
    }

    private fun setupObservers() {
        viewModel.matchStatus.observe(viewLifecycleOwner) { match ->
            when {
                // The top image shows this player's own egg and the center image the opponent's,
                // chosen by isHost; the opponent's name is shown before the first countdown
                // starts.
                match is MatchStatus.GameStarted -> {
                    if (isHost) {
                        requireView().findViewById<TextView>(R.id.tv_opponent_lbl).text = match.game.guest.name
                        loadTopEggImage(match.game.host.egg)
                        loadCenterEggImage(match.game.guest.egg)
                    } else {
                        requireView().findViewById<TextView>(R.id.tv_opponent_lbl).text = match.game.host.name
                        loadTopEggImage(match.game.guest.egg)
                        loadCenterEggImage(match.game.host.egg)
                    }
                    startCountDown()
                }
                // The result group replaces the waiting group before the times are filled in.
                match is MatchStatus.MatchResult -> {
                    requireView().findViewById<Group>(R.id.group_result).visibility = View.VISIBLE
                    requireView().findViewById<Group>(R.id.group_waiting_result).visibility = View.GONE

                    isGameFinished = match.isGameFinished
                    val youWon: Boolean
                    if (isHost) {
                        requireView().findViewById<TextView>(R.id.tv_your_result).text = match.match.hostTime.toString()
                        requireView().findViewById<TextView>(R.id.tv_opponent_result).text = match.match.guestTime.toString()
                        // youWon is true when this player's own time is less than or equal to the
                        // opponent's. Example: with hostTime 3 and guestTime 5 the host gets 3 <=
                        // 5, true, and the guest gets 3 >= 5, false.
                        youWon = match.match.hostTime <= match.match.guestTime
                    } else {
                        requireView().findViewById<TextView>(R.id.tv_your_result).text = match.match.guestTime.toString()
                        requireView().findViewById<TextView>(R.id.tv_opponent_result).text = match.match.hostTime.toString()
                        youWon = match.match.hostTime >= match.match.guestTime
                    }
                    // When the fragment is detached, context is null and the observer returns
                    // before colors, counters or animation change.
                    val greenColor = this.context?.let { ContextCompat.getColor(it, R.color.you_won_color) } ?: return@observe
                    val darkColor: Int = this.context?.let { ContextCompat.getColor(it, R.color.light_darker) } ?: return@observe
                    if (youWon) {
                        requireView().findViewById<TextView>(R.id.tv_your_result).setTextColor(greenColor)
                        requireView().findViewById<TextView>(R.id.textView7).setTextColor(greenColor)
                        requireView().findViewById<TextView>(R.id.tv_opponent_result).setTextColor(darkColor)
                        requireView().findViewById<TextView>(R.id.textView8).setTextColor(darkColor)
                        // The win or loss is counted before joinEggsAnimation reads the counter,
                        // so the first result sees a count of 1.
                        wins++
                    } else {
                        requireView().findViewById<TextView>(R.id.tv_opponent_result).setTextColor(greenColor)
                        requireView().findViewById<TextView>(R.id.textView8).setTextColor(greenColor)
                        requireView().findViewById<TextView>(R.id.tv_your_result).setTextColor(darkColor)
                        requireView().findViewById<TextView>(R.id.textView7).setTextColor(darkColor)
                        loses++
                    }

                    joinEggsAnimation(youWon)

                }
                match is MatchStatus.Waiting -> {
                    requireView().findViewById<Group>(R.id.group_result).visibility = View.GONE
                    requireView().findViewById<Group>(R.id.group_waiting_result).visibility = View.VISIBLE
                }
                // Passes the game, isHost and gameId to the result screen, then logs a
                // game_finished event that carries the game id.
                match is MatchStatus.GameFinished -> {
                    findNavControllerSafely()?.navigateSafe(R.id.action_gameFragment_to_resultFragment, bundleOf("game_object" to match.game, "isHost" to isHost, "gameID" to gameId))
                    val bundle = Bundle()
                    bundle.putString("gameID", gameId)
                    firebaseAnalytics.logEvent("game_finished", bundle)
                }
                // OpponentQuit, NotFound and AlreadyTwo all build the same dialog. Closing it by
                // the button or any other way runs the dismiss listener, which pops back out of
                // the game.
                match is MatchStatus.OpponentQuit -> {
                    AlertDialog.Builder(activity as MainActivity, R.style.AlertDialogStyle)
                        .setMessage(getString(R.string.opponent_quit))
                        .setPositiveButton("Ok") { dialog, _ ->
                            dialog.dismiss()
                        }
                        .setOnDismissListener { dialog ->
                            dialog.dismiss()
                            findNavControllerSafely()?.popBackStack()
                        }
                        .show()
                }
                match is MatchStatus.NotFound -> {
                    AlertDialog.Builder(activity as MainActivity, R.style.AlertDialogStyle)
                        .setMessage(getString(R.string.game_does_not_exist))
                        .setPositiveButton("Ok") { dialog, _ ->
                            dialog.dismiss()
                        }
                        .setOnDismissListener { dialog ->
                            dialog.dismiss()
                            findNavControllerSafely()?.popBackStack()
                        }
                        .show()
                }
                match is MatchStatus.AlreadyTwo -> {
                    AlertDialog.Builder(activity as MainActivity, R.style.AlertDialogStyle)
                        .setMessage(getString(R.string.two_players_playing))
                        .setPositiveButton("Ok") { dialog, _ ->
                            dialog.dismiss()
                        }
                        .setOnDismissListener { dialog ->
                            dialog.dismiss()
                            findNavControllerSafely()?.popBackStack()
                        }
                        .show()
                }
                // A draw shows both times but leaves colors, counters and egg images unchanged,
                // then starts a new countdown so the round is played again.
                match is MatchStatus.DrawMatch -> {
                    requireView().findViewById<Group>(R.id.group_result).visibility = View.VISIBLE
                    requireView().findViewById<Group>(R.id.group_waiting_result).visibility = View.GONE

                    if (isHost) {
                        requireView().findViewById<TextView>(R.id.tv_your_result).text = match.match.hostTime.toString()
                        requireView().findViewById<TextView>(R.id.tv_opponent_result).text = match.match.guestTime.toString()
                    } else {
                        requireView().findViewById<TextView>(R.id.tv_your_result).text = match.match.guestTime.toString()
                        requireView().findViewById<TextView>(R.id.tv_opponent_result).text = match.match.hostTime.toString()
                    }

                    Toast.makeText(context, getString(R.string.match_draw), Toast.LENGTH_SHORT).show()
                    startCountDown()
                }

            }
        }

        // The ?. call skips the update if the timer view is not found.
        viewModel.timer.observe(viewLifecycleOwner) {
            requireView().findViewById<TextView>(R.id.tv_your_result2)?.text = it
        }

        // The click counter stays hidden until the countdown's final tick or a nonzero click count
        // shows it.
        requireView().findViewById<Button>(R.id.btn_number_of_clicks).visibility = View.GONE
        // The listener returns false, leaving the touch unconsumed. It runs for every touch event,
        // not only presses, so eggClicked is called for each event.
        requireView().findViewById<ImageView>(R.id.iv_egg_center).setOnTouchListener { _, _ ->
            if (isTimerFinished) {
                isTimerFinished = false
                viewModel.startTimer()
            }
            viewModel.eggClicked()
            false
        }
        // A count of zero hides the counter button. Any other count hides the countdown, jiggles
        // the egg and shows the number; for example, after 3 clicks the button reads 3.
        viewModel.getNumOfClicks().observe(viewLifecycleOwner) { clicks ->
            requireView().findViewById<Button>(R.id.btn_number_of_clicks).visibility = View.VISIBLE
            if (clicks == 0) {
                requireView().findViewById<Button>(R.id.btn_number_of_clicks).text = clicks.toString()
                requireView().findViewById<Button>(R.id.btn_number_of_clicks).visibility = View.GONE
            } else {
                requireView().findViewById<LinearLayout>(R.id.ll_counter_container).visibility = View.GONE
                clickOnEggAnimation()
                requireView().findViewById<Button>(R.id.btn_number_of_clicks).text = clicks.toString()
            }
        }

    }


    /**
     * Runs for 4000 ms with 1000 ms ticks. The first ticks arrive near 3999, 2999 and 1999 ms and
     * show 3, 2 and 1; the tick near 999 ms shows the tapping prompt.
     */
    fun startCountDown() {
        // Resets the text size each round because the final tick switched it to the larger prompt
        // size.
        requireView().findViewById<TextView>(R.id.tv_counter).setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.contdown_size))
        requireView().findViewById<LinearLayout>(R.id.ll_counter_container).visibility = View.VISIBLE
        countDownTimer = object : CountDownTimer(4000, 1000) {
            // Some Android versions skip a last tick that comes less than an interval before the
            // end; onFinish then gives it.
            var prompted = false

            override fun onTick(millisUntilFinished: Long) {
                // Every tick clears the flag, and only the final branch sets it, so a touch during
                // 3, 2 or 1 does not start the view model timer.
                isTimerFinished = false
                try {
                    if (millisUntilFinished <= 1000) {
                        requireView().findViewById<TextView>(R.id.tv_counter).setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.start_tapping_size))
                        requireView().findViewById<TextView>(R.id.tv_counter).text = getString(R.string.start_tapping_egg)
                        requireView().findViewById<Button>(R.id.btn_number_of_clicks).visibility = View.VISIBLE
                        requireView().findViewById<Button>(R.id.btn_number_of_clicks).text = Const.CLICKS.toString()
                        isTimerFinished = true
                        prompted = true
                        // The view model hears that the countdown ended only after the counter
                        // button already shows Const.CLICKS.
                        viewModel.countdownFinished()
                    } else {
                        // Integer division truncates, so 2999 ms shows 2.
                        requireView().findViewById<TextView>(R.id.tv_counter).text = (millisUntilFinished / 1000).toString()
                    }
                } catch (e: Exception) {

                }

            }

            override fun onFinish() {
                // onTick(0) takes the at-or-below-1000 branch and shows the prompt.
                if (!prompted) onTick(0)
            }
        }.start()
    }

    private fun joinEggsAnimation(youWon: Boolean) {
        // Moves the top egg down by distance_between_eggs over 200 ms so that it meets the center
        // egg.
        val moveTopEggToCenter = ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.iv_egg_top), "translationY", resources.getDimension(R.dimen.distance_between_eggs)).apply {
            duration = 200 // Set duration in milliseconds
        }
        moveTopEggToCenter.start()
        moveTopEggToCenter.addListener(object : Animator.AnimatorListener {
            // The crack, vibration and delayed return all run only after the eggs meet.
            override fun onAnimationEnd(p0: Animator) {
                vibrate()
                if (youWon) {
                    // On a win, the first win cracks the top of the opponent's center egg and the
                    // second adds crack_down at its bottom. Losses crack this player's top egg the
                    // same way. Other counts draw nothing.
                    when (wins) {
                        1 -> setCrack(
                            requireView().findViewById<ImageView>(R.id.iv_egg_center),
                            true,
                            R.drawable.crack
                        )
                        2 -> setCrack(
                            requireView().findViewById<ImageView>(R.id.iv_egg_center),
                            false,
                            R.drawable.crack_down
                        )
                    }
                } else {
                    when (loses) {
                        1 -> setCrack(
                            requireView().findViewById<ImageView>(R.id.iv_egg_top),
                            true,
                            R.drawable.crack
                        )
                        2 -> setCrack(
                            requireView().findViewById<ImageView>(R.id.iv_egg_top),
                            false,
                            R.drawable.crack_down
                        )
                    }
                }
                // Add a delay before executing the next animation
                viewLifecycleOwner.lifecycleScope.launch {
                    // The eggs stay together for 400 ms. Because the coroutine runs in the view
                    // lifecycle scope, it is cancelled if the view is destroyed during the wait.
                    delay(400)
                    moveToStartPositionAnimation(youWon)
                }
            }

            override fun onAnimationStart(p0: Animator) {
            }

            override fun onAnimationCancel(p0: Animator) {
            }

            override fun onAnimationRepeat(p0: Animator) {
            }

        })
    }

    private fun vibrate() {
        // Vibrates for 30 ms, through VibrationEffect on API 26 and above and through the older
        // duration call below that.
        val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(30)
        }
    }

    /**
     * Builds a new bitmap the size of the view, draws the current egg image scaled to fill it,
     * then draws the crack centered horizontally. Example: for a 200x300 view and an 80x60 crack,
     * x is 100 - 40 = 60, and y is 0 at the top or 300 - 60 = 240 at the bottom.
     */
    private fun setCrack(eggImageView: ImageView, isEggTop: Boolean, crackDrawable: Int) {
        val eggWidth = eggImageView.width
        val eggHeight = eggImageView.height

        // createBitmap rejects a width or height of 0, so the view must already be laid out.
        val result = Bitmap.createBitmap(eggWidth, eggHeight, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(result)
        val crackBitmap = BitmapFactory.decodeResource(resources, crackDrawable)
        // This reads whatever the view shows now, so the second crack is drawn over the bitmap
        // that already holds the first.
        val eggBitmap = eggImageView.drawable.toBitmap()
        val scaledEggBitmap = Bitmap.createScaledBitmap(eggBitmap, eggWidth, eggHeight, true)


        canvas.drawBitmap(scaledEggBitmap, 0f, 0f, null)

        val yPosition = if (isEggTop) 0f else eggHeight.toFloat() - crackBitmap.height
        canvas.drawBitmap(crackBitmap, (eggWidth / 2f) - (crackBitmap.width / 2f), yPosition, null)


        eggImageView.setImageBitmap(result)

    }

    /**
     * Brings the top egg back over 500 ms. The winner's opposing egg then rotates: the center egg
     * to 180 on a win, the top egg to 0 on a loss.
     */
    fun moveToStartPositionAnimation(youWon: Boolean) {
        // translationY is an absolute target, so zero takes the top egg back to where it started.
        val moveTopEggToCenter = ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.iv_egg_top), "translationY", 0f).apply {
            duration = 500 // Set duration in milliseconds
        }

        moveTopEggToCenter.start()

        moveTopEggToCenter.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(p0: Animator) {
                if (youWon) {
                    rotateCenterEgg()
                } else {
                    rotateTopEgg()
                }
                // The next round starts only while the view model reports the game as not
                // finished.
                if (!viewModel.isGameFinished) {
                    startCountDown()
                }
            }

            override fun onAnimationStart(p0: Animator) {
            }

            override fun onAnimationCancel(p0: Animator) {
            }

            override fun onAnimationRepeat(p0: Animator) {
            }

        })
    }

    fun rotateTopEgg() {
        // With one value, ObjectAnimator animates from the current rotation to 0, so the top egg
        // ends upright whatever its starting angle.
        val rotateAnimation = ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.iv_egg_top), "rotation", 0f).apply {
            duration = 500 // Set duration in milliseconds
        }
        rotateAnimation.start()
    }

    fun rotateCenterEgg() {
        // The center egg is turned upside down; later calls leave it at 180.
        val rotateAnimation = ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.iv_egg_center), "rotation", 180f).apply {
            duration = 500 // Set duration in milliseconds
        }
        rotateAnimation.start()
    }

    private fun clickOnEggAnimation() {
        // Randomidan generisemo duzinu translacije
        val offset = Random.nextDouble(-5.0, 5.0).toFloat()

        // offset lies in [-5, 5) pixels. The egg jumps to offset and slides to -offset in 20 ms,
        // and it stays there until the next click.
        val moveEggOnClick = ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.iv_egg_center), "translationX", offset, -offset).apply {
            // At 20 ms the shake is a single short jerk per click update.
            duration = 20 // Set duration in milliseconds
        }

        moveEggOnClick.start()
    }

    /**
     * Loads the Firebase Storage object named by the egg id into the top egg through Glide,
     * showing egg_default until the load finishes.
     */
    private fun loadTopEggImage(eggID: String) {
        val storageReference = FirebaseStorage.getInstance().reference
        val imageReference = storageReference.child(eggID)

        Glide.with(this)
            .load(imageReference)
            .placeholder(R.drawable.egg_default)
            .centerInside()
            .into(requireView().findViewById(R.id.iv_egg_top))
    }

    /**
     * Does the same as loadTopEggImage, but for the center egg view.
     */
    private fun loadCenterEggImage(eggID: String) {
        val storageReference = FirebaseStorage.getInstance().reference
        val imageReference = storageReference.child(eggID)

        Glide.with(this)
            .load(imageReference)
            .placeholder(R.drawable.egg_default)
            .centerInside()
            .into(requireView().findViewById(R.id.iv_egg_center))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any pending countdown ticks once the fragment is destroyed.
        countDownTimer?.cancel()
    }

    private fun handleBackPress() {
        // Because the callback is enabled from the start, back always opens the quit dialog
        // instead of leaving at once. Yes cancels the game in the view model before popping; the
        // negative button only closes the dialog.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                AlertDialog.Builder(activity as MainActivity, R.style.AlertDialogStyle)
                    .setTitle(getString(R.string.quit_game_title))
                    .setMessage(getString(R.string.quite_are_you_sure_message))
                    .setPositiveButton(getString(R.string.yes)) { _, _ ->
                        viewModel.cancelGame()
                        findNavControllerSafely()?.popBackStack()
                    }
                    .setNegativeButton(getString(R.string.i_dont_wont)) { dialog, _ ->
                        dialog.cancel()
                    }
                    .show()
            }
        }
        // Registered with viewLifecycleOwner, the callback is removed when this view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)
    }


}
