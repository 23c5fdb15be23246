/*
 * Realm-stored record of a Long date with orgUid and userUid, all nullable.
 */
package com.velnelio.shelly.models

import io.realm.RealmObject

open class Author(
    var date: Long? = null,
    var orgUid: String? = null,
    var userUid: String? = null
) : RealmObject() {
}
