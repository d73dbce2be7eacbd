package com.alledor.eggsmash.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * One side of a game. Id is the player's uid; rematch stays null until the player chooses.
 */
@Parcelize
data class Player(
    var egg: String = "",
    var name: String = "",
    var id: String = "",
    var rematch: Boolean? = null
) : Parcelable
