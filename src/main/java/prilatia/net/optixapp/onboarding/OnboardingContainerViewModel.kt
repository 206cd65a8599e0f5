/*
 * Holds the onboarding state behind the container screen. initState reads the assets, the page
 * list and the starting page from the launching Intent, and the getters hand those values to the
 * view. The plan and allowance setters change the shared OnBoardingAssets object in place. The
 * view reference lives only between onViewAttached and onViewDetached. initState must run before
 * any getter or setter, or the lateinit fields throw UninitializedPropertyAccessException.
 */
package prilatia.net.optixapp.onboarding

import android.content.Intent
import android.os.Bundle

import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.MemberPlanV2
import prilatia.net.optixapp.onboarding.Adapter.OnBoardingOptionItem
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.products.model.ProductItem
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.venue.VenueRepository

class OnboardingContainerViewModel constructor(private val app: PrilatiaApplication, private val venueRepository: VenueRepository, private val paymentRepository: PaymentRepository, private val userRepository: UserRepository, private val plansRepository: PlansRepository, private val productsRepository: ProductsRepository) : OnboardingContainerLifecycle.ViewModel {
    private var view: OnboardingContainerLifecycle.View? = null
    /**
     * Detach clears this container instead of disposing it, so it can still take new subscriptions
     * after the view reattaches.
     */
    private val disposable = CompositeDisposable()
    private lateinit var onBoardingAssets : OnBoardingAssets
    private lateinit var onBoardingPageData: ArrayList<OnBoardingPageData>
    /**
     * Stays 0 when the intent has no starting page number, because getInt falls back to the
     * default of 0.
     */
    private var startingPageNumber = 0
    private var optionItemList = ArrayList<OnBoardingOptionItem>()
    /**
     * Built once in init from the same repositories the constructor receives.
     */
    private val requestManager: OnBoardingRequestManager
    private var activeOnBoarding: Boolean = false

    init {
        optionItemList = ArrayList()
        requestManager = OnBoardingRequestManager(app, venueRepository, userRepository, paymentRepository, plansRepository, productsRepository)
    }

    override fun initState(intent: Intent) {
        // A missing extras bundle and a missing key both end in IllegalArgumentException, so a
        // screen started without assets never reaches the getters with an unset field.
        if (intent.extras?.getParcelable<OnBoardingAssets>(OnboardingContainerActivity.ON_BOARDING_ASSETS) != null) {
            onBoardingAssets = intent.extras!!.getParcelable<OnBoardingAssets>(OnboardingContainerActivity.ON_BOARDING_ASSETS)!!
        }
        else {
            throw IllegalArgumentException("No onboarding asset found");
        }

        if (intent.extras?.getParcelableArrayList<OnBoardingPageData>(OnboardingContainerActivity.ON_BOARDING_PAGE_DATA) != null) {
            onBoardingPageData = intent.extras!!.getParcelableArrayList<OnBoardingPageData>(OnboardingContainerActivity.ON_BOARDING_PAGE_DATA)!!
        }
        else {
            throw IllegalArgumentException("No onboarding page data found");
        }

        // extras cannot be null at this point, because both earlier checks would have thrown.
        startingPageNumber = intent.extras!!.getInt(OnboardingContainerActivity.ON_BOARDING_STARTING_PAGE_NUMBER, 0)
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        // Throws ClassCastException if the callback does not implement
        // OnboardingContainerLifecycle.View.
        view = callback as OnboardingContainerLifecycle.View
    }

    override fun onViewDetached() {
        view = null
        disposable.clear()
    }

    override fun saveState(outState: Bundle) {
        // Under the intent's key, so that initState reads the selections back on a recreated screen.
        outState.putParcelable(OnboardingContainerActivity.ON_BOARDING_ASSETS, onBoardingAssets)
    }

    override fun getOnBoardingAssets() = onBoardingAssets

    override fun getOnBoardingPageData() = onBoardingPageData

    override fun getStartingPageNumber() = startingPageNumber

    override fun setSelectedPlan(plan: MemberPlan) {
        onBoardingAssets.selectedPlan = plan
    }

    override fun setSelectedPlan(plan: MemberPlanV2) {
        // The V2 plan and the allowance exclude each other. Choosing a V2 plan clears the
        // allowance, and the legacy MemberPlan setter leaves both untouched.
        onBoardingAssets.selectedPlanV2 = plan
        onBoardingAssets.selectedAllowance = null
    }

    override fun setSelectedAllowance(allowance: ProductItem) {
        // This mirrors the V2 setter: after either call, at most one of selectedPlanV2 and
        // selectedAllowance is non-null.
        onBoardingAssets.selectedAllowance = allowance
        onBoardingAssets.selectedPlanV2 = null
    }

}
