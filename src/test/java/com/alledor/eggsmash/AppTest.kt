package com.alledor.eggsmash

import android.content.Intent
import android.os.Looper
import com.alledor.eggsmash.view.MainActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts each test with an empty server (the Firebase stand-ins) and no one signed in.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    @Before
    fun emptyServer() {
        FirebaseFirestore.reset()
        FirebaseStorage.reset()
        FirebaseAuth.getInstance().signOut()
    }

    /** Signs in a new user with this display name and returns the uid. */
    fun signIn(name: String): String {
        val user = FirebaseAuth.getInstance().signInAnonymously().result.user!!
        user.updateProfile(UserProfileChangeRequest.Builder().setDisplayName(name).build())
        return user.uid
    }

    fun start(intent: Intent? = null): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
