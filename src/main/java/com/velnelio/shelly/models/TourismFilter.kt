/*
 * Tourism categories, each exposing its lowercase string through raw.
 */
package com.velnelio.shelly.models

enum class TourismFilter(val raw: String) {
    /**
     * raw matches the lowercase constant name.
     */
    RESTAURANTS("restaurants"),
    HOTELS("hotels")
}
