package com.velnelio.shelly.preferences

/**
 * Road slider allows a higher upper bound than other sliders.
 */
const val SLIDER_MIN_VALUE = 100.0f
const val SLIDER_MAX_VALUE = 3000.0f
const val ROAD_SLIDER_MAX_VALUE = 5000.0f
