/*
 * Immutable data holder carrying a single refresh token string.
 */
package com.velnelio.shelly.models

data class RefreshRequest (
    val refreshToken : String
)
