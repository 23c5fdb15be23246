/*
 * Three tourism quantity levels, each exposing its string through raw.
 */
package com.velnelio.shelly.models

enum class TourismQuantity(val raw: String) {
    MIN("min"),
    /**
     * raw is "mid", not "medium".
     */
    MEDIUM("mid"),
    MAX("max")
}
