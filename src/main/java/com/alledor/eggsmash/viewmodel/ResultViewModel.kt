/*
 * Drives the post-game result screen against Firestore. It records a loss or a win, and a win also
 * adds XP to both the user and the winning egg. A snapshot listener on the game document tracks
 * the rematch talks between the two players. The rematch LiveData holds that state, and it is
 * moved both by local clicks and by the opponent's flag read from each snapshot. The lost and won
 * flags set by onUserLost and onUserWon later decide which counters addFriend and isFriend write,
 * so the outcome should be recorded before those calls.
 */
package com.alledor.eggsmash.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alledor.eggsmash.model.Event
import com.alledor.eggsmash.model.Friend
import com.alledor.eggsmash.model.Game
import com.alledor.eggsmash.model.RematchStatus
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import timber.log.Timber

class ResultViewModel : ViewModel() {

    private val db = FirebaseFirestore.getInstance()
    private val currentUser: FirebaseUser? = FirebaseAuth.getInstance().currentUser
    var game: Game? = null
    private var lost: Boolean = false
    private var won: Boolean = false

    private val _updatedGame = MutableLiveData<Game>()
    val updatedGame: LiveData<Game> = _updatedGame

    var rematch = MutableLiveData(RematchStatus.INITIAL)
    var gameId = ""
    /**
     * Kept by onUserWon so that updateXPS credits XP to the same egg that won.
     */
    private var eggId: String = ""
    private var gameListener: ListenerRegistration? = null


    fun onUserLost() {
        lost = true

        viewModelScope.launch {
            try {
                // With no signed-in user the coroutine returns before any write; a failed update
                // is reported to Crashlytics and not rethrown.
                db.collection("users")
                    .document(currentUser?.uid ?: return@launch)
                    .update("losses", FieldValue.increment(1)).await()

            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    fun onUserWon(eggId: String) {
        this.eggId = eggId
        won = true

        viewModelScope.launch {
            try {
                // The egg's wins go up before the user check, so the egg is credited even with no
                // signed-in user, while the user's wins and the XP step are then skipped.
                db.collection("eggs")
                    .document(eggId)
                    .update("wins", FieldValue.increment(1)).await()

                db.collection("users")
                    .document(currentUser?.uid ?: return@launch)
                    .update("wins", FieldValue.increment(1)).await()

                checkFirstGame()

            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    // A single game between these two players means this was their first one
    private suspend fun checkFirstGame() {
        // The ids field is matched against both orders of the two ids, e.g. host "a" and guest "b"
        // give "ab" and "ba", so games hosted by either player are counted.
        val result = db.collection("games")
            .whereIn("ids", listOf(game?.host?.id + game?.guest?.id, game?.guest?.id + game?.host?.id))
            .get()
            .await()

        if (result.size() == 1) {
            Timber.d("NICE! YOU PLAYED FOR THE FIRST TIME")
            updateXPS(true)
        } else {
            Timber.d("YOU PLAYED AGAIN!!!")
            updateXPS(false)
        }
    }

    private suspend fun updateXPS(isFirstGame: Boolean) {
        // A first game is worth 10 XP and any later one 2; the egg and the user get the same
        // amount.
        val xp = if (isFirstGame) 10L else 2L
        db.collection("eggs")
            .document(eggId)
            .update("xp", FieldValue.increment(xp)).await()

        db.collection("users")
            .document(currentUser?.uid ?: return)
            .update("xp", FieldValue.increment(xp)).await()
    }

    fun getChangedGame(gameId: String, isHost: Boolean) {
        // Removing the earlier registration keeps at most one game listener active when this is
        // called again.
        gameListener?.remove()
        gameListener = db.collection("games").document(gameId).addSnapshotListener { snapshot, e ->
            if (e != null) return@addSnapshotListener

            this.gameId = gameId

            if (snapshot != null && snapshot.exists()) {
                game = snapshot.toObject(Game::class.java)

                // Each side watches only the other player's rematch flag; null means the opponent
                // has not chosen yet, and the state stays as it is.
                if (isHost) {
                    when {
                        game?.guest?.rematch == true -> opponentWantsRematch()
                        game?.guest?.rematch == false -> opponentDoesNotWantRematch()
                        else -> {
                        }
                    }

                } else {
                    when {
                        game?.host?.rematch == true -> opponentWantsRematch()
                        game?.host?.rematch == false -> opponentDoesNotWantRematch()
                        else -> {
                        }
                    }
                }

                // Set after the rematch state has moved, so observers of the game already see the
                // new rematch state.
                _updatedGame.value = game

            } else {
                Timber.d("data: null")
            }
        }
    }

    /**
     * From INITIAL the opponent asked first, so this user may accept; from WAITING this user
     * already asked, so both now agree; any other state is left unchanged, so repeated snapshots
     * do nothing.
     */
    private fun opponentWantsRematch() = when (rematch.value) {
        RematchStatus.INITIAL -> rematch.value = RematchStatus.ACCEPT_REMATCH
        RematchStatus.WAITING -> rematch.value = RematchStatus.BOTH_PLAYER_WANT_REMATCH
        else -> {
        }
    }


    private fun opponentDoesNotWantRematch() {
        rematch.value = RematchStatus.OPPONENT_LEFT
    }


    fun rematchClicked(gameId: String, isHost: Boolean) {
        val user = if (isHost) "host" else "guest"
        // The write is not awaited and the local state moves at once: clicking after the opponent
        // asked completes the pair, while clicking first waits for the listener to see the
        // opponent's flag.
        db.collection("games").document(gameId).update("$user.rematch", true)

        if (rematch.value == RematchStatus.INITIAL) {
            rematch.value = RematchStatus.WAITING
        } else if (rematch.value == RematchStatus.ACCEPT_REMATCH) {
            rematch.value = RematchStatus.BOTH_PLAYER_WANT_REMATCH
        }
    }

    fun leftGame(gameId: String, isHost: Boolean) {
        val user = if (isHost) "host" else "guest"
        // Writing false makes the other player's listener set OPPONENT_LEFT.
        db.collection("games").document(gameId).update("$user.rematch", false)
    }


    private val _friendAdded = MutableLiveData<Event<Boolean>>()
    val friendAdded: LiveData<Event<Boolean>> = _friendAdded


    fun addFriend(fullName: String, id: String) {
        // An empty id posts a failure without touching Firestore.
        if (id.isEmpty()) {
            _friendAdded.postValue(Event(false))
            return
        }

        db.collection("users")
            .document(currentUser?.uid ?: return)
            .collection("friends")
            .document(id)
            .set(Friend(fullName, if (lost) 1 else 0, if (won) 1 else 0, id))
            .addOnSuccessListener { _friendAdded.postValue(Event(true)) }
            .addOnFailureListener {
                _friendAdded.postValue(Event(false))
                FirebaseCrashlytics.getInstance().recordException(it)
            }
    }


    fun deleteEggFromDatabase(eggId: String?) {
        eggId ?: return
        // The storage object named by the egg id is deleted only after the Firestore document
        // delete succeeds.
        db.collection("eggs").document(eggId).delete().addOnSuccessListener {
            val storageRef = FirebaseStorage.getInstance().reference.child(eggId)
            storageRef.delete().addOnSuccessListener { /* File deleted successfully */ }
        }
    }


    private val _isFriend = MutableLiveData<Boolean>()
    val isFriend: LiveData<Boolean> = _isFriend

    /**
     * Returns the shared isFriend LiveData, which fills in when the lookup finishes; an existing
     * friend record also gets this game's result added, and a win is checked before a loss.
     */
    fun isFriend(opponent: String): LiveData<Boolean> {
        db.collection("users")
            .document(currentUser?.uid ?: "")
            .collection("friends")
            .document(opponent).get().addOnSuccessListener {

                _isFriend.value = it.exists()

                if (!it.exists()) return@addOnSuccessListener

                if (won) {
                    it.reference.update("wins", FieldValue.increment(1))
                } else if (lost) {
                    it.reference.update("losses", FieldValue.increment(1))
                }
            }

        return isFriend
    }

    override fun onCleared() {
        // Detaches the game listener so no snapshot callbacks arrive after the ViewModel is
        // cleared.
        gameListener?.remove()
    }
}
