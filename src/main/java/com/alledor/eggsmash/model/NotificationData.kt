package com.alledor.eggsmash.model

/**
 * The data part of a challenge push: the game to join.
 */
data class NotificationData(val gameID: String)
