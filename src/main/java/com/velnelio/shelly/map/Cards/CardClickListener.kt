/*
 * The host of a card fragment receives taps through this interface, with the pin's uid and the
 * sender.
 */
package com.velnelio.shelly.map.Cards

interface CardClickListener {
    fun onPinCardClick(unifiedPinUid: String, sender: String)
}
