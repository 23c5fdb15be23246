package com.velnelio.shelly.client

/**
 * Private, so this name is visible only within Authenticator.kt.
 */
private const val SHELLY_KEYS = "SHELLY_KEYS"
