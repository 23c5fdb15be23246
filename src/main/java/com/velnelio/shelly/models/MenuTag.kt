/*
 * Menu tag constants, each keeping its lowercase string form in raw.
 */
package com.velnelio.shelly.models

enum class MenuTag(val raw: String) {
    UTILITY("utility"),
    REPORT("report"),
    BOOKING("booking")
}
