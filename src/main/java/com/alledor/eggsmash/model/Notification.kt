package com.alledor.eggsmash.model

/**
 * The visible part of a push message.
 */
data class Notification(
    val title: String,
    val message: String,
    val image: String
)
