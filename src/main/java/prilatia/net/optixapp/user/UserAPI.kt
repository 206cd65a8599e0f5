/*
 * Sends and fetches user, member, check-in, survey, custom-property, skill and registration data
 * over HTTP. The nested Api interface declares each endpoint for Retrofit, and UserAPI wraps those
 * raw calls as RxJava streams that fulfil the UserRemoteDataStore contract. Most methods follow
 * the same path: build a form or query map, attach the access token from AuthManager, convert the
 * response (unwrap, JSON parsing or an HTTP success flag), then pass failures through one mapping.
 * That mapping keeps ApiRequestException as it is and wraps any other error with
 * ApiRequestException.genericErrorMessage. Several methods first check AuthManager.isLoggedIn()
 * and fail with UnauthorizedException before any request is made.
 */
package prilatia.net.optixapp.user

import android.graphics.Bitmap
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import retrofit2.Response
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
import okhttp3.ResponseBody
import java.util.Locale
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.api.RetrofitResponse
import prilatia.net.optixapp.dataModels.DeviceInformation
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.NotificationSettingItem
import prilatia.net.optixapp.dataModels.NotificationSettings
import prilatia.net.optixapp.dataModels.PropertyDisplayGroup
import prilatia.net.optixapp.dataModels.PropertyGroup
import prilatia.net.optixapp.dataModels.SocialLoginUserInfo
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.dataModels.exceptions.UnauthorizedException
import prilatia.net.optixapp.geolocation.monitoring.DeviceMetrics
import prilatia.net.optixapp.login.model.LoginUserStatus
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.teams.model.Skill
import prilatia.net.optixapp.user.model.CheckIn
import prilatia.net.optixapp.user.model.CheckInCost
import prilatia.net.optixapp.user.model.EmptyTimelineKotlin
import prilatia.net.optixapp.user.model.TimelineItem
import prilatia.net.optixapp.user.model.UserNotification
import prilatia.net.optixapp.user.survey.SurveyQuestion
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.rx.convertToBoolean
import prilatia.net.optixapp.utilities.rx.convertToJson
import prilatia.net.optixapp.utilities.rx.convertToJsonArray
import prilatia.net.optixapp.utilities.rx.onNewThread
import prilatia.net.optixapp.utilities.rx.unwrap
import prilatia.net.optixapp.venue.VenueManager
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/**
 * Remote data store backed by one Retrofit instance. AuthManager supplies the user id, the login
 * state and the access_token header value on every call. VenueManager and APIVenueService supply
 * the current venue at the moment each method runs, not when the object is built.
 */
class UserAPI(
    val retrofit: Retrofit,
    private val app: PrilatiaApplication,
    private val auth: AuthManager,
    private val venueManager: VenueManager
) : UserRemoteDataStore {

    /**
     * Retrofit builds the Api implementation once, at construction. All methods below share this
     * one proxy, so any base URL or client settings come from the Retrofit passed in.
     */
    private val api = retrofit.create(Api::class.java)

    /**
     * This is a computed getter, so each read returns whatever APIVenueService holds at that
     * moment. It can be null; checkInValidateV1 falls back to an empty currency symbol in that
     * case.
     */
    private val venue: Venue?
        get() = APIVenueService.venue

    /**
     * This is re-read from VenueManager on every access and never cached. Methods that take their
     * own venueId parameter shadow it and send the argument instead.
     */
    private val venueId: Int
        get() = venueManager.getVenueId()

    /**
     * Without JvmSuppressWildcards, Kotlin's Map<String, Any> parameters compile to wildcard Java
     * types such as Map<String, ? extends Object>. Retrofit rejects those for FieldMap and
     * QueryMap parameters.
     */
    @JvmSuppressWildcards
    interface Api {
        // The call returns the raw Retrofit Response rather than a parsed body. A non-2xx HTTP
        // status therefore arrives as a value, not as an error, and the caller decides success
        // from isSuccessful.
        @FormUrlEncoded
        @POST("users/devices/store/")
        fun storeDevice(
            @Header("access_token") token: String,
            @FieldMap params: Map<String, Any>
        ): Single<Response<ResponseBody>>

        // The body is parsed straight into the nested SurveyQuestionResponse wrapper, without the
        // RetrofitResponse envelope that most other endpoints use.
        @GET("surveys/getQuestion/")
        fun getSurveyQuestion(
            @Header("access_token") token: String,
            @Query("venue_id") venueId: Int
        ): Single<SurveyQuestionResponse>

        @FormUrlEncoded
        @POST("surveys/addAnswer/")
        fun answerSurveyQuestion(
            @Header("access_token") token: String,
            @FieldMap params: Map<String, Any>
        ): Single<Response<ResponseBody>>

        // This returns the cost data for checking in at a location. checkInValidateV1 turns it
        // into a message and does not create a check-in.
        @FormUrlEncoded
        @POST("members/checkin/validate/")
        fun verifyCheckInV1(
            @Header("access_token") token: String,
            @Field("location_id") locationId: Int
        ): Single<RetrofitResponse<CheckInCost>>

        // checkInV1 always passes 1 for confirmed explicitly, so the default value of the
        // parameter is never relied on by that caller.
        @FormUrlEncoded
        @POST("members/checkin/create/")
        fun checkInV1(
            @Header("access_token") token: String,
            @Field("location_id") locationId: Int,
            @Field("confirmed") confirmed: Int = 1
        ): Single<RetrofitResponse<CheckIn>>

        @FormUrlEncoded
        @POST("members/checkin/cancel/")
        fun cancelCheckInV1(
            @Header("access_token") token: String,
            @Field("location_id") locationId: Int
        ): Single<RetrofitResponse<CheckIn>>

        // This is a GET request, so locationId travels as a query parameter here. The create and
        // cancel calls send it as a form field instead.
        @GET("members/checkin/status/")
        fun checkInStatusV1(
            @Header("access_token") token: String,
            @Query("location_id") locationId: Int
        ): Single<RetrofitResponse<CheckIn>>

        // memberId is sent as a string. timelineItems fills it from APIAuthService.getMemberId,
        // not from AuthManager.
        @GET("members/mobile/timeline/")
        fun timelineItems(
            @Header("access_token") token: String,
            @Query("member_id") memberId: String
        ): Single<RetrofitResponse<TimelineResponse>>

        // The query map is built by getUserUpdates: device_id is always present, and location_id
        // is added only when a location is selected.
        @GET("other/getNotifications/")
        fun getUserNotifications(
            @Header("access_token") token: String,
            @QueryMap values: HashMap<String, String>
        ): Single<RetrofitResponse<UserNotification>>

        // The team id is placed into the URL path, while the venue id goes in the query string as
        // text.
        @GET("organizations/get/{id}")
        fun getOrganization(
            @Header("access_token") token: String,
            @Path("id") teamId: String,
            @Query("venue_id") venueId: String
        ): Single<RetrofitResponse<Organization>>

        @GET("properties/display/")
        fun getCustomPropertyDisplayGroups(
            @Header("access_token") token: String,
            @QueryMap values: HashMap<String, String>
        ): Single<RetrofitResponse<List<PropertyDisplayGroup>>>

        @GET("properties/values/")
        fun getCustomPropertyGroups(
            @Header("access_token") token: String,
            @QueryMap values: HashMap<String, String>
        ): Single<RetrofitResponse<List<PropertyGroup>>>

        // The body comes back untyped. setCustomProperty converts it to a Boolean with
        // convertToBoolean.
        @FormUrlEncoded
        @POST("properties/saveValue/")
        fun setCustomProperty(
            @Header("access_token") token: String,
            @FieldMap params: Map<String, Any>
        ): Single<ResponseBody>

        // The language header is taken from the device's default Locale, whose toString form uses
        // an underscore, for example en_US.
        @GET("users/availableSkills")
        fun searchUserSkills(
            @Header("access_token") token: String,
            @Header("Accept-Language") language: String,
            @QueryMap params: Map<String, String>
        ): Single<RetrofitResponse<List<Skill>>>

        // The result is a raw body. searchMember parses it as a JSON array, not through a
        // RetrofitResponse envelope.
        @GET("members/")
        fun searchMember(
            @Header("access_token") token: String,
            @QueryMap values: HashMap<String, String>
        ): Single<ResponseBody>

        // The venue id is put into this map as a string, even though the map's value type allows
        // Any.
        @FormUrlEncoded
        @POST("members/mobile/exists")
        fun getMemberExistsByEmail(
            @Header("access_token") token: String,
            @FieldMap params: Map<String, Any>
        ): Single<RetrofitResponse<Boolean>>

        // scope is either the comma-separated list of related data chosen in getMember, or an
        // empty string for the basic record.
        @GET("members/get/{id}")
        fun getMember(
            @Header("access_token") token: String,
            @Path("id") memberId: String,
            @Query("scope") scope: String
        ): Single<ResponseBody>

        @FormUrlEncoded
        @POST("members/terms/agree")
        fun agreeToCustomTerms(
            @Header("access_token") token: String,
            @FieldMap params: Map<String, Any>
        ): Single<RetrofitResponse<Boolean>>

        @FormUrlEncoded
        @POST("users/terms/accept/")
        fun acceptTermsAndConditions(
            @Header("access_token") token: String,
            @Field("terms_version") termsVersion: String
        ): Single<RetrofitResponse<Boolean>>

        // Unlike the other endpoints, this one and completeRegistration send no access_token
        // header, so they can be called before the user has a token.
        @FormUrlEncoded
        @POST("users/registration/signup/")
        fun signupUser(
            @FieldMap params: Map<String, Any>
        ): Single<ResponseBody>

        @FormUrlEncoded
        @POST("users/registration/complete/")
        fun completeRegistration(
            @FieldMap params: Map<String, Any>
        ): Single<ResponseBody>


    }


    /**
     * Mirrors the nested JSON shape {"response": {"question": ...}}. Either level may be null, and
     * obtainSurveyQuestion treats both cases as "no question".
     */
    class SurveyQuestionResponse(
        @Expose
        @SerializedName("response")
        val response: Wrapper?
    ) {

        class Wrapper(
            @Expose
            @SerializedName("question")
            val question: SurveyQuestion?
        )
    }

    /**
     * The list defaults to empty when the object is constructed without a timeline argument.
     */
    data class TimelineResponse(
        @Expose
        val timeline: List<TimelineItem> = ArrayList()
    )

    override fun favoriteWorkspace(workspaceId: Int): Flowable<Boolean> {
        throw IllegalArgumentException("Not implemented yet!")
    }

    override fun unfavoriteWorkspace(workspaceId: Int): Flowable<Boolean> {
        throw IllegalArgumentException("Not implemented yet!")
    }

    /**
     * Registers or refreshes this device's push token and metadata for the current user and venue.
     * The result is true only when the HTTP status is 2xx; a non-2xx reply yields false rather
     * than an error.
     */
    override fun updateDeviceInformation(info: DeviceInformation): Single<Boolean> {
        val params = HashMap<String, Any>()
        params["user_id"] = auth.userId()
        params["venue_id"] = venueManager.getVenueId()
        params["device_id"] = info.deviceId
        params["device_type_id"] = info.deviceTypeId
        params["push_notification_token"] = info.pushToken
        params["model"] = info.model
        params["os_version"] = info.osVersion
        params["app_version"] = info.appVersion
        params["build"] = info.appBuild
        params["package_name"] = info.packageName

        // -1 marks an unknown location status, and in that case the location field is left out of
        // the form entirely. For example, 2 is sent as location=2, while -1 sends nothing.
        if (info.locationStatus != -1) {
            params["location"] = info.locationStatus
        }

        return api.storeDevice(
            auth.accessToken(),
            params
        )
            .map { response ->
                response.isSuccessful == true
            }
            .onErrorResumeNext { throwable: Throwable ->
                if (throwable is ApiRequestException) {
                    Single.error(throwable)
                } else {
                    // Transport, parsing or other non-API errors are wrapped here, so every
                    // failure from the network stage reaches callers as an ApiRequestException.
                    Single.error(ApiRequestException.genericErrorMessage(throwable))
                }
            }
    }

    override fun getUserStatusByEmail(
        loginUserStatus: LoginUserStatus,
        email: String
    ): Flowable<LoginUserStatus> {
        TODO("not implemented")
    }

    override fun getUserDetail(userId: Int): Flowable<UserDetail> {
        TODO("not implemented")
    }

    override fun getUserByEmail(
        loginUserStatus: LoginUserStatus,
        email: String
    ): Flowable<LoginUserStatus> {
        TODO("not implemented")
    }

    override fun loginWithSocial(socialLoginUserInfo: SocialLoginUserInfo): Flowable<User> {
        TODO("not implemented")
    }

    override fun updateUserInfo(
        firstname: String,
        lastname: String,
        city: String,
        phone: String,
        company: String,
        title: String
    ): Flowable<Boolean> {
        TODO("not implemented")
    }

    override fun updateMember(
        memberId: Int,
        memberStatus: Int,
        anonymousTracking: Int,
        listOnDirectory: Int
    ): Flowable<Member> {
        TODO("not implemented")
    }

    override fun getNotificationSettings(): Flowable<NotificationSettings> {
        TODO("not implemented")
    }

    override fun updateNotificationSettings(
        notificationTypeId: Int,
        status: NotificationSettingItem.NotificationStatus
    ): Flowable<Int> {
        TODO("not implemented")
    }

    override fun updateExtendedUserProfile(userDetail: UserDetail): Flowable<Boolean> {
        TODO("not implemented")
    }

    override fun setProfilePic(bitmap: Bitmap): Flowable<Boolean> {
        TODO("not implemented")
    }

    /**
     * Sends one survey answer. When declined is true, both answer strings are still sent as given.
     */
    override fun answerSurveyQuestion(
        question: SurveyQuestion,
        answer1: String,
        answer2: String,
        declined: Boolean
    ): Single<Boolean> {
        // A logged-out user gets UnauthorizedException, and no request is built or sent.
        return if (!auth.isLoggedIn()) {
            Single.error(UnauthorizedException())
        } else {
            val params = HashMap<String, Any>()
            params["question_id"] = question.questionId
            params["venue_id"] = venueManager.getVenueId()
            // The device id is read from DeviceMetrics at call time, not taken from a stored
            // DeviceInformation.
            params["device_id"] = DeviceMetrics.getDeviceID(app)
            params["app_version"] = "7.5.2 (12)"
            params["answer1"] = answer1
            params["answer2"] = answer2
            // The server expects an integer flag here: true is sent as 1 and false as 0.
            params["declined"] = if (declined) 1 else 0

            api.answerSurveyQuestion(
                auth.accessToken(), params
            ).map { response -> response.isSuccessful == true }
                .onErrorResumeNext { throwable: Throwable ->
                    if (throwable is ApiRequestException) {
                        Single.error(throwable)
                    } else {
                        Single.error(ApiRequestException.genericErrorMessage(throwable))
                    }
                }
        }
    }

    /**
     * Fetches one member and builds a Member from the JSON, bound to the venue id current when the
     * response arrives. The Single is turned into a Flowable to match the interface.
     */
    override fun getMember(memberId: Int, includeFullInfo: Boolean): Flowable<Member> {
        // With includeFullInfo false the scope is an empty string, so the server receives scope=
        // with no value and returns only the basic member record.
        val memberScope =
            if (includeFullInfo) "primary_location,membership_status,member_plans,organizations,plan_usage" else ""
        // Member construction happens inside map, so a JSON or model error thrown there is also
        // caught by the error mapping below.
        return api.getMember(auth.accessToken(), memberId.toString(), memberScope)
            .convertToJson()
            .map { json ->
                Member(json, venueManager.getVenueId())
            }
            .onErrorResumeNext { throwable: Throwable ->
                if (throwable is ApiRequestException) {
                    Single.error(throwable)
                } else {
                    Single.error(ApiRequestException.genericErrorMessage(throwable))
                }
            }
            .toFlowable()
            .onNewThread()
    }

    /**
     * Errors are not propagated here. Any failure, including a network error, becomes
     * Optional.empty(), so callers cannot tell "no groups" apart from "request failed".
     */
    override fun getCustomPropertyDisplayGroups(
        venueId: Int,
        referenceType: String,
        referenceId: Int,
        isPublic: Boolean
    ): Single<Optional<List<PropertyDisplayGroup>>> {
        val params = HashMap<String, String>().apply {
            put("venue_id", venueId.toString())
            put("reference_type", referenceType)
            put("reference_id", referenceId.toString())
            put("is_public", if (isPublic) "1" else "0")
        }

        // The venueId used here is the method parameter, not the VenueManager property.
        return api.getCustomPropertyDisplayGroups(auth.accessToken(), params)
            .unwrap()
            .onNewThread()
            .map { Optional.of(it) }
            .onErrorReturn { Optional.empty() }
    }

    /**
     * Unlike the display-group call, this one propagates errors through the usual
     * ApiRequestException mapping instead of swallowing them.
     */
    override fun getCustomPropertyGroups(
        venueId: Int,
        referenceType: String,
        referenceId: Int,
        isPublic: Boolean,
        isRequired: Boolean?
    ): Single<List<PropertyGroup>> {
        val params = HashMap<String, String>().apply {
            put("venue_id", venueId.toString())
            put("reference_type", referenceType)
            put("reference_id", referenceId.toString())
            put("is_public", if (isPublic) "1" else "0")
            // required is sent only when isRequired is non-null, and it is encoded as "true" or
            // "false". is_public, by contrast, uses "1" or "0", so null means no filter on
            // required.
            isRequired?.let { put("required", it.toString()) }
        }

        return api.getCustomPropertyGroups(auth.accessToken(), params)
            .unwrap()
            .onErrorResumeNext { throwable: Throwable ->
                if (throwable is ApiRequestException) {
                    Single.error(throwable)
                } else {
                    Single.error(ApiRequestException.genericErrorMessage(throwable))
                }
            }
            .onNewThread()
    }

    /**
     * Encodes a list of values as indexed form fields. Each index is tied either to an option id
     * or to a free-text value, never both.
     */
    override fun setCustomProperty(
        propertyId: Int,
        referenceId: Int,
        propertyOptionList: ArrayList<Int>,
        valueList: ArrayList<String>
    ): Single<Boolean> {
        val params = HashMap<String, Any>().apply {
            put("property_id", propertyId)
            valueList.forEachIndexed { index: Int, s: String ->
                val optionId: Int = propertyOptionList.getOrNull(index) ?: -1
                put("values[$index][property_id]", propertyId)
                put("values[$index][reference_id]", referenceId)
                // Only positive option ids count. For example, valueList ["a","b"] with options
                // [5] sends values[0][property_option_id]=5 and values[1][value]=b.
                if (optionId > 0) {
                    put("values[$index][property_option_id]", optionId)
                } else {
                    put("values[$index][value]", s)
                }
            }
        }
        return api.setCustomProperty(auth.accessToken(), params)
            .convertToBoolean()
            .onErrorResumeNext { throwable: Throwable ->
                if (throwable is ApiRequestException) {
                    Single.error(throwable)
                } else {
                    Single.error(ApiRequestException.genericErrorMessage(throwable))
                }
            }
    }

    /**
     * Searches skills for the current venue, capped at 20 results. When addSearch is set, the
     * typed text can be offered as a new entry.
     */
    override fun searchUserSkills(search: String, addSearch: Boolean): Single<List<Skill>> {
        val params = HashMap<String, String>().apply {
            put("search", search)
            put("only_used", "1")
            put("venue_id", venueId.toString())
            put("limit", "20")
        }

        return api.searchUserSkills(auth.accessToken(), Locale.getDefault().toString(), params)
            .unwrap()
            .map {
                val tempList = ArrayList<Skill>(it)
                //if new add it to the beginning
                if (!it.any { s -> s.skill == search } && !search.isEmpty() && addSearch) {
                    // For example, search "Kotlin", results [Java] and addSearch true give
                    // [Skill("Kotlin",1), Java]. If an exact match on the skill text is already
                    // present, or the search is empty, the list is returned unchanged.
                    tempList.add(0, Skill(search, 1))
                }
                tempList.toList()
            }
            .onErrorResumeNext { throwable: Throwable ->
                if (throwable is ApiRequestException) {
                    Single.error(throwable)
                } else {
                    Single.error(ApiRequestException.genericErrorMessage(throwable))
                }
            }
            .onNewThread()
    }

    /**
     * Uses the venueId argument, which shadows the class property. The result is whatever Boolean
     * the server's envelope holds.
     */
    override fun getMemberExistsByEmail(venueId: Int, email: String): Single<Boolean> {
        val params = HashMap<String, Any>().apply {
            put("email", email)
            put("venue_id", venueId.toString())
        }
        return api.getMemberExistsByEmail(auth.accessToken(), params)
            .unwrap()
            .onErrorResumeNext { throwable: Throwable ->
                if (throwable is ApiRequestException) {
                    Single.error(throwable)
                } else {
                    Single.error(ApiRequestException.genericErrorMessage(throwable))
                }
            }
            .onNewThread()
    }

    /**
     * This chain has no error mapping, so any failure reaches the caller in its original exception
     * type.
     */
    override fun acceptTermsAndConditions(termsVersion: String): Single<Boolean> {
        return api.acceptTermsAndConditions(auth.accessToken(), termsVersion).unwrap().onNewThread()
    }

    /**
     * Both ids are sent as strings, and the venueId parameter is used instead of the VenueManager
     * value.
     */
    override fun agreeToCustomTerms(venueId: Int, memberId: Int): Single<Boolean> {
        val params = HashMap<String, Any>().apply {
            put("member_id", memberId.toString())
            put("venue_id", venueId.toString())
        }
        return api.agreeToCustomTerms(auth.accessToken(), params)
            .unwrap()
            .onErrorResumeNext { throwable: Throwable ->
                if (throwable is ApiRequestException) {
                    Single.error(throwable)
                } else {
                    Single.error(ApiRequestException.genericErrorMessage(throwable))
                }
            }
            .onNewThread()
    }

    /**
     * Finds members of the current venue, with status fixed to 1, by search text.
     */
    override fun searchMember(search: String): Flowable<ArrayList<User>> {
        val params = HashMap<String, String>().apply {
            put("venue_id", venueId.toString())
            put("search", search)
            put("status", "1")
        }
        return api.searchMember(
            auth.accessToken(),
            params
        ).convertToJsonArray()
            .map { json ->
                ArrayList<User>().apply {
                    (0 until json.length()).forEach {
                        // Each array element must be a JSON object. A JSONException here fails the
                        // whole search through the generic mapping, and no partial list is
                        // returned.
                        add(User(json.getJSONObject(it)))
                    }
                }
            }
            .onErrorResumeNext { throwable: Throwable ->
                if (throwable is ApiRequestException) {
                    Single.error(throwable)
                } else {
                    Single.error(ApiRequestException.genericErrorMessage(throwable))
                }
            }
            .toFlowable()
            .onNewThread()
    }

    /**
     * Creates an account without an access token. skip_verification_email is always 1, and the
     * app's package name is sent along with the recaptcha token.
     */
    override fun signupUser(
        email: String,
        name: String,
        surname: String,
        password: String,
        recaptchaToken: String
    ): Single<User> {
        val params = HashMap<String, Any>().apply {
            put("email", email)
            put("name", name)
            put("surname", surname)
            put("password", password)
            put("status", "1")
            put("skip_verification_email", "1")
            put("recaptcha_token", recaptchaToken)
            put("package_name", app.packageName)
        }
        // The created user is read from the "user" key of the JSON body. A missing key throws
        // inside map, and the error mapping then wraps it.
        return api.signupUser(
            params
        )
            .convertToJson()
            .map { json ->
                User(json.getJSONObject("user"))
            }
            .onErrorResumeNext { throwable: Throwable ->
                if (throwable is ApiRequestException) {
                    Single.error(throwable)
                } else {
                    Single.error(ApiRequestException.genericErrorMessage(throwable))
                }
            }
            .onNewThread()
    }

    /**
     * Same response handling as signupUser, but only the four identity fields are sent, with no
     * status, captcha or package name.
     */
    override fun completeRegistration(
        email: String,
        name: String,
        surname: String,
        password: String
    ): Single<User> {
        val params = HashMap<String, Any>().apply {
            put("email", email)
            put("name", name)
            put("surname", surname)
            put("password", password)
        }
        return api.completeRegistration(
            params
        )
            .convertToJson()
            .map { json ->
                User(json.getJSONObject("user"))
            }
            .onErrorResumeNext { throwable: Throwable ->
                if (throwable is ApiRequestException) {
                    Single.error(throwable)
                } else {
                    Single.error(ApiRequestException.genericErrorMessage(throwable))
                }
            }
            .onNewThread()
    }

    override fun obtainSurveyQuestion(): Maybe<SurveyQuestion> {
        // This returns a Maybe. It errors with UnauthorizedException when logged out, completes
        // empty when the response or its question is null, and otherwise emits the question. The
        // filter guarantees that the later non-null assertions hold. Error mapping happens before
        // the filter, so mapped errors still surface as errors.
        return if (!auth.isLoggedIn()) {
            Maybe.error(UnauthorizedException())
        } else api.getSurveyQuestion(
            auth.accessToken(),
            venueManager.getVenueId()
        )
            .onErrorResumeNext { throwable: Throwable ->
                if (throwable is ApiRequestException) {
                    Single.error(throwable)
                } else {
                    Single.error(ApiRequestException.genericErrorMessage(throwable))
                }
            }
            .filter { response -> response.response?.question != null }
            .map { response -> response.response!!.question!! }
    }

    /**
     * Creates a check-in with confirmed=1. The returned CheckIn carries the requested locationId.
     */
    override fun checkInV1(locationId: Int): Single<CheckIn> {
        // A non-positive id is rejected before the login check and before any request, using the
        // same exception type as the logged-out case.
        if (locationId <= 0) {
            return Single.error(UnauthorizedException())
        }

        return if (!auth.isLoggedIn()) {
            Single.error(UnauthorizedException())
        } else api.checkInV1(
            auth.accessToken(),
            locationId, 1
        )
            .unwrap()
            .withLocationId(locationId)
            .onNewThread()
            .onErrorResumeNext { throwable: Throwable ->
                if (throwable is ApiRequestException) {
                    // Only API errors are sent to analytics, along with the location id and the
                    // server's code, message and detail. Other errors are wrapped without being
                    // tracked.
                    AmplitudeAnalytics.trackError(
                        app,
                        "Check In Failed",
                        hashMapOf("location" to locationId.toString()),
                        throwable.code,
                        throwable.errorMessage,
                        throwable.detail
                    )
                    Single.error(throwable)
                } else {
                    Single.error(ApiRequestException.genericErrorMessage(throwable))
                }
            }
    }

    /**
     * Cancels the check-in at the given location. Unlike checkInV1, it does not reject
     * non-positive ids before sending.
     */
    override fun checkOutV1(locationId: Int): Single<CheckIn> {
        return if (!auth.isLoggedIn()) {
            Single.error(UnauthorizedException())
        } else api.cancelCheckInV1(
            auth.accessToken(),
            locationId
        )
            .unwrap()
            .withLocationId(locationId)
            .onNewThread()
            .onErrorResumeNext { throwable: Throwable ->
                if (throwable is ApiRequestException) {
                    AmplitudeAnalytics.trackError(
                        app,
                        "Check In Cancel Failed",
                        hashMapOf("location" to locationId.toString()),
                        throwable.code,
                        throwable.errorMessage,
                        throwable.detail
                    )
                    Single.error(throwable)
                } else {
                    Single.error(ApiRequestException.genericErrorMessage(throwable))
                }
            }
    }

    /**
     * Queries the check-in state for one location. Failure tracking follows the same
     * API-errors-only rule as checkInV1.
     */
    override fun checkInStatusV1(locationId: Int): Single<CheckIn> {
        return if (!auth.isLoggedIn()) {
            Single.error(UnauthorizedException())
        } else api.checkInStatusV1(
            auth.accessToken(),
            locationId
        )
            .unwrap()
            .withLocationId(locationId)
            .onNewThread()
            .onErrorResumeNext { throwable: Throwable ->
                if (throwable is ApiRequestException) {
                    AmplitudeAnalytics.trackError(
                        app,
                        "Get Check In Status Failed",
                        hashMapOf("location" to locationId.toString()),
                        throwable.code,
                        throwable.errorMessage,
                        throwable.detail
                    )
                    Single.error(throwable)
                } else {
                    Single.error(ApiRequestException.genericErrorMessage(throwable))
                }
            }
    }

    /**
     * Does not check login state. It fetches the cost for the given check-in's location and
     * returns a copy of that CheckIn whose message is the cost text. The currency symbol comes
     * from the current venue, or is empty when there is no venue.
     */
    override fun checkInValidateV1(checkin: CheckIn): Single<CheckIn> {
        return api.verifyCheckInV1(
            auth.accessToken(),
            checkin.locationId
        )
            .unwrap()
            .map { costs ->
                AmplitudeAnalytics.trackEvent(
                    app,
                    "Check In Validate Success",
                    hashMapOf("location" to checkin.locationId.toString())
                )
                // The existing locationId and checkedIn are kept, and only message is replaced
                // with the text built from costs.
                checkin.copy(
                    locationId = checkin.locationId,
                    checkedIn = checkin.checkedIn,
                    message = costs.getCostMessage(app, venue?.currencySymbol ?: "")
                )
            }
            .onNewThread()
            .onErrorResumeNext { throwable: Throwable ->
                if (throwable is ApiRequestException) {
                    AmplitudeAnalytics.trackError(
                        app,
                        "Check In Validate Failed",
                        hashMapOf("location" to checkin.locationId.toString()),
                        throwable.code,
                        throwable.errorMessage,
                        throwable.detail
                    )
                    Single.error(throwable)
                } else {
                    Single.error(ApiRequestException.genericErrorMessage(throwable))
                }
            }
    }

    /**
     * Loads the member's timeline. The result is not moved to another scheduler here, unlike most
     * other methods in this class.
     */
    override fun timelineItems(): Single<List<TimelineItem>> {
        // For example, a timeline of [Empty, Empty, A, Empty] becomes [A, Empty]: only leading
        // empty items are removed, and later ones stay.
        return if (!auth.isLoggedIn()) {
            Single.error(UnauthorizedException())
        } else api.timelineItems(
            auth.accessToken(),
            APIAuthService.getMemberId(app).toString()
        )
            .unwrap()
            .map { response ->
                // drop the leading empty timeline items
                response.timeline.dropWhile { item -> item is EmptyTimelineKotlin }.toList()
            }
            .onErrorResumeNext { throwable: Throwable ->
                if (throwable is ApiRequestException) {
                    Single.error(throwable)
                } else {
                    Single.error(ApiRequestException.genericErrorMessage(throwable))
                }
            }
    }

    /**
     * Fetches notifications for the device, scoped to the selected venue location when one exists.
     */
    override fun getUserUpdates(deviceId: String): Single<UserNotification> {
        return if (!auth.isLoggedIn()) {
            Single.error(UnauthorizedException())
        } else {
            // The selected location is read from VenueLocation storage. -1 stands for "none
            // selected".
            val checkedInLocationId = VenueLocation.getSelectedVenueLocation(app)?.locationId ?: -1
            val params = HashMap<String, String>().apply {
                put("device_id", deviceId)
                // Only positive ids are sent. With no selection, or an id of 0, location_id is
                // left out of the query.
                if (checkedInLocationId > 0) {
                    put("location_id", checkedInLocationId.toString())
                }
            }
            api.getUserNotifications(
                auth.accessToken(),
                params
            )
                .unwrap()
                .onErrorResumeNext { throwable: Throwable ->
                    if (throwable is ApiRequestException) {
                        Single.error(throwable)
                    } else {
                        Single.error(ApiRequestException.genericErrorMessage(throwable))
                    }
                }
        }
    }

    /**
     * The team is looked up within the current VenueManager venue.
     */
    override fun getOrganization(teamId: String): Single<Organization> {
        return if (!auth.isLoggedIn()) {
            Single.error(UnauthorizedException())
        } else api.getOrganization(
            auth.accessToken(),
            teamId, venueId.toString()
        )
            .unwrap()
            .onErrorResumeNext { throwable: Throwable ->
                if (throwable is ApiRequestException) {
                    Single.error(throwable)
                } else {
                    Single.error(ApiRequestException.genericErrorMessage(throwable))
                }
            }
            .onNewThread()
    }

    /**
     * Replaces the locationId in the server's CheckIn with the id that was requested, so
     * downstream code always sees the id it asked about. All other fields are copied over
     * unchanged.
     */
    private fun Single<CheckIn>.withLocationId(locationId: Int): Single<CheckIn> {
        return map { checkIn: CheckIn ->
            checkIn.copy(
                locationId = locationId,
                checkedIn = checkIn.checkedIn
            )
        }
    }
}
