/*
 * Immutable data class wrapping one non-null token string, compared by value.
 */
package com.velnelio.shelly.models

data class AuthRequest(
    val token: String
)
