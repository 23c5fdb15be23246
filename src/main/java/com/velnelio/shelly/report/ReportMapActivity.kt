/*
 * Lets the user pick a report location on a map close to their current position and hands it to
 * ReportDescriptionActivity. onCreate reads the pin type extras, starts a fetch of that pin type,
 * loads its icon and attaches the map listeners. onMapLoaded locks zoom and tilt and asks for
 * location permission. Location fixes set lastLocation, which draws the allowed area. Map moves
 * inside that area set selectedCoordinates, which places the marker and enables Next. Location
 * updates are removed in onPause and requested again in onResume once permission is granted.
 */
package com.velnelio.shelly.report

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.mapbox.mapboxsdk.geometry.LatLng
import com.tbruyelle.rxpermissions2.RxPermissions
import com.velnelio.shelly.ICON_CODE
import com.velnelio.shelly.LAT_LNG_COORDINATES
import com.velnelio.shelly.PIN_TYPE_TITLE
import com.velnelio.shelly.PIN_TYPE_UID
import com.velnelio.shelly.R
import com.velnelio.shelly.latLng
import com.velnelio.shelly.manager.PinIconsManager
import com.velnelio.shelly.services.ShellyFetchService
import com.velnelio.shelly.start
import com.velnelio.shelly.toast
import com.velnelio.shelly.views.ShellyMapView
import com.velnelio.shelly.views.ShellyMapViewListener
import com.velnelio.shelly.views.ShellyMapViewLoadListener
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_report_map.*

private const val MAX_RADIUS = 100.0f

class ReportMapActivity : AppCompatActivity(), ShellyMapViewListener, ShellyMapViewLoadListener {

    /**
     * Besides holding the permission subscription, a non-null value tells onResume that
     * onMapLoaded has already asked for permission.
     */
    private var disposable: Disposable? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Each non-null value moves the "report" marker, drawn with pinImage, to the new point. The
     * Next button is enabled only while a selection exists.
     */
    private var selectedCoordinates: LatLng? = null
        set(value) {
            field = value
            value?.apply {
                mapView.setMarker("report", this, pinImage, pinTypeUid)
            }
            val button = findViewById<Button>(R.id.buttonNext)
            button.isEnabled = value != null
        }
    /**
     * Every fix redraws the MAX_RADIUS circle around the user, but the camera moves only on the
     * first fix (oldValue null). Later fixes leave the camera where the user has panned it.
     */
    private var lastLocation: LatLng? = null
        set(value) {
            val oldValue = field
            field = value
            value?.apply {
                mapView.circlesList = listOf(ShellyMapView.Circle("report_area", this, MAX_RADIUS, ContextCompat.getColor(this@ReportMapActivity, R.color.colorPrimary)))
                if (oldValue == null) {
                    mapView.updateCamera(this, 16.0)
                }
            }
        }
    private var pinImage: Bitmap? = null
    private var pinTypeUid: String? = null
    private var iconCode: String? = null
    /**
     * One callback instance is kept so that removeLocationUpdates in onPause unregisters the same
     * object that onPermissionCheck registered.
     */
    private val locationUpdateCallbacks = LocationUpdateCallbacks()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_map)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back_arrow)
        // Any of these extras may be absent. A null pinTypeUid skips the fetch and is passed on as
        // null to the icon lookup and the marker.
        title = intent.getStringExtra(PIN_TYPE_TITLE)
        pinTypeUid = intent.getStringExtra(PIN_TYPE_UID)
        iconCode = intent.getStringExtra(ICON_CODE)
        pinTypeUid?.apply {
            ShellyFetchService.fetchPinType(this@ReportMapActivity, this)
        }
        pinImage = PinIconsManager.icon(this, pinTypeUid)


        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // The map view needs onCreate forwarded before use. Setting loadListener here is what
        // later triggers onMapLoaded and the permission request.
        mapView.onCreate(savedInstanceState)
        mapView.listener = this
        mapView.loadListener = this
        val button = findViewById<Button>(R.id.buttonNext)
        button.setOnClickListener(this::onNextClick)
    }

    override fun onMapLoaded() {
        // With zoom and tilt gestures off, the view stays at the zoom level set by updateCamera,
        // and the user can only pan.
        mapView.map?.uiSettings?.isZoomGesturesEnabled = false
        mapView.map?.uiSettings?.isTiltGesturesEnabled = false
        val rxPermissions = RxPermissions(this)
        val permissionObservable = rxPermissions
                .request(
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.ACCESS_FINE_LOCATION)
        // RxPermissions emits true only when both permissions are granted. Otherwise
        // onPermissionCheck closes the screen.
        disposable = permissionObservable.subscribe(this::onPermissionCheck)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_cancel, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up navigation finishes only this activity, while the close action also finishes
                // the activities beneath it in the task that share its affinity.
                ActivityCompat.finishAfterTransition(this)
                true
            }
            R.id.action_close -> {
                ActivityCompat.finishAffinity(this)
                true

            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
        // Once onMapLoaded has asked for the permission, updates stopped in onPause start again.
        if (disposable != null && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            onPermissionCheck(true)
        }
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
        // Location updates stop while paused. They are requested again from onMapLoaded after the
        // permission check, and from onResume.
        fusedLocationClient.removeLocationUpdates(locationUpdateCallbacks)
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onDestroy() {
        // The permission subscription is disposed before the map so that no late result reaches a
        // destroyed map.
        disposable?.dispose()
        mapView.onDestroy()
        super.onDestroy()
    }

    override fun onStop() {
        mapView.onStop()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        mapView.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    /**
     * A grant registers high-accuracy updates about every 1000 ms on the calling thread's looper.
     * A refusal shows a toast and leaves the screen.
     */
    private fun onPermissionCheck(authorised: Boolean) {
        if (authorised) {
            val locationRequest = LocationRequest.create()
            locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            locationRequest.interval = 1000
            fusedLocationClient.requestLocationUpdates(locationRequest, locationUpdateCallbacks, Looper.myLooper())
        } else {
            toast(getString(R.string.missing_localization_permissions_error_message))
            ActivityCompat.finishAfterTransition(this)
        }
    }

    inner class LocationUpdateCallbacks : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // Every fix goes through the lastLocation setter, so the circle follows the user.
            lastLocation = locationResult.lastLocation.latLng
        }
    }

    /**
     * The point is checked against the latest fix. Before the first fix nothing can be selected.
     * For example, a point 80 away (below 100) becomes the selection, while one 120 away leaves
     * the previous selection and marker unchanged.
     */
    override fun onMapMove(zoom: Double, coordinates: LatLng) {
        // Only points within MAX_RADIUS of the current location can be selected
        lastLocation?.apply {
            if (distanceTo(coordinates) < MAX_RADIUS) {
                selectedCoordinates = coordinates
            }
        }
    }

    /**
     * This does nothing until a point is selected. The toolbar and the button are passed as shared
     * views for the transition, and the title is sent as a string for the next screen.
     */
    private fun onNextClick(v: View) {
        selectedCoordinates?.apply {
            val views = arrayOf<View?>(findViewById(R.id.toolbar), findViewById(R.id.buttonNext))
            val bundle = Bundle()
            bundle.putString(PIN_TYPE_UID, pinTypeUid)
            bundle.putParcelable(LAT_LNG_COORDINATES, this)
            bundle.putString(PIN_TYPE_TITLE, title.toString())
            start(ReportDescriptionActivity::class.java, false, views, bundle)
        }
    }
}
