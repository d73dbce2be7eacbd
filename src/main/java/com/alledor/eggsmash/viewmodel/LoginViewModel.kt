/*
 * Writes a user's device token, language code and full name into users/{id} in Firestore. Merge
 * mode updates only these three fields and keeps any others already stored; success is logged
 * through Timber and failures are reported to Crashlytics.
 */
package com.alledor.eggsmash.viewmodel

import androidx.lifecycle.ViewModel
import com.alledor.eggsmash.model.User
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import timber.log.Timber

class LoginViewModel: ViewModel() {

    private val db = FirebaseFirestore.getInstance()

    fun insertIntoDatabase(user: User, id: String) {
        // insert document fields
        val userRef = hashMapOf(
            "deviceToken" to user.deviceToken,
            "languageCode" to user.languageCode,
            "fullName" to user.fullName
        )
        // update document in id
        db.collection("users").document(id)
            .set(userRef, SetOptions.merge())
            .addOnSuccessListener {
                Timber.d("User updated")
            }
            .addOnFailureListener {
                FirebaseCrashlytics.getInstance().recordException(it)
            }
    }
}
