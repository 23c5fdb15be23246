package com.velnelio.shelly

/**
 * Intent extra key. The package prefix keeps it distinct from other apps' extras.
 */
const val EXTRA_ONBOARDING = "com.velnelio.shelly.EXTRA.ONBOARDING"
