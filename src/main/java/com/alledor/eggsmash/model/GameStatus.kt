package com.alledor.eggsmash.model

/**
 * What happened to a game the host created or resumed.
 */
sealed class GameStatus {
    class GameCreated(val url: String, val gameId: String?) : GameStatus()
    class PlayerJoined(val gameId: String, val chosenEgg: String) : GameStatus()
    class Error(val exception: Exception) : GameStatus()
}
