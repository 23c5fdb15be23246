package com.velnelio.shelly.models

import io.realm.RealmList
import io.realm.RealmObject

/**
 *@Location Location stored in Realm
 *@ Has a List<Double> for coordinates [longitude, latitude]
 *@ Can be converted to android.location.Location
 */
open class Location() : RealmObject(){
    var type: String = ""
    var coordinates: RealmList<Double> = RealmList()

    constructor(type: String = "", coordinates: RealmList<Double> = RealmList()): this() {
        this.type = type
        this.coordinates = coordinates
    }

    fun getLocation(): android.location.Location? {
        val location = android.location.Location("")
        // Coordinates are [longitude, latitude], so index 1 is latitude; a null entry returns
        // null, while a list shorter than two throws.
        coordinates[1]?.let { location.latitude = it } ?: return null
        coordinates[0]?.let { location.longitude = it } ?: return null
        return location
    }

}
