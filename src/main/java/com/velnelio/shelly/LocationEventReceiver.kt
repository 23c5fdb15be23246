/*
 * Decides, for each device position, whether to notify the user about nearby pins or to fetch the
 * PTS area around that position, and refreshes the JWT when a background HTTP event arrives.
 * Positions come from three sources: headless events delivered to onHeadlessTask, the one-shot
 * request in checkLocation, and the foreground callback that MainActivity registers. All three go
 * through onLocationUpdate. That method reads the cached PTSResponse, Preferences, Pin and
 * ShellyNotification rows from Realm and posts each matching Pin on the default EventBus. The
 * companion keeps the last position and the time of the last token refresh.
 */
package com.velnelio.shelly

import android.content.Context
import android.location.Location
import android.util.Log
import com.velnelio.shelly.client.Authenticator
import com.velnelio.shelly.models.PTSResponse
import com.velnelio.shelly.models.Pin
import com.velnelio.shelly.models.Preferences
import com.velnelio.shelly.models.ShellyNotification
import com.velnelio.shelly.repositories.PTSRepository
import com.velnelio.shelly.repositories.UserRepository
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback
import com.dorbefen.locationmanager.event.HeadlessEvent
import com.dorbefen.locationmanager.location.TSCurrentPositionRequest
import com.dorbefen.locationmanager.location.TSLocation
import com.dorbefen.locationmanager.logger.TSLog
import com.vicpin.krealmextensions.queryAll
import com.vicpin.krealmextensions.queryFirst
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LocationEventReceiver {

    /**
     * Receives events from the background geolocation library while no UI may be running; MAIN
     * thread mode runs this handler on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onHeadlessTask(event: HeadlessEvent) {
        Log.i(TAG, "onHeadlessTask: $event")
        val name = event.name
        TSLog.logger.debug("\uD83D\uDC80  event: ${event.name}")
        TSLog.logger.debug("- event: ${event.event}")

        if (name == BackgroundGeolocation.EVENT_LOCATION) {
            // Location and motion-change events both go through onLocationUpdate.
            event.locationEvent?.let {
                onLocationUpdate(it)
            }
        }
        else if (name ==  BackgroundGeolocation.EVENT_MOTIONCHANGE) {
            event.motionChangeEvent.location?.let {
                onLocationUpdate(it)
            }
        }
        else if (name == BackgroundGeolocation.EVENT_HTTP) {
            // Example: the token expires in 1000 s, so 1000 - 1800 < 0; the refresh runs only if
            // the last one was more than 60000 ms ago.
            val time = System.currentTimeMillis()
            //refresh JWT token thirty minutes before expiration, at most once a minute
            if ((UserRepository.jwtExpiration - time / 1000 - 30 * 60L < 0) && ((time - lastJwtRefresh) - 60 * 1000L > 0)) {
                // The timestamp is stored before the refresh starts, so a failed refresh still
                // blocks retries for a minute.
                lastJwtRefresh = time
                Authenticator.listener = null
                Authenticator.refreshToken(UserRepository.refreshToken)
            }
        }
    }

    companion object {
        private const val TAG = "LocationEventReceiver"
        /**
         * Last position seen by onLocationUpdate; only this companion can set it.
         */
        var lastLocation : Location? = null
            private set
        /**
         * Milliseconds since the epoch. Starting at 0 lets the first check pass.
         */
        private var lastJwtRefresh : Long = 0

        fun checkLocation(context: Context) {
            // No intent is passed because this runs outside an activity.
            val bgGeo = BackgroundGeolocation.getInstance(context.applicationContext, null)
            bgGeo.getCurrentPosition(
                TSCurrentPositionRequest.Builder(context)
                    .setSamples(1) // Only need 1 sample
                    .setMaximumAge(1800000) // 1800000 msec or 30 minute.
                    .setCallback(object: TSLocationCallback {
                        override fun onLocation(location: TSLocation) {
                            onLocationUpdate(location)
                        }

                        override fun onError(errorCode: Int) {
                            log(Exception("TSCurrentPositionRequest error: $errorCode"))
                        }
                    }).build()
            );
        }

        fun onLocationUpdate(location: TSLocation) {
            Log.i(TAG, "onLocationUpdate: ${location.toJson()}")
            location.location?.apply {
                lastLocation = this
                // With no cached PTS, or a position outside its radius, the PTS for this position
                // is fetched instead of checking pins.
                PTSResponse().queryFirst()?.also {
                    // compareTo returns -1 only when the distance is strictly less than the PTS
                    // radius.
                    if (it.center?.location?.distanceTo(this)?.compareTo(it.radius) == -1) {
                        //User is within the PTS bounds: notify about nearby pins
                        Preferences().queryFirst()?.categories?.groupBy { it.name }?.mapValues {
                            it.value.first().rangeOfInterest.toFloat()
                        }?.let {
                            // A pin is kept only if it is active and no ShellyNotification with
                            // its uid exists yet, so a pin is not announced twice.
                            Pin().queryAll().filter { pin ->
                                if (ShellyNotification().queryFirst { equalTo("uid", pin.uid) } == null
                                        && pin.isActive()) {
                                    //the category range only counts above 100
                                    val range = pin.type?.category?.let { category -> it[category] }
                                        ?.takeIf { rng -> rng > MIN_GEOFENCE_RADIUS }
                                    //the pin's own notification radius only counts together with a category range
                                    val radius = pin.notificationRadius?.takeIf { rad -> rad >= 0 && range != null }?.toFloat()
                                        ?: pin.geofenceRad?.takeIf { r -> r > 0 }?.toFloat()
                                        ?: range
                                    // Radius order: notificationRadius if it is at least 0 and a
                                    // category range passed MIN_GEOFENCE_RADIUS, else a positive
                                    // geofenceRad, else that range. Example: range 150 passes and
                                    // notificationRadius is 50, so 50 is used. If no range passes
                                    // and geofenceRad is 0, radius is null and the pin is skipped.
                                    radius != null && pin.location?.getLocation()?.let { pinLocation ->
                                        pinLocation.distanceTo(this) < radius
                                    } == true
                                } else {
                                    false
                                }
                            }.forEach {
                                //notify about the pin
                                EventBus.getDefault().post(it)
                            }
                        }
                    }
                    else {
                        updatePTS(location)
                    }
                } ?: updatePTS(location) //user isn't associated with a PTS.   verify if there are any near
            }
        }

        /*
        * Fetches the PTS around the given location
        */
        private fun updatePTS(location: TSLocation) {
            // Nothing is returned here; the fetched PTS becomes the cached row read on later
            // updates.
            PTSRepository.ptsFetch(location.location.latitude, location.location.longitude)
        }
    }
}
