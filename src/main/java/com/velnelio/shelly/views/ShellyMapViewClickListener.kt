/*
 * Single callback passing the uid string of a clicked marker.
 */
package com.velnelio.shelly.views

interface ShellyMapViewClickListener {

    fun onMarkerClick(uid: String)

}
