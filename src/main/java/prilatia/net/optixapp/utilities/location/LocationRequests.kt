package prilatia.net.optixapp.utilities.location

import android.location.Location
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult

/** The outcome of asking for the device's location once. */
sealed class LocationRequestResult {
    class Found(val location: Location) : LocationRequestResult()
    object PermissionNotGranted : LocationRequestResult()
    class Error(val exception: Exception?) : LocationRequestResult()
}

/** A precise fix, asked for once. */
fun createLocationRequest(): LocationRequest = LocationRequest.create()
    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
    .setInterval(1000)
    .setNumUpdates(1)

/**
 * Asks for one location update and answers the callback once, on the main thread: with the fix,
 * or with why there is none. The updates are removed after the answer.
 */
fun FusedLocationProviderClient.requestLocationOnTimeUpdates(request: LocationRequest, callback: (LocationRequestResult) -> Unit) {
    val client = this
    val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult?) {
            client.removeLocationUpdates(this)
            val location = result?.lastLocation
            callback(if (location != null) LocationRequestResult.Found(location) else LocationRequestResult.Error(null))
        }
    }
    try {
        requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
            .addOnFailureListener { callback(LocationRequestResult.Error(it)) }
    } catch (e: SecurityException) {
        callback(LocationRequestResult.PermissionNotGranted)
    }
}
