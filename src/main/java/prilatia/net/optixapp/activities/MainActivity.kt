/*
 * Runs the launch screen that decides where a session goes once login state is known. onCreate
 * identifies the stored user to Instabug, injects the repositories and builds
 * MainActivityViewModel from them. The view model is attached in onResume and detached in onPause,
 * and its results come back through the MainActivityLifecycle.View overrides: secondStep,
 * showMobileAppCheckInfoScreen, continueToApp, showOrganizationSelection and showError each move
 * the flow to login, venue selection, terms, home or a dialog. switchVenueOrLocation checks a deep
 * link's venue and location against the stored selection and, when it accepts the link, relaunches
 * this activity through openIntent with the MainActivityExtras keys that continueToApp reads back.
 */
package prilatia.net.optixapp.activities

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.instabug.library.Instabug

import java.util.HashMap

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.more.MobileAppCheckActivity
import prilatia.net.optixapp.activities.more.TermsUpdateActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.MobileAppCheckInfo
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.login.LoginBaseActivity
import prilatia.net.optixapp.login.model.VenueListItem
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.services.DeepLinkService
import prilatia.net.optixapp.services.MemberStatusService
import prilatia.net.optixapp.services.SyncManager
import prilatia.net.optixapp.type.MobileAppCheckScreen
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.user.model.AlertWebview
import prilatia.net.optixapp.utilities.ApiErrorDialogButton
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.utilities.Dialogs
import prilatia.net.optixapp.utilities.Events
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.venue.VenueManagerImpl
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.venue.venueLocation.VenueInfo
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/**
 * Every injected lateinit field is filled only by the inject(this) call in onCreate, so reading
 * one before that throws UninitializedPropertyAccessException.
 */
@Suppress("PrivatePropertyName")
    class MainActivity : LoginBaseActivity(), MainActivityLifecycle.View {

    // Dependencies
    @Inject
    lateinit var venueRepository: VenueRepository
    @Inject
    lateinit var userRepository: UserRepository
    @Inject
    lateinit var paymentRepository: PaymentRepository
    @Inject
    lateinit var plansRepository: PlansRepository
    @Inject
    lateinit var productsRepository: ProductsRepository
    /**
     * Also used directly here for isLoggedIn checks and the logged-in user's email, not only
     * passed to the view model.
     */
    @Inject
    lateinit var authManager: AuthManager

    // View model
    private lateinit var mainViewModel: MainActivityLifecycle.ViewModel

    // data
    var user: User? = null

    /**
     * Order matters: inject(this) must run before the view model is built, because the constructor
     * reads every injected repository.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set authenticated user to Instabug
        val authToken   = APIAuthService.getAccessToken(this)
        // Both values come from stored auth data, so Instabug is identified only when a non-empty
        // token and a stored user exist together.
        val authUser    = APIAuthService.getAuthenticatedUser(this)

        if(!authToken.isNullOrEmpty() && authUser != null) {
            Instabug.identifyUser(authUser.fullName, authUser.email)
        }

        setContentView(R.layout.activity_main)

        PrilatiaApplication.appComponent(this).inject(this)
        val app = PrilatiaApplication.instance(this)

        // provide view model with the required dependencies
        mainViewModel = MainActivityViewModel(
            app,
            venueRepository,
            userRepository,
            paymentRepository,
            plansRepository,
            productsRepository,
            authManager,
            intent
        )

        // Sets the inherited flag to false for this screen; terms are checked later in
        // continueToApp through TermsUpdateActivity.shouldDisplayUpdate.
        allowTermsAndConditionsCheck = false
        loadVenueLogo(R.id.venueLogoImageView)

        // Show a message and close the app if Android version is below Lollipop
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Toast.makeText(this, "Please use a newer Android version to continue.", Toast.LENGTH_LONG).show()
            // finishAndRemoveTask ends the activity and drops its task from recents, but onCreate
            // still returns normally after this call.
            finishAndRemoveTask()
        }
    }

    /**
     * Attaching on each resume and detaching on each pause pairs the two calls, so view model
     * callbacks target this activity only while it is in the foreground.
     */
    override fun onResume() {
        super.onResume()

        // Attach to view model
        mainViewModel.onViewAttached(this)

    }

    override fun onPause() {
        super.onPause()

        // Detach from view model
        mainViewModel.onViewDetached()
    }

    /**
     * Reads the user from APIAuthService storage, not from the user field. Example: if a venue is
     * selected but memberId is -1, the else branch opens organization selection instead of running
     * the health check.
     */
    override fun secondStep() {

        val user = APIAuthService.getAuthenticatedUser(this)

        // If no user, finish up and go to login
        if (user == null) {
            logout()
        }
        // If there is a venue ID assigned to the user, continue
        else if (venueRepository.isVenueSelected() && user.memberId > -1) {
            // Keeps the stored user in the public field once the member and venue checks have
            // passed.
            this.user = user
            mainViewModel.healthCheck()

            // Report user data to Crashlytics
            reportUserDataToCrashlytics(user)
        }
        // If the Venue ID could not be found show the list of organizations
        else {
            showOrganizationSelection()
        }
    }

    // region Interface methods

    override fun continueToApp(userDetail: UserDetail) {

        // Returns early only when OPEN_DEEP_LINK is true. If the extra is absent or false,
        // startup continues below with home, sync and the member status service.
        // openIntent always adds this extra.
        if (intent.hasExtra(MainActivityExtras.OPEN_DEEP_LINK)) {

            // The extra may be present but false, in which case the normal startup path below
            // still runs.
            val shouldOpenDeepLink = intent.getBooleanExtra(MainActivityExtras.OPEN_DEEP_LINK, false)
            if (shouldOpenDeepLink) {
                // Defaults to -1 when the extra is missing; the value is passed unchanged to
                // DeepLinkService.sync.
                val resourceId = intent.getIntExtra(MainActivityExtras.OPEN_RESOURCE_ID, -1)
                val openCheckIn = intent.getBooleanExtra(MainActivityExtras.OPEN_CHECK_IN, false)
                // Returning here skips home navigation, the session sync, MemberStatusService and
                // the avatar save.
                DeepLinkService.sync(this, resourceId, openCheckIn, true)
                return
            }
        }

        // See if the app needs to navigate based on deep link
        var navigatedDeepLink = OptixNavUtils.navigateFromDeepLink(this, intent)

        // No deep linking nav needed
        if (!navigatedDeepLink) {

            // Either branch still falls through to the sync and the member status service below.
            if (TermsUpdateActivity.shouldDisplayUpdate(userDetail.termsVersion)) {
                OptixNavUtils.Misc.openUpdatedTermsAndConditionsScreen(this)
            } else {
                OptixNavUtils.navigateToHomeAndClearStack(this)
            }

            // Sync data at the beginning of each session
            SyncManager.syncAllNow(this)

            // check member status periodically
            MemberStatusService.start(this)

            // Save avatar URL
            val largeImage = userDetail.largeImage
            // The avatar is saved only when both image sizes are non-null; one missing size skips
            // the save entirely.
            val xLargeImage = userDetail.xlargeImage

            if (largeImage != null && xLargeImage != null) {
                APIAuthService.setProfileImage(this, largeImage, xLargeImage)
            }
        }
    }

    /**
     * Passes page index 0, so onboarding always restarts from its first step.
     */
    override fun nextActivity(onBoardingAssets: OnBoardingAssets) {
        // Reset back to the first onboarding step
        OptixNavUtils.OnBoarding.nextOnBoardingPage(this, 0, onBoardingAssets)
    }

    /**
     * A null alertWebview opens the generic upgrade screen; otherwise its url and title open in
     * custom extensions, with false as the last argument.
     */
    override fun showUpdateRequired(alertWebview: AlertWebview?) {
        if (alertWebview == null) {
            OptixNavUtils.Misc.openUpgradeRequiredScreen(this)
        } else { // show update required for admin app
            OptixNavUtils.Misc.openCustomExtensions(this, alertWebview.url, alertWebview.title, false)
        }
    }

    /**
     * Branch order is significant: a venue switch in progress goes to the venue list even before
     * login is checked. In the second branch, authUser() must be non-null whenever isLoggedIn() is
     * true, or the !! throws NullPointerException.
     */
    override fun showOrganizationSelection() {

        // It is possible for the `AuthManager` to know that a user is authorized, but the user object
        // itself is undefined. We should only test for an undefined user object if the user is authorized.
        if (PersistenceUtil.isInMiddleOfSwitchingVenue(this)) {
                    OptixNavUtils.Login.showUserVenueList(this)
        }
        else if (authManager.isLoggedIn() && !venueRepository.isVenueSelected()) {
            mainViewModel.loadUserVenueList(authManager.authUser()!!.email)
        }
        else {
            // If the venue still isnt selected, then user needs to re-login
            logout()
        }
    }

    override fun showUserVenueList(venueItems: List<VenueListItem>, email: String) {

        // venueItems is used only for its emptiness; the list itself is not passed on to the venue
        // list screen.
        if (venueItems.isEmpty()) {
            // If this user isnt registered to ANY venue, navigate to the "Please register" screen
            OptixNavUtils.Login.showVenueSelectorOnboarding(this, register = true)
        } else {
           OptixNavUtils.Login.showUserVenueList(this)
        }
    }

    override fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * The network message check comes before the resume check, so that branch runs even when the
     * activity is not in the foreground; every other case returns without a dialog while paused.
     */
    override fun showError(code: Int, message: String?, detail: String, extraInfo: HashMap<String, String>, showRetry: Boolean, fromDeepLinking: Boolean) {

        // Network doesn't exist
        if (message == "Network doesn't exist") {
            // Stores a fixed venue id and restarts the start flow through getStarted instead of
            // showing a dialog.
            venueRepository.setVenueId(15316)
            mainViewModel.getStarted()
        }

        else if(!isActivityResumed()){
            return
        }
        else {
            // Add Retry button if needed
            val btnRetry = ApiErrorDialogButton(getString(R.string.apiError_Retry)) {
                mainViewModel.getStarted()
            }

            // Add cancel button if needed
            val btnCancel: ApiErrorDialogButton? = if (fromDeepLinking)
                ApiErrorDialogButton(getString(R.string.apiError_OK)) {
                    val i = Intent(this, MainActivity::class.java)
                    i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(i)
                }
            else null

            // Add logout button if 401
            val btnLogout : ApiErrorDialogButton? = ApiErrorDialogButton(getString(R.string.apiError_OK)) {
                logout()
            }

            // A 401 wins over every other flag. Example: code 500 with showRetry true and
            // fromDeepLinking false skips the first two branches and shows the third dialog, with
            // code 999 and only Retry.
            if (code == 401) {
                ApiErrorDialogUtil(this,
                    code,
                    message,
                    detail,
                    btnPositive = btnLogout,
                    contextData = extraInfo)
            }
            else if (showRetry && btnCancel != null) {
                // The only branch that shows two buttons, and the only one that passes no code
                // argument.
                ApiErrorDialogUtil(this,
                    title = message,
                    message = detail,
                    btnCancel =  btnCancel,
                    btnPositive =  btnRetry,
                    contextData = extraInfo)
            }
            else if (showRetry)
                // Retry without deep linking reports code 999 instead of the caller's code.
                ApiErrorDialogUtil(this,
                    999,
                    message,
                    detail,
                    btnPositive =  btnRetry,
                    contextData = extraInfo)
            else if(btnCancel != null)//From Deeplinking
                // A deep link error without retry uses the relaunch button as its positive action.
                ApiErrorDialogUtil(this,
                    999,
                    message,
                    detail,
                    btnPositive =  btnCancel,
                    contextData = extraInfo)
            else
                ApiErrorDialogUtil(this,
                    999,
                    message,
                    detail,
                    null,
                    null,
                    extraInfo)
        }
    }

    /**
     * Time is compared in whole seconds as an Int. Example: now 1000 and doNotRepeatUntil 1200
     * skips every screen and goes straight to getVenueInfo; a null doNotRepeatUntil never skips.
     */
    override fun showMobileAppCheckInfoScreen(checkInfo: MobileAppCheckInfo) {
                // Now, set UI according to the info
        val epochSeconds: Int = (System.currentTimeMillis() / 1000).toInt()

        val doNotRepeatUntil = checkInfo.doNotRepeatUntil

        if (doNotRepeatUntil != null && epochSeconds < doNotRepeatUntil) {
            // Retrieve Venue Info and open up home
            mainViewModel.getVenueInfo()
        }
        else {
            // Screens are matched by rawValue; a null messageScreen yields null, matches none of
            // the three and falls through to the flag checks.
            if (checkInfo.messageScreen?.rawValue() == MobileAppCheckScreen.ORG_GENERIC.rawValue()) {
                // Open the mobile app check screen

                startActivity(MobileAppCheckActivity.getStartingIntent(this, checkInfo))
            }
            else if (checkInfo.messageScreen?.rawValue() == MobileAppCheckScreen.WEBPAGE.rawValue()) {
                // Show custom extensions

                OptixNavUtils.Misc.openCustomExtensions(this, checkInfo.canvasUrl, checkInfo.title)
            }
            else if (checkInfo.messageScreen?.rawValue() == MobileAppCheckScreen.UPDATE_APP.rawValue()) {
                // Move to upgrade required screen
                OptixNavUtils.Misc.openUpgradeRequiredScreen(this)
            }
            else if (checkInfo.shouldAuthenticate == true && authManager.isLoggedIn()) {
                // Logout user
                logout()
            }
            else if (checkInfo.shouldSelectOrganization == true && authManager.isLoggedIn()) {
                // Show org selection list
               showOrganizationSelection()
            }
            else if (checkInfo.shouldSelectLocation == true && authManager.isLoggedIn()) {
                // Show org selection list
                showOrganizationSelection()
            }
            else if (checkInfo.message != null) {
               // Close always continues to getVenueInfo, but the link button does not, so
               // following the link leaves the startup flow there.
               val dialog = Dialogs.with(this)
                    .alert(checkInfo.title, checkInfo.message)

                if (checkInfo.linkTo != null) {
                    // The button label falls back to "Continue" and the opened page's title to
                    // "Information" when linkText is null.
                    dialog.withPositive(checkInfo.linkText?:"Continue") { _, _ ->
                        OptixNavUtils.Misc.openCustomExtensions(this, checkInfo.linkTo, checkInfo.linkText?: "Information")
                    }
                }

                dialog.withCancel("Close") { _, _ ->
                    mainViewModel.getVenueInfo()
                }


                dialog.show()
            } else {
                // With no screen, flag or message to show, startup continues directly to venue
                // info.
                mainViewModel.getVenueInfo()
            }
        }
    }

    /**
     * Left as a no-op, so refresh state changes from the view model have no visible effect on this
     * screen.
     */
    override fun showRefreshing(refreshing: Boolean, instant: Boolean) {
        // Does nothing
    }

    // endregion

    // region Helper methods

    private fun reportUserDataToCrashlytics(user: User) {
        // The numeric userId is sent as a string; nothing else about the user is reported.
        val firebaseCrashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()
        firebaseCrashlytics.setUserId(user.userId.toString())
    }

    // endregion


    override fun switchVenueOrLocation(event: Events.SwitchVenueOrLocationEvent) {

        // Builds its own VenueManagerImpl from a named preferences file instead of using the
        // injected venueRepository for this check.
        val sharedPreferences = getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE)
        val venueManager = VenueManagerImpl(sharedPreferences)
        // check selected org
        if (event.deeplinkSwitchingVenueId != venueManager.venueId) {
            // A container venue cannot switch organization from a link, so the only choice is to
            // relaunch the current app state.
            if (venueManager.isOptixContainer()) {
                Dialogs.with(this)
                    .alert(
                        "Please switch organization",
                        "This link is not for the organization your currently viewing."
                    )
                    .withPositive(
                        "OK"
                    ) { _, _ ->
                        val i = Intent(
                            this,
                            MainActivity::class.java
                        )
                        i.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(i)
                    }
                    .show()
            } else {
                // Example: the network holds venue 7 with locations 3 and 4; a link to venue 7 and
                // location 4 sets isBetween, while location 5 or a null venueNetwork leaves it
                // false and shows the invalid link dialog.
                if (venueManager.isNetwork()) {

                    // Check if is between its other venueId and locId
                    var isBetween = false
                    val venueNetwork = mainViewModel.venueNetwork()

                    val venueInfos: List<VenueInfo>

                    if (venueNetwork != null) {
                        venueInfos = venueNetwork.venueInfos
                        for (venueInfo in venueInfos) {
                            val venue: Venue? = venueInfo.venue
                            if (venue != null) {
                                if (venue.venueId == event.deeplinkSwitchingVenueId) {
                                    for (venueLocation in venueInfo.locations) {
                                        if (venueLocation.locationId == event.deeplinkSwitchingLocationId) {
                                            isBetween = true
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Switch relaunches with the link's ids through openIntent; Cancel relaunches
                    // MainActivity without them.
                    if (isBetween) {
                        Dialogs.with(this)
                            .alert(
                                "Please switch organization",
                                "This link is not for the organization your currently viewing."
                            )
                            .withCancel(
                                "Cancel"
                            ) { _, _ ->
                                val i = Intent(
                                    this,
                                    MainActivity::class.java
                                )
                                i.flags =
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(i)
                            }
                            .withPositive(
                                "Switch"
                            ) { _, _ ->
                                openIntent(event)
                            }
                            .show()
                    } else {
                        Dialogs.with(this)
                            .alert("Invalid link", "The organization or location provided in the link is unavailable.")
                            .withPositive(
                                "OK"
                            ) { _, _ ->
                                val i = Intent(
                                    this,
                                    MainActivity::class.java
                                )
                                i.flags =
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(i)
                            }
                            .show()
                    }
                } else {
                    // A venue that is neither a container nor a network cannot accept a link to a
                    // different venue.
                    Dialogs.with(this)
                        .alert("Invalid link", "The organization or location provided in the link is unavailable.")
                        .withPositive(
                            "OK"
                        ) { _, _ ->
                            val i = Intent(
                                this,
                                MainActivity::class.java
                            )
                            i.flags =
                                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(i)
                        }
                        .show()
                }
            }
        } else {
            // Check if location is the same
            if (event.deeplinkSwitchingLocationId != VenueLocation.getSelectedVenueLocation(this)?.locationId) {

                // Check if location id is valid
                var valid = false
                // The same venue with a new location is accepted only if that location id appears
                // in the stored venue locations list.
                for (item in VenueLocation.getVenueLocations()) {
                    if (item.locationId == event.deeplinkSwitchingLocationId) {
                        valid = true
                    }
                }

                // A recognized location relaunches through openIntent; an unknown one shows the
                // invalid link dialog.
                if (valid) {
                    openIntent(event)
                } else {
                    // Location ID not recognized
                    Dialogs.with(this)
                        .alert("Invalid link", "The organization or location provided in the link is unavailable.")
                        .withPositive(
                            "OK"
                        ) { _, _ ->
                            val mainIntent = Intent(
                                this,
                                MainActivity::class.java
                            )
                            mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(mainIntent)
                        }
                        .show()
                }
            }
        }
    }

    /**
     * Ids of 0 or below are left out of the intent, while the three MainActivityExtras values are
     * always added. CLEAR_TASK starts a fresh MainActivity whose continueToApp reads them back.
     */
    fun openIntent(event: Events.SwitchVenueOrLocationEvent) {
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        if (event.deeplinkSwitchingVenueId > 0) {
            // These two keys are string literals, not MainActivityExtras constants, so any reader
            // elsewhere must use exactly the same text.
            intent.putExtra(
                "deeplink_switching_venue_id",
                event.deeplinkSwitchingVenueId
            )
        }
        if (event.deeplinkSwitchingLocationId > 0) {
            intent.putExtra(
                "deeplink_switching_location_id",
                event.deeplinkSwitchingLocationId
            )
        }
        intent.putExtra(MainActivityExtras.OPEN_DEEP_LINK, event.openDeepLink)
        intent.putExtra(MainActivityExtras.OPEN_CHECK_IN, event.openCheckIn)
        intent.putExtra(MainActivityExtras.OPEN_RESOURCE_ID, event.openResourceId)

        startActivity(
            intent
        )
    }
}

/**
 * openIntent writes these keys and continueToApp reads them, so renaming one side alone breaks
 * deep link startup.
 */
internal object MainActivityExtras {
    const val OPEN_DEEP_LINK: String = "open_deep_link"
    const val OPEN_CHECK_IN: String = "open_check_in"
    const val OPEN_RESOURCE_ID: String = "open_resource_id"
}
