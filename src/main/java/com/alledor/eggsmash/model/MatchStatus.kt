package com.alledor.eggsmash.model

/**
 * The state of a running game as the game screen shows it.
 */
sealed class MatchStatus {
    class GameStarted(val game: Game) : MatchStatus()
    class Waiting(val game: Game) : MatchStatus()
    class MatchResult(val match: Match, val isGameFinished: Boolean) : MatchStatus()
    class DrawMatch(val match: Match) : MatchStatus()
    class GameFinished(val game: Game) : MatchStatus()
    class OpponentQuit(val game: Game?) : MatchStatus()
    class AlreadyTwo(val game: Game?) : MatchStatus()
    class NotFound(val exception: Exception) : MatchStatus()
    class Error(val exception: Exception) : MatchStatus()
}
