/*
 * Gives the app's screens one entry point for user-related server work: identity, check-in and
 * check-out, profiles and members, notification settings, custom properties, skills, sign-up and
 * account contracts. Requests go to one of three backends: the legacy remoteDataStore, the
 * Retrofit-based userApi, or the Apollo GraphQL client. The organization lookup also merges in a
 * preferences-backed local cache. The check-in family reads the plan feature version on every call
 * and uses the v1 REST calls for version 1, otherwise GraphQL. Every GraphQL method has the same
 * shape: take Apollo's single emission, throw a parsed error for the first GraphQL error, map the
 * data, and wrap failures that are not ApiRequestException as a generic error.
 */
package prilatia.net.optixapp.user

import android.graphics.Bitmap

import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.rx2.Rx2Apollo

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import retrofit2.Retrofit

import prilatia.net.optixapp.CheckinCommitMutation
import prilatia.net.optixapp.CheckinDraftQuery
import prilatia.net.optixapp.CheckinStatusQuery
import prilatia.net.optixapp.CheckoutCommitMutation
import prilatia.net.optixapp.FeaturesVersion
import prilatia.net.optixapp.GetAccountContractsQuery
import prilatia.net.optixapp.GetMeQuery
import prilatia.net.optixapp.GetUserProfileQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.UpdateUserAccountMutation
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIUserService
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.bookings.activity.comfirmation.contacts.ContactItem
import prilatia.net.optixapp.bookings.activity.comfirmation.contacts.ContactItemType
import prilatia.net.optixapp.dataModels.Account
import prilatia.net.optixapp.dataModels.AccountContract
import prilatia.net.optixapp.dataModels.DeviceInformation
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.NotificationSettingItem
import prilatia.net.optixapp.dataModels.NotificationSettings
import prilatia.net.optixapp.dataModels.PropertyDisplayGroup
import prilatia.net.optixapp.dataModels.PropertyGroup
import prilatia.net.optixapp.dataModels.SocialLoginUserInfo
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.dataModels.exceptions.UnauthorizedException
import prilatia.net.optixapp.fragment.AccountContractFragment
import prilatia.net.optixapp.fragment.PriceUnitFragment
import prilatia.net.optixapp.login.model.LoginUserStatus
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.teams.model.Skill
import prilatia.net.optixapp.type.UnitType
import prilatia.net.optixapp.user.model.CheckIn
import prilatia.net.optixapp.user.model.TimelineItem
import prilatia.net.optixapp.user.model.UserNotification
import prilatia.net.optixapp.user.survey.SurveyQuestion
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.GraphqlException
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.utilities.rx.onNewThread
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueManager
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/**
 * Holds no mutable state of its own. The three stores are built once from the constructor
 * arguments, while auth and venueManager are read on every call. A request therefore uses the user
 * id and venue id current when the method runs, or, inside a map block, when the response arrives.
 */
class UserRepository(
    private val app: PrilatiaApplication,
    retrofit: Retrofit,
    preferences: PersistenceUtil,
    private val auth: AuthManager,
    private val venueManager: VenueManager,
    val apollo: ApolloClient
) {

    /**
     * The v1 easily accessible data source. This should be removed
     */
    @Deprecated("Use UserAPI instead")
    private val remoteDataStore: UserRemoteDataStore =
        UserRemoteDataStoreRxImpl(APIUserService(app), APIAuthService(app))
    /**
     * Newer REST source. It serves the v1 check-in calls, surveys, device info, members, custom
     * properties, skills, terms and sign-up.
     */
    private val userApi: UserRemoteDataStore = UserAPI(retrofit, app, auth, venueManager)
    /**
     * Preferences-backed cache; in this class only getOrganization reads and writes it.
     */
    private val localDataStore: UserLocalDataStore = UserPersistenceCache(preferences)

    /**
     * Simply checks of the user is logged in
     * @return true of the user is determined to be logged in
     */
    fun isLoggedIn() = auth.isLoggedIn()

    // The same values for the callers that read them as properties.
    @get:JvmName("isLoggedInValue") val isLoggedIn get() = isLoggedIn()
    /**
     * JvmName is required: without it this property's getter would compile to getUserId(), which
     * has the same JVM signature as the function below. Each read builds a fresh stream, just like
     * calling the function.
     */
    @get:JvmName("userIdValue") val userId get() = getUserId()
    @get:JvmName("userValue") val user get() = getUser()
    /**
     * Unlike the others, this yields a Single. Each read builds a new GraphQL query that only runs
     * when subscribed.
     */
    @get:JvmName("accountContractsValue") val accountContracts get() = getAccountContracts()

    /**
     * Obtains the current user's id
     * @return the currently logged in user's id
     */
    fun getUserId(): Flowable<Int> {
        // Flowable.just evaluates auth.userId() now, at call time, not at subscription. A
        // subscriber therefore sees the id as it was when getUserId was called, as one item
        // followed by completion.
        return Flowable.just(auth.userId())
    }

    /**
     * Obtains the current user saved offline
     */
    fun getUser(): Flowable<Optional<User>> {
        // Like getUserId, the user is read from auth when this is called, not when subscribed. It
        // is then wrapped and emitted once.
        return Flowable.just(Optional.of(auth.authUser()))
    }

    /**
     * Favorites or unfavorites the workspace resource by workspaceId
     */
    fun setResourceFavorite(workspaceId: Int, favorite: Boolean): Flowable<Boolean> {
        // Both directions go through the legacy store; the boolean only picks which request is
        // sent.
        val observable = if (favorite) {
            remoteDataStore.favoriteWorkspace(workspaceId)
        } else {
            remoteDataStore.unfavoriteWorkspace(workspaceId)
        }

        // The request runs on the io scheduler and results are delivered on the Android main
        // thread.
        return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Updates on the server the local device information
     */
    fun updateDeviceInfo(info: DeviceInformation): Single<DeviceInformation> {
        // Login is checked before anything is sent. When logged out, the caller gets an
        // UnauthorizedException error and no request is made.
        return if (isLoggedIn()) {
            // The server's response value is discarded and replaced by the info passed in. This is
            // how userNotification gets hold of the device id after the update.
            userApi.updateDeviceInformation(info).subscribeOn(Schedulers.io())
                .map { info }
        } else Single.error(UnauthorizedException())
    }

    /**
     * Obtains survey question
     */
    fun obtainSurveyQuestion(): Maybe<SurveyQuestion> {
        // A Maybe, so the stream can complete empty when there is no question to show.
        return userApi.obtainSurveyQuestion().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Submits an answer to a question
     */
    fun answerSurveyQuestion(
        question: SurveyQuestion,
        answer1: String,
        answer2: String,
        declined: Boolean
    ): Single<Boolean> {
        // Both answers and the declined flag are forwarded unchanged, with io/main threading
        // applied here.
        return userApi.answerSurveyQuestion(question, answer1, answer2, declined)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Obtains the status of a current checkIn for a location
     */
    fun checkInStatus(locationId: Int): Flowable<CheckIn> {
        // The plan feature version is a string read fresh on every call.
        val planVersion =
            FeaturesVersion.with(app).getFeatureVersion(FeaturesVersion.PLAN_VERSION)
        // Only the exact string "1" selects the v1 REST call. Any other value, including a
        // non-numeric one, takes the GraphQL path below.
        if (planVersion == "1") {
            return userApi.checkInStatusV1(locationId).toFlowable()
        }

        // The status query takes a list of location ids, so the single id is wrapped in a
        // one-element list of strings. The organization is the current venue.
        val query = CheckinStatusQuery.builder().organization_id(venueManager.getVenueId().toString())
            .location_id(listOf(locationId).map { it.toString() })
        // Single.fromObservable takes Apollo's single response. An empty or multi-item stream
        // would fail and reach onErrorResumeNext as a generic error.
        return Single.fromObservable(
            Rx2Apollo.from(
                apollo.query(
                    query.build()
                )
            ).map { apolloResponse ->
                apolloResponse.errors?.let {
                    // Only the first GraphQL error is parsed; throwing inside map turns it into
                    // the stream's error.
                    if (it.isNotEmpty()) {
                        throw GraphqlException.parseError(app, it[0])
                    }
                }

                // Safe calls make a missing data, me or user node count the same as an empty list.
                val checkins = apolloResponse.data?.me()?.user()?.active_checkins()
                // The query is filtered to this location, so any returned active check-in counts
                // as checked in here. Either way, the message and account fields stay null.
                if (checkins == null || checkins.size == 0) {
                    /**
                     * There are no checkin.
                     * Prepare the CheckIn element with Checkedin = false.
                     */
                    CheckIn(locationId, false, null, null, null, venueManager.getVenueId(), null)
                }else {
                    /**
                     * There is at least a checkin.
                     * Prepare the CheckIn element with Checkedin = true.
                     */
                    CheckIn(locationId, true, null, null, null, venueManager.getVenueId(), null)
                }
            }
        ).onErrorResumeNext {
            // ApiRequestException passes through unchanged. Any other failure, including the
            // IllegalStateExceptions thrown in the mappers of other methods, becomes
            // GraphqlException.genericErrorMessage.
            if (it is ApiRequestException) {
                Single.error(it)
            } else {
                Single.error(GraphqlException.genericErrorMessage(it))
            }
        }.toFlowable().withDefaultThreading()
    }

    /**
     * Validates a checkIn/checkout and retrieves the message that will be shown
     * during confirmation
     */
    fun checkInValidate(checkIn: CheckIn): Single<CheckIn> {
        // Same version switch as checkInStatus: "1" delegates validation to the REST call.
        val planVersion =
            FeaturesVersion.with(app).getFeatureVersion(FeaturesVersion.PLAN_VERSION)
        if (planVersion == "1") {
            return userApi.checkInValidateV1(checkIn)
        }

        // The draft is requested for the current venue, the given location and the logged-in user.
        val query =
            CheckinDraftQuery.builder().organization_id(venueManager.getVenueId().toString())
                .location_id(checkIn.locationId.toString())
                .user_id(auth.userId().toString())

        return Single.fromObservable(
            Rx2Apollo.from(
                apollo.query(
                    query.build()
                )
            ).map { apolloResponse ->

                apolloResponse.errors?.let {
                    if (it.isNotEmpty()) {
                        throw GraphqlException.parseError(app, it[0])
                    }
                }


                // The payment options decide which confirmation messages are built.
                val avaliblePayments = apolloResponse.data?.checkinDraft()?.available_payments()

                // With no payment option or no selected venue location, the result is just the
                // toggled state with no messages. checkedIn is flipped because the result
                // describes the action about to be confirmed: a user currently checked in is
                // validating a check-out.
                if (avaliblePayments.isNullOrEmpty() || VenueLocation.getSelectedVenueLocation(app) == null) {
                    CheckIn(checkIn.locationId, !checkIn.checkedIn, null, null, null, venueManager.getVenueId(), null)
                }else {
                    // Only the first payment option is used. The cast and the non-null assertions
                    // rely on the null-or-empty check just above.
                    val paymenFragment = (apolloResponse.data as CheckinDraftQuery.Data).checkinDraft()!!.available_payments()!![0].fragments().paymentFragment()
                    val selectedVenueLocation = VenueLocation.getSelectedVenueLocation(app)!!
                    val successMessage: String?
                    val checkInMessage: String?

                    val currencySymbol: String = APIVenueService.venue?.currencySymbol ?: ""
                    val formattedTotal = AppUtil.formatCurrency(currencySymbol, paymenFragment.total().toFloat())
                    val accountType = Account.AccountType.fromString(paymenFragment.account().fragments().accountFragment().type())

                    // The branches run in order. A charge combined with allowance consumption
                    // comes first: for example, total 12.5 with allowance_used 2.0 gives the
                    // overuse warning plus the invoice message for the formatted 12.5.
                    if (paymenFragment.total() > 0 && paymenFragment.allowance_used() != null && paymenFragment.allowance_used()!! > 0) {
                        checkInMessage = app.getString(R.string.CheckIn_allowance_overuse)
                        // MEMBER accounts are billed personally; any other account type names the
                        // team account in the message.
                        successMessage = when (accountType) {
                            Account.AccountType.MEMBER -> app.getString(
                                R.string.CheckIn_x_will_be_added_to_your_personal_invoice,
                                formattedTotal
                            )

                            else -> app.getString(
                                R.string.CheckIn_x_will_be_added_to_x_team_invoice,
                                formattedTotal,
                                paymenFragment.account().fragments().accountFragment().name()
                            )
                        }
                    } else if (paymenFragment.total() > 0) {
                        // A charge with no allowance consumed gets the same invoice text but no
                        // warning.
                        checkInMessage = ""
                        successMessage = when (accountType) {
                            Account.AccountType.MEMBER -> app.getString(
                                R.string.CheckIn_x_will_be_added_to_your_personal_invoice,
                                formattedTotal
                            )

                            else -> app.getString(
                                R.string.CheckIn_x_will_be_added_to_x_team_invoice,
                                formattedTotal,
                                paymenFragment.account().fragments().accountFragment().name()
                            )
                        }
                    } else if (paymenFragment.unlimited_allowance()) {
                        // Total is zero here. With an unlimited allowance, the message just names
                        // the selected location.
                        checkInMessage = ""
                        successMessage = app.getString(
                            R.string.CheckIn_check_in_to_x,
                            selectedVenueLocation.name
                        )
                    } else if (paymenFragment.allowance_used() == null || paymenFragment.allowance_used()!! == 0.0) {
                        // Zero total, a limited allowance and nothing consumed (null or 0.0) also
                        // get the plain location message.
                        checkInMessage = ""
                        successMessage = app.getString(
                            R.string.CheckIn_check_in_to_x,
                            selectedVenueLocation.name
                        )
                    } else if (paymenFragment.allowance_unit() != null) {
                        // Reached when the allowance was consumed at no charge. The message
                        // wording depends on the allowance's unit type.
                        val priceUnit: PriceUnitFragment =
                            paymenFragment.allowance_unit()!!.fragments().priceUnitFragment()
                        when (priceUnit.type()) {
                            UnitType.CURRENCY -> {
                                // The amount is formatted with the unit's own currency symbol, not
                                // the venue's; a null symbol becomes empty.
                                checkInMessage = ""
                                successMessage = app.getString(
                                    R.string.CheckIn_allowance_usage_x,
                                    AppUtil.formatCurrency(
                                        priceUnit.currency_symbol() ?: "",
                                        paymenFragment.allowance_used()?.toFloat() ?: 0f
                                    )
                                )
                            }

                            UnitType.HOURS -> {
                                checkInMessage = ""
                                // The allowance is measured in hours and converted to rounded
                                // minutes: 1.5 becomes 90 before durationLongString.
                                successMessage = app.getString(
                                    R.string.CheckIn_allowance_usage_x,
                                    AppUtil.durationLongString(
                                        app,
                                        Math.round((paymenFragment.allowance_used() ?: 0.0) * 60)
                                            .toInt()
                                    )
                                )
                            }

                            // Counted units use the unit's name, with its singular or plural form
                            // chosen below.
                            UnitType.UNKNOWN, UnitType.USES, UnitType.CUSTOM -> {
                                checkInMessage = ""
                                // The singular name is used only when exactly 1.0 was consumed;
                                // 2.0 or 0.5 use name_plural. The number shown is the Double's
                                // text passed through removeAllTrailingZeros.
                                successMessage = if (paymenFragment.allowance_used() == 1.0) {
                                    app.getString(
                                        R.string.CheckIn_allowance_usage_x_unit,
                                        AppUtil.removeAllTrailingZeros(
                                            (paymenFragment.allowance_used() ?: 0.0).toString()
                                        ),
                                        priceUnit.name()
                                    )
                                } else {
                                    app.getString(
                                        R.string.CheckIn_allowance_usage_x_unit,
                                        AppUtil.removeAllTrailingZeros(
                                            (paymenFragment.allowance_used() ?: 0.0).toString()
                                        ),
                                        priceUnit.name_plural()
                                    )
                                }
                            }

                            else -> {
                                // Any other unit type gets empty messages rather than an error.
                                checkInMessage = ""
                                successMessage = ""
                            }
                        }
                    } else {
                        // Allowance was consumed but there is no unit to describe it, so both
                        // messages stay empty.
                        checkInMessage = ""
                        successMessage = ""
                    }

                    // The result carries the chosen payment account id, which a following checkIn
                    // call can pass as accountIdV2.
                    CheckIn(checkIn.locationId, !checkIn.checkedIn, checkInMessage, successMessage, null, venueManager.getVenueId(), paymenFragment.account().fragments().accountFragment().account_id())
                }
            }
        ).onErrorResumeNext {
            // Same error mapping as the other GraphQL calls. No schedulers are applied in this
            // method.
            if (it is ApiRequestException) {
                Single.error(it)
            } else {
                Single.error(GraphqlException.genericErrorMessage(it))
            }
        }
    }

    /**
     * Checks in for a location
     */
    fun checkIn(locationId: Int, accountId: String?): Flowable<CheckIn> {
        // Unlike checkInStatus and checkOut, a missing or non-numeric version falls back to 1. For
        // example, "2" gives 2, but "abc" gives 1 and so takes the v1 path.
        val featureVersion =
            FeaturesVersion.with(app).getFeatureVersion(FeaturesVersion.PLAN_VERSION)
        val featureVersionInt = if (featureVersion.toIntOrNull()==null){1}else{featureVersion.toInt()}

        // Delegates with the venue currently selected in venueManager.
        return checkIn(venueManager.getVenueId(), locationId, featureVersionInt, accountId )

    }

    /**
     * Checks in for a location
     */
    fun checkIn(venueId: Int, locationId: Int, planVersion: Int, accountIdV2: String?): Flowable<CheckIn> {

        // The v1 call uses only the location id; venueId and accountIdV2 are ignored.
        if (planVersion == 1) {
            return userApi.checkInV1(locationId).toFlowable()
        }

        // accountIdV2 may be null, in which case the mutation is sent without choosing a payment
        // account.
        val query = CheckinCommitMutation.builder().organization_id(venueId.toString())
            .location_id(locationId.toString())
            .user_id(auth.userId().toString()).account_id(accountIdV2)

        return Single.fromObservable(
            Rx2Apollo.from(
                apollo.mutate(
                    query.build()
                )
            ).map { apolloResponse ->
                apolloResponse.errors?.let {
                    if (it.isNotEmpty()) {
                        throw GraphqlException.parseError(app, it[0])
                    }
                }

                // The mutation's returned data is not read. Any response without errors is
                // reported as checked in, with null messages and account.
                CheckIn(locationId, true, null, null, null, venueManager.getVenueId(), null)
            }
        ).onErrorResumeNext {
            if (it is ApiRequestException) {
                Single.error(it)
            } else {
                Single.error(GraphqlException.genericErrorMessage(it))
            }
        }.toFlowable()
    }

    /**
     * Checks out for a location
     */
    fun checkOut(locationId: Int): Flowable<CheckIn> {
        // The check-out version switch compares the raw string to "1", as checkInStatus does.
        val planVersion =
            FeaturesVersion.with(app).getFeatureVersion(FeaturesVersion.PLAN_VERSION)
        if (planVersion == "1") {
            return userApi.checkOutV1(locationId).toFlowable()
        }

        // Check-out names the current venue, the location and the logged-in user; no account is
        // sent.
        val query = CheckoutCommitMutation.builder().organization_id(venueManager.getVenueId().toString())
            .location_id(locationId.toString())
            .user_id(auth.userId().toString())

        return Single.fromObservable(
            Rx2Apollo.from(
                apollo.mutate(
                    query.build()
                )
            ).map { apolloResponse ->
                apolloResponse.errors?.let {
                    if (it.isNotEmpty()) {
                        throw GraphqlException.parseError(app, it[0])
                    }
                }

                // A response without errors is reported as checked out for this location.
                CheckIn(locationId, false, null, null, null, venueManager.getVenueId(), null)
            }
        ).onErrorResumeNext {
            if (it is ApiRequestException) {
                Single.error(it)
            } else {
                Single.error(GraphqlException.genericErrorMessage(it))
            }
        }.toFlowable()
    }

    /**
     * The Single from userApi is moved onto a new thread by onNewThread, then exposed as a
     * Flowable.
     */
    fun getTimelineItems(): Flowable<List<TimelineItem>> =
        userApi.timelineItems().onNewThread().toFlowable()

    /**
     * This requires login: the device info update runs first and fails with UnauthorizedException
     * when logged out. Only then are updates requested.
     */
    fun userNotification(): Flowable<UserNotification> {
        // The device id comes from a fresh DeviceInformation built from the app context and is
        // echoed back by updateDeviceInfo.
        return updateDeviceInfo(DeviceInformation(app))
            .flatMap { deviceInformation ->
                userApi.getUserUpdates(deviceInformation.deviceId).onNewThread()
            }.toFlowable()
    }

    /**
     * Combines a cached and a fresh copy of the organization.
     */
    fun getOrganization(teamId: Int): Flowable<Organization> {
        val local =
            localDataStore.getOrganization(teamId) // Get the local data from preferences
        // The remote result is written to the cache, and the save's stream is what gets emitted
        // downstream.
        val remote = userApi.getOrganization(teamId.toString()).toFlowable()
            .flatMap { localDataStore.saveOrganization(it) }
        // mergeDelayError lets one source's failure wait until the other finishes, so a cache miss
        // does not cancel the network call. distinctUntilChanged drops a second emission that
        // equals the first, for example when the remote copy matches the cache.
        return Flowable.mergeDelayError(local, remote).distinctUntilChanged()
    }

    fun getUserStatusByEmail(
        loginUserStatus: LoginUserStatus,
        email: String
    ): Flowable<LoginUserStatus> {
        // Uses the legacy store. The passed status object goes to that store along with the email.
        return remoteDataStore.getUserStatusByEmail(loginUserStatus, email)
            .compose(RxUtils.flowableWithDefaultThreading())
    }

    /**
     * Checks membership in the given venue, not necessarily the current one.
     */
    fun getMemberExistsByEmail(venueId: Int, email: String): Flowable<Boolean> {
        return userApi.getMemberExistsByEmail(venueId, email)
            .toFlowable().withDefaultThreading()
    }

    fun getUserByEmail(
        loginUserStatus: LoginUserStatus,
        email: String
    ): Flowable<LoginUserStatus> {
        // Legacy store, with its flowable threading helper applied through compose.
        return remoteDataStore.getUserByEmail(loginUserStatus, email)
            .compose(RxUtils.flowableWithDefaultThreading())
    }

    fun getUserDetail(userId: Int): Flowable<UserDetail> {
        // Legacy store; the user id is explicit rather than the logged-in user's.
        return remoteDataStore.getUserDetail(userId).compose(RxUtils.flowableWithDefaultThreading())
    }

    fun updateUserInfo(
        firstname: String,
        lastname: String,
        city: String,
        phone: String,
        company: String,
        title: String
    ): Flowable<Boolean> {
        // All six profile fields are sent together to the legacy store.
        return remoteDataStore.updateUserInfo(firstname, lastname, city, phone, company, title)
            .compose(RxUtils.flowableWithDefaultThreading())
    }

    fun loginWithSocial(socialLoginUserInfo: SocialLoginUserInfo): Flowable<User> {
        // Social sign-in goes through the legacy store and emits the resulting User.
        return remoteDataStore.loginWithSocial(socialLoginUserInfo)
            .compose(RxUtils.flowableWithDefaultThreading())
    }

    fun getUserProfile(userId: Int): Single<GetUserProfileQuery.UserProfile> {
        // The profile is requested within the current venue's organization for the given user id.
        val query = GetUserProfileQuery.builder().organization_id(venueManager.getVenueId().toString()).user_id(userId.toString())

        return Single.fromObservable(
            Rx2Apollo.from(
                apollo.query(
                    query.build()
                )
            ).map { apolloResponse ->
                apolloResponse.errors?.let {
                    if (it.isNotEmpty()) {
                        throw GraphqlException.parseError(app, it[0])
                    }
                }

                // A response without a profile becomes IllegalStateException. Because it is not an
                // ApiRequestException, the caller receives the generic error instead.
                apolloResponse.data?.userProfile() ?: throw IllegalStateException("User profile error")
            }
        ).onErrorResumeNext {
            if (it is ApiRequestException) {
                Single.error(it)
            } else {
                Single.error(GraphqlException.genericErrorMessage(it))
            }
        }
    }

    fun getMe(): Single<GetMeQuery.Me> {
        // Only the organization is sent; the server decides who "me" is.
        val query = GetMeQuery.builder().organization_id(venueManager.getVenueId().toString())

        return Single.fromObservable(
            Rx2Apollo.from(
                apollo.query(
                    query.build()
                )
            ).map { apolloResponse ->
                apolloResponse.errors?.let {
                    if (it.isNotEmpty()) {
                        throw GraphqlException.parseError(app, it[0])
                    }
                }

                // Missing data is handled the same way as in getUserProfile and reaches the caller
                // as the generic error.
                apolloResponse.data?.me() ?: throw IllegalStateException("User profile error")
            }
        ).onErrorResumeNext {
            if (it is ApiRequestException) {
                Single.error(it)
            } else {
                Single.error(GraphqlException.genericErrorMessage(it))
            }
        }
    }

    fun getMember(memberId: Int, includeStatus: Boolean): Flowable<Member> {
        // includeStatus is forwarded to userApi.
        return userApi.getMember(memberId, includeStatus)
            .withDefaultThreading()
    }

    fun updateMember(
        memberId: Int,
        memberStatus: Int,
        anonymousTracking: Int,
        listOnDirectory: Int
    ): Flowable<Member> {
        // The status and privacy flags are plain ints, forwarded unchanged to the legacy store.
        return remoteDataStore.updateMember(memberId, memberStatus, anonymousTracking, listOnDirectory)
            .compose(RxUtils.flowableWithDefaultThreading())
    }

    fun getNotificationSettings(): Flowable<NotificationSettings> {
        // Reads the user's notification settings through the legacy store.
        return remoteDataStore.getNotificationSettings()
            .compose(RxUtils.flowableWithDefaultThreading())
    }

    fun updateNotificationSettings(notificationTypeId: Int, status: NotificationSettingItem.NotificationStatus): Flowable<Int> {
        // Changes one notification type's status; the Int result comes from the legacy store.
        return remoteDataStore.updateNotificationSettings(notificationTypeId, status)
            .compose(RxUtils.flowableWithDefaultThreading())
    }

    fun updateExtendedUserProfile(userDetail: UserDetail): Flowable<Boolean> {
        // Sends the whole UserDetail object to the legacy store.
        return remoteDataStore.updateExtendedUserProfile(userDetail)
            .compose(RxUtils.flowableWithDefaultThreading())
    }

    fun updateUserAccount(memberId: Int, primaryLocationId: Int): Single<UpdateUserAccountMutation.AccountUpdate> {
        // The mutation changes the member's primary location within the current venue.
        val query = UpdateUserAccountMutation.builder().memberId(memberId.toString()).organization_id(venueManager.getVenueId().toString()).primaryLocationId(primaryLocationId.toString())

        return Single.fromObservable(
            Rx2Apollo.from(
                apollo.mutate(
                    query.build()
                )
            ).map { apolloResponse ->
                apolloResponse.errors?.let {
                    if (it.isNotEmpty()) {
                        throw GraphqlException.parseError(app, it[0])
                    }
                }

                // Missing data throws, which the error mapping below turns into the generic error.
                val accountUpdate = apolloResponse.data?.accountUpdate()?: throw IllegalStateException("User update error")

                // The server returns a list. Only its first element is returned, and an empty list
                // counts as a failure.
                if (accountUpdate.isNotEmpty()) {
                    accountUpdate[0]
                }else{
                    throw IllegalStateException("User update error")
                }
            }
        ).onErrorResumeNext {
            if (it is ApiRequestException) {
                Single.error(it)
            } else {
                Single.error(GraphqlException.genericErrorMessage(it))
            }
        }
    }

    fun setProfilePic(bitmap: Bitmap): Flowable<Boolean>  {
        // Hands the bitmap to the legacy store for upload.
        return remoteDataStore.setProfilePic(bitmap)
            .compose(RxUtils.flowableWithDefaultThreading())
    }


    fun getCustomPropertyDisplayGroups(venueId: Int, referenceType: String, referenceId: Int, isPublic: Boolean): Flowable<Optional<List<PropertyDisplayGroup>>> {
        // The Optional is passed through as userApi produced it.
        return userApi.getCustomPropertyDisplayGroups(venueId, referenceType, referenceId, isPublic)
            .toFlowable().withDefaultThreading()
    }

    /**
     * isRequired may be null; it is forwarded unchanged to userApi.
     */
    fun getCustomPropertyGroups(venueId: Int, referenceType: String, referenceId: Int, isPublic: Boolean, isRequired: Boolean?): Flowable<List<PropertyGroup>>  {
        return userApi.getCustomPropertyGroups(venueId, referenceType, referenceId, isPublic, isRequired)
            .map {
                // Remove property groups with no properties
                val tempPropertyGroups = ArrayList<PropertyGroup>()
                for (propertyGroup in it) {
                    // Groups whose properties are null or empty are dropped. For example, groups
                    // with 2, 0 and null properties leave only the first.
                    if (propertyGroup.properties?.isNotEmpty() == true) {
                        tempPropertyGroups.add(propertyGroup)
                    }
                }
                tempPropertyGroups.toList()
            }.toFlowable().withDefaultThreading()
    }

    fun setCustomProperty(propertyId: Int, referenceId: Int, propertyOptionList: ArrayList<Int>, valueList: ArrayList<String>): Flowable<Boolean>  {
        // The option ids and values are forwarded as two parallel lists.
        return userApi.setCustomProperty(propertyId, referenceId, propertyOptionList,  valueList)
            .toFlowable().withDefaultThreading()
    }


    fun searchUserSkills(search: String, addSearch: Boolean = true): Flowable<List<Skill>>  {
        // Threading is applied before the conversion to a Flowable.
        return userApi.searchUserSkills(search, addSearch)
            .withDefaultThreading()
            .toFlowable()
    }

    /** Tells the server that the user accepted this version of the venue's terms and conditions. */
    fun acceptTermsAndConditions(termsVersion: String): Single<Boolean> {
        // Returns a Single with the default threading applied.
        return userApi.acceptTermsAndConditions(termsVersion).withDefaultThreading()
    }

    fun agreeToCustomTerms(venueId: Int, memberId: Int): Flowable<Boolean> {
        // Terms are agreed per venue and member, as given, and not per logged-in user.
        return userApi.agreeToCustomTerms(venueId, memberId)
            .withDefaultThreading()
            .toFlowable()
    }

    fun searchMember(search: String): Flowable<ArrayList<ContactItem>> {
        // map runs after withDefaultThreading, so the conversion happens on whichever thread
        // results are delivered on.
        return userApi.searchMember(search)
            .withDefaultThreading().map { users ->
                val contactItems = ArrayList<ContactItem>()

                for (user in users) {
                    val contactItem = ContactItem()


                    // Every search hit is tagged as a PRILATIA_CONTACTS entry, and its fields are
                    // copied one to one.
                    contactItem.type = ContactItemType.PRILATIA_CONTACTS
                    contactItem.firstname = user.firstname
                    contactItem.lastname = user.lastname
                    contactItem.emailAddress = user.email
                    contactItem.imagePath = user.imagePath
                    contactItem.phoneNumber = user.phone
                    contactItem.userId = user.userId

                    contactItems.add(contactItem)
                }

                contactItems
            }
    }

    fun signupUser(email: String, name: String, surname: String, password: String, recaptchaToken: String): Single<User> {
        // The recaptcha token is forwarded unchanged to userApi.
        return userApi.signupUser(email, name, surname, password, recaptchaToken)
            .withDefaultThreading()
    }

    fun completeRegistration(email: String, name: String, surname: String, password: String): Single<User> {
        // Unlike signupUser, this takes no recaptcha token.
        return userApi.completeRegistration(email, name, surname, password)
            .withDefaultThreading()
    }

    fun getAccountContracts(): Single<ArrayList<AccountContract>> {
        val query = GetAccountContractsQuery.builder().organization_id(venueManager.getVenueId().toString())

        return Single.fromObservable(
            Rx2Apollo.from(
                apollo.query(
                    query.build()
                )
            ).map { apolloResponse ->
                apolloResponse.errors?.let {
                    if (it.isNotEmpty()) {
                        throw GraphqlException.parseError(app, it[0])
                    }
                }

                // A missing data, me, user or contracts node yields an empty list rather than an
                // error.
                val account_contracts = apolloResponse.data?.me()?.user()?.account_contracts()
                val results = ArrayList<AccountContract>()

                if (account_contracts != null) {
                    for (account_contract in account_contracts) {
                        val accountContractFragment: AccountContractFragment =  account_contract.fragments().accountContractFragment()
                        // Each contract is converted from its GraphQL fragment, keeping the
                        // server's order.
                        results.add(AccountContract.fromQueryAccountContractsFragment(accountContractFragment))
                    }
                }

                results
            }
        ).onErrorResumeNext {
            if (it is ApiRequestException) {
                Single.error(it)
            } else {
                Single.error(GraphqlException.genericErrorMessage(it))
            }
        }
    }


}
