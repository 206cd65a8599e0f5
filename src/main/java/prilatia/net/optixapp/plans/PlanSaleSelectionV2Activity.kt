/*
 * Lists plans for sale, and optionally passes (allowances) beside them, lets the user re-sort the
 * plans and filter sections with chips, and sends taps on to a plan detail or pass purchase
 * screen. onCreate builds the view model and asks it for either the plan list or the plan-and-pass
 * list, depending on the "showPasses" extra. The view model answers through showPlanList or
 * showAllowancePlanList, which store the lists and build a fresh adapter. Picking an order
 * re-renders the stored lists without fetching again. A plan picked on the detail screen comes
 * back through onActivityResult and is handed to this activity's caller.
 */
package prilatia.net.optixapp.plans

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import javax.inject.Inject
import kotlin.jvm.JvmStatic
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.activities.plans.PlanDetailV2Activity
import prilatia.net.optixapp.dataModels.MemberPlanV2
import prilatia.net.optixapp.fragments.HorizontalChipsBar.HorizontalChipsBarFragment
import prilatia.net.optixapp.onboarding.Adapter.OnboardingAllowancePlanAdapter
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.products.model.ProductItem
import prilatia.net.optixapp.products.ui.ProductBuyActivity
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.ApiErrorDialogButton
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.dpToPx
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.widgets.SpaceItemDecoration

class PlanSaleSelectionV2Activity : GenericActivity(), PlanSaleSelectionV2Lifecycle.View, PlanOrderSortFragment.PlanOrderFragmentListener, HorizontalChipsBarFragment.HorizontalChipsBarFragmentListener  {

    /**
     * Re-renders from the stored lists rather than fetching again. A non-null allowances field
     * means the combined list was last shown, so that layout is rebuilt; otherwise the plans-only
     * list is rebuilt.
     */
    override fun planOrderFragmentOnDoneButtonPressed(selectedOrder: PlanOrderType) {
        order = selectedOrder
        allowances?.let { showAllowancePlanList(it, plans) } ?: showPlanList(plans)
    }

    /**
     * Order applied to plans on each render; SUGGESTED leaves them as the server sent them.
     */
    var order : PlanOrderType = PlanOrderType.SUGGESTED

    // The lists last shown, in the server's order; passes are null when only plans are listed.
    private var plans: List<MemberPlanV2> = listOf()
    private var allowances: List<ProductItem>? = null

    private lateinit var horizontalChipsBarContainer: RelativeLayout
    private lateinit var horizontalChipsBarBgContainer: RelativeLayout
    private lateinit var horizontalChipsBarFragment: HorizontalChipsBarFragment

    companion object {
        /**
         * Each extra is optional for the caller. The account id is put only when non-null and
         * non-empty, and onboarding assets only when non-null. "showPasses" is always put, and the
         * load-class value is put even when null.
         */
        @JvmStatic fun getStartingIntent(     
            context: Context, 
            onBoardingAssets: OnBoardingAssets?,
            selectedAccountId: String?,
            showPasses: Boolean = false,
            loadClassWhenFlowCompleted:String? = null
        ): Intent {
            val intent = Intent(
                context,
                PlanSaleSelectionV2Activity::class.java)
            if (onBoardingAssets != null) {
               intent.putExtra("on_boarding_assets", onBoardingAssets);
            }
            if (selectedAccountId != null && selectedAccountId.length > 0) {
               intent.putExtra("selectedAccountId", selectedAccountId);
            }
            intent.putExtra("showPasses", showPasses);
            intent.putExtra("load_class_when_flow_completed", loadClassWhenFlowCompleted)
            return intent
        }
    }

    /**
     * stringValue is the label shown for each order. getTypesString lists the labels in
     * declaration order, so index i there matches getType(i).
     */
    enum class  PlanOrderType(val stringValue: String) {
        SUGGESTED("Suggested"),        
        ALLOWANCE_CYCLE("Allowance"),
        BILLING_CYCLE("Billing"),
        PRICE_LOW_TO_HIGH("Price low to high"),
        PRICE_HIGH_TO_LOW("Price high to low"),
        ALPHABETICALLY("Alphabetically");

        fun getName() : String {
            return stringValue
        }

        fun getTypesString() : Array<String> {
            return arrayOf(SUGGESTED.stringValue, ALLOWANCE_CYCLE.stringValue, BILLING_CYCLE.stringValue, PRICE_LOW_TO_HIGH.stringValue,PRICE_HIGH_TO_LOW.stringValue, ALPHABETICALLY.stringValue)
        }

        /**
         * Maps a picked index back to an order, e.g. 3 gives PRICE_LOW_TO_HIGH. Any index outside
         * 0 to 5, such as 9 or -1, falls back to SUGGESTED.
         */
        fun getType(value : Int) : PlanOrderType {
            return when (value) {
                0 -> SUGGESTED                
                1 -> ALLOWANCE_CYCLE
                2 -> BILLING_CYCLE
                3 -> PRICE_LOW_TO_HIGH
                4 -> PRICE_HIGH_TO_LOW
                5 -> ALPHABETICALLY
                else -> return SUGGESTED
            }
        }

        /** The plans in this order; SUGGESTED keeps the server's. */
        fun sorted(plans: List<MemberPlanV2>): List<MemberPlanV2> = when (this) {
            SUGGESTED -> plans
            // A plan template names no allowance cycle of its own, so its billing cycle orders it.
            ALLOWANCE_CYCLE, BILLING_CYCLE -> plans.sortedBy { listOf("DAILY", "WEEKLY", "MONTHLY", "YEARLY").indexOf(it.price_frequency) }
            PRICE_LOW_TO_HIGH -> plans.sortedBy { it.price }
            PRICE_HIGH_TO_LOW -> plans.sortedByDescending { it.price }
            // String comparison is case-sensitive, so "Zeta" sorts before "alpha".
            ALPHABETICALLY -> plans.sortedBy { it.name }
        }
    }
    

    /**
     * Filled by the inject call in onCreate, which must run before any of these is read.
     */
    @Inject lateinit var venueRepository: VenueRepository
    @Inject lateinit var plansRepository: PlansRepository
    @Inject lateinit var productsRepository: ProductsRepository
    @Inject lateinit var userRepository: UserRepository
    @Inject lateinit var paymentRepository : PaymentRepository

    lateinit var recyclerView : RecyclerView
    lateinit var layoutManager : LinearLayoutManager

    /**
     * Chip data for the combined list. A chip's position here is the position
     * horizontalChipsBarValueChanged receives, and the chip's id is the filter key sent to the
     * adapter.
     */
    val sectionChips = ArrayList<HorizontalChipsBarFragment.ChipItemData>()

    lateinit var viewModel : PlanSaleSelectionV2Lifecycle.ViewModel

    // region Lifecycle overrides
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan_sale_selection_v2)
        getAppComponent().inject(this)
        
        // Init view model
        viewModel = PlanSaleSelectionV2ViewModel(PrilatiaApplication.instance(this), venueRepository, plansRepository, productsRepository) 
        // Attached before initState and the fetch below, so the view model has a view to call
        // back. onResume attaches again and onPause detaches.
        viewModel.onViewAttached(this)
        viewModel.initState(intent)

        val bundle = this.intent.extras
        // Passes are listed only when the extra is present and true. A missing extras bundle means
        // plans only.
        if (bundle != null && bundle.getBoolean("showPasses", false)) {
            viewModel.getPublicPlanAndAllowanceList();
            setupDefaultToolbar("Get allowance")
        } else {
            viewModel.getPublicPlanList();
            setupDefaultToolbar("Select a plan")
        }

        // Connect all of the views to our member variables.
        recyclerView = findViewById<RecyclerView>(R.id.plans_list_view)
        // Rows are spaced 32dp apart, converted to pixels for this device. Added once, as the
        // lists are shown again in each order picked.
        recyclerView.addItemDecoration(SpaceItemDecoration(dpToPx(this, 32F), 0))
        // The sort sheet opens on the current order, and the choice returns through
        // planOrderFragmentOnDoneButtonPressed.
        findViewById<View>(R.id.sortButton).setOnClickListener {
            PlanOrderSortFragment.newInstance(order, this).show(supportFragmentManager, "planOrder")
        }

        val inflater = LayoutInflater.from(this)
        // Inflated with no parent, so these containers are not attached to the activity's layout.
        // Only the background container is used, handed to the combined-list adapter.
        val chipContainerRoot = inflater.inflate(R.layout.chip_container, null)
        horizontalChipsBarContainer = chipContainerRoot.findViewById<RelativeLayout>(R.id.horizontalChipsBarContainer)
        horizontalChipsBarBgContainer = chipContainerRoot.findViewById<RelativeLayout>(R.id.horizontalChipsBarBgContainer)

        // The chips fragment comes from the activity's layout. Setting this activity as its
        // listener routes chip taps to horizontalChipsBarValueChanged.
        horizontalChipsBarFragment = supportFragmentManager.findFragmentById(R.id.horizontalChipsBarFragment) as HorizontalChipsBarFragment    
        horizontalChipsBarFragment.setListener(this)    
    }    
    // endregion

    // region Lifecycle callbacks
    override fun showPlanList(plans: List<MemberPlanV2>) {
        // Stored unsorted, so each later re-sort starts from the server's order.
        this.plans = plans
        var items = ArrayList<OnboardingAllowancePlanAdapter.CellItem>()
        if (!plans.isEmpty()) {
            for (plan in order.sorted(plans)) {
                items.add(OnboardingAllowancePlanAdapter.CellPlanItem(plan));

            }
        }

        // A new adapter is built on every call, with no chips container, because this list has no
        // chip row.
        val adapter = OnboardingAllowancePlanAdapter(this, items , null, object : OnboardingAllowancePlanAdapter.AllowancePlanAdapterActionListener {
            override fun onPlanClicked(plan: MemberPlanV2) {
                planClicked(plan)
            }

            override fun onAllowanceClicked(allowance:ProductItem) {
                allowanceClicked(allowance)
            }
        })        

        recyclerView.setLayoutManager(LinearLayoutManager(this))
        recyclerView.setAdapter(adapter)        
        recyclerView.setNestedScrollingEnabled(false)        
    }

    private fun allowanceClicked(allowance: ProductItem) {
        val bundle = this.intent.extras        
        // Falls back to an empty account id when the extra was never put.
        val accountId = if (bundle != null && bundle.containsKey("selectedAccountId")) bundle.getString("selectedAccountId", "") ?: "" else ""
        allowance.setSelectedAccountId(accountId)

        val bundleLoadClass = this.intent.extras
        val loadClassWhenFlowCompleted = if (bundleLoadClass == null) null else bundleLoadClass.getString("load_class_when_flow_completed")

        // Started without a result request, so a pass bought there does not report back here.
        this.startActivity(ProductBuyActivity.getStartingIntent(
            this, 
            allowance, 
            loadClassWhenFlowCompleted, 
            viewModel.getOnBoardingAssets(), 
            isOnBoarding = false,
            isSinglePayment = false))
    }

    private fun planClicked(plan: MemberPlanV2) {
        val map: MutableMap<String, String> = HashMap()
        // The event records the plan template id.
        map.put("planId", plan.getPlan_template_id())
        AmplitudeAnalytics.trackEvent(this, "Plan Sale Selection - Plan Selected", map)           
        val bundle = this.intent.extras
        val accountId = if (bundle != null && bundle.containsKey("selectedAccountId")) bundle.getString("selectedAccountId", "") ?: "" else ""
        plan.setSelectedAccountId(accountId)

        val bundleLoadClass = this.intent.extras
        val loadClassWhenFlowCompleted = if (bundleLoadClass == null) null else bundleLoadClass.getString("load_class_when_flow_completed")
        
        // The onboarding flag is true only when the view model holds onboarding assets. Request
        // code 5761 is the one onActivityResult matches.
        this.startActivityForResult(PlanDetailV2Activity.getStartingIntent(this, plan, (viewModel.getOnBoardingAssets() != null), true, loadClassWhenFlowCompleted), 5761)
    }

    override fun showAllowancePlanList(allowances: List<ProductItem>, plans: List<MemberPlanV2>) {
        this.allowances = allowances
        this.plans = plans
        var items = ArrayList<OnboardingAllowancePlanAdapter.CellItem>()
        // Chips are rebuilt on each render so a re-sort does not add duplicates.
        sectionChips.clear()
                       
        // The header depends on which lists have items. When both do, a description row and a chip
        // row appear with "All" selected. When one does, it gets a title row. When neither does,
        // no rows are added and the list is empty.
        if (!allowances.isEmpty() && !plans.isEmpty()) { 
            sectionChips.add(HorizontalChipsBarFragment.ChipItemData("All", "All", true))        
            sectionChips.add(HorizontalChipsBarFragment.ChipItemData("Plans", "Plans", false))   
            sectionChips.add(HorizontalChipsBarFragment.ChipItemData("Passes", "Passes", false))   
            horizontalChipsBarFragment.setData(sectionChips)
            val subTitle = getString(R.string.OnBoardingAllowancePlan_subTitle)
            items.add(OnboardingAllowancePlanAdapter.CellCollectionDescriptionItem(subTitle));       
            items.add(OnboardingAllowancePlanAdapter.CellChipsItem())                               
        } else if (!allowances.isEmpty()) {
            val title = getString(R.string.OnBoardingAllowancePlan_title_only_allowance);
            items.add(OnboardingAllowancePlanAdapter.CellCollectionTitleItem(title));
        } else if (!plans.isEmpty()) {
            val title = getString(R.string.OnBoardingAllowancePlan_title_only_plan);
            items.add(OnboardingAllowancePlanAdapter.CellCollectionTitleItem(title));
        }

        // Plans come before passes, and only the plans follow the picked order. For example, 3
        // plans and 2 passes give description, chips, plan title, 3 plans, pass title and 2
        // passes: 9 rows.
        if (!plans.isEmpty()) {
            val title = getString(R.string.OnBoardingAllowancePlan_plan_title);
            items.add(OnboardingAllowancePlanAdapter.CellSectionPlanTitleItem(title));
            for (plan in order.sorted(plans)) {
                items.add(OnboardingAllowancePlanAdapter.CellPlanItem(plan));
            }
        }

        
        if (!allowances.isEmpty()) {
            val title = getString(R.string.OnBoardingAllowancePlan_allowance_title);
            items.add(OnboardingAllowancePlanAdapter.CellSectionAllowanceTitleItem(title));    
            // Passes always stay in the server's order.
            for (allowance in allowances) {
                items.add(OnboardingAllowancePlanAdapter.CellAllowanceItem(allowance));
            }        
        }
     
        // Receives the chips background container, unlike the plans-only adapter.
        var adapter = OnboardingAllowancePlanAdapter(this, items,horizontalChipsBarBgContainer , object : OnboardingAllowancePlanAdapter.AllowancePlanAdapterActionListener {
            override fun onPlanClicked(plan: MemberPlanV2) {
                planClicked(plan)
            }

            override fun onAllowanceClicked(allowance:ProductItem) {
                allowanceClicked(allowance)
            }
        })
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        recyclerView.setAdapter(adapter)        
        recyclerView.setNestedScrollingEnabled(false)                       
    }
    
    override fun onResume() {
        super.onResume()
        viewModel.onViewAttached(this)
    }

    override fun onPause() {
        super.onPause()
        viewModel.onViewDetached()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The view model's state goes into the bundle before super saves the rest.
        viewModel.saveState(outState)
        super.onSaveInstanceState(outState)
    }
    
    // endregion

    // Lifecycle callbacks

    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        // The loading screen follows the view model's refreshing flag, and the animation flag
        // passes through to it.
        if (refreshing) {
            showLoadingScreen(animation)
        } else {
            hideLoadingScreen(animation)
        }
    }

    /**
     * The failure is tracked, then a dialog is shown whose OK button closes this screen, so a
     * failed load leaves it.
     */
    override fun showError(code: Int, message: String, detail: String, extraInfo: HashMap<String, String>) {
        AmplitudeAnalytics.trackError(this, "Plan Sale Selection - Get plans failed", code, message, detail);
        val okButton = ApiErrorDialogButton(getString(R.string.apiError_OK), {
            close()
        })
        ApiErrorDialogUtil(this, code, message, detail, getString(R.string.OnBoardingPlan_fail), okButton, null, null, extraInfo)       
    }

    fun close() {
        this.finish()        
    }

    override fun horizontalChipsBarValueChanged(position: Int, selected: Boolean) {
        // A position at or past the chip count is ignored, which also covers the plans-only list
        // where no chips exist.
        if (position < sectionChips.size) {
            // The tapped chip is marked selected whatever the selected flag says.
            horizontalChipsBarFragment.setSelected(true, position, true, true)
            // The adapter set by the show methods is always an OnboardingAllowancePlanAdapter.
            // Filtering by the chip id ("All", "Plans" or "Passes") changes which rows it shows.
            val adapter = recyclerView.getAdapter() as OnboardingAllowancePlanAdapter
            adapter.filter(sectionChips[position].getId())
        }        
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result from the plan detail screen counts. Any other result keeps this
        // screen open.
        if (requestCode == 5761 && resultCode == Activity.RESULT_OK) {    
        
            val bundle = data?.extras
            val plan = bundle?.getParcelable<MemberPlanV2>("plan")           
            // The chosen plan is passed back to this activity's caller, and the screen closes.
            // Without a plan in the result, nothing happens.
            if (plan != null) {
                val i = Intent()
                i.putExtra("plan", plan)
                setResult(Activity.RESULT_OK, i);                
                finish();    
            }           
        }
    }
}
