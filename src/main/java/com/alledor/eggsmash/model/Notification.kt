package com.alledor.eggsmash.model

import com.google.gson.annotations.SerializedName

/**
 * The visible part of a push message; the text goes out as "body", where the push service reads it.
 */
data class Notification(
    val title: String,
    @SerializedName("body") val message: String,
    val image: String
)
