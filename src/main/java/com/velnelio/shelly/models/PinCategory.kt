/*
 * Maps pin categories to snake_case raw strings.
 */
package com.velnelio.shelly.models

enum class PinCategory(val raw: String) {
    TOURISM("tourism"),
    FUEL_PRICES("fuel_prices"),
    /**
     * Unlike the other categories, this raw value is not just the lowercased constant name.
     */
    GHOST_PIN("directional_ghost_pin"),
    COMMUNITY("community"),
    PUBLIC_SECURITY("public_security"),
    DUTY_PHARMACIES("duty_pharmacies"),
    ROAD_CONDITIONS("road_conditions"),
    TERRITORIAL_INFO("territorial_info"),
    SHELLY_PARTNER("shelly_partner")
}
