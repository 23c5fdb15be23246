/*
 * Realm-persisted settings for one category, keyed by name, with notifications and visualization
 * on and a range of interest of 1000 by default; the nested enum lists raw name strings.
 */
package com.velnelio.shelly.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class PreferenceCategory(
    @PrimaryKey
    var name : String = "",
    var notificationsOn : Boolean = true,
    var visualizationOn : Boolean = true,
    var rangeOfInterest : Int = 1000
    ) : RealmObject() {
        enum class Name(val raw: String) {
            COMMUNITY("community"),
            PUBLIC_SECURITY("public_security"),
            ROAD_CONDITIONS("road_conditions"),
            TERRITORIAL_INFO("territorial_info")
        }
}
