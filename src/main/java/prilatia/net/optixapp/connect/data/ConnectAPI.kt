/*
 * Serves the remote connect calls through Retrofit. Each call unwraps the RetrofitResponse
 * envelope with unwrap before mapping its payload. Member lists are returned as a Flowable. Groups
 * arrive as raw JSON objects, and one shared Gson reads each one into the Group subclass chosen by
 * its "type" field.
 */
package prilatia.net.optixapp.connect.data

import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.Flowable
import io.reactivex.Single
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import prilatia.net.optixapp.api.RetrofitResponse
import prilatia.net.optixapp.connect.directory.Member
import prilatia.net.optixapp.homepage.model.ActionsGroup
import prilatia.net.optixapp.homepage.model.ArticlesGroup
import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.homepage.model.ProfileGroup
import prilatia.net.optixapp.utilities.rx.unwrap

/** The connect calls over REST. */
class ConnectAPI(retrofit: Retrofit) : RemoteDataStore {
    private val api = retrofit.create(Api::class.java)
    /**
     * This one Gson instance parses every group of every response.
     */
    private val gson = Gson()

    /**
     * The id and skill lists are sent as comma-joined strings: [3, 5] becomes "3,5", and an empty
     * list becomes "".
     */
    override fun listMembers(token: String, venueId: Int, locationId: Int, locationIds: List<Int>, skills: List<String>): Flowable<List<Member>> =
            api.listMembers(token, venueId, locationId, locationIds.joinToString(","), skills.joinToString(",")).unwrap().toFlowable()

    /** Each group is read as the kind that its type names; a group of another type is left out. */
    override fun getConnectGroups(token: String, locationId: Int): Single<List<Group>> =
            api.getConnectGroups(token, locationId).unwrap().map { groups ->
                groups.mapNotNull { group -> groupTypes[group.get("type")?.asString]?.let { gson.fromJson(group, it) } }
            }

    /**
     * In every call the token goes in the access_token header, not in the query.
     */
    interface Api {
        @GET("members/directory")
        fun listMembers(@Header("access_token") token: String, @Query("venue_id") venueId: Int,
                        @Query("location_id") locationId: Int, @Query("location_ids") locationIds: String,
                        @Query("skills") skills: String): Single<RetrofitResponse<List<Member>>>

        @GET("connect/groups")
        fun getConnectGroups(@Header("access_token") token: String, @Query("location_id") locationId: Int):
                Single<RetrofitResponse<List<JsonObject>>>
    }

    private companion object {
        /**
         * Three profile layouts share ProfileGroup. The lookup is by exact string, so a group with
         * no "type" field gets no class and is dropped.
         */
        val groupTypes: Map<String, Class<out Group>> = mapOf("profile-thumbnail" to ProfileGroup::class.java,
                "profile-card" to ProfileGroup::class.java, "profile-list" to ProfileGroup::class.java,
                "actions" to ActionsGroup::class.java, "articles" to ArticlesGroup::class.java)
    }
}
