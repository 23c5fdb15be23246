/*
 * Single callback receiving a zoom level and LatLng through onMapMove.
 */
package com.velnelio.shelly.views

import com.mapbox.mapboxsdk.geometry.LatLng

interface ShellyMapViewListener {

    fun onMapMove(zoom: Double, coordinates: LatLng)

}
