/*
 * Realm-stored menu result keyed by id, holding top-level items, a radius, an expiry value and an
 * optional center.
 */
package com.velnelio.shelly.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class MenuResponse(
    @PrimaryKey var id: Int = 0,
    var menu: RealmList<MenuItem> = RealmList<MenuItem>(),
    var radius: Int = 0,
    var expiresAt: Long = 0L,
    var center: Center? = null
): RealmObject()
