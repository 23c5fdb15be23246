/*
 * Looks up at most 8 addresses for the typed text, and yields null while the activity has no
 * geocoder.
 */
package com.velnelio.shelly.touristmode

import android.location.Address
import java.util.concurrent.Callable

internal class GeocodeCallable(private val watcher: ContentSetupTextWatcher, private val text: CharSequence) :
    Callable<MutableList<Address>?> {
    override fun call(): MutableList<Address>? =
        watcher.activity.geocoder?.getFromLocationName(text.toString(), 8)
}
