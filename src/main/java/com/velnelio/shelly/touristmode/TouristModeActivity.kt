package com.velnelio.shelly.touristmode

/**
 * These constants are file-private, so only code declared here can read them.
 */
private const val ARG_TOURIST_MODE = "tourist_mode"
private const val PIN_FLAG = "pin_flag"
private const val PIN_UID = "PIN_UID"

private const val SEARCH_THIS_AREA_RADIUS = 4000.0f
private const val DEFAULT_ZOOM_LEVEL = 14.0
