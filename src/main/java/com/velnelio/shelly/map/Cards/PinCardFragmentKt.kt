@file:JvmName("PinCardFragmentKt")

package com.velnelio.shelly.map.Cards

// Argument keys
internal const val ARG_TITLE = "title"
/**
 * Read with getLong, so a missing value becomes 0 and hides the date.
 */
internal const val ARG_ACTIVE_START = "active_start"
internal const val ARG_CONTENT = "content"
internal const val ARG_IMAGE_URL = "image_url"
internal const val ARG_PIN_UID = "pin_uid"
internal const val ARG_ICON_FLAGS = "icon_flags"

internal const val ARG_TOURIST_MODE = "tourist_mode"

internal const val ARG_IS_OFFICIAL = "arg_is_official"
