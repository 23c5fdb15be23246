/*
 * Location sample with nullable coordinates, altitude and speed, plus non-null device, OS, source
 * and app identity strings.
 */
package com.velnelio.shelly.models

data class LogPosition(
    val lat: Double?,
    val lng: Double?,
    val altitude: Double?,
    val speed: Double?,
    val uid: String,
    val os: String,
    val source: String,
    val brand: String,
    val model: String,
    val appVersion: String,
    val appDeviceUid: String
)
