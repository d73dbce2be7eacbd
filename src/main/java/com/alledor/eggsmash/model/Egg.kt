/*
 * Egg record with owner, wins, XP and a competing flag; @Parcelize makes it Parcelable for
 * Bundles.
 */
package com.alledor.eggsmash.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Egg(
    var image: String = "",
    var ownerID: String = "",
    var ownerName: String = "",
    var previousOwner: String = "",
    var wins: Int = 0,
    var competing: Boolean = false,
    var xp: Int = 0
) : Parcelable
