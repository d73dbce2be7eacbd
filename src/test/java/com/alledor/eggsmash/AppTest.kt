package com.alledor.eggsmash

import android.content.Intent
import android.os.Looper
import com.alledor.eggsmash.view.MainActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts each test with an empty server (the Firebase stand-ins), no one signed in, and the push
 * endpoint answered on this machine.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    @Before
    fun emptyServer() {
        FirebaseFirestore.reset()
        FirebaseStorage.reset()
        FirebaseAuth.getInstance().signOut()
        server
        // An exception left uncaught on the main thread fails the test, as it would end the app.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> throw e }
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

    /** Runs the main looper on in 50 ms steps until [done] holds, for work on other threads; fails after 30 s. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    companion object {
        // RetrofitInstance reads the URL once per sandbox: this server lives as long as that object.
        val server by lazy {
            MockWebServer().apply {
                dispatcher = object : Dispatcher() {
                    override fun dispatch(request: RecordedRequest) = MockResponse()
                }
                start()
                System.setProperty("eggsmash.push.url", url("/").toString())
            }
        }
    }
}
