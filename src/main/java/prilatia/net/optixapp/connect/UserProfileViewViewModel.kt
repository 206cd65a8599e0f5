/*
 * Backs a screen that shows another user's profile. It first shows the user passed in the
 * launching intent, then fetches the full profile and that user's member record to fill in the
 * details and teams. The view is held between onViewAttached and onViewDetached; detaching clears
 * pending subscriptions, and every callback reaches the view through a null-safe call. The name
 * and image getters prefer the loaded profile and fall back to the preloaded user. Reporting needs
 * a loaded profile and opens a support chat with the selected venue's host.
 */
package prilatia.net.optixapp.connect

import android.app.Activity
import android.content.Intent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.GetUserProfileQuery
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

class UserProfileViewViewModel(
        private val app: PrilatiaApplication,
        private val intent: Intent?,
        private val userRepository: UserRepository,
        private val venueRepository: VenueRepository)
    : UserProfileViewLifeCycle.ViewModel {

    /**
     * Set only when the member request succeeds, and null until then.
     */
    private var teams: List<Organization>? = null
    /**
     * Assigned inside flatMap before the member request runs, so it stays set even if that request
     * later fails.
     */
    private var userProfile: GetUserProfileQuery.UserProfile? = null
    private var view: UserProfileViewLifeCycle.View? = null
    private val disposable = CompositeDisposable()
    /**
     * Assigned in init, which throws when the intent has no "User" extra, so it is set whenever
     * construction succeeds.
     */
    private var preloadedUser: User

    override fun getUserId(): Int {
        return preloadedUser.userId
    }

    override fun replacePreloadedUser(user: User) {
        preloadedUser = user
    }

    override fun getUserName(): String {
        return userProfile?.let {
            AppUtil.formatUserName(it.name(), it.surname())
        } ?: kotlin.run {
            return preloadedUser.fullName
        }
    }

    override fun getLoggedInUser(): User {
        // blockingFirst blocks the calling thread until the repository emits. If no user is
        // present, the view is asked to finish and a placeholder User with id -1 is returned.
        return userRepository.user.blockingFirst().get() ?: run {
            view?.finishWithError("No user found. Please log in again.")
            return@getLoggedInUser User(-1)
        }
    }

    override fun getProfileImage(): String {
        // Returns the empty string when the image set exists but every size is blank. It falls
        // back to imageLgPath only when the profile, image or fragment is null.
        return userProfile?.image()?.fragments()?.imageSetFragment()?.let {
            // Use the largest available image size
            if (!it.xlarge_2x().isNullOrBlank()) return@getProfileImage it.xlarge_2x()!!
            if (!it.xlarge().isNullOrBlank()) return@getProfileImage it.xlarge()!!
            if (!it.large_2x().isNullOrBlank()) return@getProfileImage it.large_2x()!!
            if (!it.large().isNullOrBlank()) return@getProfileImage it.large()!!
            if (!it.thumb_2x().isNullOrBlank()) return@getProfileImage it.thumb_2x()!!
            if (!it.thumb().isNullOrBlank()) return@getProfileImage it.thumb()!!
            ""
        }
                ?: preloadedUser.imageLgPath
    }

    init {
        preloadedUser = this.intent?.getParcelableExtra("User")
                ?: throw IllegalArgumentException("Must include user")
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws ClassCastException if the callback is a different view type.
        this.view = callback as UserProfileViewLifeCycle.View
    }

    override fun onViewDetached() {
        RxUtils.clear(disposable)
        this.view = null
    }

    override fun loadProfileInfo() {
        view?.showRefreshing(true,isOnline = false)
        // The member request starts only after the profile arrives. A missing or non-numeric
        // member_id is sent as 0.
        val userProfileRequest = userRepository.getUserProfile(preloadedUser.userId).flatMap { userProfile ->
            this.userProfile = userProfile
            // firstOrError turns the member stream into a Single that fails if the stream
            // completes without emitting.
            userRepository.getMember(userProfile.member_id()?.toIntOrNull() ?: 0, true).firstOrError()
        }
        disposable.add(userProfileRequest.withDefaultThreading().subscribe({
            this.teams = it.organizationArrayList
            view?.showRefreshing(false,isOnline = false)
            view?.updateUserDetailListView(userProfile, teams)
        }, {
            // A failure in either request ends the screen with its message instead of going
            // through handleErrors.
            view?.showRefreshing(false,isOnline = true)
            view?.finishWithError(it.localizedMessage)
        }))
    }

    private fun handleErrors(throwable: Throwable) {
        if (throwable is ApiRequestException) {
            view?.showError(throwable.code, throwable.errorMessage, throwable.detail)
        } else {
            // Errors that are not ApiRequestException get the fixed code -999 and generic text.
            view?.showError(-999, "Error on setting retrieval", "Error occurred while retrieve user settings")
        }
        view?.showRefreshing(false,isOnline = false)
    }

    override fun reportUser(context: Activity) {
        // Nothing happens before the profile loads. Errors from the venue location are shown to the user.
        userProfile?.let {
            disposable.add(venueRepository.selectedVenueLocation()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Reads userProfile again when the venue emits, using empty strings for
                        // missing name parts. The reasons are left for the user to fill in.
                        val message = "I would like to report a member:\n - Name: ${AppUtil.formatUserName(userProfile?.name()
                                ?: "", userProfile?.surname() ?: "")}\n" +
                                " - Reasons: ";
                        // Start a new chat with the venue host
                        OptixNavUtils.Connect.openChat(
                                context, it.host.userId,
                                AppUtil.formatUserName(it.host.name, it.host.surname),
                                it.host.roundImage,
                                isSupport = true,
                                message = message
                        )
                    }, {
                        handleErrors(it)
                    }))
        }
    }

}
