/*
 * Runs a multi-page onboarding flow. It shows one fragment per page from the view model's page
 * list and moves a top progress bar as the user steps forward or back. The view model is built
 * from injected repositories, reads the launch intent (merged with saved state on recreation) and
 * holds the assets and selections, while this activity tracks currentPageNumber and
 * currentFragment. Page moves go through selectFragment, which maps a page type to a fragment, and
 * then replaceFragmentInContainer, which logs the fragment name and commits the swap. Detail and
 * card-entry screens replace the container without changing the page number, and finish returns
 * the selections and page number to the caller.
 */
package prilatia.net.optixapp.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import java.util.ArrayList
import java.util.HashMap

import javax.inject.Inject

import prilatia.net.optixapp.FeaturesVersion
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.plans.PlanDetailV2Fragment
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.MemberPlanV2
import prilatia.net.optixapp.login.LoginBaseActivity
import prilatia.net.optixapp.onboarding.fragments.MultiSelectionOnboardingFragment
import prilatia.net.optixapp.onboarding.fragments.MultilineOnboardingFragment
import prilatia.net.optixapp.onboarding.fragments.OnboardingNavigationFragment
import prilatia.net.optixapp.onboarding.fragments.PaymentMethodOnboardingFragment
import prilatia.net.optixapp.onboarding.fragments.PlanDetailOnboardingFragment
import prilatia.net.optixapp.onboarding.fragments.PlanOnboardingFragment
import prilatia.net.optixapp.onboarding.fragments.PlanV2OnboardingFragment
import prilatia.net.optixapp.onboarding.fragments.ProductDetailOnboardingFragment
import prilatia.net.optixapp.onboarding.fragments.ProfileImageOnboardingFragment
import prilatia.net.optixapp.onboarding.fragments.SingleSelectionOnboardingFragment
import prilatia.net.optixapp.onboarding.fragments.SkillsOnboardingFragment
import prilatia.net.optixapp.onboarding.fragments.SpreedlyWebViewOnboardingFragment
import prilatia.net.optixapp.onboarding.fragments.UserDetailsOnboardingFragment
import prilatia.net.optixapp.onboarding.fragments.WelcomePrivateDetailOnboardingFragment
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.products.model.ProductItem
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.widgets.TopProgressBarLayout

class OnboardingContainerActivity : LoginBaseActivity(), OnboardingContainerLifecycle.View {
    /**
     * Scale applied both to the bar maximum and to every animation step, so proportions stay the
     * same; page values 1, 2 and 1 give a maximum of 40.
     */
    private val pageValueMultiplier = 10
    /**
     * Index into viewModel.onBoardingPageData. nextFragment may push it to the list size just
     * before finish, and that is the value then reported as savedPageNumber.
     */
    var currentPageNumber = 0
        private set

    /**
     * Set by replaceFragmentInContainer or, after recreation, found in the container;
     * onBackPressed checks its type to choose the way back, and the save button calls saveInfo on
     * it.
     */
    var currentFragment: OnboardingNavigationFragment? = null
    /**
     * Holds the plan list instance while a plan or allowance detail is shown, so
     * previousPlanDetailFragment can show that same instance again.
     */
    var savedPlanV2Fragment: OnboardingNavigationFragment? = null
    /**
     * Built by hand in onCreate rather than injected, from the repositories below.
     */
    lateinit var viewModel: OnboardingContainerLifecycle.ViewModel
    lateinit var topProgressBarLayout: TopProgressBarLayout

    lateinit var fragmentContainerLayout: FrameLayout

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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding_container)
        // Injection has to run before the view model is built, because reading an unset lateinit
        // repository throws.
        PrilatiaApplication.appComponent(this).inject(this)
        setAllowTermsAndConditionsCheck(false)

        viewModel = OnboardingContainerViewModel(PrilatiaApplication.instance(this), venueRepository, paymentRepository, userRepository, plansRepository, productsRepository)
        // Attached here so that initState and startingPageNumber can already reach the view;
        // onResume attaches again and onPause detaches.
        viewModel.onViewAttached(this)
        // A recreated screen reads the assets, with the plan or allowance picked, from its saved state.
        viewModel.initState(if (savedInstanceState == null) intent else Intent(intent).putExtras(savedInstanceState))

        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)

        supportActionBar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        fragmentContainerLayout = findViewById(R.id.fragment_container) as FrameLayout

        topProgressBarLayout = findViewById(R.id.topProgressBar)

        val saveButton = findViewById<TextView>(R.id.saveButton)
        saveButton.setOnClickListener {
            AmplitudeAnalytics.trackEvent(this, "Onboarding Container Screen - Save for later pressed")
            // Nothing happens if no fragment is in place yet.
            currentFragment?.saveInfo(true)
        }

        // The starting page comes from the view model after initState has read the intent. When
        // the activity is recreated, the restored fragment stays in place with its page number.
        if (savedInstanceState != null) {
            // Same key that onSaveInstanceState writes; getInt gives 0 if it is absent.
            currentPageNumber = savedInstanceState.getInt("savedPageNumber")
            // The safe cast leaves this null if the container holds no fragment of the navigation
            // type.
            currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container) as? OnboardingNavigationFragment
        } else {
            currentPageNumber = viewModel.startingPageNumber
            // Shows nothing if the starting index is outside the page list.
            selectFragment()
        }

        // Total progress of all pages and progress of the pages before the starting page
        var pageCount = 0
        var currentPageProgressValue = 0
        var maxPageProgressValue = 0
        for (onBoardingPageData in viewModel.onBoardingPageData) {
            maxPageProgressValue += onBoardingPageData.pageProgressValue
            pageCount++
            if (pageCount - 1 < currentPageNumber) {
                currentPageProgressValue += onBoardingPageData.pageProgressValue
            }
        }
        topProgressBarLayout.setProgressBarMax(maxPageProgressValue * pageValueMultiplier)

        topProgressBarLayout.showProgressAnimation(currentPageProgressValue * pageValueMultiplier, true)
    }

    fun nextFragment() {
        // Read before the increment: the value of the page being left is the amount the bar moves
        // forward. An out-of-range index throws here.
        val pageProgressValue = viewModel.onBoardingPageData[currentPageNumber].pageProgressValue

        currentPageNumber++

        if (currentPageNumber >= viewModel.onBoardingPageData.size) {
            finish()
            return
        }

        selectFragment()
        topProgressBarLayout.showProgressAnimation(pageProgressValue * pageValueMultiplier, true)
    }

    fun previousFragment() {
        // If the card-entry web page is showing, going back rebuilds the payment page at the same
        // index, with the page number and bar left unchanged.
        if (currentFragment !is SpreedlyWebViewOnboardingFragment) {
            currentPageNumber--
        }
        else {
            val pageData = viewModel.onBoardingPageData[currentPageNumber]
            replaceFragmentInContainer(PaymentMethodOnboardingFragment.instance(viewModel.onBoardingAssets, pageData), true)
            return
        }

        // Going back from the first page clamps the index to 0, so finish reports page 0.
        if (currentPageNumber < 0) {
            currentPageNumber = 0
            finish()
            return
        }

        // Uses the value of the page returned to, which is the same amount nextFragment added when
        // it left that page; going from page 2 back to 1 removes page 1's value.
        val pageProgressValue = viewModel.onBoardingPageData[currentPageNumber].pageProgressValue

        selectFragment()
        topProgressBarLayout.showProgressAnimation(pageProgressValue * pageValueMultiplier, false)
    }

    fun nextPaymentMethodFragment(
            memberId: Int, orgId: Int, venueId: Int, type: String, gatewayId: Int, gatewayVersion: Int) {
        // Covers the payment page with card entry while the page number and progress stay as they
        // are.
        replaceFragmentInContainer(SpreedlyWebViewOnboardingFragment.instance(
                memberId, orgId, venueId, type, gatewayId, gatewayVersion), true)
    }

    fun previousPaymentMethodFragment() {
        var paymentPageData: OnBoardingPageData? = null
        // Keeps the last payment page in the list; if there is none, nothing is replaced and the
        // web page stays.
        for (pageData in viewModel.onBoardingPageData) {
            // Page type 10 is the payment method page
            if (pageData.pageType == 10) {
                paymentPageData = pageData
            }
        }

        if (paymentPageData != null) {
            val onboardingFragment = PaymentMethodOnboardingFragment.instance(viewModel.onBoardingAssets, paymentPageData)
            replaceFragmentInContainer(onboardingFragment, true)
        }
    }

    fun nextPlanDetailFragment(memberPlan: MemberPlan, onBoarding: Boolean, buyPlan: Boolean) {
        // Plan detail for the first plan version; no list instance is saved, because the way back
        // builds a new list.
        replaceFragmentInContainer(PlanDetailOnboardingFragment.instance(memberPlan, onBoarding, buyPlan), true)
    }

    fun nextPlanDetailV2Fragment(memberPlan: MemberPlanV2, onBoarding: Boolean, buyPlan: Boolean) {
        // Keeps the list so that going back reuses it rather than building a fresh one.
        if (currentFragment is PlanV2OnboardingFragment) {
            savedPlanV2Fragment = currentFragment
        }

        replaceFragmentInContainer(PlanDetailV2Fragment.instance(memberPlan, onBoarding, buyPlan, ""), true)
    }

    fun nextAllowanceFragment(allowance: ProductItem, onBoarding: Boolean, buyPlan: Boolean) {
        if (currentFragment is PlanV2OnboardingFragment) {
            savedPlanV2Fragment = currentFragment
        }

        replaceFragmentInContainer(ProductDetailOnboardingFragment.instance(allowance, onBoarding, buyPlan), true)
    }

    fun previousPlanDetailFragment() {
        var planPageData: OnBoardingPageData? = null
        // Keeps the last plan page; with none, back from a detail screen does nothing.
        for (pageData in viewModel.onBoardingPageData) {
            // Page type 9 is the plan page
            if (pageData.pageType == 9) {
                planPageData = pageData
            }
        }

        if (planPageData != null) {
            // Any feature value other than "1" picks the V2 list, the same rule selectFragment
            // uses for page type 9.
            val onboardingFragment: OnboardingNavigationFragment = if (FeaturesVersion.with(this).getFeatureVersion("features_version.plan_version") != "1") {
                if (savedPlanV2Fragment == null) PlanV2OnboardingFragment.instance(viewModel.onBoardingAssets, planPageData) else savedPlanV2Fragment!!
            } else {
                PlanOnboardingFragment.instance(viewModel.onBoardingAssets, planPageData)
            }
            // Cleared so that a later return with nothing saved builds a new list.
            savedPlanV2Fragment = null
            replaceFragmentInContainer(onboardingFragment, true)
        }
    }

    private fun selectFragment() {
        // Out-of-range indexes show nothing and leave currentFragment as it was.
        if (currentPageNumber > -1 && currentPageNumber < viewModel.onBoardingPageData.size) {
            val pageData = viewModel.onBoardingPageData[currentPageNumber]
            var onboardingFragment: OnboardingNavigationFragment? = null
            // Page types 0 to 2 share the user details page; any type not listed here leaves the
            // fragment null, so the container keeps its old fragment.
            when (pageData.pageType) {
                0, 1, 2 -> onboardingFragment = UserDetailsOnboardingFragment.instance(viewModel.onBoardingAssets, pageData)
                3 -> onboardingFragment = SkillsOnboardingFragment.instance(viewModel.onBoardingAssets, pageData)
                4 -> onboardingFragment = ProfileImageOnboardingFragment.instance(viewModel.onBoardingAssets, pageData)
                5 -> onboardingFragment = MultilineOnboardingFragment.instance(viewModel.onBoardingAssets, pageData)
                6 -> onboardingFragment = SingleSelectionOnboardingFragment.instance(viewModel.onBoardingAssets, pageData)
                7 -> onboardingFragment = MultiSelectionOnboardingFragment.instance(viewModel.onBoardingAssets, pageData)
                8 -> onboardingFragment = WelcomePrivateDetailOnboardingFragment.instance(viewModel.onBoardingAssets, pageData)
                9 -> onboardingFragment = if (FeaturesVersion.with(this).getFeatureVersion("features_version.plan_version") != "1") {
                    PlanV2OnboardingFragment.instance(viewModel.onBoardingAssets, pageData)
                } else {
                    PlanOnboardingFragment.instance(viewModel.onBoardingAssets, pageData)
                }
                10 -> onboardingFragment = PaymentMethodOnboardingFragment.instance(viewModel.onBoardingAssets, pageData)
            }
            if (onboardingFragment != null) {
                replaceFragmentInContainer(onboardingFragment, true)
            }
        }
    }

    private fun replaceFragmentInContainer(onboardingFragment: OnboardingNavigationFragment, shouldAnimate: Boolean) {
        val properties = HashMap<String, String>()
        val fragmentName = onboardingFragment.javaClass.simpleName
        properties.put("currentFragment", fragmentName)
        AmplitudeAnalytics.trackEvent(this, "Onboarding Container Screen - Current Fragment", properties)

        AppUtil.hideKeyboard(this)
        // Set before the commit, so it already points to the new fragment even when the commit
        // fails below.
        currentFragment = onboardingFragment
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        if (shouldAnimate) {
            fragmentTransaction.setCustomAnimations(R.anim.fragment_in, R.anim.fragment_out)
        }
        fragmentTransaction.replace(R.id.fragment_container, onboardingFragment as Fragment)
        // A commit after the state is saved throws IllegalStateException; here it is caught, a
        // toast is shown and the old fragment stays on screen.
        try {
            fragmentTransaction.commit()
        } catch (ex: IllegalStateException) {
            Toast.makeText(this, "Unexpected error occurred. Please restart the app", Toast.LENGTH_LONG).show()
        }

    }

    /**
     * The selection goes to the view model's assets, and finish reads it from there for the
     * result.
     */
    fun setMemberPlan(memberPlan: MemberPlan) {
        viewModel.setSelectedPlan(memberPlan)
    }

    fun setMemberPlanV2(memberPlan: MemberPlanV2) {
        viewModel.setSelectedPlan(memberPlan)
    }

    fun setAllowance(allowance: ProductItem) {
        viewModel.setSelectedAllowance(allowance)
    }

    override fun onResume() {
        super.onResume()
        // Attaches again on every resume because onPause detaches; the first resume repeats the
        // attach made in onCreate.
        viewModel.onViewAttached(this)
    }

    override fun onPause() {
        super.onPause()
        viewModel.onViewDetached()
    }

    /**
     * Runs on every exit, including backing out of page 0. Each selection is added only when set,
     * and the page number is always added.
     */
    override fun finish() {
        val results = Intent()
        if (viewModel.onBoardingAssets.selectedPlan != null) {
            results.putExtra("plan", viewModel.onBoardingAssets.selectedPlan)
        }
        if (viewModel.onBoardingAssets.selectedPlanV2 != null) {
            results.putExtra("planV2", viewModel.onBoardingAssets.selectedPlanV2)
        }
        if (viewModel.onBoardingAssets.selectedAllowance != null) {
            results.putExtra("allowance", viewModel.onBoardingAssets.selectedAllowance)
        }
        results.putExtra("savedPageNumber", currentPageNumber)
        setResult(RESULT_OK, results)
        super.finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar up arrow, enabled in onCreate, uses the same back routing as the system back
        // key.
        if (id == android.R.id.home) {
            this.onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Back from any plan or allowance detail screen goes to the plan list, not to the previous
        // page.
        if (currentFragment is PlanDetailOnboardingFragment || currentFragment is PlanDetailV2Fragment || currentFragment is ProductDetailOnboardingFragment) {
            previousPlanDetailFragment()
        } else if (currentFragment is SpreedlyWebViewOnboardingFragment) {
            previousPaymentMethodFragment()
        } else {
            previousFragment()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // View model state and the page number share one bundle, which onCreate merges into the
        // intent and reads again when the activity is recreated.
        viewModel.saveState(outState)
        outState.putInt("savedPageNumber", currentPageNumber)

        super.onSaveInstanceState(outState)
    }

    /**
     * Lets the view model show or hide the loading overlay from the base activity.
     */
    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        if (refreshing) {
            showLoadingScreen(animation)
        } else {
            hideLoadingScreen(animation)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each added fragment receives every result, so each one has to check the request code
        // itself.
        val frags = supportFragmentManager.fragments
        for (frag in frags) {
            frag.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results are passed to every added fragment in the same way.
        val frags = supportFragmentManager.fragments
        for (frag in frags) {
            frag.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    companion object {
        val ON_BOARDING_ASSETS = "on_boarding_assets"
        val ON_BOARDING_PAGE_DATA = "on_boarding_page_data"
        val ON_BOARDING_STARTING_PAGE_NUMBER = "on_boarding_starting_page_number"
        val ON_BOARDING_CURRENT_PAGE_DATA = "on_boarding_current_page_data"

        val ACTIVE_ON_BOARDING = "active_on_boarding"

        /**
         * Builds the intent that onCreate passes to initState. The assets are optional, while the
         * page list and starting index are always added under the keys above.
         */
        fun getStartingIntent(context: Context, onBoardingAssets: OnBoardingAssets?, onBoardingPageData: ArrayList<OnBoardingPageData>, startingPageNumber: Int): Intent {
            val startingIntent = Intent(context, OnboardingContainerActivity::class.java)
            if (onBoardingAssets != null) {
                startingIntent.putExtra(ON_BOARDING_ASSETS, onBoardingAssets)
            }
            startingIntent.putExtra(ON_BOARDING_PAGE_DATA, onBoardingPageData)
            startingIntent.putExtra(ON_BOARDING_STARTING_PAGE_NUMBER, startingPageNumber)
            return startingIntent
        }
    }
}
