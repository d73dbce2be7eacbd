/*
 * Friend record with name, win and loss counts; fullName and id may be null.
 */
package com.alledor.eggsmash.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Friend(
    var fullName: String? = "",
    var losses: Int = 0,
    var wins: Int = 0,
    var id: String? = null
) : Parcelable
