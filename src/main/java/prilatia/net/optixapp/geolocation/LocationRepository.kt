/*
 * Builds a form body for a presence report from the current venue id, the measurement's device id
 * and time, and, when present, its location. It posts the body with the access token as a header.
 * The venue id and token are read when report is called, not when the returned Single is
 * subscribed.
 */
package prilatia.net.optixapp.geolocation

import io.reactivex.Single
import okhttp3.ResponseBody
import prilatia.net.optixapp.geolocation.model.Measurements
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.venue.VenueManager
import retrofit2.Retrofit
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST
import javax.inject.Inject

/** Sends the device's presence measurements to the server. */
class LocationRepository @Inject constructor(retrofit: Retrofit, private val auth: AuthManager,
                                             private val venueManager: VenueManager) {

    /**
     * Keeps Kotlin from emitting wildcard types in the Java signatures Retrofit reads.
     */
    @JvmSuppressWildcards
    interface Api {
        @FormUrlEncoded
        @POST("members/presence/report/")
        fun report(@Header("access_token") token: String, @FieldMap params: Map<String, Any>): Single<ResponseBody>
    }

    private val api = retrofit.create(Api::class.java)

    fun report(measurements: Measurements): Single<ResponseBody> {
        val params = HashMap<String, Any>()
        params["venue_id"] = venueManager.getVenueId()
        params["device_id"] = measurements.deviceId
        // The time is sent as measuredAt divided by 1000.
        params["measured_at"] = measurements.measuredAt / 1000
        // Without a location, the latitude, longitude and accuracy fields are left out of the
        // form.
        measurements.location?.let {
            params["latitude"] = it.latitude
            params["longitude"] = it.longitude
            params["accuracy"] = it.accuracy
        }
        return api.report(auth.accessToken(), params)
    }
}
