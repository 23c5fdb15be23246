/*
 * Holds app-wide compile-time constants: integer codes, string keys and numeric values shared
 * across the app. Each is a const val, so its value is copied into every place that uses it, and a
 * change only takes effect in code that is recompiled.
 */
package com.velnelio.shelly

/**
 * The Int codes 5000, 5001 and 5005 to 5009 are all distinct, as are 1001 and 1002, so a receiver
 * that compares them can tell each case apart.
 */
const val SIGN_UP = 5008
const val TERMS_AND_PRIVACY = "TERMS_AND_PRIVACY"
const val TERMS_BUTTON = 5009
const val EMAIL_LOGIN = 5005
const val FACEBOOK_LOGIN = 5006
const val ANONYMOUS_LOGIN = 5007
/**
 * Most string keys carry the package name as a prefix, which keeps them apart from the unprefixed
 * keys such as TERMS_AND_PRIVACY and SENDER_CARD.
 */
const val IS_EXPIRED = "com.velnelio.shelly.IS_EXPIRED"
const val NOTIFICATION_EXTRA_ID = "com.velnelio.shelly.NOTIFICATION_EXTRA_ID"
const val NOTIFICATION_SNOOZE = "com.velnelio.shelly.NOTIFICATION_SNOOZE"
const val FB_AUTH_TOKEN = "com.velnelio.shelly.FB_AUTH_TOKEN"
const val SHARED_FB_AUTH_TOKEN = "com.velnelio.shelly.SHARED_FB_AUTH_TOKEN"
const val GEOFENCE_INTENT_SERVICE = "com.velnelio.shelly.GEOFENCE_INTENT_SERVICE"
const val GEOFENCE_NOTIFICATION_TITLE = "com.velnelio.shelly.GEOFENCE_NOTIFICATION_TITLE"
const val HOME_GEOFENCE = "com.velnelio.shelly.HOME_GEOFENCE"
const val PINS_GEOFENCE = "com.velnelio.shelly.PINS_GEOFENCE"
const val PTS_GEOFENCE = "com.velnelio.shelly.PTS_GEOFENCE"
const val SHARED_PREFERENCES_GEOFENCE = "com.velnelio.shelly.SHARED_PREFERENCES_GEOFENCE"
const val DIRECTION_FIRST_PIN_IDS = "com.velnelio.shelly.DIRECTION_FIRST_PIN_IDS"
const val SHARED_PREFERENCES_PINS = "com.velnelio.shelly.SHARED_PREFERENCES_PINS"
const val BROADCAST_JWT_UPDATE = "com.velnelio.shelly.BROADCAST.JWT_UPDATE"
const val EXTRA_JWT = "com.velnelio.shelly.EXTRA.JWT"
const val EXTRA_PIN_CATEGORIES = "com.velnelio.shelly.EXTRA_PIN_CATEGORIES"
const val SHARED_PREF_TERMS_AND_PRIVACY = "SHARED_PREF_TERMS_AND_PRIVACY"
const val SENDER_CARD = "SENDER_CARD"
const val SENDER_BUTTON = "SENDER_BUTTON"
const val SENDER_IMAGE = "SENDER_IMAGE"
const val REQUEST_CAMERA = 1001
const val REQUEST_GALLERY = 1002
const val PIN_UID = "PIN_UID"
const val LAT_LNG_COORDINATES = "com.velnelio.shelly.LAT_LNG_COORDINATES"
const val MAP_CENTER_OFFSET = 0.006
const val PIN_ICON_SIZE: Int = 64
const val EXTRA_TITLE = "com.velnelio.shelly.EXTRA_TITLE"
const val ICON_CODE = "com.velnelio.shelly.ICON_CODE"
const val PIN_TYPE_UID = "com.velnelio.shelly.PIN_TYPE_UID"
const val PIN_TYPE_TITLE = "com.velnelio.shelly.PIN_TYPE_TITLE"
const val PIN_CATEGORY = "com.velnelio.shelly.PIN_CATEGORY"
/**
 * If a key has already been used to store a value, renaming it leaves that value behind under the
 * old name.
 */
const val SHARED_PREFERENCES_GHOST_PIN_SHARED = "com.velnelio.shelly.SHARED_PREFERENCES_GHOST_PIN_SHARED"
const val MIN_GEOFENCE_RADIUS: Float = 100f //meters
const val PREF_PINS_DEFAULT_ICONS_TIMESTAMP = "com.velnelio.shelly.PREF_PINS_DEFAULT_ICONS_TIMESTAMP"
/**
 * The two intervals are equal, so the fastest interval never goes below the regular one.
 */
const val LOCATION_REQUEST_INTERVAL = 5_000L
const val LOCATION_REQUEST_FASTEST_INTERVAL = 5_000L
const val TERMS_ACCEPTED = 5000
const val TERMS_REJECTED = 5001
const val SHARED_TOURIST_FIRST_ACCESS = "SHARED_TOURIST_FIRST_ACCESS"
