package prilatia.net.optixapp.homepage.data

import io.reactivex.Completable
import retrofit2.http.Body
import retrofit2.http.POST

/** Uploads a failed GraphQL request (query, variables, member, errors) for debugging. */
interface LoggerApi {
    @POST("logs/graphql/")
    fun log(@Body entry: Map<String, @JvmSuppressWildcards Any?>): Completable
}
