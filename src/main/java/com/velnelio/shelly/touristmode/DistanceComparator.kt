package com.velnelio.shelly.touristmode

import android.location.Location
import com.velnelio.shelly.models.UnifiedPin
import java.util.Comparator

internal class DistanceComparator(private val centerCoordinates: Location) : Comparator<UnifiedPin> {
    override fun compare(pin1: UnifiedPin, pin2: UnifiedPin): Int {
        // Pins without a location sort after those that have one, and equal to each other.
        val pin2Distance = pin2.location?.getLocation()?.distanceTo(centerCoordinates) ?: return if (pin1.location?.getLocation() == null) 0 else -1
        val pin1Distance = pin1.location?.getLocation()?.distanceTo(centerCoordinates) ?: return 1
        // Located pins sort by ascending distance from centerCoordinates, nearest first.
        return when {
            pin1Distance > pin2Distance -> 1
            pin1Distance < pin2Distance -> -1
            else -> 0
        }
    }
}
