/*
 * Drives the tourist map screen: a map with a swipeable pager of pin cards, an address search box
 * backed by the platform geocoder, a quantity segmented control and a circular filter menu. Once
 * the map loads, the device location is requested, and its fix starts the first pin fetch. Every
 * fetch records where it searched, runs the request on the io scheduler and returns on the main
 * thread to onUnifiedPinsFetchSuccess or handleEmptyResponse. lastTouristApiCall, together with
 * tourismQuantity, activity and tourismType, names the query to repeat when the user picks an
 * address, taps the GPS button or searches the visible area. unifiedPins, the map markers and the
 * pager cards share one list order, and positions from the pager and from marker taps index into
 * it.
 */
package com.velnelio.shelly.touristmode

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.crashlytics.android.Crashlytics
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.Style
import com.stfalcon.imageviewer.StfalconImageViewer
import com.velnelio.shelly.R
import com.velnelio.shelly.SENDER_BUTTON
import com.velnelio.shelly.SENDER_CARD
import com.velnelio.shelly.SENDER_IMAGE
import com.velnelio.shelly.SHARED_TOURIST_FIRST_ACCESS
import com.velnelio.shelly.client.Client
import com.velnelio.shelly.dismissLoading
import com.velnelio.shelly.latLng
import com.velnelio.shelly.location
import com.velnelio.shelly.log
import com.velnelio.shelly.map.Cards.CardClickListener
import com.velnelio.shelly.map.Cards.PinCardFragment
import com.velnelio.shelly.models.PinCardFlags
import com.velnelio.shelly.models.ShellyResponse
import com.velnelio.shelly.models.TourismFilter
import com.velnelio.shelly.models.TourismQuantity
import com.velnelio.shelly.models.TouristApi
import com.velnelio.shelly.models.UnifiedPin
import com.velnelio.shelly.notifications.NotificationListActivity
import com.velnelio.shelly.pinDetail.PinDetailActivity
import com.velnelio.shelly.showLoading
import com.velnelio.shelly.start
import com.velnelio.shelly.toast
import com.velnelio.shelly.updateCurrentLocation
import com.velnelio.shelly.views.RoundedImageButton
import com.velnelio.shelly.views.ShellyMapViewClickListener
import com.velnelio.shelly.views.ShellyMapViewListener
import com.velnelio.shelly.views.ShellyMapViewLoadListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_tourist_mode.*
import kotlinx.android.synthetic.main.view_holder_search_result.view.*

private const val ARG_TOURIST_MODE = "tourist_mode"
private const val PIN_FLAG = "pin_flag"
private const val PIN_UID = "PIN_UID"

private const val SEARCH_THIS_AREA_RADIUS = 4000.0f
private const val DEFAULT_ZOOM_LEVEL = 14.0

class TouristModeActivity : AppCompatActivity(), ViewPager.OnPageChangeListener,
        ShellyMapViewClickListener,
        ShellyMapViewLoadListener,
        ShellyMapViewListener,
        RadioGroup.OnCheckedChangeListener,
        CardClickListener {


    /**
     * Holds the pins in pager order. The setter also hands the list to the map, so markers and
     * cards show the same pins. Positions from onPageScrolled, onMarkerClick and the card sender
     * index into this list.
     */
    private var unifiedPins = listOf<UnifiedPin>()
        private set(value) {
            field = value
            mapView.unifiedPins = value
        }
    private var tourismType: String? = null
    private var disposable: Disposable? = null
    /**
     * Raw quantity sent with quantity queries. Assigning it fetches again at the map centre, but
     * only after the first location fix. So the default check made in contentSetup during onCreate
     * starts no request.
     */
    internal var tourismQuantity = TourismQuantity.MEDIUM.raw
        set(value) {
            field = value
            if (lastLocation != null) {
                refreshUnifiedPinsForQuantity(tourismQuantity, mapView.coordinates)
            }
        }
    private var pagerAdapter: TouristMapPagerAdapter? = null
    /**
     * Counts onPageScrolled calls since the last list was loaded. The first call leaves the camera
     * alone, and later ones centre it on the current card.
     */
    private var scrolledPages = 0
    /**
     * Starts as the third round button in onCreate. ContentSetupClickListener compares against it
     * and then replaces it.
     */
    var selectedCircularButton: RoundedImageButton? = null
    /**
     * Which of the three queries the search, the GPS button and search-this-area repeat. The
     * filter buttons and the segmented control set it.
     */
    var lastTouristApiCall = TouristApi.REFRESH_UNIFIED_PINS_FOR_QUANTITY
    /**
     * Maps each circular-menu button to the icon shown on the filter button once that button is
     * picked. It stays null until contentSetup fills it.
     */
    var buttonIcons: Map<RoundedImageButton, Int>? = null
    /**
     * Filter value for FILTER_FOR_ACTIVITY queries, set by the restaurants and hotels buttons.
     * Repeats of that query stop early while it is null.
     */
    var activity: String? = null
    /**
     * Last device fix from onLocationSuccess. While it is null, the GPS button does nothing and
     * assigning tourismQuantity fetches nothing.
     */
    private var lastLocation: Location? = null
    /**
     * Centre of the latest fetch, compared with the map centre in onMapMove.
     */
    private var lastSearchLocation: LatLng? = null
    /**
     * Latest geocoder results, written by AddressesConsumer. The search list shows them, and the
     * search actions use the first one.
     */
    var addresses: List<Address>? = null
    var geocoder: Geocoder? = null
    /**
     * Created with the activity. Its own geocode subscription is disposed only in onDestroy.
     */
    private val searchWatcher = ContentSetupTextWatcher(this)
    private var isFirstAccess = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tourist_mode)

        val preferences = getSharedPreferences(SHARED_TOURIST_FIRST_ACCESS, Context.MODE_PRIVATE)
        // Defaults to true, so the intro dialog appears on every launch until its button stores
        // false.
        isFirstAccess = preferences.getBoolean(SHARED_TOURIST_FIRST_ACCESS, true)

        if (isFirstAccess) {
            // The dialog cannot be cancelled, so the continue button, which records the flag, is
            // the only way to close it.
            AlertDialog.Builder(this)
                    .setTitle(R.string.tourist_alert_title)
                    .setMessage(R.string.tourist_alert_message)
                    .setPositiveButton(getString(R.string.shelly_continue).toUpperCase(), FirstAccessDismissListener(preferences))
                    .setCancelable(false)
                    .show()
        }

        geocoder = Geocoder(this)
        recyclerView.adapter = SearchViewAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Preselected because it is the only circular button given a working click listener in
        // contentSetup.
        selectedCircularButton = this.findViewById(R.id.thirdRoundButton)
        circularMenu.visibility = View.GONE
        buttonQr.setOnClickListener {
            this.toast("Coming soon!")
        }

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_home)
        supportActionBar?.title = ""
        // The map view needs the saved state here and every lifecycle call forwarded to it, as the
        // overrides below do.
        mapView.onCreate(savedInstanceState)
        mapView.markerClickListener = this
        // onMapLoaded, reached through this listener, starts the location and pin flow.
        mapView.loadListener = this
        mapView.listener = this

        // unifiedPins is still empty here, so the pager starts with no cards.
        mapViewPager.adapter = TouristMapPagerAdapter(supportFragmentManager, unifiedPins)

        mapViewPager.addOnPageChangeListener(this@TouristModeActivity)
        val background = ContextCompat.getDrawable(this, R.drawable.blue_gradient)
        window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = Color.TRANSPARENT
            navigationBarColor = Color.TRANSPARENT
            setBackgroundDrawable(background)
        }
        // Runs after setContentView and the map wiring, because it looks up views and calls into
        // the map.
        contentSetup()
    }

    /**
     * Wires the search box, the buttons and the circular menu. It is called once, from onCreate.
     */
    private fun contentSetup() {
        buttonSearchThisArea.apply {
            visibility = View.GONE
        }

        // The listener is set before the medium button is checked, so the check goes through
        // onCheckedChanged and sets the quantity and the query mode.
        segmentedControl.setOnCheckedChangeListener(this)
        mediumButton.isChecked = true
        // Touching the result list drops focus, hides the keyboard and hides the list. Returning
        // true consumes the touch.
        recyclerView.setOnTouchListener { _, _ ->
            searchEditText.clearFocus()
            val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(searchEditText.windowToken, 0)
            recyclerView.visibility = View.GONE
            return@setOnTouchListener true
        }

        // Gaining focus flips the list's visibility rather than only showing it.
        searchEditText.setOnFocusChangeListener { _, focused ->
            if (focused) {
                when (recyclerView.visibility) {
                    View.GONE -> recyclerView.visibility = View.VISIBLE
                    View.VISIBLE -> recyclerView.visibility = View.GONE
                }
            }
        }

        // Each edit starts a geocode lookup whose results reach addresses through
        // AddressesConsumer.
        searchEditText.addTextChangedListener(searchWatcher)

        searchEditText.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                // Jumps to the first geocoded address and repeats the last query there. With no
                // address, only the keyboard and the list are closed.
                EditorInfo.IME_ACTION_SEARCH -> {
                    val location = addresses?.firstOrNull()
                    if (location != null) {
                        val latLng = LatLng(location.latitude, location.longitude)
                        mapView.updateCamera(latLng, DEFAULT_ZOOM_LEVEL)
                        when (lastTouristApiCall) {
                            TouristApi.REFRESH_UNIFIED_PINS_FOR_QUANTITY ->
                                refreshUnifiedPinsForQuantity(tourismQuantity, latLng)
                            TouristApi.FILTER_FOR_ACTIVITY -> {
                                // Returning false here skips closing the keyboard and the list.
                                val activity = activity ?: return@setOnEditorActionListener false
                                filterForActivity(activity, latLng)
                            }
                            TouristApi.FILTER_FOR_TOURISM_TYPE -> {
                                val tourismType = tourismType
                                        ?: return@setOnEditorActionListener false
                                filterForTourismType(tourismType, latLng)
                            }
                        }
                    }
                    searchEditText.clearFocus()
                    val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(searchEditText.windowToken, 0)
                    recyclerView.visibility = View.GONE
                    return@setOnEditorActionListener true
                }
                else -> return@setOnEditorActionListener false
            }
        }

        // Same flow as the keyboard search action, except that a missing filter value returns
        // before the keyboard is closed.
        searchButton.setOnClickListener {
            val location = addresses?.firstOrNull()
            if (location != null) {
                val latLng = LatLng(location.latitude, location.longitude)
                mapView.updateCamera(latLng, DEFAULT_ZOOM_LEVEL)
                when (lastTouristApiCall) {
                    TouristApi.REFRESH_UNIFIED_PINS_FOR_QUANTITY ->
                        refreshUnifiedPinsForQuantity(tourismQuantity, latLng)
                    TouristApi.FILTER_FOR_ACTIVITY -> {
                        val activity = activity ?: return@setOnClickListener
                        filterForActivity(activity, latLng)
                    }
                    TouristApi.FILTER_FOR_TOURISM_TYPE -> {
                        val tourismType = tourismType ?: return@setOnClickListener
                        filterForTourismType(tourismType, latLng)
                    }
                }
            }
            searchEditText.clearFocus()
            val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(searchEditText.windowToken, 0)
            recyclerView.visibility = View.GONE
        }

        // Toggles the circular menu. While it is open, the restaurants, hotels and
        // search-this-area buttons get elevation 0; they get 12 again when it closes.
        buttonFilter.setOnClickListener {
            selectedCircularButton?.setBackgroundColor(ContextCompat.getColor(this,
                    R.color.circular_button_selected))
            selectedCircularButton?.drawable?.setTint(Color.WHITE)

            // The quantity control belongs to the third button, so it appears only while that
            // button is selected.
            if (selectedCircularButton?.id == R.id.thirdRoundButton) {
                segmentedCardView.visibility = View.VISIBLE
            }

            if (circularMenu.visibility == View.VISIBLE) {
                circularMenu.visibility = View.GONE
                buttonRestaurants.elevation = 12.0f
                buttonHotels.elevation = 12.0f
                buttonSearchThisArea.elevation = 12.0f
            } else {
                circularMenu.visibility = View.VISIBLE
                buttonRestaurants.elevation = 0f
                buttonHotels.elevation = 0f
                buttonSearchThisArea.elevation = 0f
            }
        }

        buttonIcons = mapOf(
                this.findViewById<RoundedImageButton>(R.id.firstRoundButton) to R.drawable.ic_bicycle,
                this.findViewById<RoundedImageButton>(R.id.secondRoundButton) to R.drawable.ic_walk,
                this.findViewById<RoundedImageButton>(R.id.thirdRoundButton) to R.drawable.ic_temple_blue,
                this.findViewById<RoundedImageButton>(R.id.fourthRoundButton) to R.drawable.ic_train,
                this.findViewById<RoundedImageButton>(R.id.fifthRoundButton) to R.drawable.ic_car)

        // Only the third button gets ContentSetupClickListener. Every other button is greyed out,
        // and tapping it just hides the menus and shows a toast.
        buttonIcons?.keys?.forEach { button ->
            when {
                button.id != this.findViewById<RoundedImageButton>(R.id.thirdRoundButton).id -> {
                    button.apply {
                        setBackgroundColor(Color.WHITE)
                        drawable.setTint(ContextCompat.getColor(this@TouristModeActivity, R.color.shelly_light_gray))
                        setOnClickListener {
                            segmentedCardView.visibility = View.GONE
                            circularMenu.visibility = View.GONE
                            toast("Coming soon!")
                        }
                    }
                }
                else -> {
                    button.setOnClickListener(ContentSetupClickListener(button, this))
                }
            }
        }

        // Does nothing until the first fix. After that it centres the map on the device and
        // repeats the last query from there.
        buttonGPSPointer.setOnClickListener {
            lastLocation?.let { location ->
                val latLng = LatLng(location.latitude, location.longitude)
                mapView.updateCamera(latLng, DEFAULT_ZOOM_LEVEL)
                when (lastTouristApiCall) {
                    TouristApi.REFRESH_UNIFIED_PINS_FOR_QUANTITY ->
                        refreshUnifiedPinsForQuantity(tourismQuantity, location.latLng)
                    TouristApi.FILTER_FOR_ACTIVITY -> {
                        val activity = activity ?: return@setOnClickListener
                        filterForActivity(activity, location.latLng)
                    }
                    TouristApi.FILTER_FOR_TOURISM_TYPE -> {
                        val tourismType = tourismType ?: return@setOnClickListener
                        filterForTourismType(tourismType, location.latLng)
                    }
                }
            }
        }

        buttonRestaurants.setOnClickListener {
            // Nothing is requested while the map reports no center.
            val coordinates = mapView.coordinates
            coordinates?.let {
                filterForActivity(TourismFilter.RESTAURANTS.raw, it)
                // Recording the mode and the filter lets later searches repeat the restaurant
                // query.
                lastTouristApiCall = TouristApi.FILTER_FOR_ACTIVITY
                activity = TourismFilter.RESTAURANTS.raw
            }
        }

        buttonHotels.setOnClickListener {
            val coordinates = mapView.coordinates
            coordinates?.let {
                filterForActivity(TourismFilter.HOTELS.raw, it)
                lastTouristApiCall = TouristApi.FILTER_FOR_ACTIVITY
                activity = TourismFilter.HOTELS.raw
            }
        }

        // Hides itself and repeats the last query at the map centre. onMapMove shows it again
        // after a long enough move.
        buttonSearchThisArea.setOnClickListener {
            it.visibility = View.GONE
            val coordinates = mapView.coordinates
            coordinates?.let {
                when (lastTouristApiCall) {
                    TouristApi.REFRESH_UNIFIED_PINS_FOR_QUANTITY ->
                        refreshUnifiedPinsForQuantity(tourismQuantity, it)
                    TouristApi.FILTER_FOR_ACTIVITY -> {
                        val activity = activity ?: return@setOnClickListener
                        filterForActivity(activity, it)
                    }
                    TouristApi.FILTER_FOR_TOURISM_TYPE -> {
                        val tourismType = tourismType ?: return@setOnClickListener
                        filterForTourismType(tourismType, it)
                    }
                }
            }
        }
    }

    /**
     * Needs a loaded style, so it is called only from onMapLoaded when the map has one.
     * CameraMode.NONE keeps the camera from following the user, because the activity moves the
     * camera itself.
     */
    @SuppressLint("MissingPermission")
    private fun enableUserLocation(style: Style) {
        val customLocationComponent = LocationComponentOptions.builder(this)
                .accuracyColor(ContextCompat.getColor(this, R.color.shelly_blue_dark))
                .build()

        val locationComponentActivationOptions = LocationComponentActivationOptions.builder(this, style)
                .locationComponentOptions(customLocationComponent)
                .build()

        mapView.map?.locationComponent?.apply {
            activateLocationComponent(locationComponentActivationOptions)
            isLocationComponentEnabled = true
            cameraMode = CameraMode.NONE
            renderMode = RenderMode.NORMAL
        }
    }

    /**
     * Routes a card tap by sender. Flag senders open the detail screen with tourist mode false,
     * and the button sender opens it with true. The card sender centres the map on the current
     * pager pin at the current zoom, and the image sender loads the pin to show its photos.
     */
    override fun onPinCardClick(unifiedPinUid: String, sender: String) {
        when (sender) {
            PinCardFlags.hasInfo.raw, PinCardFlags.hasLinks.raw, PinCardFlags.hasAttachments.raw, PinCardFlags.hasContacts.raw -> {
                Intent(this, PinDetailActivity::class.java).apply {
                    putExtra(PIN_FLAG, sender)
                    putExtra(PIN_UID, unifiedPinUid)
                    putExtra(ARG_TOURIST_MODE, false)
                }.run(::startActivity)
            }
            SENDER_BUTTON -> {
                Intent(this, PinDetailActivity::class.java).apply {
                    putExtra(PIN_FLAG, sender)
                    putExtra(PIN_UID, unifiedPinUid)
                    putExtra(ARG_TOURIST_MODE, true)
                }.run(::startActivity)
            }
            SENDER_CARD -> {
                // Uses the pager's current item, not unifiedPinUid, and returns when that pin has
                // no location.
                val location = unifiedPins[mapViewPager.currentItem].location?.latLng ?: return
                mapView.updateCamera(location, mapView.zoom)
            }
            SENDER_IMAGE -> {
                getPin(unifiedPinUid)
            }
        }
    }

    /**
     * Shares the disposable used by pin fetches, so it is disposed on pause or stop.
     */
    private fun getPin(unifiedPinUid: String) {
        disposable = Client.unifiedService.getPin(unifiedPinUid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::onGetPinSuccess, ::onGetPinFailure)
    }

    /**
     * Shows the main image first, then the secondary ones. No viewer opens when the pin has
     * neither.
     */
    private fun onGetPinSuccess(shellyResponse: ShellyResponse<UnifiedPin>) {
        shellyResponse.data?.let { pin ->
            val list = arrayListOf<String>()
            pin.imageUrl?.let { list.add(it) }
            pin.secondaryImages?.let { it.forEach { image -> list.add(image) } }
            if (list.isNotEmpty()) StfalconImageViewer.Builder(this, list, PinImageLoader).show()
        }
    }

    /**
     * A failed pin load logs the error and closes this screen.
     */
    private fun onGetPinFailure(throwable: Throwable) {
        Log.i("PIN_DETAIL", "PinDetail: ${throwable.localizedMessage}", throwable)
        Crashlytics.logException(throwable)
        finishAfterTransition()
    }

    /**
     * Each segment hides both menus, sets the quantity and returns to quantity mode. Setting
     * tourismQuantity already fetches again at the map centre once a location is known.
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        when (checkedId) {
            R.id.maximumButton -> {
                circularMenu.visibility = View.GONE
                segmentedCardView.visibility = View.GONE
                tourismQuantity = TourismQuantity.MAX.raw
                lastTouristApiCall = TouristApi.REFRESH_UNIFIED_PINS_FOR_QUANTITY
            }
            R.id.mediumButton -> {
                circularMenu.visibility = View.GONE
                segmentedCardView.visibility = View.GONE
                tourismQuantity = TourismQuantity.MEDIUM.raw
                lastTouristApiCall = TouristApi.REFRESH_UNIFIED_PINS_FOR_QUANTITY
            }
            R.id.minimumButton -> {
                circularMenu.visibility = View.GONE
                segmentedCardView.visibility = View.GONE
                tourismQuantity = TourismQuantity.MIN.raw
                lastTouristApiCall = TouristApi.REFRESH_UNIFIED_PINS_FOR_QUANTITY
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_notifications_tourist, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Home closes the screen and the notifications item opens the notification list. Both report
     * the item as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> finish()
            R.id.action_notifications -> start(NotificationListActivity::class.java)
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageSelected(position: Int) {}

    /**
     * position indexes unifiedPins, so the adapter's list and unifiedPins must stay in step. The
     * marker for the page is selected on every call.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val pin = unifiedPins[position]

        // Skips only the first callback after a new list. Later ones centre the map on the card's
        // pin at the current zoom.
        if (scrolledPages > 0) {
            pin.location?.latLng?.let {
                val latLng = LatLng(
                        it.latitude,
                        it.longitude)
                mapView.updateCamera(latLng, mapView.zoom)
            }
        }
        scrolledPages++
        mapView.selectedMarker = pin.uid
    }

    /**
     * Shows the search-this-area button when the centre is at least 4000 m from the last search
     * point, and hides it otherwise. For example, a move of 3999 m hides it and one of 4000 m
     * shows it. Before the first search, the button is left as it is.
     */
    override fun onMapMove(zoom: Double, coordinates: LatLng) {
        lastSearchLocation?.let { if (it.distanceTo(coordinates) < SEARCH_THIS_AREA_RADIUS) buttonSearchThisArea.visibility = View.GONE else buttonSearchThisArea.visibility = View.VISIBLE }
    }

    /**
     * Asks for the device location: a fix goes to onLocationSuccess and a failure to
     * handleEmptyResponse. The location layer is enabled only when the style is already set.
     */
    override fun onMapLoaded() {
        updateCurrentLocation(this.intent, this::onLocationSuccess, this::handleEmptyResponse)
        mapView.style?.let(this::enableUserLocation)
    }

    /**
     * Moves the pager to the tapped pin's card without animation and marks that marker as
     * selected.
     */
    override fun onMarkerClick(uid: String) {
        val position = unifiedPins.indexOfFirst { it.uid == uid }
        mapViewPager.setCurrentItem(position, false)
        mapView.selectedMarker = uid
    }

    /**
     * Fetches pins for the given activity filter near location. A null location does nothing.
     * Unlike the quantity refresh, it shows no loading indicator.
     */
    private fun filterForActivity(activity: String, location: LatLng?) {
        if (location != null) {
            lastSearchLocation = location
            disposable = Client.unifiedService
                    .getPins(
                            location.latitude,
                            location.longitude,
                            tourismTypes = activity)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ onUnifiedPinsFetchSuccess(it) }, { handleEmptyResponse(it) })
            mapViewPager.adapter = pagerAdapter
        }
    }

    private fun filterForTourismType(tourismType: String, location: LatLng?) {
        if (location != null) {
            lastSearchLocation = location
            disposable = Client.unifiedService
                    .getPins(
                            location.latitude,
                            location.longitude,
                            tourismType = tourismType)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ onUnifiedPinsFetchSuccess(it) }, { handleEmptyResponse(it) })
            mapViewPager.adapter = pagerAdapter
        }
    }

    /**
     * Internal so that ContentSetupClickListener can call it. It shows the loading indicator,
     * which the success and empty handlers dismiss. A null location does nothing.
     */
    internal fun refreshUnifiedPinsForQuantity(tourismQuantity: String, location: LatLng?) {
        if (location != null) {
            lastSearchLocation = location
            showLoading()
            disposable = Client.unifiedService
                    .getPins(
                            lat = location.latitude,
                            lng = location.longitude,
                            tourismQuantity = tourismQuantity)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ onUnifiedPinsFetchSuccess(it) }, { handleEmptyResponse(it) })
        }
    }

    /**
     * Ignored unless the screen is resumed. A non-empty list is sorted by distance from the map
     * centre, stored in unifiedPins and given to a new pager adapter. Null or empty data goes to
     * handleEmptyResponse.
     */
    private fun onUnifiedPinsFetchSuccess(shellyResponse: ShellyResponse<List<UnifiedPin>>) {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return

        dismissLoading()
        shellyResponse.data?.takeIf { it.isNotEmpty() }?.let { pins: List<UnifiedPin> ->
            mapViewPager.visibility = View.VISIBLE
            // Without a map centre, the new pins are dropped and the previous list stays.
            val location = mapView.coordinates?.location() ?: return
            val sortedPins = pins.sortedWith(DistanceComparator(location)).also {
                unifiedPins = it
            }
            // Reset so that the first page callback of the new adapter does not move the camera.
            scrolledPages = 0
            mapViewPager.adapter = TouristMapPagerAdapter(supportFragmentManager, sortedPins)
            pagerAdapter?.notifyDataSetChanged()
            return
        }

        handleEmptyResponse(null)
    }

    /**
     * Also the error path for fetches. When the screen is resumed, it clears the pins and markers,
     * hides the pager, logs any throwable and shows a dialog that cannot be cancelled, whose one
     * button just closes it.
     */
    private fun handleEmptyResponse(throwable: Throwable? = null) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            //No results
            dismissLoading()
            unifiedPins = listOf()
            throwable?.let { it.log() }
            mapViewPager.visibility = View.GONE
            val builder = AlertDialog.Builder(this)
                    .setMessage(R.string.map_alert_no_pins_found)
                    .setCancelable(false)
                    .setNegativeButton(R.string.map_alert_exit, EmptyResponseDialogListener)
            builder.show()
        }
    }

    /**
     * Ignored unless the screen is resumed. A fix is stored, which enables the GPS button and
     * quantity fetches; then pins are fetched there and the camera moves to it. A null fix does
     * nothing.
     */
    private fun onLocationSuccess(location: Location?) {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return

        if (location != null) {
            lastLocation = location
            refreshUnifiedPinsForQuantity(tourismQuantity, location.latLng)
            val latLng = LatLng(location.latitude, location.longitude)
            mapView.updateCamera(latLng, DEFAULT_ZOOM_LEVEL)
        }
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    /**
     * Disposing here drops an unfinished pin or image fetch when the screen leaves the foreground,
     * so no result from it arrives while paused.
     */
    override fun onPause() {
        disposable?.dispose()
        mapView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        disposable?.dispose()
        // The search watcher's lookup is disposed only here, not on pause.
        searchWatcher.disposable?.dispose()
        mapView.onDestroy()
        super.onDestroy()
    }

    override fun onStop() {
        disposable?.dispose()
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
     * Builds one PinCardFragment per pin from a fixed list. A new list needs a new adapter, which
     * is what onUnifiedPinsFetchSuccess creates.
     */
    inner class TouristMapPagerAdapter(fm: FragmentManager, val unifiedPins: List<UnifiedPin>) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getCount(): Int = unifiedPins.size

        override fun getItem(position: Int): Fragment {
            // As a precautionary measure, return an empty fragment for a position past the end of the list.
            if (position > unifiedPins.size) return Fragment()

            val pin = unifiedPins[position]

            // Missing pin fields become empty text, 0 or an empty list. The activity is the card
            // listener, so card taps reach onPinCardClick.
            return PinCardFragment.newinstance(
                    pin.title ?: "",
                    pin.activeStart ?: 0,
                    pin.descExcerpt ?: "",
                    pin.imageUrl ?: "",
                    pin.uid,
                    pin.iconsFlags ?: listOf(),
                    true).apply {
                listener = this@TouristModeActivity
            }
        }
    }

    private class SearchViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(address: Address) {
            itemView.textView.text = address.getAddressLine(0)
        }
    }

    /**
     * Reads the activity's addresses directly, so AddressesConsumer only has to call
     * notifyDataSetChanged.
     */
    private inner class SearchViewAdapter : RecyclerView.Adapter<SearchViewHolder>(), View.OnClickListener {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_holder_search_result, parent, false)
            view.setOnClickListener(this)
            return SearchViewHolder(view)
        }

        /**
         * Zero rows while no lookup has finished.
         */
        override fun getItemCount(): Int = addresses?.size
                ?: 0

        override fun onBindViewHolder(holder: SearchViewHolder, position: Int) {
            val address = addresses?.get(position)
            address?.let { holder.bind(it) }
        }

        /**
         * A tapped result centres the map on that address, repeats the last query there and closes
         * the keyboard and the list. A missing filter value returns before they are closed.
         */
        override fun onClick(v: View?) {
            v?.let {
                val position = recyclerView.getChildAdapterPosition(it)
                val address = addresses?.get(position)

                address?.let {
                    val location = LatLng(it.latitude, it.longitude)
                    mapView.updateCamera(location, DEFAULT_ZOOM_LEVEL)
                    when (lastTouristApiCall) {
                        TouristApi.REFRESH_UNIFIED_PINS_FOR_QUANTITY -> refreshUnifiedPinsForQuantity(tourismQuantity, location)
                        TouristApi.FILTER_FOR_ACTIVITY -> {
                            val activity = activity ?: return
                            filterForActivity(activity, location)
                        }
                        TouristApi.FILTER_FOR_TOURISM_TYPE -> {
                            val tourismType = tourismType ?: return
                            filterForTourismType(tourismType, location)
                        }
                    }

                    searchEditText.clearFocus()
                    val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(searchEditText.windowToken, 0)
                    recyclerView.visibility = View.GONE
                }
            }
        }
    }
}
