/*
 * Lists pin card flags, where each raw string equals its constant name.
 */
package com.velnelio.shelly.models

enum class PinCardFlags(val raw: String) {
    hasInfo("hasInfo"),
    hasLinks("hasLinks"),
    hasOffers("hasOffers"),
    hasContacts("hasContacts"),
    hasAttachments("hasAttachments"),
    hasOpeningHours("hasOpeningHours")
}
