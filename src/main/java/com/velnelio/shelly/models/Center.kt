package com.velnelio.shelly.models

import android.location.Location
import io.realm.RealmList
import io.realm.RealmObject

open class Center(
    var coordinates: RealmList<Double> = RealmList()
) : RealmObject() {
    // coordinates are stored as [longitude, latitude]
    val location: Location?
        get() {
            val result = Location("")
            // Index 1 holds latitude; a missing or null element makes the whole location null
            // rather than partial.
            result.latitude = coordinates.getOrNull(1) ?: return null
            result.longitude = coordinates.getOrNull(0) ?: return null
            return result
        }
}
