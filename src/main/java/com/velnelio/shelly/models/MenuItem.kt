/*
 * Realm-persisted menu node keyed by tag, forming a tree because children holds further MenuItem
 * objects.
 */
package com.velnelio.shelly.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Every parameter has a default, so Realm gets the no-argument constructor it needs; open allows
 * its proxy subclass.
 */
open class MenuItem(
    @PrimaryKey var tag: String = "",
    var bgIconPath: String? = null,
    var titleLocale: String? = null,
    var iconPath: String? = null,
    var iconLabelLocale: String? = null,
    var infoBadgeLocale: String? = null,
    var typeUid: String? = null,
    var categories: RealmList<String> = RealmList<String>(),
    var children: RealmList<MenuItem> = RealmList<MenuItem>(), // recursive type
    var isDisabled: Boolean = false,
    var url: String? = null,
) : RealmObject()
