package prilatia.net.optixapp.geolocation.utils

import timber.log.Timber

/** The log of the location features (geofence, Wi-Fi, presence reports), under one tag. */
object LocationsLog {
    private const val TAG = "Locations"

    @JvmStatic fun d(message: String) = Timber.tag(TAG).d(message)
    @JvmStatic fun i(message: String) = Timber.tag(TAG).i(message)
    @JvmStatic fun w(message: String) = Timber.tag(TAG).w(message)
    @JvmStatic fun e(message: String) = Timber.tag(TAG).e(message)
}
