package com.velnelio.shelly.manager

/** Channel IDs **/
const val SHELLY_CHANNEL_ID = "com.velnelio.shelly.SHELLY_CHANNEL_ID"
/**
 * Each ID is its own notification channel, so users can configure each one separately.
 */
const val SHELLY_HIGHWAYS_CHANNEL_SHORT = "com.velnelio.shelly.SHELLY_HIGHWAYS_CHANNEL_SHORT"
const val SHELLY_HIGHWAYS_CHANNEL_MEDIUM = "com.velnelio.shelly.SHELLY_HIGHWAYS_CHANNEL_MEDIUM"
const val SHELLY_HIGHWAYS_CHANNEL_LONG = "com.velnelio.shelly.SHELLY_HIGHWAYS_CHANNEL_LONG"
