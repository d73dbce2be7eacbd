package com.alledor.eggsmash.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Seconds each side took for its taps. 0.0 means that side has not reported yet.
 */
@Parcelize
data class Match(
    var hostTime: Double = 0.0,
    var guestTime: Double = 0.0
) : Parcelable
