package com.velnelio.shelly.pinDetail

/**
 * Bundle key for the tourist-mode flag, visible only in this file.
 */
private const val ARG_TOURIST_MODE = "tourist_mode"
