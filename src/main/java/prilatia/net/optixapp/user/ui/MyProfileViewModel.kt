/*
 * Drives a profile screen: it loads the signed-in user's detail and custom property groups, adds
 * member data, and pushes the combined ProfileInfo to whichever view is attached. Each update
 * method sends one change through UserRepository and then either reloads the data itself or calls
 * getProfileInfo again. The shared state is the cached user, the profileInfo built by the last
 * load, and a hasChanged flag that successful updates set. Every subscription goes into one
 * CompositeDisposable, so onViewAttached must come before any call whose results should reach a
 * view, and onViewDetached ends them.
 */
package prilatia.net.optixapp.user.ui

import android.graphics.Bitmap
import androidx.fragment.app.DialogFragment
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.Property
import prilatia.net.optixapp.dataModels.PropertyGroup
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.venue.VenueRepository

class MyProfileViewModel(
        private val app: PrilatiaApplication,
        private val memberId: Int,
        private val isPublic:Boolean,
        private val userRepository: UserRepository,
        private val venueRepository: VenueRepository) : MyProfileLifeCycle.ViewModel {

    /**
     * Every request below is added here, and onViewDetached hands it to RxUtils.clear, so
     * responses that arrive after detaching are tied to this container.
     */
    private val disposable = CompositeDisposable()
    private var user: User
    private var view: MyProfileLifeCycle.View? = null
    /**
     * Set to true by each successful update and exposed through getHasChanged; no shown code sets
     * it back to false.
     */
    private var hasChanged = false

    // getter renamed on the JVM so it does not clash with getProfileInfo()
    @get:JvmName("getProfileInfo_2")
    var profileInfo:ProfileInfo? = null

    init {
        // This blocks the constructing thread until the repository emits its first value, then
        // reads the user wrapped in that value, which may be null.
        val user = userRepository.getUser().blockingFirst().get()
        if (user == null) {
            view?.finishWithError("No user found. Please log in again.")
            // Gives the non-null user field a value built from -1, so later requests run with that
            // object's ids.
            this.user = User(-1)
        }else{
            this.user = user
        }
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws ClassCastException if the callback does not implement
        // MyProfileLifeCycle.View.
        this.view = callback as MyProfileLifeCycle.View
    }

    override fun onViewDetached() {
        RxUtils.clear(disposable)
        this.view = null
    }

    override fun getUser(): User {
        return user
    }


    override fun getHasChanged(): Boolean {
        return hasChanged
    }

    /**
     * Loads the screen data in three stages. zipWith waits for both the user detail and the
     * property groups and pairs their first results into a ProfileInfo. flatMap caches that object
     * before the member is fetched. The subscriber then copies member fields into it.
     */
    override fun getProfileInfo() {

        view?.showRefreshing(true, false)

        disposable.addAll(
                userRepository.getUserDetail(user.userId)
                .zipWith(userRepository.getCustomPropertyGroups(
                        venueRepository.getVenueId(),
                        "venues_members",
                        user.memberId,
                        isPublic,
                        null),
                        object : BiFunction<UserDetail, List<PropertyGroup>, ProfileInfo> {
                            override fun apply(t1: UserDetail, t2: List<PropertyGroup>): ProfileInfo {
                                return ProfileInfo(t2, t1)
                            }

                        }).flatMap { it:ProfileInfo ->
                            profileInfo = it
                            // The property groups above are requested with user.memberId, but the
                            // member comes from the constructor's memberId.
                            userRepository.getMember(
                                    memberId,
                                    true)
                        }
                        .subscribe(
                        {member : Member ->
                            view?.showRefreshing(false, false)
                            profileInfo?.let {
                                // The member's home location id is stored as text, so 12 becomes
                                // "12".
                                it.userDetail.homeLocationId = member.homeLocationId.toString()
                            }
                            profileInfo?.userDetail?.let {
                                it.teams = member.organizationArrayList
                            }
                            // profileInfo was assigned in the flatMap step before the member
                            // request ran, so it is set whenever this success branch is reached.
                            view?.updateUserDetailListView(profileInfo!!)
                        },
                        {
                            // A load failure is recorded under its own event name, and
                            // handleErrors then records a second, generic event for the same
                            // error.
                            if (it is ApiRequestException)
                                AmplitudeAnalytics.trackError(app, "My Profile - Load failed", it.code, it.errorMessage, it.detail)

                            view?.showRefreshing(false, false)
                            handleErrors(it)
                        }
                )
        )
    }

    /**
     * Call this to update the user's name, city, phone number, company and/or title
     * See also updateExtendedUserProfile
     */
    override fun updateUserInfo(firstname: String, lastname: String, city: String, phone: String, company: String, title: String) {

        // The chain is: update the fields, reload the user, reload its detail, then reload the
        // member. A failure at any stage skips the later stages and goes to handleErrors.
        AmplitudeAnalytics.trackEvent(app, "My Profile - Update User Info")
        view?.showRefreshing(true, false)

        disposable.addAll(
                userRepository.updateUserInfo(
                        firstname.trim(),
                        lastname.trim(),
                        city.trim(),
                        phone.trim(),
                        company.trim(),
                        title.trim()
                ).flatMap {
                    // need to update the user with current data
                    // first off get the user
                    userRepository.getUser()
                }.flatMap {
                    // The user is replaced here, so the detail request below and every later call
                    // use the refreshed ids.
                    user = it.getOrThrow()
                    // then get user detail
                    userRepository.getUserDetail(user.userId)
                }.flatMap { detail ->
                            profileInfo?.let {profile ->
                                profile.userDetail = detail
                            }
                            // If no load has finished yet, profileInfo is null, the new detail is
                            // dropped, and only the member request continues.
                            userRepository.getMember(memberId, true)
                        }.subscribe(
                        {member : Member ->
                            hasChanged = true
                            profileInfo?.let {
                                it.userDetail.homeLocationId = member.homeLocationId.toString()
                            }
                            profileInfo?.userDetail?.let {
                                it.teams = member.organizationArrayList
                            }
                            // The view is told about the change only when a profile has been
                            // loaded. The update itself has already been saved either way.
                            profileInfo?.let { view?.updatedUserInfo(it) }
                            view?.showRefreshing(false, false)
                        },
                        {
                            handleErrors(it)
                        }
                )
        )
    }

    /**
     * Works like updateUserInfo but keeps the cached user and reloads only the detail and the
     * member.
     */
    override fun updateExtendedUserProfile(userDetail: UserDetail) {
        AmplitudeAnalytics.trackEvent(app, "My Profile - Update Extended User Profile")
        view?.showRefreshing(true, false)

        disposable.addAll(
                userRepository.updateExtendedUserProfile(userDetail)
                        .flatMap {
                            // The cached user's id is used, so the reload reads the profile that
                            // was just updated.
                            userRepository.getUserDetail(user.userId)
                        }.flatMap { detail ->
                            this.profileInfo?.let {profile ->
                                profile.userDetail = detail
                            }
                            userRepository.getMember(memberId, true)
                        }.subscribe(
                        { member : Member ->
                            hasChanged = true

                            profileInfo?.let {
                                it.userDetail.homeLocationId = member.homeLocationId.toString()
                            }

                            profileInfo?.let {
                                it.userDetail.teams = member.organizationArrayList
                            }

                            profileInfo?.let { view?.updatedUserInfo(it) }

                            view?.showRefreshing(false, false)
                        },
                        {
                            handleErrors(it)
                        }
                )
        )
    }


    /**
     * sets the home location of the user
     * @param dialog is closed after location was set
     */

    override fun updateHomeLocation(dialog: DialogFragment?, userDetail: UserDetail, homeLocationId: Int) {
        // Unlike the other updates, success here does not reload anything directly. It changes the
        // caller's UserDetail and then calls getProfileInfo for a full reload.
        AmplitudeAnalytics.trackEvent(app, "My Profile - Update Home Location")
        view?.showRefreshing(true, false)
        disposable.addAll(
                userRepository.updateUserAccount(memberId, homeLocationId)
                        .subscribe(
                                {
                                    // Updating the passed object means the caller's copy shows the
                                    // new location before the reload finishes.
                                    userDetail.homeLocationId = homeLocationId.toString()
                                    view?.dismissDialog(dialog)
                                    hasChanged = true
                                    // The reload turns the refresh indicator on again and turns it
                                    // off when it finishes, which is why this branch never hides
                                    // it.
                                    getProfileInfo()
                                }, {
                                    handleErrors(it)
                                }
                        )
        )
    }

    /**
     * Uploads the profile pic to the server
     */
    override fun setProfilePic(bitmap: Bitmap) {
        // Nothing is reloaded after the upload. Success only sets the flag and hides the refresh
        // indicator.
        AmplitudeAnalytics.trackEvent(app, "My Profile - Update pic")
        view?.showRefreshing(true, false)
        disposable.addAll(
                userRepository
                        .setProfilePic(bitmap)
                        .subscribe(
                                {
                                    hasChanged = true
                                    view?.showRefreshing(false, false)
                                }, {
                                    if (it is ApiRequestException)
                                        AmplitudeAnalytics.trackError(app, "My Profile - Update pic failed", it.code, it.errorMessage, it.detail)

                                    handleErrors(it)
                                }
                        )
        )
    }

    override fun setCustomProperty(dialog: DialogFragment?, property: Property, value: String) {
        // Wraps the trimmed value in a one-element list for the overload below.
        setCustomProperty(dialog, property, arrayListOf(value.trim()))
    }

    override fun setCustomProperty(dialog: DialogFragment?, property: Property, valuesList: ArrayList<String>) {

        // An empty list returns before any analytics event, refresh indicator or request.
        if (valuesList.isEmpty()) return

        AmplitudeAnalytics.trackEvent(app, "My Profile - Update Custom Property")
        view?.showRefreshing(true, false)

        // pass in a trimmed list
        for (listCount in 0 until valuesList.size){
            // The caller's list is trimmed in place, so the caller also sees the trimmed strings.
            valuesList[listCount] = valuesList[listCount].trim()
        }
        // Option ids come from the trimmed values through property.getOptionIds and are sent with
        // the values to the same member as in the load request.
        disposable.addAll(
                userRepository.setCustomProperty(
                        property.propertyId,
                        user.memberId,
                        property.getOptionIds(valuesList),
                        valuesList
                )
                        .subscribe(
                                {
                                    view?.dismissDialog(dialog)
                                    hasChanged = true
                                    getProfileInfo()
                                },
                                {
                                    handleErrors(it)
                                }
                        )
        )
    }


    /**
     * Shared failure path for every request. A server error passes on its own code, message and
     * detail, and any other Throwable is shown as a fixed error. The refresh indicator is always
     * hidden at the end.
     */
    private fun handleErrors(t: Throwable) {
        if (t is ApiRequestException) {
            val e: ApiRequestException = t
            AmplitudeAnalytics.trackError(app, "My Profile - Update failed", e.code, e.errorMessage, e.detail)
            view?.showError(e.code, e.errorMessage, e.detail)
        } else {
            // -999 is the code used for every error that is not an ApiRequestException.
            view?.showError(-999, "Error on setting retrieval", "Error occurred while retrieve user settings")
        }

        view?.showRefreshing(false, false)
    }

    /**
     * A mutable holder whose fields are vars, so updates can swap userDetail or change its fields
     * while the same instance keeps being passed to the view.
     */
    class ProfileInfo(
            var customPropertyGroups: List<PropertyGroup>,
            var userDetail: UserDetail)
}
