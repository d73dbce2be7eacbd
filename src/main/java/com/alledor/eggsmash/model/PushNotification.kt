package com.alledor.eggsmash.model

/**
 * The body posted to the push endpoint; "to" is the receiver's device token.
 */
data class PushNotification(
    val notification: Notification,
    val to: String,
    val data: NotificationData
)
