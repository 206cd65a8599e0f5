package prilatia.net.optixapp.geolocation.model

import android.content.Context
import android.location.Location
import prilatia.net.optixapp.geolocation.monitoring.DeviceMetrics
import prilatia.net.optixapp.utilities.Optional

/** What a presence report tells the server: this device, where it was (if known) and when. */
class Measurements(val deviceId: String, val location: Location?, val measuredAt: Long) {

    companion object {
        @JvmStatic
        fun create(context: Context, location: Optional<Location>): Measurements =
                Measurements(DeviceMetrics.getDeviceID(context), location.get(), System.currentTimeMillis())
    }
}
