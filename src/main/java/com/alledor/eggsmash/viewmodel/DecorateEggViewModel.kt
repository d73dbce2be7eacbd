/*
 * Creates an egg document in Firestore, then uploads the egg bitmap as a JPEG to Firebase Storage,
 * named by the new document id, and reports progress, success or error through the shared upload
 * LiveData. Each addEgg call swaps in a fresh upload instance, and the storage listeners write to
 * whichever instance the field holds when they fire. The class also loads a color list and keeps
 * decoration and stroke state until clearEggData resets it.
 */
package com.alledor.eggsmash.viewmodel

import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alledor.eggsmash.model.Egg
import com.alledor.eggsmash.model.Resource
import com.alledor.eggsmash.view.Stroke
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class DecorateEggViewModel : ViewModel() {

    /**
     * A getter, so each read gets the currently signed-in user; with no user, uid and name become
     * "".
     */
    private val user get() = FirebaseAuth.getInstance().currentUser
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    private val storageReference = FirebaseStorage.getInstance().reference
    private var upload = MutableLiveData<Resource<String>>()

    var decoration : String? = null
    var strokes : ArrayList<Stroke>? = null

    /**
     * Returns a new upload LiveData at once. It gets values only after the Firestore add
     * finishes, and on success it carries the new egg's document id; a failed add gives Error.
     */
    fun addEgg(eggImage: Bitmap, competing: Boolean) : LiveData<Resource<String>>{
        upload = MutableLiveData()
        viewModelScope.launch {
            // Add to firestore database
            val egg = Egg(
                "",
                user?.uid ?: "",
                user?.displayName ?: "",
                "",
                0,
                competing
            )
            val resultEgg = try {
                // The returned DocumentReference carries the generated document id, which names
                // the stored image.
                db.collection("eggs").add(egg).await()
            } catch (e: Exception) {
                upload.value = Resource.Error(e)
                // Returning here skips the image upload when no document was created.
                return@launch
            }

            // Upload image and save with egg id as its name
            uploadImage(resultEgg.id, eggImage)
        }
        return upload
    }

    private fun uploadImage(id: String, eggImage: Bitmap) {
        val baos = ByteArrayOutputStream()
        eggImage.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        val data = baos.toByteArray()

        val storageRef = storageReference.child(id)
        val uploadTask = storageRef.putBytes(data)
        uploadTask.addOnProgressListener { taskSnapshot ->
            val progress =
                (100 * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount).toInt()
            // setValue is used because these Task listeners, registered without an executor, run
            // on the main thread.
            upload.value = Resource.Loading(progress)
        }
        uploadTask.addOnSuccessListener {
            upload.value = Resource.Success(id)
        }.addOnFailureListener {
            upload.value = Resource.Error(it)
        }
    }

    fun getColors(): LiveData<Resource<ArrayList<String>>>{
        val data = MutableLiveData<Resource<ArrayList<String>>>()
        // Shows a fixed progress of 5 until the fetch finishes.
        data.postValue(Resource.Loading(5))
        viewModelScope.launch {
            try{
                // The colors are the "hex" field of one fixed document.
                val colors = db.collection("colors").document("M42Mj0HmDaqd40OY3E8t").get().await()
                data.postValue(Resource.Success(colors.get("hex") as ArrayList<String>))
            }catch (e: Exception){
                data.postValue(Resource.Error(e))
            }
        }
        return data
    }

    /**
     * Resets the drawing state so the next decoration starts empty.
     */
    fun clearEggData(){
        decoration = null
        strokes = null
    }
}
