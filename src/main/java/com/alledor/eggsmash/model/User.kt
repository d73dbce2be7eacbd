package com.alledor.eggsmash.model

/**
 * A stored user record. Every parameter has a default, so there is a no-argument constructor.
 */
data class User(
    var fullName: String = "",
    var deviceToken: String? = "",
    var languageCode: String = "",
    var wins: Int = 0,
    var losses: Int = 0,
    var xp: Int = 0
)
