/*
 * Stores this device's push token in the "pref" preferences through a companion that the whole app
 * shares, and turns each incoming push into a high-importance notification on the "challenges"
 * channel. onNewToken points sharedPref at the preferences before it writes the token, and
 * LoginFragment does the same before it reads the token. While sharedPref is null, the token reads
 * as null and any write to it is dropped.
 */
package com.alledor.eggsmash.model

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.core.app.NotificationCompat
import com.alledor.eggsmash.view.MainActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Keeps this device's push token and shows incoming challenges as notifications.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        var sharedPref: SharedPreferences? = null

        /**
         * Stored under "token" in sharedPref; null while sharedPref is not set.
         */
        var token: String?
            get() = sharedPref?.getString("token", "")
            set(value) {
                // apply() updates the in-memory preferences at once and writes them to disk in the
                // background.
                sharedPref?.edit()?.putString("token", value)?.apply()
            }
    }

    override fun onNewToken(token: String) {
        // This must come first, because the token setter's safe calls write nothing while
        // sharedPref is still null.
        sharedPref = getSharedPreferences("pref", Context.MODE_PRIVATE)
        Companion.token = token
    }

    /**
     * A tap opens MainActivity with the challenge's "gameID" extra, which joins that game.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        val gameId = message.data["gameID"]
        val channelId = "challenges"
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26; creating a channel that already exists leaves it
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(channelId, "Challenges", NotificationManager.IMPORTANCE_HIGH)
            )
        }
        val intent = Intent(this, MainActivity::class.java)
            .putExtra("gameID", gameId)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // This value is both the request code and the notification id, so a second push for the
        // same game replaces the first, and FLAG_UPDATE_CURRENT refreshes its extras; a push
        // without "gameID" hashes null to 0.
        val id = gameId.hashCode()
        val pendingIntent = PendingIntent.getActivity(
            this, id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(message.notification?.title)
            .setContentText(message.notification?.body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        manager.notify(id, notification)
    }
}
