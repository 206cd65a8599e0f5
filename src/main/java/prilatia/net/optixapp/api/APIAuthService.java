/*
 * Signs the user in through form-encoded Retrofit posts and keeps the session in one private
 * SharedPreferences file that the static getters read back. Retrofit and VenueManager are injected
 * in the constructor, so the instance methods need a built service, while the static helpers need
 * only a Context. login and loginWithSocial send the selected venue id and pass the reply to
 * startSession. startSession stores the token and the user before handing the User on, and
 * changePassword later sends that stored token. requestAccess is the one call that subscribes
 * itself, on the io scheduler, and reports on the main thread.
 */
package prilatia.net.optixapp.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.dataModels.Member;
import prilatia.net.optixapp.dataModels.SocialLoginUserInfo;
import prilatia.net.optixapp.dataModels.User;
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException;
import prilatia.net.optixapp.utilities.rx.RxExtensionsKt;
import prilatia.net.optixapp.venue.VenueManager;
import retrofit2.Retrofit;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The signed-in session: signs in (password or social) and keeps the token, the user and their
 * membership of the current organization in the app's preferences under the auth_* keys, which
 * PersistenceUtil.flush() removes at log-out. The e-mail of the last sign-in stays, to fill in
 * the next one.
 */
public class APIAuthService {
    /**
     * The name of the preference file that every key below is kept in.
     */
    private static final String PREFS = "prilatia.net.optixapp.loftoffice";
    /**
     * IMAGE_XLARGE is written only by setProfileImage, and nothing in this class reads it;
     * startSession stores only the regular and large image paths.
     */
    private static final String TOKEN = "auth_accessToken", USER_ID = "auth_userId", MEMBER_ID = "auth_memberId",
            MEMBER_STATUS = "auth_memberStatus", FIRSTNAME = "auth_firstname", LASTNAME = "auth_lastname",
            EMAIL = "cached_email", PHONE = "auth_phone", IMAGE = "auth_imagePath", IMAGE_LARGE = "auth_imageLgPath",
            IMAGE_XLARGE = "auth_imageXLgPath", ANONYMITY = "auth_anonymity";

    @Inject
    Retrofit retrofit;
    @Inject
    VenueManager venueManager;

    private final Context context;

    public APIAuthService(Context context) {
        // Keeps the application context rather than the one passed in, so an Activity passed here
        // is not held by the service.
        this.context = context.getApplicationContext();
        // Fills retrofit and venueManager; api() and the venue_id field both depend on this having
        // run.
        PrilatiaApplication.appComponent(context).inject(this);
    }

    interface Api {
        @FormUrlEncoded
        @POST("users/login/")
        Single<ResponseBody> login(@FieldMap Map<String, Object> params);

        @FormUrlEncoded
        @POST("users/login/social/")
        Single<ResponseBody> loginWithSocial(@FieldMap Map<String, Object> params);

        @FormUrlEncoded
        @POST("members/requestAccess/")
        Single<ResponseBody> requestAccess(@FieldMap Map<String, Object> params);

        @FormUrlEncoded
        @POST("users/password/update/")
        Single<ResponseBody> changePassword(@Header("access_token") String token, @FieldMap Map<String, Object> params);
    }

    public interface APIAuthService_RequestAccess {
        void apiAuthService_RequestAccessSuccess();

        void apiAuthService_RequestAccessFailed(int code, String message, String detail);
    }

    /** Signs in with e-mail and password; the server's refusal arrives as ApiRequestException. */
    public Single<User> login(String email, String password) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        // Sends the venue selected at the moment login is called.
        params.put("venue_id", venueManager.getVenueId());
        return startSession(api().login(params));
    }

    /** Signs in with what a social sign-in told about the person. */
    public Single<User> loginWithSocial(SocialLoginUserInfo info) {
        Map<String, Object> params = new HashMap<>();
        params.put("provider", info.getProvider());
        params.put("token", info.getToken());
        params.put("email", info.getEmail());
        params.put("venue_id", venueManager.getVenueId());
        return startSession(api().loginWithSocial(params));
    }

    /** Asks the current organization to let the person in; the answer comes on the main thread. */
    public void requestAccess(String email, String firstname, String lastname, String token, APIAuthService_RequestAccess callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("name", firstname);
        params.put("surname", lastname);
        params.put("recaptcha_token", token);
        params.put("venue_id", venueManager.getVenueId());
        // The Boolean from convertToBoolean is ignored on success; any error is turned by
        // genericErrorMessage into an ApiRequestException whose code, message and detail go to the
        // failure callback.
        RxExtensionsKt.convertToBoolean(api().requestAccess(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ok -> callback.apiAuthService_RequestAccessSuccess(), error -> {
                    ApiRequestException e = ApiRequestException.genericErrorMessage(error);
                    callback.apiAuthService_RequestAccessFailed(e.getCode(), e.getErrorMessage(), e.getDetail());
                });
    }

    /** Changes the signed-in user's password; a wrong current one is refused (ApiRequestException). */
    public Single<Boolean> changePassword(String currentPassword, String newPassword) {
        Map<String, Object> params = new HashMap<>();
        params.put("current_password", currentPassword);
        params.put("password", newPassword);
        // The token is read when the method is called; with no one signed in it is "".
        return RxExtensionsKt.convertToBoolean(api().changePassword(getAccessToken(context), params));
    }

    private Api api() {
        // Retrofit builds a new Api proxy on each call; this class keeps none.
        return retrofit.create(Api.class);
    }

    /** Stores the token and the user that a sign-in answered with. */
    private Single<User> startSession(Single<ResponseBody> signIn) {
        // A reply without "user" or "access_token" throws JSONException inside map before commit,
        // so the Single fails and nothing is stored.
        return RxExtensionsKt.convertToJson(signIn).map(data -> {
            JSONObject json = data.getJSONObject("user");
            User user = new User(json);
            prefs(context).edit()
                    .putString(TOKEN, data.getString("access_token"))
                    .putInt(USER_ID, user.getUserId())
                    .putString(FIRSTNAME, user.getFirstname())
                    .putString(LASTNAME, user.getLastname())
                    .putString(EMAIL, user.getEmail())
                    .putString(PHONE, user.getPhone())
                    .putString(IMAGE, user.getImagePath())
                    .putString(IMAGE_LARGE, user.getImageLgPath())
                    .putInt(MEMBER_ID, user.getMemberId())
                    .putInt(MEMBER_STATUS, user.getStatus().rawValue())
                    .putBoolean(ANONYMITY, json.optInt("anonymous_tracking", 1) == 1)
                    .commit();
            return user;
        });
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The session's token, or "" when no one is signed in. */
    public static String getAccessToken(Context context) {
        return prefs(context).getString(TOKEN, "");
    }

    public static int getUserId(Context context) {
        // -1 when no user id is stored.
        return prefs(context).getInt(USER_ID, -1);
    }

    public static int getMemberId(Context context) {
        return prefs(context).getInt(MEMBER_ID, -1);
    }

    public static Member.MemberStatus getMemberStatus(Context context) {
        // With nothing stored, -1 is handed to fromRawValue, and the result for -1 is whatever
        // MemberStatus maps it to.
        return Member.MemberStatus.fromRawValue(prefs(context).getInt(MEMBER_STATUS, -1));
    }

    public static void setMember(Context context, int memberId, Member.MemberStatus memberStatus) {
        // apply writes to disk in the background, but readers in this process see the new values
        // at once.
        prefs(context).edit().putInt(MEMBER_ID, memberId).putInt(MEMBER_STATUS, memberStatus.rawValue()).apply();
    }

    /** The signed-in user, or null. */
    public static User getAuthenticatedUser(Context context) {
        SharedPreferences prefs = prefs(context);
        // Only the presence of USER_ID decides; the other fields fall back to "", -1 or, for the
        // phone, null.
        if (!prefs.contains(USER_ID)) {
            return null;
        }
        return new User(prefs.getInt(USER_ID, -1), prefs.getInt(MEMBER_ID, -1), -1, prefs.getString(FIRSTNAME, ""),
                prefs.getString(LASTNAME, ""), prefs.getString(EMAIL, ""), prefs.getString(IMAGE, ""),
                prefs.getString(IMAGE_LARGE, ""), prefs.getString(PHONE, null), getMemberStatus(context), false);
    }

    /** The e-mail of the last sign-in, kept after log-out. */
    public static String getCachedEmailAddress(Context context) {
        return prefs(context).getString(EMAIL, null);
    }

    /** Whether the member lets the organization track their presence. */
    public static boolean getCachedAnonymityTrackingSetting(Context context) {
        // Defaults to true when no sign-in has stored the setting.
        return prefs(context).getBoolean(ANONYMITY, true);
    }

    public static void setProfileImage(Context context, String largeImage, String xLargeImage) {
        prefs(context).edit().putString(IMAGE_LARGE, largeImage).putString(IMAGE_XLARGE, xLargeImage).apply();
    }

    /** Whether the device's location is switched on. */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider counts as on; a missing LocationManager gives
        // false.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
