/*
 * Stores a Realm-persisted result with an integer id: the pins found within an integer radius
 * around a center.
 */
package com.velnelio.shelly.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class PTSResponse (
        @PrimaryKey
        var id: Int = 0,
        var center: Center? = null,
        var radius: Int = 0,
        var entities: RealmList<Pin> = RealmList()
): RealmObject()
