/*
 * Defines a Realm-persisted map pin, keyed by a random UUID string, with optional timing,
 * location, speed, attachment and notification data. Its checks compare type and the
 * activeStart/activeEnd millisecond window with the current clock, so their results can change
 * between calls on the same pin.
 */
package com.velnelio.shelly.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class Pin(
        @PrimaryKey
        var uid: String = UUID.randomUUID().toString(),
        var iconCode: String? = null,
        var activeEnd: Long? = null,
        var imageUrl: String? = null,
        var type: PinType? = null,
        var activeStart: Long? = null,
        var location: Location? = null,
        var description: String? = null,
        var createdBy: Author? = null,
        var notificationRadius: Int? = null,
        var attachments: RealmList<Attachments>? = null,
        var directions: RealmList<Pin>? = null,
        var minSpeed: Double? = null,
        var maxSpeed: Double? = null,
        var checkCode: String? = null,
        var feedback: Boolean? = null,
        var notificationCode: String? = null,
        var expiresAt: Long? = null,
        var geofenceRad: Int? = null
) : RealmObject(){
    /**
     * Any pin whose type is null counts as a ghost.
     */
    fun isGhost(): Boolean {
        return type == null
    }

    /**
     * A null bound leaves that side open, and both bounds are inclusive, so activeEnd equal to now
     * still counts as active.
     */
    fun isActive(): Boolean {
        return (activeEnd == null || activeEnd!! >= System.currentTimeMillis())
                && (activeStart == null || activeStart!! <= System.currentTimeMillis())
    }

    /**
     * Only a set activeEnd that has already passed makes a pin expired; a future activeStart makes
     * it inactive but not expired.
     */
    fun isExpired(): Boolean {
        return (activeEnd != null && activeEnd!! < System.currentTimeMillis())
    }
}
