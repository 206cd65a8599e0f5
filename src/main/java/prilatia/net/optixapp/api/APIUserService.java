/*
 * Exposes the user calls of the REST API as a Retrofit interface, along with the access token and
 * venue id that most of those calls take. A caller gets a call from api(), passes token() as the
 * access_token header and passes venueId() as venue_id. Each call yields a Single of the raw
 * response body, which the caller parses. The constructor injects the Retrofit and VenueManager
 * fields, so api() and venueId() work only after construction has finished.
 */
package prilatia.net.optixapp.api;

import android.content.Context;

import java.util.Map;

import javax.inject.Inject;

import io.reactivex.Single;
import okhttp3.ResponseBody;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.venue.VenueManager;
import retrofit2.Retrofit;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The older REST calls about the user, for UserRemoteDataStoreRxImpl: each goes to the current
 * organization with the session's token.
 */
public class APIUserService {
    @Inject
    Retrofit retrofit;
    @Inject
    VenueManager venueManager;

    private final Context context;

    public APIUserService(Context context) {
        // The application context is kept rather than the one passed in, so a long-lived service
        // does not hold on to an activity.
        this.context = context.getApplicationContext();
        // Until this injection runs, retrofit and venueManager are null.
        PrilatiaApplication.appComponent(context).inject(this);
    }

    public interface Api {
        /**
         * This is the only call without an access_token header; it looks a member up by email
         * within the venue.
         */
        @GET("members/status/")
        Single<ResponseBody> getUserByEmail(@Query("email") String email, @Query("venue_id") int venueId);

        @GET("users/get/{id}/")
        Single<ResponseBody> getUserDetail(@Header("access_token") String token, @Path("id") int userId, @Query("venue_id") int venueId);

        @FormUrlEncoded
        @POST("users/update/")
        Single<ResponseBody> updateUser(@Header("access_token") String token, @FieldMap Map<String, Object> fields);

        @FormUrlEncoded
        @POST("users/picture/")
        Single<ResponseBody> setPicture(@Header("access_token") String token, @FieldMap Map<String, Object> fields);

        @FormUrlEncoded
        @POST("members/update/")
        Single<ResponseBody> updateMember(@Header("access_token") String token, @FieldMap Map<String, Object> fields);

        @GET("users/notificationSettings/")
        Single<ResponseBody> getNotificationSettings(@Header("access_token") String token, @Query("venue_id") int venueId);

        @FormUrlEncoded
        @POST("users/notificationSettings/update/")
        Single<ResponseBody> updateNotificationSetting(@Header("access_token") String token, @FieldMap Map<String, Object> fields);

        @FormUrlEncoded
        @POST("resources/favorite/")
        Single<ResponseBody> setFavorite(@Header("access_token") String token, @FieldMap Map<String, Object> fields);
    }

    public Api api() {
        // Retrofit builds a new proxy on every call, so a caller making several requests can keep
        // and reuse the returned Api.
        return retrofit.create(Api.class);
    }

    public String token() {
        // The token is looked up on each call rather than cached here, so it is whatever
        // APIAuthService stores at call time.
        return APIAuthService.getAccessToken(context);
    }

    public int venueId() {
        return venueManager.getVenueId();
    }
}
