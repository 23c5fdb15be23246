/*
 * Realm-stored pairing of a label with its display name.
 */
package com.velnelio.shelly.models

import io.realm.RealmObject

/**
 * Element type of RequiredAttributes.acceptedValues.
 */
open class TranslatableValue(
    var label: String? = null,
    var displayName: String? = null
) : RealmObject() {
}
