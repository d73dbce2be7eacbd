/*
 * Loads profile data from Firestore: a one-shot query for an owner's eggs, a live listener on one
 * user document, and a delete that removes an egg's document and its Storage file. Results flow
 * out through LiveData, and the user listener is replaced on each getUserData call and removed in
 * onCleared.
 */
package com.alledor.eggsmash.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alledor.eggsmash.model.Egg
import com.alledor.eggsmash.model.Event
import com.alledor.eggsmash.model.User
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.launch

class ProfileViewModel : ViewModel() {

    // Firestore instance
    private val database = FirebaseFirestore.getInstance()

    private val _eggs = MutableLiveData<List<Egg>>()
    val eggs: LiveData<List<Egg>> = _eggs

    private val _user = MutableLiveData<User>()
    val user: LiveData<User> = _user

    private val _updatedUser = MutableLiveData<User>()
    val updatedUser: LiveData<User> = _updatedUser

    private val _eggDeleted = MutableLiveData<Event<Boolean>>()
    private var userListener: ListenerRegistration? = null
    fun getOnlyUserEggs(userId: String?) {
        database.collection("eggs")
            .whereEqualTo("ownerID", userId)
            .get()
            .addOnSuccessListener { result ->
                val eggs = mutableListOf<Egg>()
                for (document in result) {
                    val egg = document.toObject(Egg::class.java)
                    // Overwriting image with the document id lets deleteEgg address both the
                    // Firestore document and the Storage object through egg.image.
                    egg.image = document.id
                    if (egg.previousOwner.isBlank()){
                        eggs.add(egg)
                    }
                }
                // This is a single read, not a listener, so later changes to the owner's eggs only
                // appear after another call.
                _eggs.value = eggs
            }
    }



    fun getUserData(userId: String?) {
        if (userId == null){
            return
        }
        userListener?.remove()
        userListener = database.collection("users")
            .document(userId)
            .addSnapshotListener { value, error ->
                if (error != null) {
                    return@addSnapshotListener
                }
                if (value != null && value.exists()) {
                    val user = value.toObject(User::class.java)
                    _updatedUser.value = user
                } else {
                    // A missing document publishes null, so observers must handle a null user.
                    _updatedUser.value = null
                }
            }
    }

    fun deleteEgg(egg: Egg): LiveData<Event<Boolean>> {
        viewModelScope.launch {
            database
                .collection("eggs")
                .document(egg.image)
                .delete()
                .addOnSuccessListener {
                    FirebaseStorage.getInstance()
                        .reference
                        .child(egg.image)
                        .delete()
                        .addOnSuccessListener {
                            // The event is posted only after both the document and the Storage
                            // file are deleted; a failure at either step posts nothing.
                            _eggDeleted.value = Event(true)
                        }
                }
        }
        // Returned right away, before the deletion completes; every call returns the same LiveData
        // instance.
        return _eggDeleted
    }

    override fun onCleared() {
        userListener?.remove()
    }
}
