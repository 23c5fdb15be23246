package com.velnelio.shelly.map

/**
 * These keys are private to this file, so only code declared here can use them.
 */
private const val ARG_TOURIST_MODE = "tourist_mode"

/** Arguments */
private const val PIN_UID = "PIN_UID"
private const val PIN_FLAG = "pin_flag"
