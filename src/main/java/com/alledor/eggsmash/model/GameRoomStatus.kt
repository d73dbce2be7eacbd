package com.alledor.eggsmash.model

/**
 * Matchmaking in the game room: join a created game, or create one for a connected opponent.
 */
sealed class GameRoomStatus {
    class JoinGame(val gameId: String?, val chosenEgg: String) : GameRoomStatus()
    class OpponentConnected(val chosenEgg: String) : GameRoomStatus()
    class Error(val exception: Exception) : GameRoomStatus()
}
