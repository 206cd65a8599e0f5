/*
 * Shows venue locations as Mapbox markers with a swipeable row of cards below, and keeps the
 * selected card and the highlighted marker in step. Host code passes network items to
 * showVenueLocations, which merges and orders the locations, asks for the device location, then
 * hands both to buildMapBox. buildMarkers puts an optional current-location marker first and the
 * venue markers after it in card order, so hasCurrentLocation shifts every card index by one when
 * it is mapped to a marker. Page changes drive selectedMarker and marker taps drive the pager.
 * Location lookups fall back to a settings dialog or a permission prompt and then retry.
 */
package prilatia.net.optixapp.venue.venueLocation

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.material.snackbar.Snackbar
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.annotations.IconFactory
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap

import kotlin.math.max
import kotlin.math.pow

import prilatia.net.optixapp.R
import prilatia.net.optixapp.feed.model.BookingListClickListener
import prilatia.net.optixapp.geolocation.monitoring.DeviceMetrics
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.DistanceUnitLocale
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.utilities.loadCenterCrop
import prilatia.net.optixapp.utilities.showApplicationDetailsSettings
import prilatia.net.optixapp.utilities.location.LocationRequestResult
import prilatia.net.optixapp.utilities.location.createLocationRequest
import prilatia.net.optixapp.utilities.location.requestLocationOnTimeUpdates
import prilatia.net.optixapp.utilities.permissions.checkPermission
import prilatia.net.optixapp.utilities.snackbar.SnackbarAction
import prilatia.net.optixapp.utilities.snackbar.showSnackbar

/**
 * Holds the MapView, whose lifecycle is forwarded from the fragment callbacks, and the selection
 * state that buildMarkers, buildMapBox, markerOnClick and selectedMarker share.
 */
class VenueLocationSelectionMapFragment : Fragment() {

    /**
     * These views are looked up in onCreateView and are nullable, so the safe calls skip them
     * before that or when a lookup fails.
     */
    private var mapView: MapView? = null
    private var menuButton: ImageView? = null
    private var closeButton: ImageView? = null
    private var locateButton: ImageView? = null

    /**
     * Set to true by buildMarkers once a current-location marker sits at index 0 of the marker
     * list and never set back to false; every card-to-marker index conversion adds or subtracts
     * one while it is true.
     */
    private var hasCurrentLocation: Boolean = false
    /**
     * Stops goToLocation from adding a second current-location marker when the locate button is
     * tapped again.
     */
    private var locationMarkerAppended: Boolean = false
    /**
     * The single pending idle listener from selectedMarker, kept so that a newer selection can
     * remove it before it fires and selects a stale marker.
     */
    private var cameraIdleListener: MapboxMap.OnCameraIdleListener? = null
    /**
     * Assigned in onCreateView, so buildMapBox must not run before then or the lateinit access
     * throws.
     */
    private lateinit var viewPager: androidx.viewpager.widget.ViewPager
    /**
     * Created in buildMapBox, and also called directly by buildMapBox and markerOnClick when
     * selectingFirstMarker is set, instead of going through the pager.
     */
    private var pageListener: androidx.viewpager.widget.ViewPager.OnPageChangeListener? = null
    /**
     * Location id to highlight on the next showVenueLocations call; only positive ids are kept,
     * and it is reset to null once that call has used it.
     */
    internal var showLocationOnLoad: Int? = null
    private var initialMarker: Marker? = null
    /**
     * The last highlighted marker, whose icon selectedMarker resets to the plain pin before it
     * highlights the next one.
     */
    private var previousMarker: Marker? = null
    /**
     * Card index of the venue whose id matched the selection in buildMarkers; -1 means no match
     * was recorded.
     */
    private var initialPosition: Int = -1
    /**
     * True when the matching venue is the first card. It is used once, by buildMapBox or
     * markerOnClick, which then call the page listener directly because the pager already shows
     * page 0 and moving to it would not change the page.
     */
    private var selectingFirstMarker: Boolean = false

    /**
     * Zero or negative ids clear the request, so showLocationOnStart(0) makes buildMarkers fall
     * back to the stored selection.
     */
    fun showLocationOnStart(locationId: Int) {
        showLocationOnLoad = if (locationId > 0) {
            locationId
        } else {
            null
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Mapbox has to be initialised with the API key before the layout holding the MapView is
        // inflated.
        val context = this.context!!
        val apiKey = this.getString(R.string.mapbox_api_key)
        Mapbox.getInstance(context, apiKey)

        val view = inflater.inflate(R.layout.fragment_venue_location_selection_map, container, false)

        mapView = view.findViewById(R.id.mapView) as MapView?
        mapView?.onCreate(savedInstanceState)

        closeButton = view.findViewById(R.id.mapCloseButton) as ImageView?
        closeButton?.setOnClickListener {
            activity?.finish()
        }

        menuButton = view.findViewById(R.id.mapMenuButton) as ImageView?
        menuButton?.setOnClickListener {
            val activity = this.activity
            if (activity is VenueLocationSelectionActivity) {
                activity.switchingFragment()
            }
        }

        locateButton = view.findViewById(R.id.mapLocateButton) as ImageView?
        locateButton?.setOnClickListener {
            goToCurrentLocation()
        }

        // The map stays hidden until buildMapBox has markers to show.
        mapView?.visibility = View.GONE

        viewPager = view.findViewById(R.id.viewPager)

        return view
    }

    /**
     * Resolves the device location and handles each result kind: it centres the map, asks for
     * fine-location permission, or tries to resolve a settings problem. Any other result is
     * ignored.
     */
    private fun goToCurrentLocation() {
        getCurrentLocation {
            if (it is LocationRequestResult.Found) {
                goToLocation(it.location)
            } else if (it == LocationRequestResult.PermissionNotGranted) {
                checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, FINE_LOCATION_CODE)
            } else if (it is LocationRequestResult.Error) {
                onGoToCurrentLocationFailed(it.exception)
            }
        }
    }

    /**
     * Also rebinds the locate button to this fixed location. Adds the current-location marker only
     * if neither buildMarkers nor an earlier call has placed one, then eases the camera to it.
     */
    @SuppressLint("MissingPermission")
    private fun goToLocation(location: Location): Unit? {
        setCurrentLocationButtonListener(location)
        val cameraPosition = CameraPosition.Builder()
            .target(LatLng(location.latitude, location.longitude))
            .build()

        return mapView?.getMapAsync { mapBox ->
            if (!hasCurrentLocation && !locationMarkerAppended) {
                val context = this.context!!
                val iconFactory = IconFactory.getInstance(context)
                val positionMarker = buildCurrentLocationMarker(iconFactory, location)
                mapBox.addMarker(positionMarker)
                this.locationMarkerAppended = true
            }

            mapBox.easeCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        }
    }

    /**
     * A resolvable settings failure opens the system dialog, and its answer comes back through
     * onActivityResult under REQUEST_CHECK_SETTINGS. If the dialog cannot be sent, the locate
     * button is hidden. Any other failure, including a null exception, shows a toast.
     */
    private fun onGoToCurrentLocationFailed(exception: Exception?) {
        if (exception is ResolvableApiException) {
            try {
                startIntentSenderForResult(exception.resolution.intentSender, REQUEST_CHECK_SETTINGS, null, 0, 0, 0, null)
            } catch (sendEx: IntentSender.SendIntentException) {
                locateButton?.visibility = View.GONE
            }
        } else {
            val message = getString(R.string.VenueLocationSelectionMapFragment_location_not_found)
            // The code is not shown; showError only joins the message and the empty detail.
            showError(-999, message, "")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Retries only when the user accepted the settings change; cancelling leaves the map where
        // it is.
        if (requestCode == REQUEST_CHECK_SETTINGS && resultCode == Activity.RESULT_OK) {
            goToCurrentLocation()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            FINE_LOCATION_CODE -> {
                if (grantResults.isEmpty()) {
                    // do nothing. zero results means it was cancelled
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    goToCurrentLocation()
                } else {
                    showSnackbar(R.string.VenueLocationSelectionMapFragment_permissions_required, SnackbarAction(R.string.generic_settings) {
                        showApplicationDetailsSettings()
                    }, Snackbar.LENGTH_INDEFINITE)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    override fun onStop() {
        super.onStop()
        mapView?.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView?.onDestroy()
    }

    override fun onDestroyView() {
        // Forwards destruction to the MapView while the fragment view still exists, before
        // super.onDestroyView runs.
        mapView?.onDestroy()
        super.onDestroyView()
    }

    fun showError(code: Int, message: String, detail: String) {
        // code is not used; message and detail are joined with a single space.
        Toast.makeText(context, message + " " + detail, Toast.LENGTH_LONG).show()
    }

    /**
     * Does nothing once the fragment is detached. Locations from all items are merged and sorted
     * by name. When a location is found they are re-sorted by distance, and because sortBy is
     * stable, locations at equal distance keep their name order. In both branches buildMapBox runs
     * once and the pending showLocationOnLoad id is spent.
     */
    fun showVenueLocations(networkItems: ArrayList<VenueLocationSelectionViewModel.NetworkItem>) {
        if (isAdded && context != null) {
            val venueLocations = arrayListOf<VenueLocation>()
            for (item in networkItems) {
                venueLocations.addAll(item.venueLocations)
            }
            if (venueLocations.size > 1) {
                venueLocations.sortBy { it.name }
            }

            getCurrentLocation {
                if (it is LocationRequestResult.Found) {
                    for (location in venueLocations) {
                        // A bare Location carries the venue coordinates so that distanceTo can
                        // return metres from the device. The result is stored on the venue and
                        // read later by the card adapter.
                        val loc = Location("")
                        loc.latitude = location.latitude
                        loc.longitude = location.longitude
                        location.distanceFromCurrentLocation = it.location.distanceTo(loc)
                    }

                    if (venueLocations.size > 1) {
                        venueLocations.sortBy { it.distanceFromCurrentLocation }
                    }

                    buildMapBox(it.location, showLocationOnLoad, venueLocations)
                    showLocationOnLoad = null
                } else {
                    buildMapBox(null, showLocationOnLoad, venueLocations)
                    showLocationOnLoad = null
                }
            }
        }
    }

    /**
     * Returns without calling the callback when the fragment has no context. Without permission
     * the callback fires at once. Otherwise location settings are checked first, and only on
     * success is requestLocationOnTimeUpdates called with the same callback. A settings failure
     * arrives as an Error, which goToCurrentLocation may be able to resolve.
     */
    @SuppressLint("MissingPermission")
    private fun getCurrentLocation(callback: (LocationRequestResult) -> Unit) {
        val context = this.context ?: return
        if (!DeviceMetrics.checkAllLocationPermission(context)) {
            callback(LocationRequestResult.PermissionNotGranted)
        } else {
            val builder = LocationSettingsRequest.Builder()
                .addLocationRequest(createLocationRequest())
            LocationServices.getSettingsClient(context).checkLocationSettings(builder.build())
                .addOnSuccessListener {
                    val locationProvider = LocationServices.getFusedLocationProviderClient(context)
                    locationProvider.requestLocationOnTimeUpdates(createLocationRequest(), callback)
                }
                .addOnFailureListener { exec ->
                    callback(LocationRequestResult.Error(exec))
                }
        }
    }

    /**
     * Builds the markers, centres the map, wires marker taps and pages to each other, and sets the
     * pager adapter. Returns without showing the map when there is no context, no marker or no
     * venue.
     */
    internal fun buildMapBox(location: Location?, selectLocationId: Int?, venueLocations: ArrayList<VenueLocation>) {
        val context = this.context ?: return

        val markers = buildMarkers(location, selectLocationId, venueLocations)
        if (markers.size == 0 || venueLocations.size == 0) {
            return
        }

        // Without a device location the first marker is the first venue, because buildMarkers only
        // puts the current-location marker in front when a location exists.
        val cameraPosition = if (location == null) {
            CameraPosition.Builder()
                .target(LatLng(markers.first().position.latitude, markers.first().position.longitude))
                .build()
        } else {
            CameraPosition.Builder()
                .target(LatLng(location.latitude, location.longitude))
                .build()
        }

        mapView?.getMapAsync { mapBox ->
            mapBox.moveCamera(CameraUpdateFactory.zoomTo(13.0))

            mapBox.setStyle("mapbox://styles/mapbox/streets-v11") {
                // The camera target is applied only after the style has finished loading.
                mapBox.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))

                // Rotation and tilt are turned off, so north stays up.
                mapBox.uiSettings.isRotateGesturesEnabled = false
                mapBox.uiSettings.isTiltGesturesEnabled = false

                markers.forEach { marker ->
                    mapBox.addMarker(marker)
                }
                // Returning true consumes the tap, so selection goes through the pager instead of
                // the default marker handling.
                mapBox.setOnMarkerClickListener {
                    markerOnClick(markers, it)
                    true
                }
                // Initial selection: a matching card index moves the pager, whose listener then
                // selects the marker; for page 0 the listener is called directly, because the
                // pager already shows that page.
                initialMarker?.let { marker ->
                    if (initialPosition > -1) {
                        if (selectingFirstMarker) {
                            selectingFirstMarker = false
                            pageListener?.onPageSelected(initialPosition)
                        } else {
                            viewPager.setCurrentItem(initialPosition, true)
                        }
                    } else {
                        markerOnClick(markers, marker)
                    }
                }
            }
        }

        mapView?.visibility = View.VISIBLE

        // Cards follow venueLocations order, which is the buildMarkers order without the optional
        // current-location marker.
        viewPager.adapter = VenueLocationAdapter(context, venueLocations, object: OnLocationSelectedListener {
            override fun onDirectionClicked(coordinatesOverridden: Int, latitude: Float, longitude: Float, fullAddress: String, title: String) {
                AmplitudeAnalytics.trackEvent(context, "Venue Location Selection Map Screen - Get Direction")
                // A flag of 1 means the stored coordinates are used for directions; any other
                // value falls back to the full address.
                if (coordinatesOverridden == 1) {
                    OptixNavUtils.openGoogleMapDirection(context, latitude, longitude, title)
                } else {
                    OptixNavUtils.openGoogleMapDirection(context, fullAddress, title)
                }
            }

            override fun onLocationSelected(venueId: Int, locationId: Int) {
                (activity as VenueLocationSelectionActivity).selectedVenueLocation(venueId, locationId)
            }

            override fun onInfoClicked(locationId: Int) {
                OptixNavUtils.Venue.showVenueLocationProfile(context, locationId)
            }
        })
        viewPager.adapter?.notifyDataSetChanged()
        // The 36dp side padding with clipToPadding off lets neighbouring cards show at the edges;
        // 13dp separates the pages.
        viewPager.setPadding(AppUtil.dpToPixel(36f), 0, AppUtil.dpToPixel(36f), 0)
        viewPager.clipToPadding = false
        viewPager.pageMargin = AppUtil.dpToPixel(13f)
        // Only the first page selection zooms to fit the nearest neighbour; later selections call
        // selectedMarker without a radius.
        var initialMapSync = true
        pageListener = object : androidx.viewpager.widget.ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageSelected(position: Int) {
                mapView?.getMapAsync { mapboxMap ->
                    val positionToCheck = if (markers.size > position) {
                        if (hasCurrentLocation) {
                            position + 1
                        } else {
                            position
                        }
                    } else {
                        null
                    }

                    if (positionToCheck != null && markers.size > positionToCheck) {
                        // Reads the map's own marker list, so this relies on the markers having
                        // been added in the same order as the options list.
                        val marker = mapboxMap.markers[positionToCheck]
                        if (!initialMapSync || markers.size <= 1) {
                            selectedMarker(marker, mapboxMap)
                        } else {
                            // Finds the smallest positive distance from the selected marker to any
                            // venue marker, skipping the current-location marker by its title. The
                            // selected marker itself gives 0, and the distance == 0.0 test lets
                            // the next marker replace that. Example with markers A (selected), B
                            // at 500 m and C at 2000 m: A sets 0, B replaces it with 500, C is
                            // larger and is skipped, so 500 becomes the radius.
                            var distance: Double? = null
                            var closestPosition: LatLng? = null
                            for (map in markers) {
                                if (map.title != null && map.title == getString(R.string.mapCurrentLocation)) {
                                    continue
                                }
                                val dist = marker.position.distanceTo(map.position)
                                if (closestPosition == null || distance == 0.0 || (dist > 0.0 && dist < distance!!)) {
                                    distance = dist
                                    closestPosition = map.position
                                }
                            }
                            // If every other venue marker sits on top of the selected one, the
                            // distance stays 0 and no radius is passed.
                            if (closestPosition != null && distance != null && distance > 0.0) {
                                selectedMarker(marker, mapboxMap, distance)
                            } else {
                                selectedMarker(marker, mapboxMap)
                            }
                            initialMapSync = false
                        }
                    }
                }
            }
        }
        pageListener?.let {
            viewPager.addOnPageChangeListener(it)
        }
    }

    /**
     * Maps a tapped marker back to its card by comparing its coordinates with every options entry.
     * All matches act, so with duplicate positions the last one wins. The index drops by one when
     * the current-location marker comes first; for example, option 3 becomes page 2.
     */
    private fun markerOnClick(markers: ArrayList<MarkerOptions>, marker: Marker) {
        var i = 0
        markers.forEach {
            if (it.position.latitude == marker.position.latitude && it.position.longitude == marker.position.longitude) {
                val pos = if (this.hasCurrentLocation) {
                    i - 1
                } else {
                    i
                }
                if (selectingFirstMarker) {
                    selectingFirstMarker = false
                    pageListener?.onPageSelected(pos)
                } else {
                    viewPager.setCurrentItem(pos, true)
                }
            }
            i++
        }
    }

    /**
     * Centres the camera on the marker with 8dp side padding, 40dp top padding and 193dp bottom
     * padding, which places the marker above the centre of the map. When a radius is given, it
     * also picks a zoom, then highlights the marker once the camera settles.
     */
    private fun selectedMarker(selectedMarker: Marker, mapBox: MapboxMap, radius: Double? = null) {
        val cameraPosition = CameraPosition.Builder()
            .target(LatLng(selectedMarker.position.latitude, selectedMarker.position.longitude))
            .padding(AppUtil.dpToPixelFloat(8f), AppUtil.dpToPixelFloat(40f), AppUtil.dpToPixelFloat(8f), AppUtil.dpToPixelFloat(193f))
        if (radius != null) {
            // Pick the first zoom level at which the visible half of the map is smaller than the radius
            var zoomHorizontalEquation = -8.72846*selectedMarker.position.latitude.pow(2) - 120.598 * selectedMarker.position.latitude + 77700
            // Takes half the width left after the two 8dp side paddings and half the height after
            // taking off 48dp and 185dp; the smaller of the two halves is compared against the
            // radius.
            val mapWidth = (AppUtil.pixelToDp(mapBox.width) - 16) / 2
            val mapHeight = (AppUtil.pixelToDp(mapBox.height) - 48 - 185) / 2
            val myWidthHeight = if (mapHeight < mapWidth) {
                mapHeight
            } else {
                mapWidth
            }
            // Worked example at latitude 0 with a half-size of 150dp: the start value is 77700, so
            // the product is 11,655,000. Dividing by 1.4111… on each step first drops the product
            // below a 500 radius at step 30, which gives zoom 30/2 - 0.5 = 14.5. If the product
            // never drops below the radius within the 34 steps, zoom 16 is used.
            var initialZoom = -1.0
            for (zoomLevel in 0..33) {
                if (myWidthHeight * zoomHorizontalEquation < radius) {
                    initialZoom = max(0.0, zoomLevel.toDouble() / 2 - 0.5)
                    break
                }
                zoomHorizontalEquation /= 1.4111111111111112
            }
            cameraPosition.zoom(if (initialZoom < 0.0) { 16.0 } else { initialZoom })
        }
        mapBox.easeCamera(CameraUpdateFactory.newCameraPosition(cameraPosition.build()))

        // Only one idle listener is kept: any pending one from an earlier selection is removed, so
        // it cannot highlight a stale marker after the new camera ease.
        cameraIdleListener?.let { mapBox.removeOnCameraIdleListener(it) }
        val idleListener = object : MapboxMap.OnCameraIdleListener {
            override fun onCameraIdle() {
                // Removes itself so that it fires only once, and clears the field only if no newer
                // listener has replaced it.
                mapBox.removeOnCameraIdleListener(this)
                if (cameraIdleListener === this) {
                    cameraIdleListener = null
                }
                mapBox.selectMarker(selectedMarker)
            }
        }
        cameraIdleListener = idleListener
        mapBox.addOnCameraIdleListener(idleListener)

        val iconFactory = IconFactory.getInstance(context!!)
        val icon = iconFactory.fromResource(R.drawable.asset_icons_map_pin)
        val iconSelected = iconFactory.fromResource(R.drawable.asset_icons_map_pin_selected)

        // Restores the previous marker's plain pin before the new marker gets the selected pin.
        // When both are the same marker, it ends up selected.
        previousMarker?.let {
            it.icon = icon
            mapBox.updateMarker(it)
        }
        selectedMarker.icon = iconSelected
        mapBox.updateMarker(selectedMarker)
        previousMarker = selectedMarker
    }

    /**
     * Returns the options in this order: the current-location marker when a location is given,
     * then one per venue. Also records the initial selection state that buildMapBox reads. An
     * explicit id takes priority; otherwise the stored selection is used, or -1 when there is
     * none.
     */
    private fun buildMarkers(location: Location?, selectLocationId: Int?, venueLocations: ArrayList<VenueLocation>): ArrayList<MarkerOptions> {
        if (this.context == null) {
            return arrayListOf()
        }

        val iconFactory = IconFactory.getInstance(context!!) ?: return arrayListOf()
        val icon = iconFactory.fromResource(R.drawable.asset_icons_map_pin)
        val markers = arrayListOf<MarkerOptions>()

        location?.let {
            markers.add(buildCurrentLocationMarker(iconFactory, location))
            // Also sets hasCurrentLocation, which the index conversions elsewhere depend on.
            setCurrentLocationButtonListener(location)
            hasCurrentLocation = true
        }

        val selectedLocationId = if (selectLocationId == null) {
            VenueLocation.getSelectedVenueLocation(context!!)?.locationId ?: -1
        } else {
            selectLocationId
        }

        // index counts venues only, so it is the card index and not the marker index.
        var index = 0
        venueLocations.forEach {
            val markerOptions = MarkerOptions()
                .position(LatLng(it.latitude, it.longitude))
                .setIcon(icon)
            markers.add(markerOptions)
            if (it.locationId == selectedLocationId) {
                initialMarker = markerOptions.marker
                initialPosition = index
                if (index == 0) {
                    selectingFirstMarker = true
                }
            }
            index++
        }

        return markers
    }

    /**
     * The page listener uses this title to skip the marker when it measures distances.
     */
    private fun buildCurrentLocationMarker(iconFactory: IconFactory, location: Location): MarkerOptions {
        val positionMarker = iconFactory.fromBitmap(getCurrentPositionMarkerIcon())
        return MarkerOptions()
            .position(LatLng(location.latitude, location.longitude))
            .title(getString(R.string.mapCurrentLocation))
            .setIcon(positionMarker)
    }

    /**
     * Draws a 24dp white disc with a primary-coloured disc two thirds its diameter on top, which
     * leaves a white ring.
     */
    private fun getCurrentPositionMarkerIcon(): Bitmap {
        val width = AppUtil.dpToPixel(24f)
        val height = AppUtil.dpToPixel(24f)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val centerPaint = Paint().apply { color = ContextCompat.getColor(context!!, R.color.colorPrimary) }
        val outlinePaint = Paint().apply { color = ContextCompat.getColor(context!!, R.color.white) }
        val canvas = Canvas(bitmap)
        canvas.drawCircle(bitmap.width / 2f, bitmap.height / 2f, bitmap.height / 2f, outlinePaint)
        canvas.drawCircle(bitmap.width / 2f, bitmap.height / 2f, bitmap.height / 3f, centerPaint)
        return bitmap
    }

    /**
     * Binds the locate button to a fixed position, so later taps only pan the camera and no longer
     * request a fresh location.
     */
    private fun setCurrentLocationButtonListener(location: Location) {
        locateButton?.setOnClickListener {
            val cameraPosition = CameraPosition.Builder()
                .target(LatLng(location.latitude, location.longitude))
                .build()

            mapView?.getMapAsync { mapBox ->
                mapBox.easeCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
            }
        }
    }

    /**
     * Inflates one card per venue on demand and removes it when the pager discards it. The card
     * view itself is the page key, so isViewFromObject only has to compare the two.
     */
    class VenueLocationAdapter(internal var context: Context, private var venueLocations: ArrayList<VenueLocation>, val callback: OnLocationSelectedListener?) : androidx.viewpager.widget.PagerAdapter() {

        override fun getCount(): Int {
            return venueLocations.size
        }

        override fun isViewFromObject(view: View, adapterObject: Any): Boolean {
            return view == adapterObject
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = LayoutInflater.from(context).inflate(R.layout.map_venue_location_item, container, false) as CardView
            val location = venueLocations[position]
            val imageView = view.findViewById<ImageView>(R.id.imageView)
            // Only the first gallery image is loaded, using its large URL; with no gallery the
            // image view is left as inflated.
            location.gallery.firstOrNull()?.let { gallery ->
                imageView.loadCenterCrop(gallery.imageUrl?.large ?: "")
            }

            view.findTextView(R.id.titleTextView).text = location.name
            view.findTextView(R.id.streetTextView).text = location.fullAddress
            // A non-positive distance hides the label. Metric examples: 800 m shows "800 m", 1500
            // m shows "1.5 km", and anything beyond 1000 km shows the far-away text. Imperial
            // shows whole feet below 1000 ft, the far-away text beyond 200 miles, and tenths of a
            // mile in between.
            val distance = location.distanceFromCurrentLocation
            var textView = view.findTextView(R.id.distanceTextView)
            val unitLocale = DistanceUnitLocale.getDefault()
            if (distance > 0f) {
                if (unitLocale.distanceUnitLocale == DistanceUnitLocale.LOCALE_IMPERIAL) {
                    val distFeet = unitLocale.metersToFeet(distance)
                    val distMiles = unitLocale.feetToMiles(distFeet)
                    if (distFeet < 1000) {
                        textView.text = String.format("%.0f ft", distFeet)
                    } else if (distMiles > 200) {
                        textView.text = context.getText(R.string.venue_location_selection_map_very_far_away)
                    } else {
                        textView.text = String.format("%.1f mi.", distMiles)
                    }
                } else {
                    val distKm = distance / 1000
                    if (distKm > 1000) {
                        textView.text = context.getText(R.string.venue_location_selection_map_very_far_away)
                    } else if (distKm >= 1) {
                        textView.text = String.format("%.1f km", distKm)
                    } else {
                        textView.text = String.format("%.0f m", distance)
                    }
                }
            } else {
                textView.visibility = View.GONE
            }

            // Direction, info and select taps all go back through the callback supplied by
            // buildMapBox.
            textView = view.findTextView(R.id.directionTextView)
            textView.setOnClickListener {
                callback?.onDirectionClicked(location.coordinatesOverridden, location.latitude.toFloat(), location.longitude.toFloat(), location.fullAddress, location.name)
            }

            textView = view.findTextView(R.id.infoTextView)
            textView.setOnClickListener {
                callback?.onInfoClicked(location.locationId)
            }

            textView = view.findTextView(R.id.selectTextView)
            textView.setOnClickListener {
                callback?.onLocationSelected(location.venueId, location.locationId)
            }

            // The pager expects instantiateItem to add the view to the container itself.
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, adapterObject: Any) {
            container.removeView(adapterObject as CardView)
        }

        var clickListener: BookingListClickListener? = null
    }

    /**
     * Callbacks from a card: open directions, open a location profile, or choose the location.
     */
    interface OnLocationSelectedListener {
        fun onLocationSelected(venueId: Int, locationId: Int)

        fun onDirectionClicked(coordinatesOverridden: Int, latitude: Float, longitude: Float, fullAddress: String, title: String)

        fun onInfoClicked(locationId: Int)
    }

    /**
     * Request codes that tell the permission result and the settings-dialog result apart.
     */
    companion object {
        private const val FINE_LOCATION_CODE = 2
        private const val REQUEST_CHECK_SETTINGS = 1000
    }
}
