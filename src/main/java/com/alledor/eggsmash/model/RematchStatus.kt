package com.alledor.eggsmash.model

/**
 * The rematch state seen from one side of a finished game.
 */
enum class RematchStatus { INITIAL, WAITING, ACCEPT_REMATCH, BOTH_PLAYER_WANT_REMATCH, OPPONENT_LEFT }
