/*
 * Injects four repositories and hands them, with the intent, to a PlanViewModel that calls back
 * through PlanLifecycle.View. The view model is attached and asked for the member's plans on every
 * onResume and detached on every onPause. The list is therefore reloaded each time the screen
 * comes back to the front. showMemberPlans puts a new MemberPlansAdapter in the RecyclerView each
 * time, built from the plan map, the public-plan flag and adminTeamList.
 */
package prilatia.net.optixapp.activities.plans

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import javax.inject.Inject
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.adapters.MemberPlansAdapter
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.plans.PlanSaleSelectionActivity
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.venue.VenueRepository

/** The member's plans (plan version 1): personal ones and their teams', with what each gives. */
class PlanActivity : GenericActivity(), PlanLifecycle.View {

    @Inject lateinit var venueRepository: VenueRepository
    @Inject lateinit var userRepository: UserRepository
    @Inject lateinit var plansRepository: PlansRepository
    @Inject lateinit var teamRepository: TeamRepository

    private lateinit var viewModel: PlanLifecycle.ViewModel
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plans)
        // Must run before the view model is built, because it reads the lateinit repositories.
        getAppComponent().inject(this)
        setupDefaultToolbar(R.string.member_plans_title)
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        viewModel = PlanViewModel(intent, venueRepository, userRepository, plansRepository, teamRepository)
    }

    override fun onResume() {
        super.onResume()
        viewModel.onViewAttached(this)
        // Asked only after attaching, so that the results reach this view.
        viewModel.getMemberPlans()
    }

    override fun onPause() {
        super.onPause()
        viewModel.onViewDetached()
    }

    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        // The animation flag is passed unchanged to whichever loading-screen call is made.
        if (refreshing) showLoadingScreen(animation) else hideLoadingScreen(animation)
    }

    /** A plan opens its detail. */
    override fun showMemberPlans(plans: HashMap<String, List<MemberPlan>>, publicPlanExists: Boolean, adminTeamList: List<Organization>) {
        val adapter = MemberPlansAdapter(this, plans, publicPlanExists, adminTeamList)
        adapter.itemClickListener = object : MemberPlansAdapter.PlanItemClickListener {
            override fun onPlanClicked(memberPlan: MemberPlan) {
                // Passes false for onBoarding and false for buyPlan, so the detail opens without
                // its sign-up button.
                PlanDetailActivity.start(this@PlanActivity, memberPlan, false, false)
            }

            override fun onSaleClicked() {
                startActivity(PlanSaleSelectionActivity.getStartingIntent(this@PlanActivity, null))
            }
        }
        recyclerView.adapter = adapter
    }

    override fun showError(code: Int, message: String, detail: String) {
        // Joins message and detail with one space into a single long toast.
        Toast.makeText(this, "$message $detail", Toast.LENGTH_LONG).show()
    }

    companion object {
        @JvmStatic
        fun getStartingIntent(context: Context): Intent = Intent(context, PlanActivity::class.java)
    }
}
