/*
 * Realm-stored attachment pairing a name and description with its b64FileData string.
 */
package com.velnelio.shelly.models

import io.realm.RealmObject

open class Attachments(
    var name: String? = null,
    var description: String? = null,
    var b64FileData: String? = null
): RealmObject() {
}
