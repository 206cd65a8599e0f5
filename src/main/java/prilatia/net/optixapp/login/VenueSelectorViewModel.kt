/*
 * Drives a venue-selection screen: it loads venue lists from VenueRepository, filters or narrows
 * them, and passes them to an attached view. After a venue is picked, it resolves the user's login
 * status, loads full venue info, may fetch the user by email, and hands the result to the view.
 * Onboarding assets are fetched next, and a member activation call runs first when the member has
 * nothing to fill in. All requests share one CompositeDisposable that is cleared on detach, and
 * every callback goes through the nullable view.
 */
package prilatia.net.optixapp.login

import android.content.Intent
import android.widget.Toast

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.FeaturesVersion
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.Specialities
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.SocialLoginUserInfo
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.login.model.LoginUserStatus
import prilatia.net.optixapp.login.model.VenueListItem
import prilatia.net.optixapp.onboarding.OnBoardingRequestManager
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

class VenueSelectorViewModel(
  private val app: PrilatiaApplication,
  private val venueRepository: VenueRepository,
  private val userRepository: UserRepository,
  private val paymentRepository: PaymentRepository,
  private val plansRepository: PlansRepository,
  private val productsRepository: ProductsRepository,
  private val authManager: AuthManager
) : VenueSelectorLifecycle.ViewModel {

  /**
   * Holds every subscription made here; clear() in onViewDetached disposes them but keeps the
   * container usable for later calls.
   */
  private val disposable = CompositeDisposable()
  private val onBoardingRepository = OnBoardingRequestManager(app, venueRepository, userRepository, paymentRepository, plansRepository, productsRepository)
  private var view: VenueSelectorLifecycle.View? = null

  /**
   * Falls back to empty when nothing is cached; the venue-list and user lookups in this class are
   * keyed by this address.
   */
  private var email: String = APIAuthService.getCachedEmailAddress(app) ?: ""
  /**
   * -1.0 marks a missing coordinate; searchVenues only queries when neither coordinate equals it.
   */
  private var longitude: Double = -1.0
  private var latitude: Double = -1.0
  private var socialUserInfo: SocialLoginUserInfo? = null
  /**
   * Set just before the full-venue request in openNextActivity and reset in both its success and
   * error callbacks.
   */
  private var loadingFullVenue: Boolean = false
  var loginUserStatus: LoginUserStatus = LoginUserStatus()

  override fun onViewAttached(callback: Lifecycle.View) {
    // The cast throws ClassCastException if the attached view does not implement
    // VenueSelectorLifecycle.View.
    this.view = callback as VenueSelectorLifecycle.View
  }

  override fun onViewDetached() {
    // Clearing disposes in-flight requests, so their callbacks never reach a view that has gone.
    this.disposable.clear()
    this.view = null
  }

  override fun initState(intent: Intent?) {
    // A null intent or a missing extra both yield the -1.0 sentinel.
    this.longitude = intent?.getDoubleExtra("longitude", -1.0) ?: -1.0
    this.latitude = intent?.getDoubleExtra("latitude", -1.0) ?: -1.0
  }

  override fun isLoadingFullVenue() = loadingFullVenue

  override fun searchVenues() {
    // Filled inside the first flatMap and read by the later filter, which runs only after that
    // assignment for the same emission.
    var userVenueListItems: List<VenueListItem> = mutableListOf<VenueListItem>()
    if (longitude != -1.0 && latitude != -1.0) {
      // Keeps nearby venues with status 1 that have a location under 100 away and are not already
      // in the user's list; e.g. a venue with locations at 150 and 80 passes the distance test,
      // one with only 120 is dropped.
      disposable.add(venueRepository.getUserVenueList(email)
        .flatMap { userVenueList ->
          userVenueListItems = userVenueList
          venueRepository.getVenueList(longitude, latitude)
        }
        .flatMapIterable { result -> result }
        .filter { item -> item.status == 1 }
        .filter { item -> item.locations.any { it.distance < 100f } }
        .filter { item -> userVenueListItems.none { it.venueId == item.venueId }}
        .toList()
        .subscribe(
          { venueList -> view?.showVenues(venueList) },
          { error -> handleErrors(error) }
        ))
    } else {
      // No valid coordinates were passed in
      Toast.makeText(app, "Wrong geo coordinate given.", Toast.LENGTH_LONG).show()
    }
  }

  override fun loadVenues() {

    // Turns on the refresh indicator; this method does not turn it off itself.
    view?.showRefreshing(true)

    disposable.add(venueRepository.getUserVenueList(email)
        .subscribe(
            { venueList -> view?.showVenues(venueList) },
            { error -> handleErrors(error) }
        ))
  }

  override fun loadVenueNetwork(loginScreen: Boolean) {
    view?.showRefreshing(true)
    // zipWith pairs each network emission with one user-venue-list emission before building the
    // list.
    disposable.add(venueRepository.getVenueNetwork()
      .toFlowable()
      .zipWith(
        venueRepository.getUserVenueList(email)
      ) { venueNetwork, userVenueList ->
        // Skip venue infos without a venue
        val list = mutableListOf<VenueListItem>()
        // Venue infos whose venue is null are left out of the list.
        venueNetwork.venueInfos.forEach {
          val venue = it.venue ?: return@forEach
          list.add(VenueListItem(venue, it.locations))
        }

        // Collect the venues of the network that the user is attached to; on the login screen a
        // single match is shown on its own.
        val userOrganizations = mutableListOf<VenueListItem>()
        // Each matching pair adds one entry, so a venue id repeated in userVenueList is added once
        // per repetition.
        list.forEach { org ->
          userVenueList.forEach { attachedOrg ->
            if (attachedOrg.venueId == org.venueId) {
              userOrganizations.add(org)
            }
          }
        }

        // E.g. on the login screen with exactly one attached venue, only that venue is returned;
        // with zero or two matches, or off the login screen, the whole network list is.
        if (userOrganizations.size == 1 && loginScreen) {
          userOrganizations
        } else {
          list
        }
      }
      .subscribe({ venueList ->
        val sortedlist = venueList.sortedWith(compareBy { it.name })
        // The list is sorted by name before it is shown.
        this.view?.showVenues(sortedlist)
      }, { handleErrors(it) }))
  }

  override fun openNextActivity(venueId: Int) {

      view?.showFullRefreshing(true, false)

      // -1 leaves the stored venue id unchanged.
      if (venueId != -1) {
          venueRepository.setVenueId(venueId)
      }

      loadingFullVenue = true

      // The status is stored in loginUserStatus before the next steps, because the decision below
      // reads the field, not the stream value; the full venue info result itself is discarded.
      val request = userRepository.getUserStatusByEmail(loginUserStatus, email)
              .flatMap { ls ->
                  loginUserStatus = ls
                  venueRepository.getFullVenueInfo(true)
              }
              .flatMap {
                  // The user is fetched by email only when the login flow points to the
                  // create-new-user page; otherwise the stored status passes straight through.
                  if (LoginFlowUtil.getNextLoginPageFlow(Specialities.with(app), loginUserStatus.userStatus, true) == LoginFlowUtil.SHOW_CREATE_NEW_USER_PAGE) {
                      userRepository.getUserByEmail(loginUserStatus, email)
                  } else {
                      Flowable.just(loginUserStatus)
                  }
              }

      disposable.add(request
              .withDefaultThreading()
              .subscribe({ ls ->
                  loadingFullVenue = false
                  // The member id is updated before the view moves on, so the next screen sees it.
                  overrideMemberId(ls)
                  view?.showNextActivity(ls)
              }, { error ->
                  loadingFullVenue = false
                  handleErrors(error)
              }))
  }

  override fun getOnBoardingExtraAssets() {
    view?.showFullRefreshing(true, false)

    // Any plan version other than "1" uses the V2 assets request; both branches handle the result
    // the same way.
    if (FeaturesVersion.with(app).getFeatureVersion("features_version.plan_version") != "1") {
      disposable.add(onBoardingRepository.getOnBoardingAssetsV2()
              .subscribe({ res ->
                if (OnBoardingAssets.checkAllRequirements(app, res, false)) {
                  view?.showFullRefreshing(false, false)
                  view?.showOnBoardingResult(res)
                } else {
                  // When onboarding asks nothing of the member, the member is activated first and
                  // the onboarding result is shown afterwards.
                  this.activateMember(res)
                }
              }, { error ->
                view?.showFullRefreshing(false, false)
                handleErrors(error)
              }))
    } else {
      disposable.add(onBoardingRepository.getOnBoardingAssets()
              .subscribe({ res ->
                if (OnBoardingAssets.checkAllRequirements(app, res, false)) {
                  view?.showFullRefreshing(false, false)
                  view?.showOnBoardingResult(res)
                } else {
                  this.activateMember(res)
                }
              }, { error ->
                view?.showFullRefreshing(false, false)
                handleErrors(error)
              }))
    }
  }

  /**
   * The same plan-version check picks the activation call; the "1" path uses the member id from
   * loginUserStatus, which openNextActivity updates.
   */
  private fun activateMember(onBoardingAssets: OnBoardingAssets) {
    if (FeaturesVersion.with(app).getFeatureVersion("features_version.plan_version") != "1") {
      disposable.add(onBoardingRepository.subscribeToPlanV2WithoutPlan()
              .subscribe({
                view?.showFullRefreshing(false, false)
                view?.showOnBoardingResult(onBoardingAssets)
              }, { error ->
                view?.showFullRefreshing(false, false)
                handleErrors(error)
              }))
    } else {
      disposable.add(onBoardingRepository.subscribeToPlan(loginUserStatus.userStatus.memberId, null, null, null)
              .subscribe({
                view?.showFullRefreshing(false, false)
                view?.showOnBoardingResult(onBoardingAssets)
              }, { error ->
                view?.showFullRefreshing(false, false)
                handleErrors(error)
              }))
    }
  }


  override fun loginWithSocial() {
    // Returns without any request when no social user info is held.
    val socialLoginUserInfo = this.socialUserInfo ?: return

    disposable.add(userRepository.loginWithSocial(socialLoginUserInfo)
      .subscribe({
        // A successful social login continues straight into the onboarding asset check.
        getOnBoardingExtraAssets()
      }, { error ->
        handleErrors(error)
      }))
  }

  private fun overrideMemberId(loginUserStatus: LoginUserStatus?) {
    // Only override when a member ID is already stored and a member ID was returned
    val memberId = loginUserStatus?.userStatus?.memberId ?: -1
    val memberStatus = loginUserStatus?.userStatus?.memberStatus ?: Member.MemberStatus.UNKNOWN_MEMBER

    // E.g. stored id -1 and returned 42 leaves the stored id alone; stored 7 and returned 42
    // stores 42 with the returned member status.
    if (authManager.memberId() > -1 && memberId > -1) {
      authManager.setMemberId(memberId, memberStatus)
    }
  }

  private fun handleErrors(t: Throwable) {
    // API failures pass their own code, message and detail; any other throwable is shown with code
    // -999 and a fixed detail text.
    if (t is ApiRequestException) {
      this.view?.showError(t.code, t.errorMessage, t.detail)
    } else {
      this.view?.showError(-999, t.message, "Error occurred while searching for organizations")
    }
  }
}
