/*
 * Fetches venue, location, plan, amenity and network data from the Retrofit-defined Api interface
 * and submits issue reports as multipart posts, for callers that use VenueRemoteDataStore. Each
 * public method builds a request from the current access token and venue id, maps the response
 * into app models, and ends with the same error step: an ApiRequestException passes through
 * unchanged, and any other failure is wrapped by ApiRequestException.genericErrorMessage. getVenue
 * also has side effects once its data arrives. It caches the raw venue JSON, updates
 * APIVenueService.venue, writes the venue settings, features and specialities, and starts fetching
 * door credentials. Callers get Flowable or Single depending on the method, but each emits at most
 * one value.
 */
package prilatia.net.optixapp.venue

import android.content.Context
import androidx.core.content.edit
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.reactivex.Flowable
import io.reactivex.Single
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query
import prilatia.net.optixapp.Features
import prilatia.net.optixapp.FeaturesVersion
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.Specialities
import prilatia.net.optixapp.VenueSettings
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.api.RetrofitResponse
import prilatia.net.optixapp.dataModels.Amenity
import prilatia.net.optixapp.dataModels.ProfileOptions
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.doorAccess.DoorAccessService
import prilatia.net.optixapp.login.model.VenueListItem
import prilatia.net.optixapp.login.model.VenueListItemResponse
import prilatia.net.optixapp.plans.model.PlanKotlin
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.utilities.setString
import prilatia.net.optixapp.utilities.rx.convertToJson
import prilatia.net.optixapp.utilities.rx.logErrors
import prilatia.net.optixapp.utilities.rx.onNewThread
import prilatia.net.optixapp.utilities.rx.unwrap
import prilatia.net.optixapp.venue.feedback.WorkspaceSelectorActivity
import prilatia.net.optixapp.venue.venueLocation.VenueInfo
import prilatia.net.optixapp.venue.venueLocation.VenueLocation
import prilatia.net.optixapp.venue.venueLocation.VenueLocationsResponse
import prilatia.net.optixapp.venue.venueLocation.VenueNetwork
import java.io.File

class VenueAPI constructor(
    private val app: PrilatiaApplication,
    retrofit: Retrofit,
    private val venueManager: VenueManager,
    private val authManager: AuthManager
) : VenueRemoteDataStore {
    /**
     * Built once per instance from the supplied Retrofit, so the base URL and converters come from
     * that Retrofit's configuration.
     */
    private val api: Api = retrofit.create(Api::class.java)

    override fun reportIssue(
        category: String,
        subcategory: String,
        locationId: Int,
        workspaceId: Int,
        note: String?,
        imageFile: File?
    ): Flowable<Boolean> {
        // Form fields go as text parts keyed by server field name. Both categories are lowercased,
        // so "Cleaning" is sent as "cleaning". The venue id is read from VenueManager when the map
        // is built, not when the class is constructed.
        val map = HashMap<String, RequestBody>().apply {
            put("venue_id", createTextBody(venueId.toString()))
            put("location_id", createTextBody(locationId.toString()))
            put("category1", createTextBody(category.toLowerCase()))
            put("category2", createTextBody(subcategory.toLowerCase()))
            // A null note leaves the "notes" field out of the request rather than sending an empty
            // string.
            if (note != null) put("notes", createTextBody(note))
            // The selector's default workspace value means none was chosen, so "ws_id" is only
            // sent for an actual workspace selection.
            if (workspaceId != WorkspaceSelectorActivity.DEFAULT_SELECTED_WORKSPACE)
                put("ws_id", createTextBody(workspaceId.toString()))
        }

        // Stays null without an image. Retrofit skips a null @Part, so the request is then sent
        // without an image part.
        var part: MultipartBody.Part? = null
        if (imageFile != null) {
            val requestFile =
                imageFile.asRequestBody("image/*".toMediaTypeOrNull())
            part = MultipartBody.Part.createFormData("image", "image.jpg", requestFile)
        }

        // The raw Response is requested so that a non-2xx status becomes an HttpException here.
        // The error step then wraps it as a generic ApiRequestException, and only success emits
        // true.
        return api.reportIssue(token, map, part)
            .map { if (!it.isSuccessful) throw HttpException(it); true }.onErrorResumeNext {
                if (it is ApiRequestException)
                    Single.error(it)
                else Single.error(ApiRequestException.genericErrorMessage(it))
            }
            .toFlowable()
    }

    override fun getVenueLocations(): Flowable<List<VenueLocation>> {
        // The scope string asks the server to embed hours, map, wifi IP, gallery, amenities, host
        // and marketplace data in each location. This call sends no access token.
        return api.getVenueLocations(venueId, "hours,map,wifi_ip,gallery,amenities,host,marketplace")
            .logErrors().map { it.venueLocations }
            .onErrorResumeNext {
                if (it is ApiRequestException)
                    Single.error(it)
                else Single.error(ApiRequestException.genericErrorMessage(it))
            }
            .toFlowable()
    }

    override fun getVenueLocation(locationId: Int): Flowable<VenueLocation> {
        // Uses the same scope as getVenueLocations, so a single location is as complete as one
        // from the list. The id goes into the URL path as a string.
        return api.getVenueLocation(locationId.toString(), "hours,map,wifi_ip,gallery,amenities,host,marketplace")
            .logErrors().map { it.venueLocation }
            .onErrorResumeNext {
                if (it is ApiRequestException)
                    Single.error(it)
                else Single.error(ApiRequestException.genericErrorMessage(it))
            }
            .toFlowable()
    }

    override fun getAllPlans(): Single<List<PlanKotlin>> {
        // Sends both the access token and the current venue id, so it returns the plans of the
        // venue the user is in now.
        return api.getAllPlans(token, venueId)
            .unwrap()
            .onErrorResumeNext {
                if (it is ApiRequestException)
                    Single.error(it)
                else Single.error(ApiRequestException.genericErrorMessage(it))
            }
    }

    override fun getUserVenueList(email: String): Flowable<List<VenueListItem>> {
        // The "1" fills requested_access. The scope adds locations and custom terms to each
        // membership entry.
        return api.getUserVenueList(token, email, "locations,custom_terms", "1")
            .map { it.venues }
            .onErrorResumeNext {
                if (it is ApiRequestException)
                    Single.error(it)
                else Single.error(ApiRequestException.genericErrorMessage(it))
            }
            .toFlowable()
    }

    override fun getVenueList(longitude: Double, latitude: Double): Single<List<VenueListItem>> {
        // The server expects "latitude,longitude", which is the reverse of this method's parameter
        // order. For example, longitude -79.4 and latitude 43.7 are sent as "43.7,-79.4".
        return api.getVenueList(token, "$latitude,$longitude", "locations")
            .unwrap()
            .onErrorResumeNext {
                if (it is ApiRequestException)
                    Single.error(it)
                else Single.error(ApiRequestException.genericErrorMessage(it))
            }
    }

    override fun getWorkspaceAmenities(): Single<List<Amenity>> {
        return api.getWorkspaceAmenities(token)
            .unwrap()
            .onErrorResumeNext {
                if (it is ApiRequestException)
                    Single.error(it)
                else Single.error(ApiRequestException.genericErrorMessage(it))
            }
    }

    override fun getVenue(venueId: Int): Single<Venue> {
        // The raw JSON is saved to SharedPreferences before it is parsed into Venue. If that
        // parsing fails afterwards, the new JSON is still stored under "venue".
        val venueSingle = api.getVenue(venueId.toString(), "full,organizations,membership,sign_on_methods,payout_methods,app_links,payment_gateway,integrations")
            .convertToJson().doOnSuccess {
                app.getSharedPreferences("venue", Context.MODE_PRIVATE).edit {
                    setString("venue" to it.toString())
                }
            }
            .map { Venue(it) }
            .doOnSuccess { venue ->
                APIVenueService.venue = venue
                // These writes happen before zip emits. A venue with no membership skips the
                // feature, version and membership-based speciality writes, but settings and door
                // credentials still run.
                VenueSettings.with(app).writeSettings(venue)
                venue.membership?.let {
                    Features.with(app).writeFeatures(it)
                    FeaturesVersion.with(app).writeFeaturesVersion(it)
                    Specialities.with(app).writeSpecialities(it)
                }
                DoorAccessService.fetchCredentials()
            }

        // Profile field options for the same venue id. On success they are also written through
        // Specialities, using the ProfileOptions overload.
        val specialtiesSingle = api.getVenueProfileSettings(venueId.toString())
            .convertToJson()
            .map { ProfileOptions(it) }
            .doOnSuccess { specialities ->
                Specialities.with(app).writeSpecialities(specialities)
            }

        // Emits the venue only when both requests succeed. If either fails, the whole call fails,
        // although side effects of the request that did succeed may already have run. The
        // ProfileOptions value is dropped after its side effect.
        return Single.zip(
            venueSingle,
            specialtiesSingle,
            { venue: Venue, _: ProfileOptions ->
                venue
            })
            .onErrorResumeNext {
                if (it is ApiRequestException)
                    Single.error(it)
                else Single.error(ApiRequestException.genericErrorMessage(it))
            }
    }

    // Checks whether the app's own venue is part of a network
    override fun getIsNetwork(): Single<Boolean> {
        // Only the basic and membership scopes are requested. A venue without appConfig counts as
        // not a network and gives false, not an error.
        return api.getVenue("15316", "basic,membership")
            .convertToJson()
            .map { Venue(it) }
            .map { it.appConfig?.isNetwork() ?: false }
            .onErrorResumeNext {
                if (it is ApiRequestException)
                    Single.error(it)
                else Single.error(ApiRequestException.genericErrorMessage(it))
            }
    }

    override fun getVenueNetwork(venueId: Int): Single<VenueNetwork> {
        val networksObservable = api.getVenueNetwork(token, venueId.toString(), "venues,locations,membership,gallery,host")
            .convertToJson()
            .map { response ->
                val networkJsonObject = response.optJSONObject("network") ?: throw NullPointerException("Network doesn't exist")
                // Missing fields fall back to -1 for the id and an empty name.
                val networkId = networkJsonObject.optInt("network_id", -1)
                val networkName = networkJsonObject.optString("name", "")

                val venueInfoArrayList: MutableList<VenueInfo> = arrayListOf()
                val venueJsonArray = networkJsonObject.optJSONArray("venues")
                for (i in 0 until venueJsonArray.length()) {
                    val venueJsonObject = venueJsonArray.getJSONObject(i)
                    val venueLocationJsonArray = venueJsonObject.optJSONArray("locations")
                    // Every venue's locations are parsed, and then the venue is discarded below if
                    // its status check fails.
                    val venueLocationArrayList: MutableList<VenueLocation> = arrayListOf()
                    for (j in 0 until venueLocationJsonArray.length()) {
                        venueLocationArrayList.add(
                            VenueLocation(venueLocationJsonArray.getJSONObject(j))
                        )
                    }
                    val venue = Venue(venueJsonObject)
                    // Only venues whose membership status is 1 go into the result. With three
                    // venues at statuses 1, 0 and 1, the network lists two.
                    if (venue.membership.status == 1)
                        venueInfoArrayList.add(
                            VenueInfo(venue, venueLocationArrayList)
                        )
                }
                VenueNetwork(networkId, networkName, venueInfoArrayList)
            }
            .onErrorResumeNext {
                if (it is ApiRequestException)
                    Single.error(it)
                else Single.error(ApiRequestException.genericErrorMessage(it))
            }

        // The finished chain is passed through onNewThread before it is returned, unlike the other
        // methods, which return their chains directly.
        return onNewThread(networksObservable)
    }

    private fun createTextBody(text: String): RequestBody {
        // Each text field is declared as multipart/form-data, so the values go out as plain string
        // parts of the PartMap.
        return text.toRequestBody("multipart/form-data".toMediaTypeOrNull())
    }

    /**
     * Recomputed on every access, so each request uses whatever token APIAuthService holds at that
     * moment.
     */
    private val token: String
        get() = APIAuthService.getAccessToken(app)

    /**
     * Also read fresh on each access, so switching venues in VenueManager affects the next request
     * without rebuilding this class.
     */
    private val venueId: Int
        get() = venueManager.getVenueId()

    /**
     * Retrofit endpoint declarations relative to the Retrofit base URL. Endpoints that declare no
     * access_token header are requested without one.
     */
    private interface Api {
        @GET("members/memberships/")
        fun getUserVenueList(
            @Header("access_token") token: String,
            @Query("email") email: String,
            @Query("scope") scope: String,
            @Query("requested_access") requestedAccess: String
        ): Single<VenueListItemResponse>

        // Defaults fix the query to onboardable venues with has_optix=1 and status=1, ordered by
        // distance, with at most 100 results. Callers only supply coordinates and scope.
        @GET("venues/")
        fun getVenueList(
            @Header("access_token") token: String,
            @Query("geo_coordinates") name: String,
            @Query("scope") scope: String,
            @Query("has_optix") hasOptix: Int = 1,
            @Query("onboardable") onboardable: Int = 1,
            @Query("order") order: String = "distance",
            @Query("status") status: Int = 1,
            @Query("limit") limit: Int = 100
        ): Single<RetrofitResponse<List<VenueListItem>>>

        @GET("locations/")
        fun getVenueLocations(@Query("venue_id") venueId: Int, @Query("scope") scope: String): Single<VenueLocationsResponse>

        @GET("locations/get/{locationId}/")
        fun getVenueLocation(@Path("locationId") locationId: String, @Query("scope") scope: String): Single<VenueLocationResponse>

        @GET("plans/")
        fun getAllPlans(@Header("access_token") token: String, @Query("venue_id") venueId: Int): Single<RetrofitResponse<List<PlanKotlin>>>

        @GET("amenities/workspace/")
        fun getWorkspaceAmenities(@Header("access_token") token: String): Single<RetrofitResponse<List<Amenity>>>

        @GET("venues/options/profileFields/")
        fun getVenueProfileSettings(@Query("venue_id") venueId: String): Single<ResponseBody>

        // The portal flag defaults to "1", and every call in this class relies on that default.
        @GET("venues/get/{venueId}/")
        fun getVenue(@Path("venueId") venueId: String, @Query("scope") scope: String, @Query("portal") portal: String = "1"): Single<ResponseBody>

        @GET("networks/venue/")
        fun getVenueNetwork(@Header("access_token") token: String, @Query("venue_id") venueId: String, @Query("scope") scope: String): Single<ResponseBody>

        @Multipart
        @POST("venues/issues/create/")
        fun reportIssue(
            @Header("access_token") token: String,
            @PartMap params: HashMap<String, RequestBody>,
            @Part filePart: MultipartBody.Part?
        ): Single<Response<ResponseBody>>
    }

    class VenueLocationResponse(@field:Expose @field:SerializedName("response") val venueLocation: VenueLocation)
}
