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
            // Index 1 holds latitude; a null element makes the whole location null rather than
            // partial.
            result.latitude = coordinates[1] ?: return null
            result.longitude = coordinates[0] ?: return null
            return result
        }
}
