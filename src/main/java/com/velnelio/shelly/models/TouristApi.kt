/*
 * Tourist action identifiers, each exposing its snake_case string through raw for callers.
 */
package com.velnelio.shelly.models

enum class TouristApi(val raw: String) {
    REFRESH_UNIFIED_PINS_FOR_QUANTITY("refresh_unified_pins_for_quantity"),
    FILTER_FOR_ACTIVITY("filter_for_activity"),
    FILTER_FOR_TOURISM_TYPE("filter_for_tourism_type")
}
