package com.alledor.eggsmash.model

/**
 * How a game was started.
 */
enum class GameType { ROOM, FRIEND, REMATCH, LINK }
