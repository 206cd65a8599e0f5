/*
 * Wraps the Play services fused location and settings clients as RxJava streams. Both public
 * properties first run checkLocationSettings. One then reads the cached last location, and the
 * other asks for one fresh update. Any failure along either chain ends as an empty Flowable
 * instead of an error, so subscribers must read "no emission" as "no location". Each property read
 * builds a new chain, and nothing runs until it is subscribed.
 */
package prilatia.net.optixapp.utilities.rx

import android.content.Context
import android.location.Location
import android.os.HandlerThread
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.Single
import io.reactivex.SingleEmitter
import prilatia.net.optixapp.geolocation.monitoring.DeviceMetrics
import prilatia.net.optixapp.utilities.isLocationReady
import timber.log.Timber

class RxLocationProvider constructor(private val context: Context) {

    // Obtain the most recent location perceived by the device
    // If it cannot do that it just emits an empty flowable
    val lastKnownLocation: Flowable<Location>
        get() {
            // A failed settings check, a missing permission or a missing location is logged here,
            // then swallowed into an empty stream.
            return checkLocationSettings()
                    .flatMap { getLastKnownLocationObservable() }
                    .doOnError { Timber.e(it) }
                    .toFlowable()
                    .onErrorResumeNext(Flowable.empty())
        }

    // Tries to get a fresh location update but will produce an empty result
    // if it cannot complete the request
    val updatedGPS: Flowable<Location>
        get() {
            // Unlike lastKnownLocation, this chain does not log errors before turning them into an
            // empty stream.
            return checkLocationSettings()
                    .toFlowable()
                    .flatMap { requestLocationUpdates(it) }
                    .onErrorResumeNext(Flowable.empty())
        }

    // Checks whether the device location settings satisfy the location request
    fun checkLocationSettings(): Single<LocationSettingsResponse> {
        // The task listeners feed the emitter directly, so the Single settles when the settings
        // task succeeds or fails.
        return Single.create<LocationSettingsResponse> { e ->
            val builder = LocationSettingsRequest.Builder().addLocationRequest(
                    LocationRequest().setPriority(LOCATION_UPDATE_PRIORITY)
            )
            LocationServices.getSettingsClient(context)
                    .checkLocationSettings(builder.build())
                    .addOnSuccessListener(e::onSuccess)
                    .addOnFailureListener(e::onError)
        }
    }

    private fun getLastKnownLocationObservable(): Single<Location> {
        return Single.create<Location> { e ->
            if (!DeviceMetrics.checkAllLocationPermission(context)) {
                e.onError(Exception("Insufficient location permissions."))
                // Returning here keeps the location query from starting after the error has
                // already been delivered.
                return@create
            }
            LocationServices.getFusedLocationProviderClient(context)
                    .lastLocation
                    .apply {
                        // A successful task can still carry a null location. That case becomes an
                        // error, so the Single never succeeds without a value.
                        addOnSuccessListener { location ->
                            (location
                                    ?.let(e::onSuccess)
                                    ?: e.onError(Exception("No location found")))
                        }
                        addOnFailureListener(e::onError)
                    }
        }
    }

    /**
     * Emits at most one location. The first callback sends its location, unregisters itself, stops
     * the thread and completes the stream.
     */
    private fun requestLocationUpdates(locationSettingsResponse: LocationSettingsResponse): Flowable<Location> {
        return Flowable.create({ e: FlowableEmitter<Location> ->
            if (!DeviceMetrics.checkAllLocationPermission(context)
                    || !locationSettingsResponse.isLocationReady()) {
                // Without permission or ready settings, the stream completes empty rather than
                // failing.
                e.onComplete()
                return@create
            }
            // A dedicated HandlerThread supplies the looper, so location callbacks run off the
            // main thread.
            val ht = HandlerThread("LocationRequestThread")
            ht.start()
            val locationLooper = ht.looper
            val callback = object : LocationCallback() {
                override fun onLocationResult(locationResults: LocationResult?) {
                    // A null result sends nothing but still ends the stream.
                    locationResults?.run { e.onNext(lastLocation) }
                    LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(this)
                    ht.quit()
                    e.onComplete()
                }
            }
            LocationServices.getFusedLocationProviderClient(context)
                    .requestLocationUpdates(LOCATION_REQUEST, callback, locationLooper)
            // If the subscriber disposes before a fix arrives, this unregisters the callback and
            // stops the thread, so neither outlives the subscription.
            e.setCancellable {
                LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(callback)
                ht.quit()
            }
        }, BackpressureStrategy.BUFFER)
    }

    companion object {
        private const val LOCATION_UPDATE_PRIORITY: Int = 102
        /**
         * Built once and shared by every instance. It uses the same priority as the settings
         * check, so the check matches the request that is actually made.
         */
        private val LOCATION_REQUEST: LocationRequest by lazy {
            LocationRequest().setPriority(LOCATION_UPDATE_PRIORITY)
        }
    }

}
