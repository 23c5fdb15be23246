@file:JvmName("ShellyFetchServiceKt")

package com.velnelio.shelly.services

/**
 * Same action string that onHandleIntent in ShellyFetchService matches.
 */
private const val ACTION_PIN_TYPE = "com.velnelio.shelly.services.action.FETCH_PIN_TYPE"
