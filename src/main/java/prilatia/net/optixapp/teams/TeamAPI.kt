/*
 * Implements TeamRemoteDataStore over a Retrofit interface, exposing the team detail, directory,
 * specialty search and membership update endpoints as RxJava Singles. Each call reads the access
 * token and venue id at call time and sends them as headers, query parameters or form fields.
 * Every failure goes through the same mapping, which wraps any error that is not already an
 * ApiRequestException. Responses wrapped in RetrofitResponse pass through unwrap before any
 * mapping. The detail, directory and specialty calls then go through onNewThread.
 */
package prilatia.net.optixapp.teams

import android.graphics.Bitmap
import io.reactivex.Flowable
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.RetrofitResponse
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.Participant
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.teams.model.Specialty
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.utilities.rx.onNewThread
import prilatia.net.optixapp.utilities.rx.unwrap
import prilatia.net.optixapp.venue.VenueManager
import java.util.Locale

/**
 * The Retrofit instance needs an RxJava call adapter, because the Api methods return Single.
 */
class TeamAPI(val retrofit: Retrofit,
              private val app : PrilatiaApplication,
              private val auth: AuthManager,
              private val venueManager: VenueManager) : TeamRemoteDataStore {

    /**
     * The proxy is built once per instance, and every request goes through it.
     */
    private val api = retrofit.create(Api::class.java)

    /**
     * The getter reads the token from APIAuthService on every access, so a token stored after
     * construction is still used.
     */
    private val token : String get() = APIAuthService.getAccessToken(app)

    /**
     * The getter reads the value on every access, so a venue change after construction applies to
     * the next request.
     */
    private val venueId : Int get() = venueManager.venueId


    /**
     * Requests the team with the "people" scope.
     */
    override fun getTeamDetail(teamId: Int): Single<Organization> {
        val single = api.getTeamDetail(token, teamId.toString(), "people")
                .unwrap()
                .onErrorResumeNext {
                    // An ApiRequestException passes through unchanged and keeps its own message,
                    // while any other error, such as a network failure, is wrapped by
                    // genericErrorMessage.
                    when (it) {
                        is ApiRequestException -> Single.error(it)
                        else -> Single.error(ApiRequestException.genericErrorMessage(it))
                    }
                }

        return single.onNewThread()

    }

    /**
     * Sends org_id, venue_id and list_on_directory as form fields, with list_on_directory as "1"
     * for true and "0" for false.
     */
    override fun updateTeamMembership(teamId: Int, listOnDirectory: Boolean): Single<Boolean> {
        val map = hashMapOf<String, Any>(
                "org_id" to teamId,
                "venue_id" to venueManager.venueId,
                "list_on_directory" to if (listOnDirectory) "1" else "0"
        )

        // Because the endpoint returns a raw Response, an HTTP error status arrives as a value
        // rather than an error: a 200 maps to true and a 403 maps to false, so only transport or
        // conversion failures reach onErrorResumeNext. The token here comes from
        // auth.accessToken(), not from the token getter.
        return api.updateTeamMembership(auth.accessToken(), map)
                .map { it.isSuccessful }
                .onErrorResumeNext {
                    when (it) {
                        is ApiRequestException -> Single.error(it)
                        else -> Single.error(ApiRequestException.genericErrorMessage(it))
                    }
                }
    }

    /**
     * Asks for at most 20 specialties that are in use at the current venue and match the search
     * text.
     */
    override fun searchTeamSpecialities(search: String): Single<List<Specialty>> {
        val map = hashMapOf(
                "search" to search,
                "only_used" to "1",
                "venue_id" to venueId.toString(),
                "limit" to "20"
        )
        // Locale.toString yields forms such as en_US, and this is sent as the Accept-Language
        // header.
        val lang = Locale.getDefault().toString()

        return api.searchTeamSpecialities(token, lang, map)
                .unwrap()
                .map { list ->
                    val tempList = ArrayList(list)
                    // Offer the typed text itself first, unless it is empty or already listed
                    if (!list.any { it.specialty == search } && search.isNotEmpty()) {
                        // For search "Design" with a result of [Art], the list becomes [Design,
                        // Art]. A result of [Art, Design] is left as it is.
                        tempList.add(0, Specialty(search, 1))
                    }

                    // Returns a read-only List view of the working copy.
                    tempList.toList()
                }.onErrorResumeNext {
                    when (it) {
                        is ApiRequestException -> Single.error(it)
                        else -> Single.error(ApiRequestException.genericErrorMessage(it))
                    }
                }.onNewThread()
    }

    /**
     * Fetches the directory for the current venue, sending the venue id as a string query
     * parameter.
     */
    override fun getTeamDirectory(): Single<List<Organization>> {
        val single = api.getTeamDirectory(token, venueManager.venueId.toString())
                .unwrap()
                .onErrorResumeNext {
                    when (it) {
                        is ApiRequestException -> Single.error(it)
                        else -> Single.error(ApiRequestException.genericErrorMessage(it))
                    }
                }
        return single.onNewThread()
    }

    override fun getUserOrganizations(onlyAdmin: Boolean): Flowable<List<Organization>> {
        TODO("not implemented")
    }

    override fun getTeamMember(organizationId: Int): Flowable<List<User>> {
        TODO("not implemented")
    }

    override fun updateTeam(team: Organization): Flowable<Boolean> {
        TODO("not implemented")
    }

    override fun addTeam(teamName: String, user: User): Flowable<Organization> {
        TODO("not implemented")
    }

    override fun setTeamLogo(organizationId: Int, createdBitmap: Bitmap): Flowable<String> {
        TODO("not implemented")
    }

    override fun getTeamPlans(organizationId: Int): Flowable<List<MemberPlan>> {
        TODO("not implemented")
    }

    override fun deleteTeam(organizationId: Int): Flowable<Boolean> {
        TODO("not implemented")
    }

    override fun removeTeamMembers(peopleId: Int): Flowable<Boolean> {
        TODO("not implemented")
    }

    override fun setTeamAdmin(organizationId: Int, userId: Int): Flowable<Boolean> {
        TODO("not implemented")
    }

    override fun revokeTeamAdmin(organizationId: Int, userId: Int): Flowable<Boolean> {
        TODO("not implemented")
    }

    override fun addTeamMembers(organizationId: Int, newParticipants: ArrayList<Participant>): Flowable<Boolean> {
        TODO("not implemented")
    }

    /**
     * Each path resolves against the Retrofit base URL, and access_token always travels as a
     * header rather than a query parameter.
     */
    interface Api {
        @GET("organizations/get/{teamId}/")
        fun getTeamDetail(@Header("access_token") token: String,
                          @Path("teamId") teamId: String,
                          @Query("scope") scope: String): Single<RetrofitResponse<Organization>>

        @GET("organizations/directory")
        fun getTeamDirectory(@Header("access_token") token: String,
                             @Query("venue_id") venueId: String): Single<RetrofitResponse<List<Organization>>>

        @GET("organizations/availableSpecialties")
        fun searchTeamSpecialities(@Header("access_token") token: String,
                                   @Header("Accept-Language") language: String,
                                   @QueryMap params: Map<String, String>): Single<RetrofitResponse<List<Specialty>?>>

        /**
         * FormUrlEncoded makes Retrofit encode the FieldMap as a form body. JvmSuppressWildcards
         * stops Kotlin emitting a wildcard Map type, which Retrofit rejects as a parameter type.
         */
        @FormUrlEncoded
        @POST("venues/organizations/update/")
        fun updateTeamMembership(@Header("access_token") token: String,
                                 @FieldMap params: @JvmSuppressWildcards Map<String, Any>): Single<Response<ResponseBody>>

    }


}
