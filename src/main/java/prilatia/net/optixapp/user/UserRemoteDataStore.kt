/*
 * Lists the server calls the user repositories can make about the signed-in user: their record and
 * member settings, notifications, custom properties, terms, sign-up, the survey, check-ins, the
 * timeline and teams. Each call returns an RxJava stream, and the stream type differs from call to
 * call. Callers must therefore adapt to a Single, Maybe or Flowable. UserRemoteDataStoreRxImpl
 * implements some of these calls by wrapping a single reply with toFlowable, so those Flowables
 * emit one item and then complete.
 */
package prilatia.net.optixapp.user

import android.graphics.Bitmap
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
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

/**
 * The user's data on the server: UserAPI (REST) serves the current calls, UserRemoteDataStoreRxImpl
 * the older ones (sign-in with a social account, profile, member and notification settings,
 * favourite workspaces).
 */
interface UserRemoteDataStore {
    /**
     * Emits the server's yes or no for the change; favoriteWorkspace and unfavoriteWorkspace
     * differ only in the flag sent.
     */
    fun favoriteWorkspace(workspaceId: Int): Flowable<Boolean>
    fun unfavoriteWorkspace(workspaceId: Int): Flowable<Boolean>
    fun updateDeviceInformation(info: DeviceInformation): Single<Boolean>
    /**
     * Takes the caller's LoginUserStatus and emits it again. In UserRemoteDataStoreRxImpl, only
     * userStatus is filled in, from the reply.
     */
    fun getUserStatusByEmail(loginUserStatus: LoginUserStatus, email: String): Flowable<LoginUserStatus>
    fun getUserDetail(userId: Int): Flowable<UserDetail>
    /**
     * Same request as getUserStatusByEmail, but fills in only the user, which may be left null
     * when the reply has no user object.
     */
    fun getUserByEmail(loginUserStatus: LoginUserStatus, email: String): Flowable<LoginUserStatus>
    fun loginWithSocial(socialLoginUserInfo: SocialLoginUserInfo): Flowable<User>
    fun updateUserInfo(firstname: String, lastname: String, city: String, phone: String, company: String, title: String): Flowable<Boolean>
    /**
     * The three settings are sent as raw ints next to the member id; the reply becomes the updated
     * Member.
     */
    fun updateMember(memberId: Int, memberStatus: Int, anonymousTracking: Int, listOnDirectory: Int): Flowable<Member>
    fun getNotificationSettings(): Flowable<NotificationSettings>
    /**
     * Emits the notificationTypeId that was sent, not a new setting value.
     */
    fun updateNotificationSettings(notificationTypeId: Int, status: NotificationSettingItem.NotificationStatus): Flowable<Int>
    fun updateExtendedUserProfile(userDetail: UserDetail): Flowable<Boolean>
    fun setProfilePic(bitmap: Bitmap): Flowable<Boolean>
    fun answerSurveyQuestion(question: SurveyQuestion, answer1: String, answer2: String, declined: Boolean): Single<Boolean>
    fun getMember(memberId: Int, includeFullInfo: Boolean): Flowable<Member>
    /**
     * The Optional lets a call answer "no groups" without an error or an empty stream.
     */
    fun getCustomPropertyDisplayGroups(venueId: Int, referenceType: String, referenceId: Int, isPublic: Boolean): Single<Optional<List<PropertyDisplayGroup>>>
    /**
     * isRequired is nullable, so a caller can leave out the required filter.
     */
    fun getCustomPropertyGroups(venueId: Int, referenceType: String, referenceId: Int, isPublic: Boolean, isRequired: Boolean?): Single<List<PropertyGroup>>
    /**
     * Option ids and free-text values travel as two separate lists for the same property.
     */
    fun setCustomProperty(propertyId: Int, referenceId: Int, propertyOptionList: ArrayList<Int>, valueList: ArrayList<String>): Single<Boolean>
    fun searchUserSkills(search: String, addSearch: Boolean): Single<List<Skill>>
    fun getMemberExistsByEmail(venueId: Int, email: String): Single<Boolean>
    fun agreeToCustomTerms(venueId: Int, memberId: Int): Single<Boolean>
    fun acceptTermsAndConditions(termsVersion: String): Single<Boolean>
    fun searchMember(search: String): Flowable<ArrayList<User>>
    fun signupUser(email: String, name: String, surname: String, password: String, recaptchaToken: String): Single<User>
    fun completeRegistration(email: String, name: String, surname: String, password: String): Single<User>
    /**
     * A Maybe can complete with no question at all, and callers treat that as nothing to ask.
     */
    fun obtainSurveyQuestion(): Maybe<SurveyQuestion>
    fun checkInV1(locationId: Int): Single<CheckIn>
    fun checkOutV1(locationId: Int): Single<CheckIn>
    fun checkInStatusV1(locationId: Int): Single<CheckIn>
    fun checkInValidateV1(checkin: CheckIn): Single<CheckIn>
    fun timelineItems(): Single<List<TimelineItem>>
    fun getUserUpdates(deviceId: String): Single<UserNotification>
    /**
     * The team id is a String here, while UserLocalDataStore keys organizations by Int.
     */
    fun getOrganization(teamId: String): Single<Organization>
}
