/*
 * Shows one row per onboarding section with a complete or to-do status, and lets the member finish
 * onboarding. onCreate builds the view model from injected repositories, sets it up from the
 * starting Intent and attaches this screen before the first status pass. updateSectionsStatus then
 * reads the view model's assets and page list for every row. Tapping a row opens
 * OnboardingContainerActivity at that section's first page. What the wizard returns is staged in
 * the view model, and the assets are downloaded again. The finish button hands off to the view
 * model.
 */
package prilatia.net.optixapp.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.MemberPlanV2
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.products.model.ProductItem
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.venue.VenueRepository

/**
 * The sections of onboarding (profile, private details, plan, payment method), each with whether
 * it is complete; onboarding can be finished once nothing required is missing.
 */
class OnboardingSectionsOverviewActivity : GenericActivity(), OnboardingOverviewLifecycle.View {

    /**
     * Filled by appComponent.inject in onCreate, and handed straight to the view model's
     * constructor.
     */
    @Inject
    lateinit var venueRepository: VenueRepository
    @Inject
    lateinit var paymentRepository: PaymentRepository
    @Inject
    lateinit var userRepository: UserRepository
    @Inject
    lateinit var plansRepository: PlansRepository
    @Inject
    lateinit var productsRepository: ProductsRepository

    private lateinit var viewModel: OnboardingOverviewLifecycle.ViewModel
    private lateinit var finishButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must come before the view model is built, since these lateinit repositories go
        // into its constructor; reading them earlier throws.
        appComponent.inject(this)
        setContentView(R.layout.activity_onboarding_sections_overview)
        setAllowTermsAndConditionsCheck(false)
        setupDefaultToolbar("")

        // Created on each onCreate, so a re-created activity starts from a fresh view model, set
        // up again from the Intent.
        viewModel = OnboardingOverviewViewModel(PrilatiaApplication.instance(this), venueRepository, paymentRepository,
                userRepository, plansRepository, productsRepository)
        // initState runs first, so the view model has read the Intent before anything asks it for
        // assets or page data.
        viewModel.initState(intent)
        // Paired with onViewDetached in onDestroy.
        viewModel.onViewAttached(this)

        finishButton = findViewById(R.id.finishButton)
        finishButton.setOnClickListener { viewModel.finishOnboarding(this) }
        // finishButton must be assigned before this first call, since updateSectionsStatus sets
        // its enabled state.
        updateSectionsStatus()
    }

    override fun onDestroy() {
        // Detached before the parent's teardown, mirroring the attach in onCreate.
        viewModel.onViewDetached()
        super.onDestroy()
    }

    override fun updateSectionsStatus() {
        val assets = viewModel.getOnBoardingAssets()
        // Lists the section of each wizard page in order. A section spanning several pages
        // repeats, so indexOf gives its first page.
        val sections = viewModel.getOnBoardingPageData().map { it.section }
        // The two detail checks differ only in the first flag, true here and false for private
        // details, and in which custom property groups are checked.
        showSection(R.id.profileSection, R.string.onboarding_section_profile, OnBoardingPageData.SECTION_PROFILE, sections,
                OnBoardingAssets.isUserDetailSet(this, assets, true, false, assets.memberStatus)
                        && OnBoardingAssets.arePublicCustomPropertyGroupsReady(assets, false))
        showSection(R.id.privateDetailsSection, R.string.onboarding_section_private_details, OnBoardingPageData.SECTION_PRIVATE_DETAILS, sections,
                OnBoardingAssets.isUserDetailSet(this, assets, false, false, assets.memberStatus)
                        && OnBoardingAssets.arePrivateCustomPropertyGroupsReady(assets, false))
        // Plan is complete when no plan is required, or when any of a plan, a plan V2 or a pass is
        // selected. For example, planRequired true with only selectedAllowance set still counts as
        // done.
        showSection(R.id.planSection, R.string.onboarding_section_plan, OnBoardingPageData.SECTION_PLAN, sections,
                !assets.planRequired || assets.selectedPlan != null || assets.selectedPlanV2 != null || assets.selectedAllowance != null)
        // Payment counts as complete only when a default payment method is present.
        showSection(R.id.paymentSection, R.string.onboarding_section_payment, OnBoardingPageData.SECTION_PAYMENT, sections,
                assets.defaultPaymentMethod != null)
        // The button is enabled exactly when checkAllRequirements returns false; the row statuses
        // above do not feed into it.
        finishButton.isEnabled = !OnBoardingAssets.checkAllRequirements(this, assets, false)
    }

    /**
     * A section is shown when the wizard has pages for it; tapping it opens the wizard at its first page. Once the
     * server has nothing left for the member to do (the refreshed assets need no onboarding), every section is complete.
     */
    private fun showSection(id: Int, title: Int, section: Int, sections: List<Int>, complete: Boolean) {
        val row = findViewById<ViewGroup>(id)
        row.visibility = if (section in sections) View.VISIBLE else View.GONE
        row.findTextView(R.id.titleTextView).setText(title)
        // Worked example: planRequired true with nothing selected shows to-do, unless
        // onBoardingNeeded is false, in which case it shows complete.
        val done = complete || !viewModel.getOnBoardingAssets().onBoardingNeeded
        row.findTextView(R.id.statusTextView).setText(if (done) R.string.onboarding_section_complete else R.string.onboarding_section_to_do)
        // The click reads the assets and page data at tap time, so it uses whatever the latest
        // download left in the view model, not the values from when the row was set up.
        row.setOnClickListener {
            startActivityForResult(OnboardingContainerActivity.getStartingIntent(this, viewModel.getOnBoardingAssets(),
                    viewModel.getOnBoardingPageData(), sections.indexOf(section)), OPEN_SECTION)
        }
    }

    /** Back from the wizard: what it chose is staged, and the assets are fetched again to show what is now complete. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results, other request codes and results without data are ignored, leaving the
        // staged choices and the assets as they were.
        if (requestCode != OPEN_SECTION || resultCode != RESULT_OK || data == null) return
        // Each extra is optional and staged on its own, so a result carrying both a plan and an
        // allowance stages both.
        data.getParcelableExtra<MemberPlan>("plan")?.let { viewModel.setSelectedPlan(it) }
        data.getParcelableExtra<MemberPlanV2>("planV2")?.let { viewModel.setSelectedPlanV2(it) }
        data.getParcelableExtra<ProductItem>("allowance")?.let { viewModel.setSelectedAllowance(it) }
        // Runs after every OK result with data, including one carrying none of the three extras.
        viewModel.downloadOnBoardingAssets()
    }

    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        if (refreshing) {
            showLoadingScreen(animation)
        } else {
            hideLoadingScreen(animation)
        }
    }

    override fun showError(code: Int, message: String, detail: String, extraInfo: HashMap<String, String>) {
        ApiErrorDialogUtil(this, code, message, detail, contextData = extraInfo)
    }

    companion object {
        /**
         * Key for the assets extra. getStartingIntent omits it when the assets are null, so
         * readers must allow for its absence.
         */
        const val ON_BOARDING_ASSETS = "on_boarding_assets"
        /**
         * Request code that onActivityResult checks to know a result came from the wizard opened
         * by a row.
         */
        private const val OPEN_SECTION = 12

        @JvmStatic
        fun getStartingIntent(context: Context, onBoardingAssets: OnBoardingAssets?): Intent =
                Intent(context, OnboardingSectionsOverviewActivity::class.java).apply {
                    onBoardingAssets?.let { putExtra(ON_BOARDING_ASSETS, it) }
                }
    }
}
