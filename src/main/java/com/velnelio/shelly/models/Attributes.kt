/*
 * Realm-stored attribute pairing a label and display name with a TranslatableValue.
 */
package com.velnelio.shelly.models

import io.realm.RealmObject

open class Attributes(
    var label : String? = null,
    var displayName: String? = null,
    var value: TranslatableValue? = null,
) : RealmObject()
