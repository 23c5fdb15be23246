/*
 * Realm-persisted definition of one attribute, pairing its label and display name with accepted
 * values.
 */
package com.velnelio.shelly.models

import io.realm.RealmList
import io.realm.RealmObject

/**
 * Defaults give Realm its required no-argument constructor.
 */
open class RequiredAttributes(
    var label: String? = null,
    var acceptedValues: RealmList<TranslatableValue> = RealmList(),
    var displayName: String? = null
) : RealmObject()
