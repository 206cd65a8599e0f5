/*
 * Drives the onboarding sections overview screen. It reads the OnBoardingAssets passed in the
 * launching Intent, refreshes them through OnBoardingRequestManager, and merges the custom
 * property values held locally with the server result. initState must run before anything else,
 * because it fills the lateinit assets and page data. downloadOnBoardingAssets picks the V2 or
 * legacy request from a feature flag, and its subscriptions live in a CompositeDisposable that is
 * cleared when the view detaches. Plan and allowance choices made through the setters are only
 * stashed, and take effect on the next successful download. finishOnboarding then hands the
 * current assets to the next page.
 */
package prilatia.net.optixapp.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle

import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.FeaturesVersion
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.MemberPlanV2
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.onboarding.Adapter.OnBoardingOptionItem
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.products.model.ProductItem
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

/**
 * The repositories are not kept as fields and are used only to build the request manager in init.
 */
class OnboardingOverviewViewModel(private val app: PrilatiaApplication,
                                  venueRepository: VenueRepository,
                                  paymentRepository: PaymentRepository, userRepository: UserRepository,
                                  plansRepository: PlansRepository, productsRepository: ProductsRepository)
    : OnboardingOverviewLifecycle.ViewModel {
    /**
     * Assigned in initState and replaced on each successful download; reading it before initState
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var onBoardingAssets: OnBoardingAssets
    private var activeOnBoarding: Boolean = false
    /**
     * Set while a view is attached; every callback uses a safe call, so work that finishes with no
     * view attached touches no UI.
     */
    private var view: OnboardingOverviewLifecycle.View? = null
    /**
     * clear() rather than dispose() is used on detach, so the same container can still take
     * subscriptions after a later reattach.
     */
    private val disposable = CompositeDisposable()
    private val requestManager: OnBoardingRequestManager
    private lateinit var onBoardingPageData:ArrayList<OnBoardingPageData>
    private var optionItemList = ArrayList<OnBoardingOptionItem>()
    /**
     * Pending selections wait here until a download succeeds; the V2 plan and the allowance are
     * reset after being applied, but the legacy plan is not.
     */
    var tempSelectedPlan: MemberPlan? = null
    var tempSelectedPlanV2: MemberPlanV2? = null
    var tempSelectedAllowance: ProductItem? = null;

    init {
        optionItemList = arrayListOf()
        requestManager = OnBoardingRequestManager(app, venueRepository, userRepository, paymentRepository, plansRepository,productsRepository)
    }

    override fun initState(intent: Intent) {
        // Extras are checked for the key first; a value of another type under that key fails the
        // cast with ClassCastException.
        val payloadObject = if (intent.extras != null && intent.extras!!.containsKey(OnboardingSectionsOverviewActivity.ON_BOARDING_ASSETS)) {
            intent.extras!!.get(OnboardingSectionsOverviewActivity.ON_BOARDING_ASSETS) as OnBoardingAssets
        } else {
            null
        }
        // Without assets the screen cannot work, so a missing payload fails fast with
        // IllegalArgumentException.
        onBoardingAssets = payloadObject
                ?: throw IllegalArgumentException("Error has occurred while obtaining critical information please restart.")
        activeOnBoarding = onBoardingAssets.activeOnBoarding
        // Page data is built once from the initial assets and is not rebuilt after later
        // downloads.
        onBoardingPageData = OnBoardingPageData.buildOnBoardingPageData(app, onBoardingAssets)
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        // A callback that does not implement OnboardingOverviewLifecycle.View throws
        // ClassCastException here.
        view = callback as OnboardingOverviewLifecycle.View
    }

    override fun onViewDetached() {
        view = null
        disposable.clear()
    }

    override fun getOnBoardingAssets(): OnBoardingAssets {
        return onBoardingAssets
    }

    override fun getActiveOnBoarding(): Boolean {
        return activeOnBoarding
    }

    override fun saveState(outState: Bundle) {

    }

    override fun downloadOnBoardingAssets() {
        view?.showRefreshing(true, false)
        // Any flag value other than "1", including null, takes the V2 request; "1" falls through
        // to the legacy request below.
        if (FeaturesVersion.with(app).getFeatureVersion("features_version.plan_version") != "1") {
            disposable.addAll(requestManager.getOnBoardingAssetsV2(false)
                .withDefaultThreading()
                .subscribe({ result ->
                    val onBoarding = result

                    AmplitudeAnalytics.trackEvent(app, "Onboarding Sections Overview - Update Success")
                    view?.showRefreshing(false, false)

                    //Update old properties from result
                    this.onBoardingAssets.publicCustomPropertyGroups.forEach{ publicPropertyGroup ->
                        publicPropertyGroup.properties?.forEach { publicProperty ->
                            onBoarding.publicCustomPropertyGroups.forEach{ resultPublicPropertyGroup ->
                                resultPublicPropertyGroup.properties?.forEach { resultPublicProperty ->
                                    if (resultPublicProperty.propertyId == publicProperty.propertyId) {
                                        // Each local property takes the values of every result
                                        // property with the same id, so the last match wins, and
                                        // local properties with no match keep their values; e.g.
                                        // local id 7 ["a"] and result id 7 ["b"] leave local id 7
                                        // holding ["b"].
                                        publicProperty.values = resultPublicProperty.values
                                    }
                                }
                            }
                        }
                    }
                    this.onBoardingAssets.privateCustomPropertyGroups.forEach{ privatePropertyGroup ->
                        privatePropertyGroup.properties?.forEach { privateProperty ->
                            onBoarding.privateCustomPropertyGroups.forEach{ resultPrivatePropertyGroup ->
                                resultPrivatePropertyGroup.properties?.forEach { resultPrivateProperty ->
                                    if (resultPrivateProperty.propertyId == privateProperty.propertyId) {
                                        // The same id-based value copy is repeated for the private
                                        // groups.
                                        privateProperty.values = resultPrivateProperty.values
                                    }
                                }
                            }
                        }
                    }
                    // The result's groups are swapped for the local ones, so groups or properties
                    // that exist only on the server are dropped and the local structure survives.
                    onBoarding.publicCustomPropertyGroups.clear()
                    onBoarding.publicCustomPropertyGroups.addAll(this.onBoardingAssets.publicCustomPropertyGroups)

                    onBoarding.privateCustomPropertyGroups.clear()
                    onBoarding.privateCustomPropertyGroups.addAll(this.onBoardingAssets.privateCustomPropertyGroups)

                    // The "originally set" flags come from the assets loaded first, so they keep
                    // describing the state at onboarding start across refreshes.
                    onBoarding.privateUserDetailsOriginallySet = this.onBoardingAssets.privateUserDetailsOriginallySet
                    onBoarding.publicUserDetailsOriginallySet = this.onBoardingAssets.publicUserDetailsOriginallySet
                    onBoarding.paymentOriginallySet = this.onBoardingAssets.paymentOriginallySet

                    // From here on the refreshed object is the live assets, and the selections
                    // below are applied to it.
                    this.onBoardingAssets = onBoarding

                    //set new plan to obj
                    tempSelectedPlanV2?.let {
                        // A V2 plan and an allowance exclude each other; if both were stashed, the
                        // allowance block runs second, so the result is allowance set and V2 plan
                        // null.
                        this.onBoardingAssets.selectedPlanV2 = it
                        this.onBoardingAssets.selectedAllowance = null
                        tempSelectedPlanV2 = null
                    }
                    //check if user selected allowance
                    tempSelectedAllowance?.let {
                        this.onBoardingAssets.selectedPlanV2 = null
                        this.onBoardingAssets.selectedAllowance = it
                        tempSelectedAllowance = null
                    }

                    // The view redraws section status only after the merge and the selections are
                    // in place.
                    view?.updateSectionsStatus()
                }, { e ->
                    view?.showRefreshing(false, false)
                    // Errors that are not ApiRequestException only stop the spinner, with no
                    // tracking and no error shown.
                    if (e is ApiRequestException) {
                        AmplitudeAnalytics.trackError(app, "Onboarding Sections Overview - Update Failed", e.code, e.errorMessage, e.detail)
                        view?.showError(e.code, e.errorMessage, e.detail, e.extraInfo)
                    }
                }))
                // Returning stops the legacy request from also running.
                return
        }



        // Legacy path: the same merge as above, but only the legacy plan is applied.
        disposable.addAll(requestManager.getOnBoardingAssets(false)
                .withDefaultThreading()
                .subscribe({ result ->
                    AmplitudeAnalytics.trackEvent(app, "Onboarding Sections Overview - Update Success")
                    view?.showRefreshing(false, false)

                    this.onBoardingAssets.publicCustomPropertyGroups.forEach{ publicPropertyGroup ->
                        publicPropertyGroup.properties?.forEach { publicProperty ->
                            result.publicCustomPropertyGroups.forEach{ resultPublicPropertyGroup ->
                                resultPublicPropertyGroup.properties?.forEach { resultPublicProperty ->
                                    if (resultPublicProperty.propertyId == publicProperty.propertyId) {
                                        publicProperty.values = resultPublicProperty.values
                                    }
                                }
                            }
                        }
                    }
                    this.onBoardingAssets.privateCustomPropertyGroups.forEach{ privatePropertyGroup ->
                        privatePropertyGroup.properties?.forEach { privateProperty ->
                            result.privateCustomPropertyGroups.forEach{ resultPrivatePropertyGroup ->
                                resultPrivatePropertyGroup.properties?.forEach { resultPrivateProperty ->
                                    if (resultPrivateProperty.propertyId == privateProperty.propertyId) {
                                        privateProperty.values = resultPrivateProperty.values
                                    }
                                }
                            }
                        }
                    }

                    result.publicCustomPropertyGroups.clear()
                    result.publicCustomPropertyGroups.addAll(this.onBoardingAssets.publicCustomPropertyGroups)

                    result.privateCustomPropertyGroups.clear()
                    result.privateCustomPropertyGroups.addAll(this.onBoardingAssets.privateCustomPropertyGroups)

                    result.privateUserDetailsOriginallySet = this.onBoardingAssets.privateUserDetailsOriginallySet
                    result.publicUserDetailsOriginallySet = this.onBoardingAssets.publicUserDetailsOriginallySet
                    result.paymentOriginallySet = this.onBoardingAssets.paymentOriginallySet

                    this.onBoardingAssets = result

                    //set new plan to obj
                    tempSelectedPlan?.let {
                        // tempSelectedPlan is never reset, so it is applied again on every later
                        // legacy refresh, and the allowance is left unchanged.
                        this.onBoardingAssets.selectedPlan = it
                    }

                    view?.updateSectionsStatus()
                }, { e ->
                    view?.showRefreshing(false, false)
                    if (e is ApiRequestException) {
                        AmplitudeAnalytics.trackError(app, "Onboarding Sections Overview - Update Failed", e.code, e.errorMessage, e.detail)
                        view?.showError(e.code, e.errorMessage, e.detail, e.extraInfo)
                    }
                }))
    }

    /**
     * Returns the list built in initState, which reflects the initial assets.
     */
    override fun getOnBoardingPageData(): ArrayList<OnBoardingPageData> {
        return onBoardingPageData
    }

    /**
     * These setters only record the choice; onBoardingAssets changes on the next successful
     * downloadOnBoardingAssets.
     */
    override fun setSelectedPlan(plan: MemberPlan) {
        tempSelectedPlan = plan
    }

    override fun setSelectedPlanV2(plan: MemberPlanV2) {
        tempSelectedPlanV2 = plan
    }

    override fun setSelectedAllowance(allowance: ProductItem) {
        tempSelectedAllowance = allowance
    }

    override fun finishOnboarding(context: Context) {
        // Passes the current assets, including any refreshed values and selections, to the next
        // page.
        OptixNavUtils.OnBoarding.nextOnBoardingPage(context, 2, onBoardingAssets)
    }
}
