/*
 * Realm-persisted pin type keyed by a random UUID string, with an extension property mapping its
 * stored category string to and from PinCategory through each entry's raw value.
 */
package com.velnelio.shelly.models

import com.velnelio.shelly.log
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class PinType(
    @PrimaryKey
    var uid: String = UUID.randomUUID().toString(),
    var name: String? = null,
    var displayName: String? = null,
    var category: String? = null,
    var requiresPicture: Boolean? = false,
    var requiredAttributes: RealmList<RequiredAttributes>? = null
) : RealmObject()

var PinType.categoryEnum: PinCategory?
    get() {
        // An unknown category string is logged and treated as no category
        return category?.let {
            try {
                // A missing match becomes a thrown exception so it reaches the same log call
                // below.
                PinCategory.values().firstOrNull { c -> c.raw == it } ?: throw IllegalArgumentException(it)
            } catch (e: IllegalArgumentException) {
                e.log()
                null
            }
        }
    }
    set(value) {
        category = value?.raw
    }
