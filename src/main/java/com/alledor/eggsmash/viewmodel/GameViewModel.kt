/*
 * Runs one two-player, best-of-three egg-smashing game kept as a document in the Firestore "games"
 * collection. joinGame attaches a snapshot listener, and a guest also writes its own fields into
 * the document. Every snapshot goes through gameUpdated, which judges the current match and posts
 * a MatchStatus. On this device each round runs in order: countdownFinished picks the match,
 * startTimer resets the clicks and starts the ticking timer, and eggClicked counts down the clicks
 * until the last one stops the timer and writes this player's time. The first player to win two
 * matches finishes the game.
 */
package com.alledor.eggsmash.viewmodel

import android.os.Handler
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alledor.eggsmash.Const
import com.alledor.eggsmash.model.Game
import com.alledor.eggsmash.model.Match
import com.alledor.eggsmash.model.MatchStatus
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.text.DecimalFormat

class GameViewModel : ViewModel() {

    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    private val _timer = MutableLiveData<String>()
    val timer: LiveData<String> = _timer
    private val _matchStatus = MutableLiveData<MatchStatus>()
    val matchStatus: LiveData<MatchStatus> = _matchStatus

    /**
     * Chooses whether this player's time is written to hostTime or guestTime.
     */
    private var isHost = true
    private var gameRef: DocumentReference? = null
    private var gameListener: ListenerRegistration? = null
    private var game: Game? = null
    /**
     * Clicks still needed in the current round; startTimer resets it to Const.CLICKS.
     */
    private var clicks = Const.CLICKS
    private val _numOfClicks = MutableLiveData<Int>()

    val NO_RESULT = -1
    val DRAW = 0
    val HOST_WON = 1
    val GUEST_WON = 2

    private var myEggId = ""
    /**
     * While true, eggClicked does nothing and startTimer may start a round. startTimer clears it,
     * and the final click sets it again.
     */
    private var isWaiting = true
    var isGameFinished = false
    private var gameStarted = false

    /**
     * Match wins counted by updateMatchStatus; reaching 2 sets isGameFinished.
     */
    var hostWins = 0
    var guestWins = 0
    /**
     * Stays 0 until the first countdownFinished, then runs 1 to 3; gameUpdated judges a match only
     * for those values.
     */
    private var currentMatch = 0

    var handler: Handler? = Handler()
    private var startTime: Long = 0
    private var resultSeconds: Double = 0.0
    private var milliseconds: Long = 0
    val decFormat: DecimalFormat = DecimalFormat("0.000")

    /**
     * Re-posts itself with no delay, so it runs again whenever the main looper is free. Each run
     * measures the time since startTime, for example 1234 ms becomes 1.234 and is shown as
     * "1.234".
     */
    private val runnable = object : Runnable {
        override fun run() {
            milliseconds = SystemClock.uptimeMillis() - startTime
            resultSeconds = milliseconds / 1000.0
            _timer.postValue(decFormat.format(resultSeconds))
            handler?.postDelayed(this, 0)
        }
    }

    fun joinGame(egg: String?, gameId: String, isHost: Boolean) {
        gameRef = db.collection("games").document(gameId)
        // Drops any earlier listener so that joining again leaves only one listener active.
        gameListener?.remove()
        gameListener = gameRef?.addSnapshotListener { value, e ->
            gameUpdated(e, value)
        }
        this.isHost = isHost
        this.myEggId = egg ?: ""
        if (!isHost && !isGameFinished) {
            viewModelScope.launch {
                try {
                    val currentUser = FirebaseAuth.getInstance().currentUser ?: return@launch
                    val name = currentUser.displayName
                    val document = gameRef?.get()?.await()
                    // A guest counts as present once guest.egg is non-empty.
                    val hasGuestEntered = !document?.toObject(Game::class.java)?.guest?.egg.isNullOrEmpty()

                    if (!isHost && hasGuestEntered) {
                        // there are already 2 players in the game
                        _matchStatus.postValue(MatchStatus.AlreadyTwo(document?.toObject(Game::class.java)))
                    } else {
                        // Joins the host id and guest uid as plain text, for example "h1" + "g2"
                        // gives "h1g2". A missing host id leaves only the uid.
                        val ids = (document?.toObject(Game::class.java)?.host?.id ?: "") + currentUser.uid
                        gameRef?.update(
                            "guest.name", name,
                            "guest.egg", egg,
                            "guest.id", currentUser.uid,
                            "ids", ids
                        )?.await()
                    }
                } catch (e: FirebaseFirestoreException) {
                    // NOT_FOUND separates a missing game document from other Firestore failures.
                    if (e.code == FirebaseFirestoreException.Code.NOT_FOUND) {
                        _matchStatus.postValue(MatchStatus.NotFound(e))
                    } else {
                        _matchStatus.postValue(MatchStatus.Error(e))
                    }
                } catch (e: Exception) {
                    _matchStatus.postValue(MatchStatus.Error(e))
                }
            }
        }
    }

    private fun gameUpdated(e: FirebaseFirestoreException?, value: DocumentSnapshot?) {
        if (isGameFinished) return

        if (e != null) {
            // A listener error is reported as the opponent quitting, using the last game seen.
            _matchStatus.postValue(MatchStatus.OpponentQuit(game))
            e.printStackTrace()
            Log.d("EGG_SMASH##", "Game update error: $e")
            return
        }

        if (value != null && value.exists()) {
            val game = value.toObject(Game::class.java) ?: return
            this.game = game

            when (currentMatch) {
                1 -> updateMatchStatus(game.firstMatch)
                2 -> updateMatchStatus(game.secondMatch)
                3 -> updateMatchStatus(game.thirdMatch)
            }
            if (isGameFinished) {
                viewModelScope.launch {
                    // The wait lets the MatchResult posted just before stay visible before
                    // GameFinished replaces it.
                    delay(2500)
                    _matchStatus.postValue(MatchStatus.GameFinished(game))
                }
            }

            // if not game started and both eggs are entered -> game started
            if (!gameStarted && game.guest.egg.isNotEmpty() && game.host.egg.isNotEmpty()) {
                _matchStatus.postValue(MatchStatus.GameStarted(game))
                gameStarted = true
            }

        } else {
            // Only a game seen before can have been quit; a game that never existed is NotFound.
            _matchStatus.postValue(MatchStatus.OpponentQuit(game ?: return))
        }
    }

    /**
     * A time of 0.0 means that player has not finished, so no result is given. The lower time
     * wins: guest 3.2 against host 2.9 gives HOST_WON.
     */
    private fun updateMatchStatus(match: Match) {
        val matchResult = when {
            match.guestTime == 0.0 || match.hostTime == 0.0 -> NO_RESULT
            match.guestTime > match.hostTime -> {
                hostWins++
                HOST_WON
            }
            match.guestTime < match.hostTime -> {
                guestWins++
                GUEST_WON
            }
            match.guestTime == match.hostTime -> DRAW
            else -> NO_RESULT
        }
        // For example, if the host wins matches 1 and 2, hostWins is 2, the game is finished and
        // match 3 is never judged.
        isGameFinished = hostWins == 2 || guestWins == 2

        if (matchResult == NO_RESULT) {
            _matchStatus.postValue(MatchStatus.Waiting(game ?: return))
        } else if (matchResult == DRAW) {
            // Clearing this player's own time makes the match read as NO_RESULT again. The
            // replayMatch flag keeps currentMatch on the same match at the next countdown.
            updateResult(currentMatch, 0.0) // reset the result
            replayMatch = true
            _matchStatus.postValue(MatchStatus.DrawMatch(match))
        } else {
            _matchStatus.postValue(MatchStatus.MatchResult(match, isGameFinished))
        }
    }

    private fun updateResult(matchNo: Int, result: Double) {
        if (isGameFinished) return
        // Any match number other than 1 or 2 writes to thirdMatch.
        val match = when (matchNo) {
            1 -> "firstMatch"
            2 -> "secondMatch"
            else -> "thirdMatch"
        }
        val field = if (isHost) "hostTime" else "guestTime"
        // Writes a dotted field path, for example "secondMatch.guestTime" for the guest in match
        // 2.
        gameRef?.update("$match.$field", result)?.addOnSuccessListener {
            Log.d("EGG_SMASH##", "Match $match.$field updated: $result")
        }
    }

    /**
     * Does nothing outside a running round. The click that takes clicks from 1 to 0 ends the
     * round.
     */
    fun eggClicked() {
        if (!isWaiting) {
            if (clicks == 1) {
                _numOfClicks.value = --clicks
                stopTimer()
                // Sends the value the timer runnable last computed, not a fresh clock reading.
                updateResult(currentMatch, resultSeconds)
                isWaiting = true
            } else {
                _numOfClicks.value = --clicks
                Log.d("EGG_SMASH##", "Clicked on egg $clicks, time: $resultSeconds")
            }
        }
    }

    fun getNumOfClicks(): LiveData<Int> {
        return _numOfClicks
    }

    fun startTimer() {
        if (isWaiting) {
            isWaiting = false
            clicks = Const.CLICKS
            startTime = SystemClock.uptimeMillis()
            handler?.postDelayed(runnable, 0)
            // Reposts Waiting so the screen moves into the running round. Nothing is posted before
            // any snapshot has arrived.
            _matchStatus.postValue(MatchStatus.Waiting(game ?: return))
        }
    }

    /**
     * Set when a match is drawn, so the next countdown repeats the same match instead of
     * advancing.
     */
    private var replayMatch = false

    fun countdownFinished() {
        if (!replayMatch) {
            currentMatch++
        } else {
            replayMatch = false
        }
        // Formatting 0 shows "0.000" on the timer before the round starts.
        _timer.postValue(decFormat.format(0L))
        _matchStatus.postValue(MatchStatus.Waiting(game ?: return))
    }

    private fun stopTimer() {
        handler?.removeCallbacks(runnable)
    }

    /**
     * Deletes the game document, the "eggs" document and the storage object named by myEggId. None
     * of these results is checked.
     */
    fun cancelGame() {
        gameRef?.delete()
        db.collection("eggs").document(myEggId).delete()
        FirebaseStorage.getInstance().reference.child(myEggId).delete()
    }

    override fun onCleared() {
        // Stops snapshot callbacks once the ViewModel is discarded.
        gameListener?.remove()
    }
}
