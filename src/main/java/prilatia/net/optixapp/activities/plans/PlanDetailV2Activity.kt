/*
 * Builds a PlanDetailV2ViewModel from the intent extras and the injected repositories, and answers
 * it through PlanDetailV2Lifecycle.View callbacks. onCreate attaches the view model and starts
 * loading the venue locations, plus the billing account only when the plan is for sale. Sign-up
 * asks the view model for the plan's price. The screen closes with the plan either when
 * showRefreshing arrives with refreshing false and addBackground true, or when the payment
 * confirmation returns RESULT_OK. The view model stays attached until onDestroy.
 */
package prilatia.net.optixapp.activities.plans

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.dataModels.MemberPlanV2
import prilatia.net.optixapp.onboarding.onBoardingPayment.PlanV2PaymentConfirmationActivity
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/**
 * A plan template: its name, the location's host and, when it is offered for sale (continueFlow),
 * the account it is billed to and "sign up". A plan with nothing to pay is signed up at once;
 * otherwise the purchase is confirmed first. Closes with RESULT_OK and the plan once signed up.
 */
class PlanDetailV2Activity : GenericActivity(), PlanDetailV2Lifecycle.View {

    @Inject
    lateinit var venueRepository: VenueRepository
    @Inject
    lateinit var userRepository: UserRepository
    @Inject
    lateinit var plansRepository: PlansRepository

    private lateinit var viewModel: PlanDetailV2Lifecycle.ViewModel
    private lateinit var hostTextView: TextView
    private lateinit var accountTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the view model is built, because the view model reads the lateinit
        // repositories.
        appComponent.inject(this)
        setContentView(R.layout.activity_plan_detail_v2)
        setupDefaultToolbar(R.string.plan_detail_title)
        viewModel = PlanDetailV2ViewModel(PrilatiaApplication.instance(this), intent.extras, venueRepository, userRepository, plansRepository)
        findViewById<TextView>(R.id.titleTextView).text = viewModel.memberPlan.name
        hostTextView = findViewById(R.id.hostTextView)
        accountTextView = findViewById(R.id.accountTextView)
        val signUpButton = findViewById<View>(R.id.signUpButton)
        signUpButton.visibility = if (viewModel.buyPlan) View.VISIBLE else View.GONE
        // The listener is set even while the button is hidden; only a visible button can be
        // tapped.
        signUpButton.setOnClickListener { viewModel.getPlanPrice(viewModel.memberPlan) }
        // Attached before the loads start, so that their callbacks find this view.
        viewModel.onViewAttached(this)
        viewModel.getVenueLocations()
        if (viewModel.buyPlan) viewModel.loadAccount()
    }

    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    /**
     * Carries two meanings. With refreshing true the loader is shown, using addBackground as the
     * loader's flag. With refreshing false the loader is hidden, and addBackground true also signs
     * up and closes. E.g. (false, false) only hides the loader, while (false, true) finishes with
     * RESULT_OK.
     */
    override fun showRefreshing(refreshing: Boolean, addBackground: Boolean) {
        if (refreshing) {
            showLoadingScreen(addBackground)
            return
        }
        hideLoadingScreen(false)
        if (addBackground) signedUp()
    }

    override fun buildHostDetailLayout(location: VenueLocation, host: VenueLocation.Host?) {
        // With no host, the host line keeps the text from its layout.
        if (host == null) return
        hostTextView.text = getString(R.string.plan_detail_host, AppUtil.formatUserName(host.name, host.surname), location.name)
    }

    override fun openUsableUser() {
        hideLoadingScreen(false)
        // The loader is hidden either way; without a selected contract the account line keeps its
        // layout text.
        viewModel.selectedContract?.let { accountTextView.text = getString(R.string.plan_detail_account, it.account.name) }
    }

    override fun showPlanPaymentConfirmation(memberPlan: MemberPlanV2) {
        // The answer comes back in onActivityResult under CONFIRM.
        startActivityForResult(Intent(this, PlanV2PaymentConfirmationActivity::class.java).putExtra("selected_plan", memberPlan), CONFIRM)
    }

    override fun showError(code: Int, message: String, detail: String) {
        ApiErrorDialogUtil(this, code, message, detail)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CONFIRM && resultCode == RESULT_OK) signedUp()
    }

    private fun signedUp() {
        // The caller receives the plan under the "plan" extra.
        setResult(RESULT_OK, Intent().putExtra("plan", viewModel.memberPlan))
        finish()
    }

    companion object {
        /**
         * Same value as PlanDetailActivity's CONFIRM; each screen matches it only against results
         * of its own startActivityForResult calls.
         */
        private const val CONFIRM = 5762

        /** continueFlow offers the plan for sale; selectedUserId is not read by this screen. */
        @JvmStatic
        fun getStartingIntent(context: Context, plan: MemberPlanV2, onBoarding: Boolean, continueFlow: Boolean, selectedUserId: String?): Intent =
                Intent(context, PlanDetailV2Activity::class.java)
                        .putExtra("memberPlan", plan)
                        .putExtra("onBoarding", onBoarding)
                        .putExtra("buyPlan", continueFlow)
    }
}
