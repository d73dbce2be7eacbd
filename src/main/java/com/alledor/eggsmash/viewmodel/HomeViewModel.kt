/*
 * Loads the signed-in user's friends from the Firestore path users/{uid}/friends and publishes
 * them as one list through friends.
 */
package com.alledor.eggsmash.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.alledor.eggsmash.model.Friend
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import timber.log.Timber

class HomeViewModel : ViewModel() {

    private val db: FirebaseFirestore by lazy {
        FirebaseFirestore.getInstance()
    }

    /**
     * Read once, on first use. getUser requires a signed-in user when it first runs.
     */
    private val user by lazy {
        FirebaseAuth.getInstance().currentUser
    }

    private val _friends = MutableLiveData<List<Friend>>()
    val friends: LiveData<List<Friend>> = _friends

    fun getUser() {
        db.collection("users").document(user!!.uid).collection("friends").get()
            .addOnSuccessListener {
                val list = java.util.ArrayList<Friend>(it.size())
                for (document in it) {
                    val friend = document.toObject(Friend::class.java)
                    // Each Friend gets its Firestore document id after mapping.
                    friend.id = document.id
                    list.add(friend)
                }
                _friends.value = list
            }
            .addOnFailureListener {
                // A failure is only logged, so friends keeps whatever value it had before.
                Timber.d(it)
            }
    }
}
