package prilatia.net.optixapp.connect.data

import io.reactivex.Flowable
import io.reactivex.Single
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import prilatia.net.optixapp.api.RetrofitResponse
import prilatia.net.optixapp.connect.directory.Member
import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.utilities.rx.unwrap

/** The connect calls over REST. */
class ConnectAPI(retrofit: Retrofit) : RemoteDataStore {
    private val api = retrofit.create(Api::class.java)

    override fun listMembers(token: String, venueId: Int, locationId: Int, locationIds: List<Int>, skills: List<String>): Flowable<List<Member>> =
            api.listMembers(token, venueId, locationId, locationIds.joinToString(","), skills.joinToString(",")).unwrap().toFlowable()

    // The connect home sections (job K6) are not built yet.
    override fun getConnectGroups(token: String, locationId: Int): Single<List<Group>> =
            Single.error(UnsupportedOperationException("connect home sections"))

    interface Api {
        @GET("members/directory")
        fun listMembers(@Header("access_token") token: String, @Query("venue_id") venueId: Int,
                        @Query("location_id") locationId: Int, @Query("location_ids") locationIds: String,
                        @Query("skills") skills: String): Single<RetrofitResponse<List<Member>>>
    }
}
