/*
 * Realm-persisted preferences holding per-category settings, looked up by name.
 */
package com.velnelio.shelly.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Preferences(
    @PrimaryKey
    var uid : String? = null,
    var categories: RealmList<PreferenceCategory> = RealmList()
) : RealmObject()

fun Preferences.get(name: String) : PreferenceCategory? {
    /**
     * The first name match wins; the result is null when none match.
     */
    return categories.firstOrNull { it.name == name }
}
