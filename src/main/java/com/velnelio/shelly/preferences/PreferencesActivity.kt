/*
 * Lets the signed-in user set a radius of interest for each of three categories using sliders,
 * then saves the result to the server. onCreate loads the user's Preferences from Realm by uid and
 * closes the screen if there is none. The sliders start at the stored radii. While they move, they
 * draw a circle of that radius on a map centred on the device's location, once a location is
 * known. Releasing a slider writes the rounded radius and the on/off flags into the in-memory
 * preferences. Back or the check icon sends them through Client.preferencesService, stores the
 * reply in Realm and closes; the close menu item leaves without sending.
 */
package com.velnelio.shelly.preferences

import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.mapbox.mapboxsdk.geometry.LatLng
import com.ramotion.fluidslider.FluidSlider
import com.velnelio.shelly.R
import com.velnelio.shelly.client.Client
import com.velnelio.shelly.dismissLoading
import com.velnelio.shelly.latLng
import com.velnelio.shelly.log
import com.velnelio.shelly.models.PreferenceCategory
import com.velnelio.shelly.models.Preferences
import com.velnelio.shelly.models.ShellyResponse
import com.velnelio.shelly.models.get
import com.velnelio.shelly.repositories.UserRepository
import com.velnelio.shelly.showError
import com.velnelio.shelly.showLoading
import com.velnelio.shelly.updateCurrentLocation
import com.velnelio.shelly.views.ShellyMapView
import com.velnelio.shelly.views.ShellyMapViewLoadListener
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_preferences.*
import kotlin.math.max

/**
 * Below SLIDER_MIN_VALUE a category counts as off. Slider positions run from 0 to 1 and are scaled
 * by the maximum for their slider: 5000 for road conditions and 3000 for the other two.
 */
const val SLIDER_MIN_VALUE = 100.0f
const val SLIDER_MAX_VALUE = 3000.0f
const val ROAD_SLIDER_MAX_VALUE = 5000.0f

class PreferencesActivity : AppCompatActivity(), ShellyMapViewLoadListener {

    /**
     * Set in onCreate from Realm. Slider edits change this object in place, and it is the object
     * updatePreferences sends.
     */
    private var preferences: Preferences? = null
    /**
     * Id under which the single radius circle is added to and removed from the map.
     */
    private val circleName: String = "preferencesCircle"
    /**
     * Null until a location arrives; updateCircle draws nothing while it is null.
     */
    private var lastLocation: LatLng? = null
    /**
     * Green is only the default; contentSetup replaces it with the app's circle color.
     */
    private var circleColor: Int = Color.GREEN

    /**
     * Holds the current preferences upload. updatePreferences uses it to decide whether to start
     * another upload, and onDestroy disposes it.
     */
    private var disposable: Disposable? = null

    private val locationUpdateCallbacks: LocationUpdateCallbacks = LocationUpdateCallbacks()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preferences)

        // Without a signed-in uid, or without a stored Preferences row for it, the screen closes
        // at once; return skips the toolbar, map and slider setup.
        UserRepository.currentUid?.let { uid ->
            val queriedPreferences = Preferences().queryFirst { equalTo("uid", uid) }
            if (queriedPreferences != null) {
                preferences = queriedPreferences
            } else {
                ActivityCompat.finishAfterTransition(this)
                return
            }
        } ?: run {
            ActivityCompat.finishAfterTransition(this)
            return
        }

        setSupportActionBar(preferences_toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The up button shows a check mark and saves instead of only navigating up; see
        // onOptionsItemSelected.
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_check_all)
        supportActionBar?.title = ""


        // MapView needs the activity lifecycle forwarded to it, which the overrides below do. The
        // load listener starts the location request in onMapLoaded.
        mapView.onCreate(savedInstanceState)
        mapView.loadListener = this

        // These end labels match the maximum values the slider positions are scaled by.
        communitySlider.setEndText("3000")
        cityInfoSlider.setEndText("3000")
        roadConditionsSlider.setEndText("5000")

        contentSetup()
    }

    /**
     * Called through the loadListener set in onCreate.
     */
    override fun onMapLoaded() {
        // Location is requested only after the map has loaded so the camera can be moved.
        // maximumAge 1800000 ms is 30 minutes.
        updateCurrentLocation(
            intent = this.intent,
            success = ::onLocationSuccess,
            error = ::onLocationFailure,
            maximumAge = 1800000L
        )
    }

    private fun onLocationSuccess(location: Location?) {
        // Fixes that arrive while the screen is not resumed are dropped, and lastLocation stays
        // unchanged.
        if (this@PreferencesActivity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            location?.let {
                location.latLng?.let {
                    lastLocation = it
                    mapView.updateCamera(
                        coordinates = location.latLng, zoom = 11.0
                    )
                }
            }
        }
    }

    /**
     * Without a location the screen stays usable; only the circle is not drawn.
     */
    private fun onLocationFailure(error: Throwable? = null) {
        dismissLoading()
        error?.let { log(it) }
        AlertDialog.Builder(this)
            .setMessage(R.string.location_fetch_failure)
                .setCancelable(false)
                .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    /**
     * The upload is disposed first so its result callbacks are not delivered to a destroyed
     * activity.
     */
    override fun onDestroy() {
        disposable?.dispose()
        mapView.onDestroy()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onStop() {
        mapView.onStop()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        mapView.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_cancel, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Home, shown as a check, saves and closes only after the server accepts. action_close
        // closes without saving.
        if (item?.itemId == android.R.id.home) {
            updatePreferences(preferences)
            return true
        }

        if (item?.itemId == R.id.action_close) {
            ActivityCompat.finishAfterTransition(this)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * super is not called, so back saves first and the screen closes only after a successful
     * upload.
     */
    override fun onBackPressed() {
        updatePreferences(preferences)
    }

    private fun contentSetup() {
        communitySlider.setupSlider()
        cityInfoSlider.setupSlider()
        roadConditionsSlider.setupSlider()

        circleColor = ContextCompat.getColor(this, R.color.shelly_circle_color)

        // Converts a stored radius to a slider fraction: 1500 m on community gives 0.5. A missing
        // category gives 0.
        communitySlider.position = (
                preferences?.get(PreferenceCategory.Name.COMMUNITY.raw)
                    ?.rangeOfInterest ?: 0) / SLIDER_MAX_VALUE

        cityInfoSlider.position = (
                preferences?.get(PreferenceCategory.Name.TERRITORIAL_INFO.raw)
                    ?.rangeOfInterest ?: 0) / SLIDER_MAX_VALUE

        roadConditionsSlider.position = (
                preferences?.get(PreferenceCategory.Name.ROAD_CONDITIONS.raw)
                    ?.rangeOfInterest ?: 0) / ROAD_SLIDER_MAX_VALUE
    }

    /**
     * Passes the slider itself to the handlers below, so one set of handlers serves all three
     * sliders by id.
     */
    private fun FluidSlider.setupSlider() {
        beginTrackingListener = { onSliderChangeStart(this) }
        endTrackingListener = { onSliderChangeEnd(this) }
        positionListener = { onSliderPositionChange(this, it) }
    }

    private fun onSliderChangeEnd(slider: FluidSlider) {
        // Slider ids other than these three are ignored.
        val preferenceName = when (slider.id) {
            R.id.communitySlider -> PreferenceCategory.Name.COMMUNITY
            R.id.cityInfoSlider -> PreferenceCategory.Name.TERRITORIAL_INFO
            R.id.roadConditionsSlider -> PreferenceCategory.Name.ROAD_CONDITIONS
            else -> return
        }
        val position = slider.position * when (slider.id) {
            R.id.roadConditionsSlider -> ROAD_SLIDER_MAX_VALUE
            else -> SLIDER_MAX_VALUE
        }

        // Below 100 m the category is stored as 0. Otherwise the radius is rounded down to a
        // multiple of 10: position 0.4115 on community gives 1234.5 m, toInt gives 1234, and 1230
        // is stored.
        if (position < SLIDER_MIN_VALUE) {
            preferences?.get(preferenceName.raw)?.rangeOfInterest = 0
        } else {
            preferences?.get(preferenceName.raw)?.rangeOfInterest =
                    (max(SLIDER_MIN_VALUE, position)).toInt() / 10 * 10
        }

        // Notifications and visualization go on above 100 whole metres, as the bubble and the
        // circle do.
        preferences?.get(preferenceName.raw)?.notificationsOn = position.toInt() > 100
        preferences?.get(preferenceName.raw)?.visualizationOn = position.toInt() > 100


        // The circle is redrawn at the released radius, or removed at 100 m and below.
        updateCircle(position)
    }

    /**
     * Shows the circle at the slider's current radius as soon as tracking begins.
     */
    private fun onSliderChangeStart(slider: FluidSlider) {
        val position = slider.position * when (slider.id) {
            R.id.roadConditionsSlider -> ROAD_SLIDER_MAX_VALUE
            else -> SLIDER_MAX_VALUE
        }
        updateCircle(position)
    }

    private fun onSliderPositionChange(slider: FluidSlider, value: Float) {
        val position =
            (slider.position * when (slider.id) {
                R.id.roadConditionsSlider -> ROAD_SLIDER_MAX_VALUE
                else -> SLIDER_MAX_VALUE
            }).toInt()

        // The bubble shows the whole metres with the last digit replaced by 0, so 1234 shows as
        // 1230, matching the rounding stored on release. At 100 or below it shows OFF.
        if (position > SLIDER_MIN_VALUE) {
            slider.bubbleText = "$position".dropLast(1) + "0"
        } else {
            slider.bubbleText = "OFF"
        }
    }

    /**
     * Radius is in metres. At 100 or below the circle is removed; otherwise circlesList is
     * replaced by a list holding only this circle, so at most one circle is shown.
     */
    private fun updateCircle(radius: Float) {
        lastLocation?.let {
            if (radius.toInt() <= SLIDER_MIN_VALUE) {
                mapView.removeCircle(circleName)
            } else {
                mapView.circlesList =
                    listOf(
                        ShellyMapView.Circle(
                            id = circleName,
                            coordinates = it,
                            radius = radius,
                            color = circleColor)
                    )
            }
        }
    }

    private fun updatePreferences(preferences: Preferences?) {
        preferences?.let {
            // Starts an upload only when no subscription is held or the held one reports disposed.
            // Taps made while the subscription is still active do not send again.
            if (disposable?.isDisposed != false) {
                showLoading()
                disposable =
                    Client.preferencesService.updatePreferences(preferences)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            ::onPreferencesUpdateSuccess,
                            ::onPreferencesUpdateFailure)
            }
        }
    }

    /**
     * The reply data is written to Realm so the local copy matches the server before the screen
     * closes.
     */
    private fun onPreferencesUpdateSuccess(response: ShellyResponse<Preferences>) {
        dismissLoading()
        response.data?.createOrUpdate()
        ActivityCompat.finishAfterTransition(this)
    }

    /**
     * The screen stays open with the edits intact, so the user can try again.
     */
    private fun onPreferencesUpdateFailure(error: Throwable? = null) {
        dismissLoading()
        error?.let { log(it) }
        showError(
            label = getString(R.string.preferences_update_error_message)
        )
    }

    /**
     * Each location result updates lastLocation and recentres the map at zoom 11. Unlike
     * onLocationSuccess, it does not check the lifecycle state.
     */
    inner class LocationUpdateCallbacks: LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            result.lastLocation.let {
                lastLocation = it.latLng
                mapView.updateCamera(lastLocation, 11.0)
            }
        }
    }
}
