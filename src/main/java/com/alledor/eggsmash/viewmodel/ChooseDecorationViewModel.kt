/*
 * Lists the objects under patterns/ in the default Firebase Storage bucket and publishes their
 * references through urisLiveData. Nothing loads until getPatterns is called.
 */
package com.alledor.eggsmash.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference

class ChooseDecorationViewModel : ViewModel() {
    val urisLiveData = MutableLiveData<ArrayList<StorageReference>>()
    private val storageReference = FirebaseStorage.getInstance().reference

    fun getPatterns(){
        val link = storageReference.child("patterns/")
        val uris = ArrayList<StorageReference>()
        // Only file items are kept, not subfolder prefixes. Without a failure listener, a failed
        // listing posts nothing and observers keep their old value.
        link.listAll()
            .addOnSuccessListener { it.items.forEach { item ->
                uris.add(item) } ; urisLiveData.postValue(uris) }

    }
}
