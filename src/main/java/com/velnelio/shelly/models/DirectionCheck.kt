package com.velnelio.shelly.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 *@DirectionCheck Direction check stored in Realm
 *@ uid, first and last pins, next code and expiration
 */
open class DirectionCheck() : RealmObject() {

    @PrimaryKey
    var uid: String = ""
    var firstPin: Pin? = null
    var lastPin: Pin? = null
    var nextCode: String = ""
    var expiration: Long = 0

    /**
     * Realm needs the empty primary constructor; this one runs it first and then overwrites each
     * field, with the same defaults.
     */
    constructor(uid: String = "",
                firstPin: Pin? = null,
                lastPin: Pin? = null,
                nextCode: String = "",
                expiration: Long = 0
    ) : this() {
        this.uid = uid
        this.firstPin = firstPin
        this.lastPin = lastPin
        this.nextCode = nextCode
        this.expiration = expiration
    }


}
