/*
 * Feeds messages to the messaging service, taps the resulting notification and checks where
 * MainActivity lands. It also follows a new device token into the user record written at sign-in,
 * and shows that an update check without a store leaves the app on Home. tap() is the shared path:
 * it receives the message, finds the latest notification, checks its title and text, and starts
 * the activity from the intent saved in its content intent.
 */
package com.alledor.eggsmash

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.widget.Button
import android.widget.EditText
import com.alledor.eggsmash.model.MyFirebaseMessagingService
import com.alledor.eggsmash.view.MainActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {

    private fun service() = Robolectric.setupService(MyFirebaseMessagingService::class.java)

    /** Receives a message shaped as the sender posts it and taps its notification: MainActivity starts from its intent. */
    private fun tap(title: String, body: String, data: Map<String, String>) = service().run {
        onMessageReceived(RemoteMessage(data, RemoteMessage.Notification(title, body)))
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val n = shadowOf(manager).allNotifications.last()
        assertEquals(title, shadowOf(n).contentTitle)
        assertEquals(body, shadowOf(n).contentText)
        start(shadowOf(n.contentIntent).savedIntent)
    }

    @Test
    fun challengeNotificationJoinsTheGame() {
        signIn("Ana")
        // The gameID in the data payload carries through the notification to the activity's gameId
        // and opens the egg picker.
        val activity = tap("New challenge!", "Bo has challanged you", mapOf("gameID" to "g1"))
        assertEquals("Pick an egg", Screen.label(activity))
        assertEquals("g1", activity.gameId)
    }

    @Test
    fun messageWithoutGameIdOpensHome() {
        signIn("Ana")
        // Without a gameID the tap opens Home and leaves gameId null.
        val activity = tap("Hi", "News", mapOf())
        assertEquals("Home", Screen.label(activity))
        assertNull(activity.gameId)
    }

    @Test
    fun tokenKeptForTheNewUserRecord() {
        // The token arrives before anyone signs in, so it has to be kept until a user record
        // exists.
        service().onNewToken("tok-1")
        // A later process: the companion no longer holds the preferences.
        MyFirebaseMessagingService.sharedPref = null
        // Sign-in goes through the login form rather than signIn(), so the app itself writes the
        // record.
        val activity = start()
        activity.findViewById<EditText>(R.id.et_full_name).setText("Ana")
        activity.findViewById<Button>(R.id.btn_login).performClick()
        idle()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val user = FirebaseFirestore.getInstance().collection("users").document(uid).get().result
        // The token is still found after the companion's reference was cleared, so it is read back
        // from somewhere other than that reference.
        assertEquals("tok-1", user.get("deviceToken"))
    }

    @Test
    fun updateCheckFailsQuietlyWithoutPlayStore() {
        signIn("Ana")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // onResume's check, then a failed update flow's result, which checks again.
        controller.pause().resume()
        // Request code 1000 with RESULT_CANCELED stands for the failed update flow; the activity
        // has to stay on Home and not finish.
        shadowOf(controller.get()).callOnActivityResult(1000, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals("Home", Screen.label(controller.get()))
        assertFalse(controller.get().isFinishing)
    }
}
