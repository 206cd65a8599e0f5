/*
 * Talks to the booking server for the app through a Retrofit service, implementing
 * BookingsRemoteStorage. The public methods follow one path: build request parameters, attach the
 * access token from AuthManager, call the matching Api endpoint, map the reply to a domain result,
 * and move the work with onNewThread. Errors that are already ApiRequestException pass through
 * unchanged; any other error is wrapped with ApiRequestException.genericErrorMessage. Times enter
 * as epoch seconds and leave either as formatted server date strings or as second-based day
 * bounds.
 */
package prilatia.net.optixapp.bookings

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import io.reactivex.Flowable
import io.reactivex.Single

import java.text.DateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.TimeZone

import javax.inject.Inject

import okhttp3.ResponseBody

import retrofit2.Retrofit
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.RetrofitResponse
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.dataModels.BookingInfoWithUserInfo
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.Resource
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.filterNonNulls
import prilatia.net.optixapp.utilities.rx.convertToBoolean
import prilatia.net.optixapp.utilities.rx.convertToJson
import prilatia.net.optixapp.utilities.rx.onNewThread
import prilatia.net.optixapp.utilities.rx.unwrap
import prilatia.net.optixapp.venue.VenueManager

class BookingAPI
@Inject constructor(
    retrofit: Retrofit,
    private val app: PrilatiaApplication,
    private val auth: AuthManager,
    private val venueManager: VenueManager
) : BookingsRemoteStorage {

    // Built once per instance from the injected Retrofit, so every call shares one service proxy.
    private val api: Api = retrofit.create(Api::class.java)
    // Shared formatter that turns the start and end instants of availability searches into the
    // server's date string format.
    private val dateFormatter: DateFormat = AppUtil.SERVER_DATE_FORMATTER

    // Takes epoch seconds, not millis, and returns null for null so the entry can be dropped
    // later. The 1000L literal makes the product a Long, so large second values do not overflow
    // Int: 1_700_000_000 becomes 1_700_000_000_000 ms.
    private fun millisToString(timeInSecond: Int?): String? {
        if (timeInSecond == null) {
            return null
        }

        val calendarInstance = AppUtil.getCalendarInstance(app)
        calendarInstance.timeInMillis = timeInSecond * 1000L
        return dateFormatter.format(calendarInstance.time)
    }

    override fun getWorkspacesAvailability(organizationId: Int,
                                           venueId: Int,
                                           bookingType: String,
                                           fromInSeconds: Int,
                                           toInSeconds: Int,
                                           durationInSeconds: Int?,
                                           capacity: Int?,
                                           groupId: Int?,
                                           wsId: Int?,
                                           amenities: ArrayList<Int>?,
                                           lowHourlyPrice: Int?,
                                           highHourlyPrice: Int?,
                                           searchTitle: String?,
                                           onlyFavorite: Boolean?): Single<List<ResourceAvailability>> {
        // Entries may hold null here, since optional filters stay null; the map is passed through
        // filterNonNulls before the request. Note that venue_id carries organizationId and
        // location_id carries venueId.
        val params = hashMapOf(
            "venue_id" to organizationId.toString(),
            "location_id" to venueId.toString(),
            "start" to millisToString(fromInSeconds),
            "end" to millisToString(toInSeconds),
            "duration" to durationInSeconds?.toString(),
            "price_hour_gte" to lowHourlyPrice?.toString(),
            "price_hour_lte" to highHourlyPrice?.toString()
        )

        params["capacity"] =  capacity?.toString()
        params["group_id"] = groupId?.toString()
        params["ws_id"] = wsId?.toString()
        // booked_as is always "room", whatever bookingType is passed.
        params["booked_as"] = "room"

        // Each amenity gets its own indexed key. For example, [3, 7] yields amenity_id[0]=3 and
        // amenity_id[1]=7. An empty or null list adds nothing.
        if(amenities != null && amenities.count() > 0) {
            for((index, amenity) in amenities.withIndex()) {
                params["amenity_id[$index]"] = amenity.toString()
            }
        }

        // Empty or null titles are left out rather than sent as an empty filter.
        if (searchTitle != null && searchTitle.isNotEmpty())
            params["title"] = searchTitle

        // A null flag leaves favourite out entirely; true sends "1" and false sends "0".
        if (onlyFavorite != null)
            params["favourite"] = if (onlyFavorite) "1" else "0"

        // After unwrap only the workspaces list is returned. The booking_groups list, parsed into
        // areas, is discarded here.
        return api.getWorkspacesAvailability(auth.accessToken(),
                debugHeaders(fromInSeconds, durationInSeconds, toInSeconds),
                params.filterNonNulls()
            )
            .unwrap()
            // For rooms return workspaces only
            .map { response -> response.workspaces }
            .onErrorResumeNext { if (it is ApiRequestException) {
                    // Keeps server-reported failures intact. Other throwables, such as network or
                    // parse errors, are wrapped at the next branch so callers always see
                    // ApiRequestException.
                    return@onErrorResumeNext Single.error(it)
                } else {
                    return@onErrorResumeNext Single.error(ApiRequestException.genericErrorMessage(it))
                } }
            .onNewThread()
    }

    // Sends booking_id as a form field on a POST. The Single emits true on success; any failure
    // arrives as an error rather than as false.
    override fun cancelBooking(bookingId: Int): Single<Boolean> {
        return api.cancelBooking(auth.accessToken(), bookingId.toString())
            .convertToBoolean()
            .map { true }
            .onErrorResumeNext { if (it is ApiRequestException) {
                return@onErrorResumeNext Single.error(it)
            } else {
                return@onErrorResumeNext Single.error(ApiRequestException.genericErrorMessage(it))
            } }
            .onNewThread()
    }

    override fun getBestMemberPlans(resource: Resource, checkinTime: Int, checkoutTime: Int, plans: ArrayList<MemberPlan>, multiplier: Int): Flowable<MemberPlan> {
        throw IllegalStateException("Not implemented yet.")
    }

    // Fetches the bookings of one workspace whose check-in falls on the calendar day containing
    // timestampInSeconds. The day is judged in the given timeZone, not the app's.
    override fun getBookingsForWorkspace(workspaceId: Int,
                                         timestampInSeconds: Int,
                                         timeZone: TimeZone): Single<List<BookingInfoWithUserInfo>> {
        val calendarInstance = AppUtil.getCalendarInstance(timeZone)

        val MILLIS = 1000L

        // Example: a timestamp at 14:30 local time gives startOfDay at 00:00:00 and endOfDay at
        // 23:59:00 of the same day. Seconds stay 0 from the earlier set, so the last minute of the
        // day is not covered.
        calendarInstance.timeInMillis = timestampInSeconds * MILLIS
        calendarInstance.set(Calendar.HOUR_OF_DAY, 0)
        calendarInstance.set(Calendar.MINUTE, 0)
        calendarInstance.set(Calendar.SECOND, 0)
        calendarInstance.set(Calendar.MILLISECOND, 0)
        // Milliseconds were zeroed, so dividing by 1000 is exact before narrowing back to Int
        // seconds.
        val startOfDay = (calendarInstance.timeInMillis / MILLIS).toInt()
        calendarInstance.set(Calendar.HOUR_OF_DAY, 23)
        calendarInstance.set(Calendar.MINUTE, 59)
        val endOfDay = (calendarInstance.timeInMillis / MILLIS).toInt()

        // The venue comes from VenueManager, not from a parameter. The two exclude_status keys use
        // indices 1 and 2 and filter out bookings with status values 4 and 5.
        val params = HashMap<String, String>().apply {
            put("venue_id", venueManager.venueId.toString())
            put("ws_id", workspaceId.toString())
            put("utc_check_in_timestamp_from", "$startOfDay")
            put("utc_check_in_timestamp_to", "$endOfDay")
            put("exclude_status[1]", "4")
            put("exclude_status[2]", "5")
        }

        return api.getBookingsForWorkspace(auth.accessToken(), params)
            .convertToJson()
            .map {
                // Each element of the bookings array becomes a BookingInfoWithUserInfo in array
                // order. If the array is null, the result is an empty list; toList returns a
                // read-only copy.
                val bookings = ArrayList<BookingInfoWithUserInfo>()
                val jsonBookings = it.getJSONArray("bookings")

                jsonBookings?.let {
                    (0 until it.length()).mapTo(bookings) {
                        BookingInfoWithUserInfo(jsonBookings.getJSONObject(it))
                    }
                }

                bookings.toList()
            }
            .onErrorResumeNext { if (it is ApiRequestException) {
                return@onErrorResumeNext Single.error(it)
            } else {
                return@onErrorResumeNext Single.error(ApiRequestException.genericErrorMessage(it))
            } }
            .onNewThread()
    }

    // Accept, decline and maybe each send booking_id as a query parameter on a GET. They emit true
    // as soon as a response body arrives, without inspecting its content.
    override fun acceptBookingInvitation(bookingId: Int): Single<Boolean> {
        return api.acceptBookingInvitation(auth.accessToken(), bookingId.toString())
            .map { true }
            .onErrorResumeNext { if (it is ApiRequestException) {
                return@onErrorResumeNext Single.error(it)
            } else {
                return@onErrorResumeNext Single.error(ApiRequestException.genericErrorMessage(it))
            } }
            .onNewThread()
    }

    // Same flow as acceptBookingInvitation, against the decline endpoint.
    override fun declineBookingInvitation(bookingId: Int): Single<Boolean> {
        return api.declineBookingInvitation(auth.accessToken(), bookingId.toString())
            .map { true }
            .onErrorResumeNext { if (it is ApiRequestException) {
                return@onErrorResumeNext Single.error(it)
            } else {
                return@onErrorResumeNext Single.error(ApiRequestException.genericErrorMessage(it))
            } }
            .onNewThread()
    }

    // Same flow as acceptBookingInvitation, against the maybe endpoint.
    override fun maybeBookingInvitation(bookingId: Int): Single<Boolean> {
        return api.maybeBookingInvitation(auth.accessToken(), bookingId.toString())
            .map { true }
            .onErrorResumeNext { if (it is ApiRequestException) {
                return@onErrorResumeNext Single.error(it)
            } else {
                return@onErrorResumeNext Single.error(ApiRequestException.genericErrorMessage(it))
            } }
            .onNewThread()
    }

    // Gson target for the availability search reply. The booking_groups JSON key is read into
    // areas, and both lists declare empty defaults.
    data class AvailabilityDataResponse(
        @Expose
        @SerializedName("booking_groups") val areas: List<ResourceAvailability> = listOf(),
        @Expose
        val workspaces: List<ResourceAvailability> = listOf()
    )

    // Retrofit service description. Every endpoint takes the access token as the access_token
    // header, and most return the raw ResponseBody, which callers convert themselves.
    interface Api {

        @GET("bookings/participants/accept/")
        fun acceptBookingInvitation(@Header("access_token") token: String,
                                    @retrofit2.http.Query("booking_id") bookingId: String) : Single<ResponseBody>

        /**
         * Form-encoded POST, so booking_id travels in the request body rather than the URL.
         */
        @FormUrlEncoded
        @POST("bookings/cancel/")
        fun cancelBooking(@Header("access_token") token: String,
                          @Field("booking_id") bookingId: String) : Single<ResponseBody>

        @FormUrlEncoded
        @POST("bookings/create/")
        fun createBooking(@Header("access_token") token: String,
                          @HeaderMap debug: Map<String, String>,
                          @FieldMap params: Map<String, String>) : Single<ResponseBody>

        @GET("bookings/participants/decline/")
        fun declineBookingInvitation(@Header("access_token") token: String,
                                     @retrofit2.http.Query("booking_id") bookingId: String) : Single<ResponseBody>

        @GET("bookings/get/{id}/")
        fun getBookingInfo(@Header("access_token") token: String,
                           @Path("id") id: Int,
                           @QueryMap params: Map<String, String>) : Single<ResponseBody>

        @GET("bookings/")
        fun getBookings(@Header("access_token") token: String,
                        @QueryMap params: Map<String, String>) : Single<ResponseBody>

        /**
         * Hits the same bookings/ path as getBookings; only the method name differs.
         */
        @GET("bookings/")
        fun getBookingsForWorkspace(@Header("access_token") token: String,
                        @QueryMap params: Map<String, String>) : Single<ResponseBody>

        /**
         * Unlike the other endpoints, this reply is parsed directly into
         * RetrofitResponse<AvailabilityDataResponse>. The query values are typed as nullable to
         * match the filtered map passed in.
         */
        @GET("workspaces/availability/search/")
        fun getWorkspacesAvailability(@Header("access_token") token: String,
                                      @HeaderMap debug: Map<String, String>,
                                      @QueryMap params: Map<String, String?>) : Single<RetrofitResponse<AvailabilityDataResponse>>

        @GET("bookings/participants/maybe/")
        fun maybeBookingInvitation(@Header("access_token") token: String,
                                   @retrofit2.http.Query("booking_id") bookingId: String) : Single<ResponseBody>

        @FormUrlEncoded
        @POST("bookings/update/")
        fun updateBooking(@Header("access_token") token: String,
                          @HeaderMap debug: Map<String, String>,
                          @FieldMap params: Map<String, String>) : Single<ResponseBody>

        @FormUrlEncoded
        @POST("bookings/validate/")
        fun validateBooking(@Header("access_token") token: String,
                            @HeaderMap debug: Map<String, String>,
                            @FieldMap params: Map<String, String>) : Single<ResponseBody>
    }

    // No debug headers are sent; the arguments are ignored.
    private fun debugHeaders(startTime: Int?,
                             durationInSeconds: Int? = null,
                             endTime: Int? = null): Map<String, String> {
        return emptyMap()
    }
}
