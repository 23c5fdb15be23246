/*
 * Shows pins of the categories passed in the intent on a Mapbox map around the user, with one
 * swipeable card per pin in a ViewPager below it. Once the map style loads, the location puck is
 * enabled and the current location is requested. A received location triggers a fetch whose
 * results are sorted by distance and stored in unifiedPins: its setter hands them to the map, and
 * the pager adapter builds a card for each one. Marker taps move the pager, page scrolls move the
 * camera, and card clicks open details, dial, recenter or show images. Empty or failed fetches
 * clear the pins, retry once, and then show an alert.
 */
package com.velnelio.shelly.map

import android.annotation.SuppressLint
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Lifecycle
import androidx.viewpager.widget.ViewPager

import com.crashlytics.android.Crashlytics
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.Style
import com.stfalcon.imageviewer.StfalconImageViewer
import com.velnelio.shelly.BuildConfig
import com.velnelio.shelly.EXTRA_PIN_CATEGORIES
import com.velnelio.shelly.EXTRA_TITLE
import com.velnelio.shelly.R
import com.velnelio.shelly.SENDER_BUTTON
import com.velnelio.shelly.SENDER_CARD
import com.velnelio.shelly.SENDER_IMAGE
import com.velnelio.shelly.client.Client
import com.velnelio.shelly.dismissLoading
import com.velnelio.shelly.latLng
import com.velnelio.shelly.log
import com.velnelio.shelly.map.Cards.CardClickListener
import com.velnelio.shelly.map.Cards.FuelPricesCardFragment
import com.velnelio.shelly.map.Cards.PharmacyCardFragment
import com.velnelio.shelly.map.Cards.PinCardFragment
import com.velnelio.shelly.models.Pin
import com.velnelio.shelly.models.PinCardFlags
import com.velnelio.shelly.models.PinCategory
import com.velnelio.shelly.models.ShellyResponse
import com.velnelio.shelly.models.UnifiedPin
import com.velnelio.shelly.pinDetail.PinDetailActivity
import com.velnelio.shelly.setImage
import com.velnelio.shelly.showLoading
import com.velnelio.shelly.updateCurrentLocation
import com.velnelio.shelly.views.ShellyMapView
import com.velnelio.shelly.views.ShellyMapViewClickListener
import com.velnelio.shelly.views.ShellyMapViewLoadListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_map.*

private const val ARG_TOURIST_MODE = "tourist_mode"

/** Arguments */
private const val PIN_UID = "PIN_UID"
/**
 * PIN_FLAG and PIN_UID are the extra keys under which the card sender and pin uid are passed to
 * PinDetailActivity.
 */
private const val PIN_FLAG = "pin_flag"

/**
 * The activity registers itself as the pager's page listener, the map's marker and load listener,
 * and the cards' click listener, so every interaction is handled in this class.
 */
class MapActivity : AppCompatActivity(),
    ViewPager.OnPageChangeListener,
    ShellyMapViewClickListener,
    ShellyMapViewLoadListener,
    CardClickListener {

    /**
     * Its getCount and getItem read unifiedPins, so notifyDataSetChanged must be called after
     * unifiedPins changes.
     */
    private val pagerAdapter = MapPagerAdapter(supportFragmentManager)
    private val ZOOM_LEVEL = 11.0
    private var disposable: Disposable? = null
    /**
     * The setter pushes each new list straight to the map view, keeping the map and this field in
     * step.
     */
    private var pins: List<Pin> = emptyList()
        set(value) {
            field = value
            mapView.pins = value
        }
    /**
     * Read from the intent in onCreate, and overwritten by getUnifiedPins; it also picks the card
     * type and the button action.
     */
    private var categories: Array<String> = emptyArray()
    /**
     * The pager indexes this list by position, so page positions and list indices refer to the
     * same pin.
     */
    private var unifiedPins: List<UnifiedPin> = emptyList()
        set(value) {
            field = value
            mapView.unifiedPins = value
        }
    /**
     * Set only in onLocationSuccess; the refresh button, distance sorting and the retry all do
     * nothing while it is null.
     */
    private var lastLocation: Location? = null
    /**
     * Counts onPageScrolled calls since the last successful fetch, so the first call can be told
     * apart from later ones.
     */
    private var scrolledPages = 0
    /**
     * Never reset in this class, so the automatic retry in handleEmptyResponse happens at most
     * once per activity instance.
     */
    private var attempts: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        categories = intent.getStringArrayExtra(EXTRA_PIN_CATEGORIES)

        setSupportActionBar(map_toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back_arrow)
        supportActionBar?.title = ""

        // The filter icon is tinted light gray before it is set on the button; if the drawable
        // cannot be loaded, the button keeps its default image.
        ContextCompat.getDrawable(this, R.drawable.ic_filter)?.let {
            it.setTint(
                ContextCompat.getColor(this, R.color.shelly_light_gray)
            )
            buttonFilters.setImageDrawable(it)
        }

        // The Mapbox view must receive onCreate with the saved state before it is used; the
        // listeners set next route onMapLoaded and onMarkerClick back to this activity.
        mapView.onCreate(savedInstanceState)
        mapView.markerClickListener = this
        mapView.loadListener = this
        mapViewPager.adapter = pagerAdapter
        mapViewPager.addOnPageChangeListener(this)
        // Refresh refetches for the current categories only once a location is known; before that,
        // a tap does nothing.
        buttonRefresh.setOnClickListener {
            lastLocation?.let { location ->
                getUnifiedPins(categories, location)
            }
        }
        toolbar_text_view.text = intent.getStringExtra(EXTRA_TITLE)
    }

    override fun onMapLoaded() {
        // Runs only once a style exists, because the location component is activated against that
        // style.
        mapView.style?.let { style ->
            enableUserLocation(style)
            // Passes onLocationSuccess and handleEmptyResponse as the success and failure
            // callbacks.
            updateCurrentLocation(intent, ::onLocationSuccess, ::handleEmptyResponse)
        }
    }

    @SuppressLint("MissingPermission")
    private fun enableUserLocation(style: Style) {
        val options: LocationComponentOptions = LocationComponentOptions.builder(this)
            .accuracyColor(ContextCompat.getColor(this, R.color.shelly_blue_dark))
            .build()
        val locationComponentActivationOptions =
            LocationComponentActivationOptions.builder(this, style)
                .locationComponentOptions(options)
                .build()
        // CameraMode.NONE keeps the location component from moving the camera, which is moved only
        // by explicit updateCamera calls.
        mapView.map?.locationComponent?.let { locationComponent ->
            locationComponent.activateLocationComponent(locationComponentActivationOptions)
            locationComponent.setLocationComponentEnabled(true)
            locationComponent.cameraMode = CameraMode.NONE
            locationComponent.renderMode = RenderMode.NORMAL
        }
    }

    private fun getUnifiedPins(categories: Array<String>, location: Location) {
        // Storing the categories here means later refreshes and the retry reuse the same set; for
        // example, ["a", "b"] is sent as "a,b".
        this.categories = categories
        val categoriesFormatted = categories.joinToString(",")

        showLoading()
        // The request runs on the io scheduler and delivers on the main thread; both success and
        // error dismiss the loading indicator there.
        disposable = Client.unifiedService
            .getPins(location.latitude, location.longitude, categoriesFormatted)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onUnifiedPinsFetchSuccess, this::handleEmptyResponse)
    }

    private fun onUnifiedPinsFetchSuccess(response: ShellyResponse<List<UnifiedPin>>) {
        dismissLoading()

        // An empty list is treated the same as missing data and goes to handleEmptyResponse.
        val receivedPins = response.data?.ifEmpty { null }

        if (receivedPins != null) {
            // Without a known location the result is dropped; the loading indicator is already
            // dismissed, but no pins are shown.
            val lastLoc = lastLocation ?: return
            // sort the pins by distance from us, pins without a location last
            val sortedPins = receivedPins.sortedWith(
                Comparator { pin1, pin2 ->
                    val distance2 = pin2.location?.getLocation()?.distanceTo(lastLoc)
                    // If pin2 has no location, pin1 sorts ahead of it (or equal when neither has
                    // one), so pins without a location end up after those with one.
                    distance2 ?: return@Comparator if (pin1.location?.getLocation() == null) 0 else -1

                    val distance1 = pin1.location?.getLocation()?.distanceTo(lastLoc)
                    distance1 ?: return@Comparator 1

                    // Nearer pins come first: if pin1 is 500 m away and pin2 is 200 m, distance1 >
                    // distance2 returns 1, so pin2 is placed ahead.
                    return@Comparator when {
                        distance2 > distance1 -> -1
                        distance1 > distance2 -> 1
                        else -> 0
                    }
                }
            )

            // update map camera
            mapView.updateCamera(
                lastLoc.latLng,
                ZOOM_LEVEL
            )

            // update our pins
            unifiedPins = sortedPins
            // Resetting the counter means the first page callback after new data does not move the
            // camera away from the user's location.
            scrolledPages = 0
            pagerAdapter.notifyDataSetChanged()
            mapViewPager.visibility = View.VISIBLE

            return
        }

        handleEmptyResponse()
    }

    private fun getPinsForCategories(categories: Array<String>, location: Location) {
        val categoriesFormatted = categories.joinToString(",")

        disposable = Client.reportsService
            .getPinsForCategory(
                categoriesFormatted,
                location.latitude,
                location.longitude
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onPinsFetchSuccess, this::handleEmptyResponse)
    }

    override fun onPinCardClick(unifiedPinUid: String, sender: String) {
        // The pin is taken from the pager's current page rather than looked up by unifiedPinUid,
        // so the two are assumed to refer to the same card.
        val pin = unifiedPins[mapViewPager.currentItem]

        // The four detail flags open PinDetailActivity with the flag as sender; any sender that
        // matches no branch is ignored.
        if (sender == PinCardFlags.hasInfo.raw || sender == PinCardFlags.hasLinks.raw ||
            sender == PinCardFlags.hasAttachments.raw || sender == PinCardFlags.hasContacts.raw) {
            val intent = Intent(this, PinDetailActivity::class.java)
            intent.putExtra(PIN_FLAG, sender)
            intent.putExtra(PIN_UID, unifiedPinUid)
            intent.putExtra(ARG_TOURIST_MODE, false)
            startActivity(intent)
        } else if (sender == SENDER_BUTTON) {
            // For duty pharmacies the button opens the dialer with a tel: URI; a pin without a
            // phone number does nothing.
            if (categories.contains(PinCategory.DUTY_PHARMACIES.raw)) {
                val phoneNumber = pin.phoneNumber ?: return

                val data = Intent(Intent.ACTION_DIAL)
                data.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumber)
                data.data = Uri.parse("tel:$phoneNumber")
                startActivity(data)
            } else {
                val intent = Intent(this, PinDetailActivity::class.java)
                intent.putExtra(PIN_FLAG, sender)
                intent.putExtra(PIN_UID, unifiedPinUid)
                intent.putExtra(ARG_TOURIST_MODE, false)
                startActivity(intent)
            }
        } else if (sender == SENDER_CARD) {
            // Recenters on the pin but keeps the current zoom; pins without a location are
            // ignored.
            pin.location?.latLng?.let { location ->
                mapView.updateCamera(location, mapView.zoom)
            }
        } else if (sender == SENDER_IMAGE) {
            // The image branch fetches the full pin, because the card only carries a single logo
            // URL.
            getPin(unifiedPinUid)
        }
    }

    private fun getPin(unifiedPinUid: String) {
        disposable = Client.unifiedService
            .getPin(unifiedPinUid)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onGetPinSuccess, this::onGetPinFailure)
    }

    private fun onGetPinSuccess(response: ShellyResponse<UnifiedPin>) {
        response.data?.let {
            // The gallery lists the main image first, then the secondary images in order; if there
            // are none, no viewer is opened.
            val images: MutableList<String> = mutableListOf()

            it.imageUrl?.let { url -> images.add(url) }
            it.secondaryImages?.forEach { url -> images.add(url) }

            if (images.isNotEmpty()) {
                StfalconImageViewer.Builder(this, images) { imageView, image ->
                    imageView.setImage(image)
                }.show()
            }
        }
    }

    /**
     * A failed image fetch is logged and reported, and then the activity closes itself.
     */
    private fun onGetPinFailure(throwable: Throwable) {
        Log.i("PIN_DETAIL", "PinDetail: ${throwable.localizedMessage}", throwable)
        Crashlytics.logException(throwable)
        finishAfterTransition()
    }

    override fun onMarkerClick(uid: String) {
        // indexOfFirst returns -1 when no pin has this uid, and that value is assigned to the
        // pager unchanged.
        val index = unifiedPins.indexOfFirst { uid == it.uid }

        mapViewPager.currentItem = index
        mapView.selectedMarker = uid
    }

    override fun onPageSelected(position: Int) {
    }

    /**
     * Fires repeatedly while a page is dragged or settles, so the camera and the selected marker
     * follow the page at the given position.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val selectedPin = unifiedPins[position]

        // The first call after a fetch is skipped, so the camera set on the user's location stays
        // in place until the user actually swipes.
        if (scrolledPages > 0) {
            selectedPin.location?.latLng?.let {
                mapView.updateCamera(it, mapView.zoom)
            }
        }

        scrolledPages++

        mapView.selectedMarker = selectedPin.uid
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    @SuppressLint("MissingPermission")
    private fun onLocationSuccess(location: Location?) {
        // Callbacks that arrive after the activity has left the resumed state are dropped, so no
        // request or camera move is started in the background.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            return
        }

        if (location != null) {
            lastLocation = location
            // The pin request and the camera move to the user both start here; the camera moves
            // again in onUnifiedPinsFetchSuccess.
            getUnifiedPins(categories, location)

            mapView.updateCamera(location.latLng, ZOOM_LEVEL)
        }
    }

    private fun onPinsFetchSuccess(response: ShellyResponse<List<Pin>>) {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            return
        }

        response.data?.ifEmpty { null }?.let {
            pins = it
            mapViewPager.visibility = View.VISIBLE
            pagerAdapter.notifyDataSetChanged()
            return
        }

        handleEmptyResponse()
    }

    /**
     * Used for empty results (error is null) and for request or location failures (error is set).
     */
    private fun handleEmptyResponse(error: Throwable? = null) {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            return
        }

        dismissLoading()
        // The setter also clears the markers on the map; the pager drops its cards.
        unifiedPins = emptyList()
        pagerAdapter.notifyDataSetChanged()

        // retry once with the last known location before giving up
        if (attempts < 1) {
            lastLocation?.let {
                // The retry only happens when a location is known; otherwise it returns with no
                // dialog, attempts stays 0, and the next failure can still retry.
                attempts = 1
                getUnifiedPins(categories, it)
            }
            return
        }

        // Only after the retry is used up are the cards hidden and the user told.
        mapViewPager.visibility = View.GONE

        // Development builds with an error log it and show its message instead of the generic
        // no-pins alert.
        if (BuildConfig.BUILD_TYPE == "development" && error != null) {
            log(error)

            AlertDialog.Builder(this)
                .setMessage(error.localizedMessage)
                .setCancelable(false)
                .setNegativeButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
                .show()
            return
        }

        // Neither dialog can be cancelled; the button only dismisses it and does not close the
        // activity.
        AlertDialog.Builder(this)
            .setMessage(R.string.map_alert_no_pins_found)
            .setCancelable(false)
            .setNegativeButton(R.string.map_alert_exit) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home arrow closes the activity with its exit transition; super is still called for
        // every item.
        if (item.itemId == android.R.id.home) {
            ActivityCompat.finishAfterTransition(this)
        }
        return super.onOptionsItemSelected(item)
    }

    // region Lifecycle
    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        // Disposing cancels the request still running; only the most recent subscription is held
        // in disposable.
        disposable?.dispose()
        mapView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        disposable?.dispose()
        mapView.onDestroy()
        super.onDestroy()
    }

    override fun onStop() {
        disposable?.dispose()
        mapView.onStop()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The map view saves its own state into the same bundle before the activity's state is
        // written.
        mapView.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }
    // endregion

    inner class MapPagerAdapter(fm: FragmentManager) :
        FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getItem(position: Int): Fragment {
            if (position <= unifiedPins.size) {
                val pin = unifiedPins[position]
                // Missing fields become "", false, an empty list or 0L, so each card factory gets
                // non-null values.
                val categoryTitle = pin.type?.displayName ?: ""
                val title = pin.title ?: ""
                val description = pin.descExcerpt ?: ""
                val logoFileName = pin.imageUrl ?: ""
                val uid = pin.uid
                val address = pin.address ?: ""
                val hours = pin.openingHours ?: ""
                val distance = pin.action ?: ""
                val isOfficialPlace = pin.isOfficial ?: false
                val iconsFlags = pin.iconsFlags ?: listOf()
                val timestamp = pin.activeStart ?: 0L
                val fragment: Fragment
                // Pharmacies are checked before fuel prices, so if both categories are requested,
                // every card is a pharmacy card.
                if (categories.contains(PinCategory.DUTY_PHARMACIES.raw)) {
                    fragment = PharmacyCardFragment.newinstance(title, uid, address, hours,
                            distance)

                } else if (categories.contains(PinCategory.FUEL_PRICES.raw)) {
                    fragment = FuelPricesCardFragment.newinstance(title, uid, address, distance,
                            pin.fuels)
                } else {
                    // A pin with a blank title is shown under its category's display name instead.
                    if (title.isNotBlank()) {
                        fragment = PinCardFragment.newinstance(title, timestamp, description,
                                logoFileName, uid, iconsFlags, isOfficial = isOfficialPlace)
                    } else {
                        fragment = PinCardFragment.newinstance(categoryTitle, timestamp, description,
                                logoFileName, uid, iconsFlags, isOfficial = isOfficialPlace)
                    }
                }
                return fragment
            }

            return Fragment()
        }

        /**
         * The page count follows unifiedPins, so clearing that list empties the pager once
         * notifyDataSetChanged is called.
         */
        override fun getCount(): Int {
            return unifiedPins.size
        }
    }
}
