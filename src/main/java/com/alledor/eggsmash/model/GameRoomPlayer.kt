package com.alledor.eggsmash.model

/**
 * A stored game-room entry. Connected turns true when an opponent takes the room; gameID is set
 * once the owner has created the game. Every parameter has a default, so there is a no-argument
 * constructor.
 */
data class GameRoomPlayer(
    var documentID: String? = null,
    var eggID: String = "",
    var ownerID: String = "",
    var fullName: String = "",
    var connected: Boolean = false,
    var gameID: String? = null,
    var date: String = ""
)
