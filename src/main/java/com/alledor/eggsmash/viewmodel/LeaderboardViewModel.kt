/*
 * Keeps two live Firestore views for a leaderboard: the 25 highest-xp competing eggs, and one
 * owner's highest-xp egg. Each fetch method swaps in a fresh snapshot listener that republishes
 * through LiveData on every change, and onCleared detaches both.
 */
package com.alledor.eggsmash.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.alledor.eggsmash.model.Egg
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query

class LeaderboardViewModel: ViewModel() {

    private val database = FirebaseFirestore.getInstance()

    private val _eggs = MutableLiveData<List<Egg>>()
    val eggs: LiveData<List<Egg>> = _eggs

    private val _myTopEgg = MutableLiveData<Egg>()
    val myTopEgg: LiveData<Egg> = _myTopEgg

    private var topListener: ListenerRegistration? = null
    private var myBestListener: ListenerRegistration? = null

    fun getUserID(): String{
        // Throws a NullPointerException when no user is signed in, so callers must only use this
        // after authentication.
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    fun getTopEggs(){
        // Removing the old registration first stops repeated calls from stacking listeners that
        // would all write to the same list.
        topListener?.remove()
        topListener = database.collection("eggs")
            .orderBy("xp", Query.Direction.DESCENDING)
            .limit(25).whereEqualTo("previousOwner", "").whereEqualTo("competing", true).addSnapshotListener { value, error ->
                if (error != null) {
                    return@addSnapshotListener
                }
                val eggs = mutableListOf<Egg>()
                if (value != null) {
                    for (doc in value) {
                        val collectibleEgg = doc.toObject(Egg::class.java)
                        // Documents with an empty image fall back to their document id, so a doc
                        // with id abc and image "" yields image abc.
                        if (collectibleEgg.image == "") {
                            collectibleEgg.image = doc.id
                        }
                        eggs.add(collectibleEgg)
                    }
                }
                _eggs.value = eggs
            }
    }

    fun getMyBestEgg(userID: String) {
        myBestListener?.remove()
        myBestListener = database.collection("eggs")
            .whereEqualTo("ownerID", userID)
            .orderBy("xp", Query.Direction.DESCENDING)
            .addSnapshotListener { value, _ ->
                if (value != null) {
                    // Only the first document is used; with xp sorted descending it is the owner's
                    // best egg, and an empty result leaves myTopEgg unchanged.
                    val egg = value.documents.firstOrNull()?.toObject(Egg::class.java)
                    if (egg != null) {
                        if (egg.image.isEmpty()) {
                            egg.image = value.documents.first().id
                        }
                        _myTopEgg.value = egg
                    }
                }
            }
    }

    /**
     * Without these removals Firestore would keep delivering snapshots to a cleared ViewModel.
     */
    override fun onCleared() {
        topListener?.remove()
        myBestListener?.remove()
    }
}
