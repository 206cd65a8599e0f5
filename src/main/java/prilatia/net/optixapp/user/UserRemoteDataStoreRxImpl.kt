/*
 * Implements the older user calls of UserRemoteDataStore over APIUserService. Each call takes the
 * session token and, where needed, the venue id from userService. It sends a field map or query,
 * and the reply is converted with convertToBoolean, convertToJson or convertToJsonArray. The model
 * is then built from the JSON, and the single result is wrapped with toFlowable. Sign-in with a
 * social account goes to APIAuthService instead. updateMember emits a Member built from the reply
 * and the venue id from userService. updateNotificationSettings maps the Boolean reply to the
 * notificationTypeId it was given, so the id comes out on any successful reply, true or false. The
 * field maps' keys are the names the API expects.
 */
package prilatia.net.optixapp.user

import android.graphics.Bitmap
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIUserService
import prilatia.net.optixapp.dataModels.DeviceInformation
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.NotificationSettingItem
import prilatia.net.optixapp.dataModels.NotificationSettings
import prilatia.net.optixapp.dataModels.PropertyDisplayGroup
import prilatia.net.optixapp.dataModels.PropertyGroup
import prilatia.net.optixapp.dataModels.SocialLoginUserInfo
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.login.model.LoginUserStatus
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.teams.model.Skill
import prilatia.net.optixapp.user.model.CheckIn
import prilatia.net.optixapp.user.model.TimelineItem
import prilatia.net.optixapp.user.model.UserNotification
import prilatia.net.optixapp.user.survey.SurveyQuestion
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.PhotoUtil
import prilatia.net.optixapp.utilities.rx.convertToBoolean
import prilatia.net.optixapp.utilities.rx.convertToJson
import prilatia.net.optixapp.utilities.rx.convertToJsonArray

/**
 * The older calls about the user (APIUserService, APIAuthService). The current ones are UserAPI's;
 * like UserAPI does for these, this store leaves them unimplemented.
 */
class UserRemoteDataStoreRxImpl(
    private val userService: APIUserService,
    private val authService: APIAuthService
) : UserRemoteDataStore {

    /**
     * For example, favoriteWorkspace(12) sends resource_id 12 with favorite 1, and
     * unfavoriteWorkspace(12) sends favorite 0.
     */
    override fun favoriteWorkspace(workspaceId: Int): Flowable<Boolean> = setFavorite(workspaceId, true)

    override fun unfavoriteWorkspace(workspaceId: Int): Flowable<Boolean> = setFavorite(workspaceId, false)

    /**
     * Shared by favoriteWorkspace and unfavoriteWorkspace so that both send the same two keys.
     */
    private fun setFavorite(workspaceId: Int, favorite: Boolean): Flowable<Boolean> =
        userService.api().setFavorite(userService.token(), hashMapOf<String, Any>("resource_id" to workspaceId, "favorite" to if (favorite) 1 else 0))
            .convertToBoolean().toFlowable()

    /**
     * optInt falls back to -1 when member_id or member_status is missing, and that -1 is passed on
     * to the member status as a raw value.
     */
    override fun getUserStatusByEmail(loginUserStatus: LoginUserStatus, email: String): Flowable<LoginUserStatus> =
        userService.api().getUserByEmail(email, userService.venueId()).convertToJson().map { json ->
            loginUserStatus.apply {
                // apply changes the caller's LoginUserStatus in place and emits that same
                // instance, so the caller sees the new userStatus on its own object.
                userStatus = LoginUserStatus.UserStatus(json.optInt("member_id", -1),
                    Member.MemberStatus.fromRawValue(json.optInt("member_status", -1)))
            }
        }.toFlowable()

    /**
     * Queries the same endpoint as getUserStatusByEmail but keeps only the user. optJSONObject
     * gives null when there is no user object, and user is then set to null.
     */
    override fun getUserByEmail(loginUserStatus: LoginUserStatus, email: String): Flowable<LoginUserStatus> =
        userService.api().getUserByEmail(email, userService.venueId()).convertToJson().map { json ->
            loginUserStatus.apply { user = json.optJSONObject("user")?.let { User(it) } }
        }.toFlowable()

    /**
     * The reply's JSON object goes whole into the UserDetail constructor.
     */
    override fun getUserDetail(userId: Int): Flowable<UserDetail> =
        userService.api().getUserDetail(userService.token(), userId, userService.venueId()).convertToJson().map { UserDetail(it) }.toFlowable()

    /**
     * Only wraps APIAuthService's result.
     */
    override fun loginWithSocial(socialLoginUserInfo: SocialLoginUserInfo): Flowable<User> =
        authService.loginWithSocial(socialLoginUserInfo).toFlowable()

    /**
     * Renames the parameters to the API's keys: firstname becomes name and lastname becomes
     * surname, while the other four keep their names.
     */
    override fun updateUserInfo(
        firstname: String, lastname: String, city: String, phone: String, company: String, title: String
    ): Flowable<Boolean> = updateUser(hashMapOf(
        "name" to firstname, "surname" to lastname, "city" to city, "phone" to phone, "company" to company, "title" to title))

    /**
     * Sends the same six keys as updateUserInfo, plus one key per skill by position. For example,
     * skills [Design, SEO] add skills[0]=Design and skills[1]=SEO, and an empty list adds none.
     */
    override fun updateExtendedUserProfile(userDetail: UserDetail): Flowable<Boolean> = updateUser(hashMapOf<String, Any>(
        "name" to userDetail.name, "surname" to userDetail.surname, "city" to userDetail.city, "phone" to userDetail.phone,
        "company" to userDetail.company, "title" to userDetail.title
    ).apply { userDetail.skills.forEachIndexed { i, skill -> put("skills[$i]", skill) } })

    /**
     * Both profile updates meet here, so a key added to either map is sent with the token in the
     * same request.
     */
    private fun updateUser(fields: HashMap<String, Any>): Flowable<Boolean> =
        userService.api().updateUser(userService.token(), fields).convertToBoolean().toFlowable()

    /**
     * The bitmap is sent as a Base64 string from PhotoUtil under image, so a large bitmap makes a
     * large request body.
     */
    override fun setProfilePic(bitmap: Bitmap): Flowable<Boolean> =
        userService.api().setPicture(userService.token(), hashMapOf<String, Any>("image" to PhotoUtil.bitmapToBase64(bitmap)))
            .convertToBoolean().toFlowable()

    /** A -1 leaves that setting as it is. */
    override fun updateMember(memberId: Int, memberStatus: Int, anonymousTracking: Int, listOnDirectory: Int): Flowable<Member> =
        userService.api().updateMember(userService.token(), hashMapOf<String, Any>("member_id" to memberId, "status" to memberStatus,
            "anonymous_tracking" to anonymousTracking, "list_on_directory" to listOnDirectory))
            .convertToJson().map { Member(it, userService.venueId()) }.toFlowable()

    /**
     * The reply must be a JSON array, and each element becomes one NotificationSettingItem in the
     * same order. An empty array gives settings with no items.
     */
    override fun getNotificationSettings(): Flowable<NotificationSettings> =
        userService.api().getNotificationSettings(userService.token(), userService.venueId()).convertToJsonArray()
            .map { json -> NotificationSettings((0 until json.length()).map { NotificationSettingItem(json.getJSONObject(it)) }) }
            .toFlowable()

    /** Emits the type of message whose setting changed. */
    override fun updateNotificationSettings(notificationTypeId: Int, status: NotificationSettingItem.NotificationStatus): Flowable<Int> =
        userService.api().updateNotificationSetting(userService.token(), hashMapOf<String, Any>("venue_id" to userService.venueId(),
            "notification_type_id" to notificationTypeId, "status" to if (status == NotificationSettingItem.NotificationStatus.ON) 1 else 0))
            .convertToBoolean().map { notificationTypeId }.toFlowable()

    override fun updateDeviceInformation(info: DeviceInformation): Single<Boolean> = TODO("not implemented")
    override fun answerSurveyQuestion(question: SurveyQuestion, answer1: String, answer2: String, declined: Boolean): Single<Boolean> = TODO("not implemented")
    override fun getMember(memberId: Int, includeFullInfo: Boolean): Flowable<Member> = TODO("not implemented")
    override fun getCustomPropertyDisplayGroups(venueId: Int, referenceType: String, referenceId: Int, isPublic: Boolean): Single<Optional<List<PropertyDisplayGroup>>> = TODO("not implemented")
    override fun getCustomPropertyGroups(venueId: Int, referenceType: String, referenceId: Int, isPublic: Boolean, isRequired: Boolean?): Single<List<PropertyGroup>> = TODO("not implemented")
    override fun setCustomProperty(propertyId: Int, referenceId: Int, propertyOptionList: ArrayList<Int>, valueList: ArrayList<String>): Single<Boolean> = TODO("not implemented")
    override fun searchUserSkills(search: String, addSearch: Boolean): Single<List<Skill>> = TODO("not implemented")
    override fun getMemberExistsByEmail(venueId: Int, email: String): Single<Boolean> = TODO("not implemented")
    override fun agreeToCustomTerms(venueId: Int, memberId: Int): Single<Boolean> = TODO("not implemented")
    override fun acceptTermsAndConditions(termsVersion: String): Single<Boolean> = TODO("not implemented")
    override fun searchMember(search: String): Flowable<ArrayList<User>> = TODO("not implemented")
    override fun signupUser(email: String, name: String, surname: String, password: String, recaptchaToken: String): Single<User> = TODO("not implemented")
    override fun completeRegistration(email: String, name: String, surname: String, password: String): Single<User> = TODO("not implemented")
    override fun obtainSurveyQuestion(): Maybe<SurveyQuestion> = TODO("not implemented")
    override fun checkInV1(locationId: Int): Single<CheckIn> = TODO("not implemented")
    override fun checkOutV1(locationId: Int): Single<CheckIn> = TODO("not implemented")
    override fun checkInStatusV1(locationId: Int): Single<CheckIn> = TODO("not implemented")
    override fun checkInValidateV1(checkin: CheckIn): Single<CheckIn> = TODO("not implemented")
    override fun timelineItems(): Single<List<TimelineItem>> = TODO("not implemented")
    override fun getUserUpdates(deviceId: String): Single<UserNotification> = TODO("not implemented")
    override fun getOrganization(teamId: String): Single<Organization> = TODO("not implemented")
}
