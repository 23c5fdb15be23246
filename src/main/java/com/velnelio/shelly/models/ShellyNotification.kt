/*
 * Realm-stored notification identified by uid, carrying author, title, date and icon.
 */
package com.velnelio.shelly.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * visualized starts false and action defaults to "report" until set.
 */
open class ShellyNotification(
    @PrimaryKey var uid: String = "",
    var createdBy: Author? = null,
    var title: String? = null,
    var date: Long = 0L,
    var iconCode: String? = null,
    var visualized: Boolean = false,
    var action: String = "report"
) : RealmObject()
