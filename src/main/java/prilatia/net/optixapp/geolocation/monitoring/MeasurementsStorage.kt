/*
 * Supplies the last known location only if it passes sanity checks, and wraps it in a Measurements
 * object. An unusable or failing lookup yields an empty Optional rather than an error.
 */
package prilatia.net.optixapp.geolocation.monitoring

import android.content.Context
import android.location.Location
import io.reactivex.Single
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import prilatia.net.optixapp.geolocation.model.Measurements
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.TimeSource
import prilatia.net.optixapp.utilities.rx.RxLocationProvider

class MeasurementsStorage @Inject constructor(
    private val context: Context,
    private val timeSrc: TimeSource,
    private val locationProvider: RxLocationProvider
) {

    private val LAST_LOCATION_TIMEOUT = TimeUnit.HOURS.toNanos(1)

    private fun isValidForMeasuring(location: Location): Boolean {
        val elapsedNow = timeSrc.elapsedNanos()
        // Compares against the elapsed-time clock. Fixes stamped at or after now, or an hour or
        // more old, are rejected: with now at 5 h and a fix at 4.5 h, the age is 0.5 h and the fix
        // passes.
        val isNotTooOld = elapsedNow > location.elapsedRealtimeNanos &&
                (elapsedNow - location.elapsedRealtimeNanos) < LAST_LOCATION_TIMEOUT

        // A zero in either coordinate or in accuracy also rejects the fix.
        return location.latitude != 0.0 && location.longitude != 0.0 && location.accuracy != 0.0f && isNotTooOld
    }


    fun getLastKnownLocation(): Single<Optional<Location>> {
        return locationProvider.lastKnownLocation
            .map { Optional.of(it) }
            .filter{ it.get()?.let { isValidForMeasuring(it) }?:false }
            .first(Optional.empty<Location>())
            .onErrorReturn { Optional.empty<Location>() }
    }

    fun createMeasurements(): Single<Measurements> {
        return getLastKnownLocation()
            .map { Measurements.create(context, it) }
    }
}
