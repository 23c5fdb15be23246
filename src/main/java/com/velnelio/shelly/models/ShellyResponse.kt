/*
 * Generic wrapper pairing a payload of type T with status code.
 */
package com.velnelio.shelly.models

/**
 * message and error may be null.
 */
data class ShellyResponse<T>(
    var data: T,
    var statusCode: Int,
    var message: String?,
    var error: String?
)
