/*
 * Single no-argument callback, onMapLoaded, for implementers to receive.
 */
package com.velnelio.shelly.views

interface ShellyMapViewLoadListener {

    fun onMapLoaded()

}
