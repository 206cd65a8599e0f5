/*
 * Lists a member's version-2 plans under two tabs. Tab position 0 asks the view model for active
 * plans only, and the other tab asks with activeOnly false. Dependencies are injected in onCreate
 * before the view model is built from them. The view model is attached before the first request
 * and detached in onDestroy. Each answer replaces the list's adapter and shows or hides the
 * subscribe button; a row opens PlanDetailV2Activity and the button opens
 * PlanSaleSelectionV2Activity.
 */
package prilatia.net.optixapp.activities.plans

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.dataModels.MemberPlanV2
import prilatia.net.optixapp.plans.PlanSaleSelectionV2Activity
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.venue.VenueRepository

/**
 * The plans of the member's accounts (plan version 2), current or ended, one tab each; a plan
 * opens its details, and, when the organization offers plans, "Subscribe to a plan" their choice.
 */
class PlanListV2Activity : GenericActivity(), PlanListV2Lifecycle.View {

    /**
     * Filled by getAppComponent().inject(this) in onCreate; reading any of these four before then
     * throws UninitializedPropertyAccessException.
     */
    @Inject lateinit var venueRepository: VenueRepository
    @Inject lateinit var plansRepository: PlansRepository
    @Inject lateinit var teamRepository: TeamRepository
    @Inject lateinit var userRepository: UserRepository

    private lateinit var viewModel: PlanListV2Lifecycle.ViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var subscribeButton: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan_list_v2)
        // Must come before the view model is built, which reads all four injected repositories.
        getAppComponent().inject(this)
        setupDefaultToolbar(R.string.member_plans_title)
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        subscribeButton = findViewById(R.id.subscribeButton)
        subscribeButton.setOnClickListener {
            startActivity(PlanSaleSelectionV2Activity.getStartingIntent(this, null, null, false, ""))
        }
        viewModel = PlanListV2ViewModel(PrilatiaApplication.instance(this), venueRepository, plansRepository, teamRepository, userRepository)
        // Attached before the first getMemberPlans call so that its answer reaches this view.
        viewModel.onViewAttached(this)
        val tabs = findViewById<TabLayout>(R.id.tabLayout)
        // Tab order matters: onTabSelected treats position 0 as active only and any other position
        // as activeOnly false.
        tabs.addTab(tabs.newTab().setText(R.string.member_plans_active))
        tabs.addTab(tabs.newTab().setText(R.string.member_plans_ended))
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Only a switch to the other tab reloads; reselecting the current tab does nothing.
            override fun onTabSelected(tab: TabLayout.Tab) = viewModel.getMemberPlans(tab.position == 0)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // TabLayout selects the first tab it is given before the listener exists, so no selection
        // event fires for it; this call makes the first load instead.
        viewModel.getMemberPlans(true)
    }

    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        // The same animation flag goes to both showing and hiding the loading screen.
        if (refreshing) showLoadingScreen(animation) else hideLoadingScreen(animation)
    }

    /**
     * Each call swaps in a new adapter over the given list, so rows always match the latest
     * answer; an empty list gives no rows, while the button still follows publicPlanExists.
     */
    override fun showMemberPlans(plans: List<MemberPlanV2>, publicPlanExists: Boolean) {
        subscribeButton.visibility = if (publicPlanExists) View.VISIBLE else View.GONE
        recyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = plans.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.list_item_title_subtitle, parent, false)) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                // Indexing is in range because getItemCount reports plans.size.
                val plan = plans[position]
                holder.itemView.findViewById<TextView>(R.id.titleTextView).text = plan.name
                // The listener is set again at each bind, so a recycled row opens the plan it now
                // shows and not the one it showed before.
                holder.itemView.setOnClickListener {
                    startActivity(PlanDetailV2Activity.getStartingIntent(this@PlanListV2Activity, plan, false, false, null))
                }
            }
        }
    }

    override fun showError(code: Int, message: String, detail: String) {
        ApiErrorDialogUtil(this, code, message, detail)
    }

    companion object {
        @JvmStatic
        fun getStartingIntent(context: Context): Intent = Intent(context, PlanListV2Activity::class.java)
    }
}
