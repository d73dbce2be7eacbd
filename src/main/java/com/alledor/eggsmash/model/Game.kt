/*
 * Host and guest players, three matches and an optional rematchID; every field has a default.
 */
package com.alledor.eggsmash.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Game(
    var host: Player = Player(),
    var guest: Player = Player(),
    var firstMatch: Match = Match(),
    var secondMatch: Match = Match(),
    var thirdMatch: Match = Match(),
    var rematchID: String? = null
) : Parcelable
