/*
 * Implements FeedRemoteStorage by turning each call into an HTTP request on the private Retrofit
 * interface Api, with the token from authManager sent as the access_token header. Each public
 * method builds its query or form parameters, calls unwrap() on the RetrofitResponse-wrapped
 * Single, and maps the payload down to the list, item or flag the caller needs. Every method
 * except getFeed passes an ApiRequestException through as it is and wraps any other error with
 * ApiRequestException.genericErrorMessage. Only the post-creation, deletion and comment methods
 * add onNewThread at the end of their chain.
 */
package prilatia.net.optixapp.feed

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import io.reactivex.Single

import retrofit2.Retrofit
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

import prilatia.net.optixapp.api.RetrofitResponse
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.feed.model.EmptyFeedItem
import prilatia.net.optixapp.feed.model.FeedComment
import prilatia.net.optixapp.feed.model.FeedItem
import prilatia.net.optixapp.feed.model.LikedResponse
import prilatia.net.optixapp.feed.model.LikedUser
import prilatia.net.optixapp.feed.model.LikedUserResponse
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.utilities.rx.onNewThread
import prilatia.net.optixapp.utilities.rx.unwrap

class FeedAPI(private val authManager: AuthManager, retrofit: Retrofit): FeedRemoteStorage {

    /**
     * The Retrofit proxy is built once, when the object is constructed, and every request goes
     * through it.
     */
    private val api: FeedAPI.Api = retrofit.create(FeedAPI.Api::class.java)

    /**
     * The token is read when a public method builds its request, not when the Single is
     * subscribed. A Single that is built and then kept keeps the token it had when it was built.
     */
    private fun getToken() = authManager.accessToken()

    override fun getFeed(postId: Int): Single<FeedItem> {
        // The scope string asks the server to embed the author, locations, likes and comment
        // count, the same as in getFeeds. Unlike the other methods, this one has no
        // onErrorResumeNext, so errors reach the caller without being wrapped.
        return api.getFeed(getToken(), postId, "author,locations,likes,comment_count").unwrap()
    }

    override fun getFeeds(locationId: Int, lastItemTimestamp: Int?, limit: Int): Single<List<FeedItem>> {

        // All values are strings because the map is sent as query parameters.
        val params = hashMapOf(
            "location_id" to locationId.toString(),
            "limit" to limit.toString(),
            "scope" to "author,locations,likes,comment_count"
        )

        // A null timestamp requests the newest page. Otherwise created_lt pages backwards: for
        // example, lastItemTimestamp 1500 asks for items created before 1500.
        if (lastItemTimestamp != null) {
            params["created_lt"] = lastItemTimestamp.toString()
        }

        // Items that parse as EmptyFeedItem are dropped after unwrap. The returned list can
        // therefore be shorter than limit even when more items exist.
        return api.getFeeds(getToken(), params)
                .unwrap()
                .map{
                    // Skip corrupted entries.
                    it.filter { it !is EmptyFeedItem }.toList()
                }
                .onErrorResumeNext {
                    // The same error mapping appears in each method, so callers only ever see
                    // ApiRequestException.
                    if (it is ApiRequestException) Single.error(it)
                    else Single.error(ApiRequestException.genericErrorMessage(it))
                }
    }

    override fun getLikes(venueId: Int, postId: Int): Single<List<LikedUser>> {

        val params = hashMapOf(
                "venue_id" to venueId.toString(),
                "post_id" to postId.toString()
        )
        // Only likedUsers is returned from the LikedUserResponse wrapper.
        return api.getLikes(getToken(), params)
                .unwrap()
                .map { it.likedUsers }
                .onErrorResumeNext {
                    if (it is ApiRequestException) Single.error(it)
                    else Single.error(ApiRequestException.genericErrorMessage(it))
                }
    }

    override fun likeFeed(postId: Int): Single<LikedResponse> {

        val params = hashMapOf(
                "post_id" to postId.toString()
        )
        // likeFeed and unlikeFeed send the same single post_id field to different endpoints. Both
        // return the LikedResponse without mapping it.
        return api.likeFeed(getToken(), params)
                .unwrap()
                .onErrorResumeNext {
                    if (it is ApiRequestException) Single.error(it)
                    else Single.error(ApiRequestException.genericErrorMessage(it))
                }
    }

    override fun unlikeFeed(postId: Int): Single<LikedResponse> {

        val params = hashMapOf(
                "post_id" to postId.toString()
        )
        return api.unlikeFeed(getToken(), params)
                .unwrap()
                .onErrorResumeNext {
                    if (it is ApiRequestException) Single.error(it)
                    else Single.error(ApiRequestException.genericErrorMessage(it))
                }
    }

    override fun createPost(venueId: Int, message: String, locationIds: IntArray?, photo: String?): Single<FeedItem> {

        val params = hashMapOf(
            "venue_id" to venueId.toString(),
            "message" to message
        )

        // Each location becomes its own indexed form field. For example, [4, 9] gives
        // location_id[0]=4 and location_id[1]=9. A null or empty array adds no location fields.
        locationIds?.forEachIndexed{ index, id ->
            params["location_id[$index]"] = id.toString()
        }

        // At most one image is sent, under index 0. The !! cannot throw because isNullOrEmpty has
        // already excluded null.
        if (!photo.isNullOrEmpty()) {
            params["images[0][data]"] = photo!!
        }

        return api.createPost(getToken(), params)
            .unwrap()
            .onErrorResumeNext {
                if (it is ApiRequestException) Single.error(it)
                else Single.error(ApiRequestException.genericErrorMessage(it))
            }
            .onNewThread()
    }

    override fun deletePost(postId: Int): Single<Boolean> {
        // post_id is sent as a form field rather than a path segment, and the result is reduced to
        // the server's deleted flag.
        return api.deletePost(getToken(), postId)
            .unwrap()
            .map{it.deleted}
            .onErrorResumeNext {
                if (it is ApiRequestException) Single.error(it)
                else Single.error(ApiRequestException.genericErrorMessage(it))
            }
            .onNewThread()
    }

    override fun listComments(postId: Int, timeStamp: Int, limit: Int, fetchLatest:Boolean): Single<List<FeedComment>> {
        // fetchLatest picks which side of timeStamp to fetch. For example, with timeStamp 200,
        // true sends created_gt=200 to get newer comments, and false sends created_lt=200 to page
        // back to older ones.
        val createdParam = if (fetchLatest) "created_gt" to timeStamp.toString()
        else "created_lt" to timeStamp.toString()

        // The Pair built above goes straight into hashMapOf. Scope users asks for each comment's
        // user to be embedded.
        val params = hashMapOf(
            "post_id" to postId.toString(),
            "limit" to limit.toString(),
            createdParam,
            "scope" to "users"
        )

        return api.listComments(getToken(), params)
            .unwrap()
            .map { it.comments}
            .onErrorResumeNext {
                if (it is ApiRequestException) Single.error(it)
                else Single.error(ApiRequestException.genericErrorMessage(it))
            }
            .onNewThread()
    }

    override fun createComment(postId: Int, message: String): Single<FeedComment> {
        // post_id and message are sent as separate form fields. The created comment is taken out
        // of its response wrapper.
        return api.createComment(getToken(), postId, message)
            .unwrap()
            .map { it.comment}
            .onErrorResumeNext {
                if (it is ApiRequestException) Single.error(it)
                else Single.error(ApiRequestException.genericErrorMessage(it))
            }
            .onNewThread()
    }

    override fun deleteComment(commentId: Int): Single<Boolean> {
        // Only the deleted flag is returned.
        return api.deleteComment(getToken(), commentId)
            .unwrap()
            .map{it.deleted}
            .onErrorResumeNext {
                if (it is ApiRequestException) Single.error(it)
                else Single.error(ApiRequestException.genericErrorMessage(it))
            }
            .onNewThread()
    }

    private interface Api{

        @GET("feed/me/")
        fun getFeeds(@Header("access_token") token: String,
                     @QueryMap params: HashMap<String, String>
        ): Single<RetrofitResponse<List<FeedItem>>>

        @GET("feed/post/{id}/")
        fun getFeed(@Header("access_token") token: String,
                    @Path("id") id: Int,
                    @Query("scope") scope: String): Single<RetrofitResponse<FeedItem>>

        @GET("feed/likes/")
        fun getLikes(@Header("access_token") token: String,
                     @QueryMap params: HashMap<String, String>
        ): Single<RetrofitResponse<LikedUserResponse>>

        @FormUrlEncoded
        @POST("feed/like/")
        fun likeFeed(@Header("access_token") token: String,
                     @FieldMap params: Map<String, String>
        ): Single<RetrofitResponse<LikedResponse>>

        @FormUrlEncoded
        @POST("feed/unlike/")
        fun unlikeFeed(@Header("access_token") token: String,
                       @FieldMap params: Map<String, String>
        ): Single<RetrofitResponse<LikedResponse>>

        @FormUrlEncoded
        @POST("feed/create/")
        fun createPost(@Header("access_token") token: String,
                      @FieldMap params: Map<String, String>
        ): Single<RetrofitResponse<FeedItem>>

        @FormUrlEncoded
        @POST("feed/delete/")
        fun deletePost(@Header("access_token") token: String,
                       @Field("post_id") postId: Int
        ) : Single<RetrofitResponse<DeleteResponse>>

        @GET("feed/comments/")
        fun listComments(@Header("access_token") token: String,
                         @QueryMap params: HashMap<String, String>
        ): Single<RetrofitResponse<CommentsResponse>>

        @FormUrlEncoded
        @POST("feed/commentCreate")
        fun createComment(@Header("access_token") token: String,
                          @Field("post_id") postId: Int,
                          @Field("message") message: String
        ): Single<RetrofitResponse<CreatedCommentResponse>>

        @FormUrlEncoded
        @POST("feed/commentDelete")
        fun deleteComment(@Header("access_token") token: String,
                          @Field("comment_id") commentId: Int
        ): Single<RetrofitResponse<DeleteCommentResponse>>

    }

    private data class DeleteResponse(@Expose val deleted: Boolean)

    /**
     * Reads the comments array that listComments returns.
     */
    private data class CommentsResponse(
        @Expose
        @SerializedName("comments")
        val comments: List<FeedComment>
    )

    /**
     * Reads the single comment object in the response to createComment.
     */
    private data class CreatedCommentResponse(
        @Expose
        @SerializedName("comment")
        val comment: FeedComment
    )

    /**
     * Has the same shape as DeleteResponse but is used for the commentDelete endpoint.
     */
    private data class DeleteCommentResponse(@Expose val deleted: Boolean)

}
