package com.velnelio.shelly.pinDetail

/**
 * Being file-private, this key can only be used by code in this file.
 */
private const val ARG_TOURIST_MODE = "tourist_mode"
