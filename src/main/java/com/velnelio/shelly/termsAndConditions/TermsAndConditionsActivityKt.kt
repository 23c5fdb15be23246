package com.velnelio.shelly.termsAndConditions

/**
 * Both results always carry false under this key.
 */
const val SHOW_LOADING = "SHOW_LOADING"
/**
 * Boolean extra; when absent, the agree flow is shown.
 */
const val HIDE_CHECK_BUTTONS = "HIDE_CHECK_BUTTONS"
