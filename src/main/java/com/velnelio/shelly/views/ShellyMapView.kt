/*
 * Wraps a Mapbox MapView that draws pins as symbols and circles as circle annotations, each keyed
 * by an id the caller supplies. Loading runs init, then getMapAsync, onMapReady, setStyle and
 * finally onMapStyle. Only after that do style, the symbol and circle managers and the traffic
 * plugin exist, so earlier setters only store values and earlier setMarker calls do nothing.
 * Assigning pins, unifiedPins or circlesList redraws through the refresh methods, which feed
 * setMarker and setCircle. The markers and circles maps tie ids to live annotations so that later
 * calls update them in place. Each camera move stores the new centre and zoom, rescales the
 * circles and reports to listener.
 */
package com.velnelio.shelly.views

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.Circle as MapboxCircle
import com.mapbox.mapboxsdk.plugins.annotation.CircleManager
import com.mapbox.mapboxsdk.plugins.annotation.CircleOptions
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.mapbox.mapboxsdk.plugins.traffic.TrafficPlugin
import com.mapbox.mapboxsdk.utils.ColorUtils
import com.velnelio.shelly.latLng
import com.velnelio.shelly.manager.PinIconsManager
import com.velnelio.shelly.models.Pin
import com.velnelio.shelly.models.UnifiedPin

class ShellyMapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : MapView(context, attrs, defStyleAttr) {

    /**
     * Input for circlesList; radius is divided by scaleFactor before drawing, and id keys the
     * circles map.
     */
    data class Circle(var id: String, var coordinates: LatLng, var radius: Float, var color: Int)

    private var circleManager: CircleManager? = null
    private var symbolManager: SymbolManager? = null
    private var traffic: TrafficPlugin? = null

    // PRIVATES
    private val density = resources.displayMetrics.density
    private val customMapStyle: String = "mapbox://styles/example-user/example-style"
    /**
     * Ids to live annotations; setCircle and setMarker look here so that they update an annotation
     * instead of creating a duplicate.
     */
    private val circles = mutableMapOf<String, MapboxCircle>()
    private val markers = mutableMapOf<String, Symbol>()

    // PUBLIC
    var style: Style? = null
        private set
    var map: MapboxMap? = null
        private set
    /**
     * Starts at 17; updateCamera resets it to 17 whenever it is called without a zoom, and
     * onCameraMove overwrites it with the real zoom.
     */
    var zoom = 17.0
        private set
    var listener: ShellyMapViewListener? = null
    var loadListener: ShellyMapViewLoadListener? = null
    var markerClickListener: ShellyMapViewClickListener? = null
    var coordinates: LatLng? = null
        private set
    var pins: List<Pin> = emptyList()
        set(value) {
            field = value
            refreshPins()
        }
    var unifiedPins: List<UnifiedPin> = emptyList()
        set(value) {
            field = value
            refreshUnifiedPins()
        }
    var circlesList: List<Circle> = emptyList()
        set(value) {
            field = value
            refreshCircles()
        }
    /**
     * Shrinks the previously selected symbol back to 0.5 and grows the new one to 1.0 before
     * storing the id; ids with no symbol are skipped. Because setMarker and the refreshes create
     * or reset symbols at 0.5, the enlarged size lasts only until the next pin update.
     */
    var selectedMarker: String? = null
        set(value) {
            selectedMarker?.let {
                markers[it]?.iconSize = 0.5f
                markers[it]?.let { marker -> symbolManager?.update(marker) }
            }
            value?.let {
                markers[it]?.iconSize = 1.0f
                markers[it]?.let { marker -> symbolManager?.update(marker) }
            }
            field = value
        }

    /**
     * Reads false and ignores writes until onMapStyle creates the plugin.
     */
    var trafficEnabled: Boolean
        get() { return traffic?.isVisible() ?: false }
        set(value) { traffic?.setVisibility(value) }

    init { getMapAsync { onMapReady(it) } }

    /**
     * Deletes every symbol, including those from unifiedPins or direct setMarker calls, then
     * recreates one per pin that has a location; pins without a location are dropped.
     */
    private fun refreshPins() {
        symbolManager?.deleteAll()
        markers.clear()
        pins.forEach { pin ->
            pin.location?.latLng?.let { latLng ->
                val icon = PinIconsManager.icon(context, pin.iconCode)
                setMarker(pin.uid, latLng, icon, pin.iconCode)
            }
        }
    }

    /**
     * Works like refreshPins but for unifiedPins; because both clear all symbols, whichever list
     * was set last is the one shown.
     */
    private fun refreshUnifiedPins() {
        symbolManager?.deleteAll()
        markers.clear()
        unifiedPins.forEach { pin ->
            pin.location?.latLng?.let { latLng ->
                val icon = PinIconsManager.icon(context, pin.iconCode)
                setMarker(pin.uid, latLng, icon, pin.iconCode)
            }
        }
    }

    /**
     * Only creates or updates; circles whose ids leave the list stay drawn until removeCircle.
     * Example: radius 100, density 2 and 1.25 meters per pixel give a scaleFactor of 2.5 and a
     * drawn radius of 40. Before the map is ready the factor is 1, so 100 is passed unchanged.
     */
    private fun refreshCircles() {
        circlesList.forEach { circle ->
            val radius = circle.radius / scaleFactor(circle.coordinates.latitude)
            setCircle(circle.id, circle.coordinates, radius, circle.color)
        }
    }

    /**
     * Does nothing until the style is loaded. The bitmap is registered under imageId on each call;
     * a marker without an imageId uses the "default" image added in onMapStyle.
     */
    fun setMarker(id: String, coordinates: LatLng, image: Bitmap? = null, imageId: String? = null) {
        style?.let { style ->
            // Image
            if (image != null && imageId != null) { style.addImageAsync(imageId, image) }
            // Marker
            val marker = markers[id]
            // An existing symbol is moved and reset to 0.5 but keeps the icon image it was created
            // with.
            if (marker != null) {
                marker.latLng = coordinates
                marker.iconSize = 0.5f
                symbolManager?.update(marker)
            } else {
                val options: SymbolOptions = SymbolOptions()
                    .withLatLng(coordinates)
                    .withIconImage(imageId ?: "default")
                    .withIconSize(0.5f)
                    .withIconAnchor("bottom-left")
                    .withDraggable(false)
                symbolManager?.create(options)?.let { markers[id] = it }
            }
        }
    }

    fun setCircle(id: String, coordinates: LatLng, radius: Float, color: Int) {
        val circle = circles[id]
        // An update changes only position and radius; the color set at creation stays.
        if (circle != null) {
            circle.latLng = coordinates
            circle.circleRadius = radius
            circleManager?.update(circle)
        } else {
            val options = CircleOptions()
                .withLatLng(coordinates)
                .withCircleColor(ColorUtils.colorToRgbaString(color))
                .withCircleOpacity(0.2f)
                .withCircleStrokeColor(ColorUtils.colorToRgbaString(color))
                .withCircleStrokeWidth(2.0f)
                .withCircleRadius(radius)
            circleManager?.create(options)?.let { circles[id] = it }
        }
    }

    fun removeCircle(uid: String) {
        circles[uid]?.let {
            circleManager?.delete(it)
            circles.remove(uid)
        }
    }

    fun updateCamera(coordinates: LatLng? = null, zoom: Double? = null) {
        // Null coordinates keep the stored centre, so a zoom alone still moves the camera. Zoom
        // falls back to 17.
        this.coordinates = coordinates ?: this.coordinates
        this.zoom = zoom ?: 17.0
        map?.let { mapboxMap ->
            val target = coordinates ?: this.coordinates
            val targetZoom = zoom ?: this.zoom
            // With no centre known yet, the camera is left alone, but the stored zoom still
            // changes.
            if (target != null) {
                val cameraPosition: CameraPosition = CameraPosition.Builder().target(target).zoom(targetZoom).build()
                mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
            }
        }
    }

    /**
     * Meters per pixel at the given latitude times screen density, or 1 when no map is attached.
     */
    private fun scaleFactor(latitude: Double) : Float {
        map?.let {
            val displacementMetersAtLatitude: Double = it.getProjection().getMetersPerPixelAtLatitude(latitude)
            return (density * displacementMetersAtLatitude).toFloat()
        }
        return 1f
    }

    // MAP
    private fun onMapReady(map: MapboxMap) {
        this.map = map
        map.setStyle(customMapStyle) { onMapStyle(it) }
        map.addOnCameraMoveListener { onCameraMove() }
        map.uiSettings.isCompassEnabled = false
        map.uiSettings.isRotateGesturesEnabled = true
        map.uiSettings.isTiltGesturesEnabled = false
    }

    private fun onMapStyle(_style: Style) {
        style = _style
        // Replays the centre and zoom stored by earlier updateCamera calls, or the defaults. It
        // also registers the fallback "default" icon before any marker can reference it.
        map?.let { mapboxMap ->
            updateCamera(coordinates, zoom)
            _style.addImage("default", PinIconsManager.icon(context, null))
            circleManager = CircleManager(this, mapboxMap, _style)
            symbolManager = SymbolManager(this, mapboxMap, _style).apply {
                iconAllowOverlap = true
                textAllowOverlap = true
                // Maps the clicked symbol back to the id it was stored under in markers and
                // reports that id.
                addClickListener { symbol ->
                    val key = markers.filter { it.value.id == symbol.id }.keys.first()
                    markerClickListener?.onMarkerClick(key)
                }
            }
            // The setters may have run before the managers existed, so every list is drawn again
            // here; an empty unified list leaves the regular pins in place.
            refreshPins()
            if (unifiedPins.isNotEmpty()) refreshUnifiedPins()
            refreshCircles()
            // Traffic and loadListener come last, after every list has been drawn.
            traffic = TrafficPlugin(this, mapboxMap, _style)
            loadListener?.onMapLoaded()
        }
    }

    /**
     * Saves the new centre and zoom, redraws circle radii for the new meters per pixel, then
     * notifies listener.
     */
    private fun onCameraMove() {
        map?.getCameraPosition()?.let { position ->
            coordinates = position.target
            zoom = position.zoom
            // Circles
            map?.let { refreshCircles() }
            listener?.onMapMove(position.zoom, position.target)
        }
    }
}
