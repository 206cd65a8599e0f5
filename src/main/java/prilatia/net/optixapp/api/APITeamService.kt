/*
 * Wraps the team endpoints of the REST API as RxJava Singles over an injected Retrofit. Typed
 * answers go through unwrap on a RetrofitResponse, while the others are parsed with convertToJson,
 * convertToJsonArray or convertToBoolean. Most writes share one form-encoded post method whose
 * relative path is chosen per call. Nothing is subscribed here, so the caller picks the threads,
 * and Retrofit sends each request only on subscription. The token and venue are read when a method
 * is called, not when its Single is subscribed.
 */
package prilatia.net.optixapp.api

import io.reactivex.Single
import okhttp3.ResponseBody
import org.json.JSONArray
import retrofit2.Retrofit
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import javax.inject.Inject

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.Participant
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.rx.convertToBoolean
import prilatia.net.optixapp.utilities.rx.convertToJson
import prilatia.net.optixapp.utilities.rx.convertToJsonArray
import prilatia.net.optixapp.utilities.rx.unwrap
import prilatia.net.optixapp.venue.VenueManager

/**
 * The team calls of the REST API (teams are "organizations" there). Each call sends the token
 * stored at that moment and, where the server needs it, the venue selected at that moment.
 * Refusals arrive as ApiRequestException.
 */
class APITeamService(private val app: PrilatiaApplication) {

    @Inject lateinit var retrofit: Retrofit
    @Inject lateinit var venueManager: VenueManager

    /**
     * lazy is needed because the init block, which injects retrofit, runs after this property's
     * initializer; an eager retrofit.create here would throw UninitializedPropertyAccessException,
     * and lazy also creates the proxy only once.
     */
    private val api: Api by lazy { retrofit.create(Api::class.java) }

    /**
     * A getter, so every access reads the preferences again; it is "" when no one is signed in.
     */
    private val token: String get() = APIAuthService.getAccessToken(app)

    private val venueId: String get() = venueManager.venueId.toString()

    init {
        PrilatiaApplication.appComponent(app).inject(this)
    }

    fun getUserOrganizations(onlyAdmin: Boolean): Single<List<Organization>> =
            api.getUserOrganizations(token, venueId, if (onlyAdmin) "1" else "0").unwrap()

    /** The team's members as the server's user objects. */
    fun getTeamMembers(organizationId: Int): Single<JSONArray> =
            api.getTeam(token, organizationId.toString(), "people").convertToJson().map { it.getJSONArray("members") }

    fun createTeam(name: String): Single<Organization> =
            api.createTeam(token, mapOf("name" to name, "venue_id" to venueId)).unwrap()

    /** Sends the whole profile and billing details; the server replaces the stored ones. */
    fun updateTeam(team: Organization): Single<Boolean> {
        // Null fields are sent as "" rather than left out, so every key reaches the server.
        val fields = hashMapOf(
                "org_id" to team.organizationId.toString(),
                "name" to (team.name ?: ""),
                "profile" to (team.profile ?: ""),
                "website" to (team.website ?: ""),
                "twitter" to (team.twitter ?: ""),
                "industry" to (team.industry ?: ""),
                "headquarter" to (team.headquarter ?: ""),
                "tax_number" to (team.taxNumber ?: ""),
                "address" to (team.address ?: ""),
                "address2" to (team.address2 ?: ""),
                "city" to (team.city ?: ""),
                "postcode" to (team.postcode ?: ""),
                "country" to (team.country ?: "")
        )
        // Each specialty gets an indexed key: ["A", "B"] sends specialties[0]=A and
        // specialties[1]=B, while a null list sends none.
        team.specialties?.forEachIndexed { i, specialty -> fields["specialties[$i]"] = specialty }
        // A relative @Url string is resolved against Retrofit's base URL, like the paths in the
        // annotations.
        return api.post(token, "organizations/update/", fields).convertToBoolean()
    }

    fun deleteTeam(organizationId: Int): Single<Boolean> =
            api.post(token, "organizations/delete/", mapOf("org_id" to organizationId.toString())).convertToBoolean()

    /** Uploads the logo as base64 JPEG and gives the address the server keeps it under. */
    fun setTeamLogo(organizationId: Int, base64Logo: String): Single<String> =
            api.post(token, "organizations/logo/", mapOf("org_id" to organizationId.toString(), "logo" to base64Logo))
                    .convertToJson().map { it.getString("logo") }

    fun getTeamPlans(organizationId: Int): Single<JSONArray> =
            api.getTeamPlans(token, organizationId.toString()).convertToJsonArray()

    /** Participants without an account (user id below 1) are found by their e-mail. */
    fun addTeamMembers(organizationId: Int, participants: List<Participant>): Single<Boolean> {
        val fields = hashMapOf("org_id" to organizationId.toString())
        // Each participant adds two keys under the same index, with a null e-mail sent as ""; an
        // empty list sends only org_id.
        participants.forEachIndexed { i, participant ->
            fields["people[$i][user_id]"] = participant.userId.toString()
            fields["people[$i][email]"] = participant.email ?: ""
        }
        return api.post(token, "organizations/people/add/", fields).convertToBoolean()
    }

    fun removeTeamMember(peopleId: Int): Single<Boolean> =
            api.post(token, "organizations/people/delete/", mapOf("people_id" to peopleId.toString())).convertToBoolean()

    fun setTeamAdmin(organizationId: Int, userId: Int, admin: Boolean): Single<Boolean> =
            api.post(token, if (admin) "organizations/admins/set/" else "organizations/admins/revoke/",
                    mapOf("org_id" to organizationId.toString(), "user_id" to userId.toString())).convertToBoolean()

    /**
     * Every method sends the token in the access_token header; post serves the form calls whose
     * reply needs no typed parsing.
     */
    interface Api {
        @GET("organizations/user/")
        fun getUserOrganizations(@Header("access_token") token: String,
                                 @Query("venue_id") venueId: String,
                                 @Query("only_admin") onlyAdmin: String): Single<RetrofitResponse<List<Organization>>>

        @GET("organizations/get/{teamId}/")
        fun getTeam(@Header("access_token") token: String,
                    @Path("teamId") teamId: String,
                    @Query("scope") scope: String): Single<ResponseBody>

        @FormUrlEncoded
        @POST("organizations/create/")
        fun createTeam(@Header("access_token") token: String,
                       @FieldMap params: Map<String, String>): Single<RetrofitResponse<Organization>>

        @GET("organizations/plans/{teamId}/")
        fun getTeamPlans(@Header("access_token") token: String,
                         @Path("teamId") teamId: String): Single<ResponseBody>

        @FormUrlEncoded
        @POST
        fun post(@Header("access_token") token: String,
                 @Url path: String,
                 @FieldMap params: Map<String, String>): Single<ResponseBody>
    }
}
