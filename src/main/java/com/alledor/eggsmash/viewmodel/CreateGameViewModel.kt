/*
 * Drives the host side of starting a game: it writes a new game document to Firestore or attaches
 * to an existing one, builds a short share link for it, and watches the document for a guest. The
 * gameRef and gameListener fields hold the single followed game. Both createNewGame and loadGame
 * set them and replace the listener, and cancelGame and onCleared act on whatever those two left
 * behind. Outcomes flow to createGameLD as GameStatus values: GameCreated once a link exists,
 * PlayerJoined when the guest has filled in a name and an egg, and Error otherwise. Separately,
 * invitePlayer looks up a user, sends a push notification through the Retrofit API and reports the
 * result through invitedPlayer.
 */
package com.alledor.eggsmash.viewmodel

import android.net.Uri
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alledor.eggsmash.model.Event
import com.alledor.eggsmash.model.Game
import com.alledor.eggsmash.model.GameStatus
import com.alledor.eggsmash.model.Notification
import com.alledor.eggsmash.model.NotificationData
import com.alledor.eggsmash.model.Player
import com.alledor.eggsmash.model.PushNotification
import com.alledor.eggsmash.model.Resource
import com.alledor.eggsmash.model.RetrofitInstance
import com.alledor.eggsmash.model.User
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import timber.log.Timber

class CreateGameViewModel : ViewModel() {

    private val db = FirebaseFirestore.getInstance()
    /**
     * Written with postValue from IO coroutines and Firestore callbacks, so observers receive
     * values on the main thread and can miss intermediate ones when several are posted in quick
     * succession.
     */
    private val _createGameLD: MutableLiveData<GameStatus> = MutableLiveData()
    val createGameLD: LiveData<GameStatus> = _createGameLD
    /**
     * Read once when the view model is built, so a sign-in that happens afterwards is not seen by
     * this instance.
     */
    private val currentUser: FirebaseUser? = FirebaseAuth.getInstance().currentUser
    private var gameRef: DocumentReference? = null
    /** Follows gameRef; replaced when another game is followed and removed with the view model. */
    private var gameListener: ListenerRegistration? = null

    /**
     * Set with value rather than postValue because invitePlayer runs on viewModelScope's default
     * main dispatcher.
     */
    private val _invitedPlayer: MutableLiveData<Event<Boolean>> = MutableLiveData()
    val invitedPlayer: LiveData<Event<Boolean>> = _invitedPlayer


    /**
     * Needs a signed-in user with a display name; without one, Error is posted and nothing is
     * written. The game is stored with only the host player. The share link is built before the
     * listener is attached, so GameCreated comes first, and any failure in add or in link building
     * reaches the catch as Error.
     */
    fun createNewGame(egg: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val userName: String? = currentUser?.displayName
                val uid = (currentUser?.uid) ?: ""

                if (userName != null) {
                    val game =
                        Game(Player(egg, userName, uid))
                    gameRef = db.collection("games")
                        .add(
                            game
                        )
                        .await()
                    val docID = gameRef?.id ?: ""
                    generateContentLink(docID)
                    // Detaching the previous listener first keeps one listener per view model, so
                    // updates from an earlier game stop arriving.
                    gameListener?.remove()
                    gameListener = gameRef?.addSnapshotListener { value, e -> gameUpdated(e, value) }
                } else {
                    _createGameLD.postValue(GameStatus.Error(Exception("User is not logged in")))
                }
            } catch (e: Exception) {
                _createGameLD.postValue(GameStatus.Error(e))
            }
        }
    }

    // Reports a joined player once the guest has both a name and an egg.
    private fun gameUpdated(e: FirebaseFirestoreException?, value: DocumentSnapshot?) {
        // A listener error ends the listening, so it is reported as Error.
        if (e != null) {
            _createGameLD.postValue(GameStatus.Error(e))
            return
        }

        // Missing or deleted documents are ignored, and every snapshot with a complete guest posts
        // PlayerJoined again, so observers can receive it more than once.
        value?.takeIf { it.exists() }?.let {
            val game = it.toObject(Game::class.java)
            if (!game?.guest?.name.isNullOrBlank() && !game?.guest?.egg.isNullOrBlank()) {
                _createGameLD.postValue(
                    GameStatus.PlayerJoined(
                        it.id,
                        game?.host?.egg ?: ""
                    )
                )
            }
        }
    }

    /**
     * Suspends until the short link is built, and a failure propagates to the caller's catch. The
     * link carries the game's document ID, and it is posted as GameCreated together with the
     * current gameRef ID, which both callers set just before calling.
     */
    private suspend fun generateContentLink(docID: String): Uri? {
        val baseUrl = Uri.parse("https://game-links.example/$docID")
        val imgUrl = Uri.parse("https://images.example/share-preview.png")
        val dynamicLink = FirebaseDynamicLinks.getInstance()
            .createDynamicLink()
            .setLink(baseUrl)
            .setDomainUriPrefix("https://game-links.example/")
            .setIosParameters(
                DynamicLink.IosParameters.Builder("YOUR_APP_PACKAGE_NAME")
                    .setAppStoreId("YOUR_APP_STORE_ID")
                    .build()
            )
            .setAndroidParameters(
                DynamicLink.AndroidParameters.Builder("YOUR_APP_PACKAGE_NAME")
                    .build()
            )
            .setSocialMetaTagParameters(
                DynamicLink.SocialMetaTagParameters.Builder()
                    .setDescription("Hey! Come join my game in EggSmash.")
                    .setImageUrl(imgUrl)
                    .build()
            )
            .buildShortDynamicLink()
            .await()

        _createGameLD.postValue(
            GameStatus.GameCreated(
                dynamicLink.shortLink.toString(),
                gameRef?.id
            )
        )
        return dynamicLink.shortLink
    }

    /**
     * Deletes the followed document without waiting or reporting failure. The listener stays
     * attached and gameRef keeps pointing at the deleted document until another game is followed
     * or the view model is cleared.
     */
    fun cancelGame() {
        gameRef?.let { ref ->
            ref.delete().addOnSuccessListener {
                Log.d("EGG_SMASH######", "Game deleted")
            }
        }
    }

    /**
     * Returns a LiveData at once and fills it later. The document is followed and then fetched
     * once. If the game is absent, Error goes to the returned LiveData. If the guest is already
     * complete, PlayerJoined goes to createGameLD and the returned LiveData gets nothing.
     * Otherwise a fresh share link is built, posting GameCreated, and then Success carries the
     * game.
     */
    fun loadGame(gameWaiting: String): LiveData<Resource<Game>> {
        val livedata: MutableLiveData<Resource<Game>> = MutableLiveData()

        viewModelScope.launch(Dispatchers.IO) {
            try {
                gameRef = db.collection("games").document(gameWaiting)
                gameListener?.remove()
                gameListener = gameRef?.addSnapshotListener { value, e -> gameUpdated(e, value) }
                val game: Game? = gameRef?.get()
                    ?.await()
                    ?.toObject(Game::class.java)

                if (game == null) {
                    livedata.postValue(Resource.Error(Exception("Game not found")))
                    return@launch
                } else {
                    // The listener attached above can post PlayerJoined for the same snapshot, so
                    // this status may arrive twice.
                    if (game.guest.name.isNotBlank() && game.guest.egg.isNotBlank()) {
                        _createGameLD.postValue(
                            GameStatus.PlayerJoined(
                                gameWaiting,
                                game.host.egg
                            )
                        )
                        return@launch
                    }
                }

                val docID = gameRef?.id
                generateContentLink(docID ?: "")
                livedata.postValue(Resource.Success(game))
            } catch (e: Exception) {
                livedata.postValue(Resource.Error(e))
            }
        }

        return livedata
    }


    /**
     * A failed user lookup posts false and stops. The title and message are Serbian when
     * languageCode is "sr" and English otherwise. The gameId fills both the image field and the
     * data payload, or an empty string when null. A missing device token is sent as an empty
     * string. Only a successful HTTP response posts true.
     */
    fun invitePlayer(userId: String, gameId: String?) {
        viewModelScope.launch {
            val userRef = db.collection("users").document(userId)
            val user = try {
                userRef.get().await().toObject(User::class.java)
            } catch (e: Exception) {
                _invitedPlayer.value = Event(false)
                Timber.e(e)
                return@launch
            }

            val title =
                if (user?.languageCode == "sr") "Novi izazov!"
                else "New challenge!"
            val message = (currentUser?.displayName + if (user?.languageCode == "sr") " te poziva da igrate" else " has challanged you")

            PushNotification(
                Notification(
                    title = title,
                    message = message,
                    image = gameId ?: ""
                ),
                (if (!user?.deviceToken.isNullOrEmpty()) user?.deviceToken!! else ""),
                NotificationData(gameID = gameId ?: "")
            ).also {
                try {
                    val response = RetrofitInstance.api.postNotification(it)
                    if (response.isSuccessful) {
                        _invitedPlayer.value = Event(true)
                        Timber.d("Sent notification %s", response.body())
                    } else {
                        _invitedPlayer.value = Event(false)
                    }
                } catch (e: Exception) {
                    _invitedPlayer.value = Event(false)
                    Timber.e(e)
                }
            }
        }
    }

    /**
     * Stores the rematch's ID on the old game, and writes nothing when rematchId is null. The
     * update is neither awaited nor checked.
     */
    fun updateOldGameRematchId(rematchId: String?, oldGameId: String) {
        rematchId?.let { id ->
            Log.d("docIDNewGame", id)
            db.collection("games").document(oldGameId).update("rematchID", id)
        }

    }

    /**
     * Removing the listener here stops Firestore callbacks from posting to a view model that is
     * gone.
     */
    override fun onCleared() {
        gameListener?.remove()
    }
}
