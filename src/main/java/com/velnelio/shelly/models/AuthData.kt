/*
 * Mutable data class holding a token, its refresh token and an optional type.
 */
package com.velnelio.shelly.models

data class AuthData(
    var token: String,
    var refreshToken: String,
    var type: String?
)
