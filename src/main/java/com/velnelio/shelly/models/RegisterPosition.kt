/*
 * Mutable holder for a device position report: coordinates, speed, altitude and source, plus
 * device, OS and app details, with every field nullable and defaulting to null.
 */
package com.velnelio.shelly.models

data class RegisterPosition(
        var uid: String? = null,
        var os: String? = null,
        var lat: Double? = null,
        var lng: Double? = null,
        var model: String? = null,
        var brand: String? = null,
        var speed: Float? = null,
        var source: String? = null,
        var altitude: Double? = null,
        var appVersion: String? = null,
        var appDeviceUid: String? = null
    )
