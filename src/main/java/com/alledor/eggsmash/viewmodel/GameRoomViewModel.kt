package com.alledor.eggsmash.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alledor.eggsmash.model.GameRoomPlayer
import com.alledor.eggsmash.model.GameRoomStatus
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import timber.log.Timber

class GameRoomViewModel : ViewModel() {

    var eggId: String? = null
    private var gameCreated = false
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    private val currentUser = FirebaseAuth.getInstance().currentUser
    private val fullName = currentUser?.displayName
    private val userId = currentUser?.uid ?: ""
    private var selectedRoom: DocumentReference? = null
    /** Follows selectedRoom until the room is removed. */
    private var roomListener: ListenerRegistration? = null
    private var _roomLD = MutableLiveData<GameRoomStatus>()
    val gameRoomLD: LiveData<GameRoomStatus> = _roomLD

    /*
    Looks for free game rooms if there are any select the room, if not than created new room
    */
    fun getFreePlayers() {

        viewModelScope.launch {

            // A room whose connected flag is false is still waiting for an opponent.
            val availableRooms = try {
                db.collection("game-room")
                    .whereEqualTo("connected", false).get().await()
            } catch (e: Exception) {
                _roomLD.postValue(GameRoomStatus.Error(e))
                return@launch
            }
            when {
                availableRooms.documents.size == 0 -> {
                    // There are no available rooms
                    addMeToGameRoom()
                }
                availableRooms.documents.size != 0 -> {
                    // There are available rooms, connect to first room which owner is not you
                    val selectedRoomDoc = availableRooms.documents.find {
                        it.data?.get("ownerID") != userId
                    }

                    selectedRoomDoc ?: return@launch

                    selectedRoom = selectedRoomDoc.reference
                    connectToRoom()
                }
            }
        }
    }

    /*
    When join to someone room, add observer to room data
    */
    private fun connectToRoom() {
        Timber.d("Connect to game room!")
        // Setting connected makes the owner's listener in onMyRoomUpdated post OpponentConnected.
        selectedRoom?.update("connected",true)
        observeRoom(selectedRoom)
    }

    /*
    Observe changes on room data, when game created join to the game
    */
    private fun observeRoom(reference: DocumentReference?) {

        reference ?:return

        roomListener?.remove()
        roomListener = reference.addSnapshotListener { snapshot, firebaseFirestoreException ->

            if (firebaseFirestoreException != null){
                _roomLD.postValue(GameRoomStatus.Error(firebaseFirestoreException))
                return@addSnapshotListener
            }

            val roomData = snapshot?.toObject(GameRoomPlayer::class.java)

            // A null object means the room document is gone. Before a game exists, this user then
            // opens a room of their own.
            if (roomData == null){

                // Once a game id has been seen, deleting the room is expected and must not start a
                // new room.
                if (gameCreated){
                    return@addSnapshotListener
                }

                addMeToGameRoom()

            } else if (!roomData.gameID.isNullOrBlank()){

                // Set before posting so that the later deletion of the room is ignored.
                gameCreated = true
                _roomLD.postValue(GameRoomStatus.JoinGame(roomData.gameID,eggId?:""))
            }
        }
    }

    /*
    Create new game room and save its reference for later deleting
    Observe game room data to know when an opponent connects
    */
    private fun addMeToGameRoom() {
        // With no egg id, no room is created, and getFreePlayers then does nothing when no rooms
        // are free.
        eggId ?: return
        val sdf = SimpleDateFormat("dd MMMM yyyy HH:mm")
        val gameRoomPlayer =
            GameRoomPlayer(null, eggId?:"", userId, fullName?:"", false, null, sdf.format(Date()))
        db.collection("game-room").add(gameRoomPlayer)
            .addOnSuccessListener {
                gameRoomPlayer.documentID = it.id
                // The stored reference lets onGameCreated and removeGameRoom act on this room.
                selectedRoom = it
                roomListener?.remove()
                roomListener = it.addSnapshotListener { value, error -> onMyRoomUpdated(error,value) }
            }
    }

    private fun onMyRoomUpdated(error: FirebaseFirestoreException?, myRoom: DocumentSnapshot?) {

        if (error != null){
            _roomLD.postValue(GameRoomStatus.Error(error))
            return
        }
        val roomData = myRoom?.toObject(GameRoomPlayer::class.java)?:return
        // After a game id is written, later snapshots no longer repeat OpponentConnected.
        if (!roomData.gameID.isNullOrBlank()){
            // Game already created for your room
            return
        }

        if (roomData.connected == true){
            // Opponent connected to your room
            _roomLD.postValue(GameRoomStatus.OpponentConnected(eggId?:return))
        }
    }

    /*
    Store the game id on your **selected room**
    */
    fun onGameCreated(gameId: String) {
        // Writing gameID to the shared room makes the joiner's observeRoom listener post JoinGame.
        selectedRoom?.update("gameID",gameId)
    }

    fun removeGameRoom(){
        // getFreePlayers, run again on resume, follows a room anew.
        roomListener?.remove()
        selectedRoom?.delete()
    }
}
