/*
 * Lists the plans for sale and lets the user open one in PlanDetailActivity. A
 * PlanSaleSelectionLifecycle.ViewModel drives the screen and calls back through the View methods
 * to show the list, the loading state or an error. onCreate injects the repositories, builds the
 * view model, attaches this view, loads state from the intent and requests the public plans.
 * onResume and onPause attach and detach the view, so callbacks target only a resumed screen. When
 * the detail screen returns OK with a plan, that plan is handed back as this activity's own result
 * and the screen closes.
 */
package prilatia.net.optixapp.plans

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import javax.inject.Inject

import kotlin.jvm.JvmStatic

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.Specialities
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.activities.plans.PlanDetailActivity
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.ApiErrorDialogButton
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.dpToPx
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.widgets.SpaceItemDecoration

class PlanSaleSelectionActivity : GenericActivity(), PlanSaleSelectionLifecycle.View
{

    // Built by hand in onCreate rather than injected.
    lateinit var viewModel: PlanSaleSelectionLifecycle.ViewModel

    @Inject
    lateinit var paymentRepository: PaymentRepository
    @Inject
    lateinit var userRepository: UserRepository
    @Inject
    lateinit var venueRepository: VenueRepository
    @Inject
    lateinit var plansRepository: PlansRepository

    lateinit var layoutManager: LinearLayoutManager

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_plan_sale_selection)

        // Injection has to come before the view model is built. Its constructor reads the lateinit
        // repositories, which throw if they are read before being assigned.
        getAppComponent().inject(this)

        val application = PrilatiaApplication.instance(this)

        viewModel = PlanSaleSelectionViewModel(
            application,
            venueRepository,
            plansRepository
        )
        // The view is attached before initState and the list request, so the view model already
        // holds this screen when it starts loading.
        viewModel.onViewAttached(this)
        viewModel.initState(intent)
        viewModel.getPublicPlanList()

        setupDefaultToolbar(getString(R.string.OnBoardingOverview_plan_title))
    }


    // Each call builds a new adapter over the given list and installs it with a fresh linear
    // layout manager and 32dp spacing between items.
    override fun showPlanList(planArrayList: ArrayList<MemberPlan>)
    {
        val adapter = PlanListAdapter(this, planArrayList)

        adapter.itemClickListener = object : PlanListAdapter.PlanItemClickListener
        {
            override fun onPlanClicked(memberPlan: MemberPlan)
            {
                AmplitudeAnalytics.trackEvent(
                    this@PlanSaleSelectionActivity,
                    "Plan Sale Selection - Plan Selected",
                    hashMapOf("planId" to memberPlan.planId.toString())
                )
                PlanDetailActivity.start(
                    this@PlanSaleSelectionActivity,
                    memberPlan,
                    viewModel.onBoardingAssets != null,
                    true
                )
            }
        }

        val planListView = findViewById<RecyclerView>(R.id.plans_list_view)
        planListView.layoutManager = LinearLayoutManager(this)
        planListView.adapter = adapter
        planListView.addItemDecoration(SpaceItemDecoration(dpToPx(this, 32f), 0))
        planListView.isNestedScrollingEnabled = false

    }

    override fun onResume()
    {
        super.onResume()

        viewModel.onViewAttached(this)
    }

    override fun onPause()
    {
        super.onPause()

        viewModel.onViewDetached()
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
        // The view model writes its state into the bundle before the framework saves its own.
        viewModel.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun showRefreshing(refreshing: Boolean, animation: Boolean)
    {
        if (refreshing)
            showLoadingScreen(animation)
        else
            hideLoadingScreen(animation)
    }

    override fun showError(code: Int, message: String, detail: String, extraInfo: HashMap<String, String>)
    {
        AmplitudeAnalytics.trackError(
            this,
            "Plan Sale Selection - Get plans failed",
            code,
            message,
            detail
        )

        // The dialog's only button finishes the activity, so a failed plan load always ends this
        // screen once the user dismisses the error.
        val button = ApiErrorDialogButton(getString(R.string.apiError_OK)) { close() }

        // The call creates the dialog helper for its side effect; no reference to it is kept.
        ApiErrorDialogUtil(
            this,
            code,
            message,
            detail,
            getString(R.string.OnBoardingPlan_fail),
            button,
            null,
            null,
            extraInfo
        )
    }


    fun close()
    {
        finish()
    }


    class PlanListAdapter(val context: Context, val planList: List<MemberPlan>) :
        RecyclerView.Adapter<PlanListAdapter.PlanItemHolder>()
    {
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        var itemClickListener: PlanItemClickListener? = null


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlanItemHolder
        {
            val view = inflater.inflate(R.layout.plan_sale_list_item, parent, false)

            return PlanItemHolder(view)
        }

        override fun onBindViewHolder(holder: PlanItemHolder, position: Int)
        {
            // Delegates with an empty payload list, so full binds and payload binds run the same
            // code and payloads are ignored.
            onBindViewHolder(holder, position, arrayListOf<Any>())
        }

        override fun onBindViewHolder(holder: PlanItemHolder, position: Int, payloads: MutableList<Any>)
        {

            val plan = planList[position]
            val venue = APIVenueService.venue
            // With no venue loaded, prices are formatted with an empty currency symbol.
            val currencySymbol = venue?.currencySymbol?: ""

            holder.planNameTextView.text = plan.planName

            // Holders are recycled, so the duration text and its visibility are reset first.
            // Otherwise a row could keep another plan's "/period" or stay hidden.
            holder.priceDurationTextView.text = ""
            holder.priceDurationTextView.visibility = View.VISIBLE
            val priceText = AppUtil.formatCurrency(currencySymbol, plan.price)

            // For example, a monthly plan priced 25 shows the formatted price plus "/" and
            // timePeriodShort(), while a one-off plan at 25 shows only the price. A price of 0 or
            // below takes the else branch.
            if(plan.price > 0.0F)
            {
                if (!plan.isYearlyPlan && !plan.isMonthlyPlan)
                {
                    holder.priceTextView.text = priceText
                }
                else
                {
                    holder.priceTextView.text = priceText
                    holder.priceDurationTextView.text = "/" + plan.timePeriodShort()
                }
            }
            else
            {
                // For free plans, when the payment-methods-disabled speciality is on, the period
                // text replaces "Free". The duration view is hidden in both cases.
                if (Specialities.with(context)
                        .isSpecialityEnabled("speciality.payment_methods_disabled")
                )
                    holder.priceTextView.text= plan.timePeriodPer()
                else
                    holder.priceTextView.text = "Free"

                holder.priceDurationTextView.visibility = View.GONE
            }

            holder.aboutTextView.text = plan.description

            // The click handler is replaced on every bind and captures this row's plan. If no
            // listener is set, the tap does nothing.
            holder.actionButton.setOnClickListener {
                itemClickListener?.onPlanClicked(plan)
            }
        }

        override fun getItemCount(): Int = planList.size

        /**
         * An empty parent type that PlanItemClickListener extends.
         */
        interface PlanActionListener

        interface PlanItemClickListener : PlanActionListener
        {
            fun onPlanClicked(memberPlan: MemberPlan)
        }

        /**
         * Looks up each row view once, when the holder is created, so binding does no findViewById
         * calls.
         */
        class PlanItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
        {
            val planNameTextView: TextView = itemView.findViewById(R.id.nameTextView)
            val priceTextView: TextView = itemView.findViewById(R.id.priceTextView)
            val priceDurationTextView: TextView = itemView.findViewById(R.id.priceDurationTextView)
            val aboutTextView: TextView = itemView.findViewById(R.id.aboutTextView)
            val actionButton: Button = itemView.findViewById(R.id.actionButton)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        // Result of the plan detail screen
        if (requestCode == 5761 && resultCode == Activity.RESULT_OK)
        {
            // Only request code 5761 with RESULT_OK gets here. If the result has no extras or no
            // "plan" entry, nothing is set and the screen stays open.
            var plan: MemberPlan? = null

            val bundle = data?.extras
            bundle?.let {
                plan = it.getParcelable("plan")
            }

            // The plan is passed back under the same "plan" key, so the caller reads it the way
            // this screen read it.
            plan?.let {
                val resultIntent = Intent()
                resultIntent.putExtra("plan", it)
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
        }

    }

    companion object
    {
        // Builds the same intent as start() but returns it, so the caller chooses how to launch
        // it. The assets extra is added only when it is non-null.
        @JvmStatic
        fun getStartingIntent(context: Context, onBoardingAssets: OnBoardingAssets?): Intent
        {
            val stateAssets = Intent(context, PlanSaleSelectionActivity::class.java)
            onBoardingAssets?.let { stateAssets.putExtra("on_boarding_assets", it) }

            return stateAssets
        }

        // Launches with startActivity, so the calling activity gets no result back.
        fun start(activity: Activity, onBoardingAssets: OnBoardingAssets?)
        {
            val intent = Intent(activity, PlanSaleSelectionActivity::class.java)
            onBoardingAssets?.let { intent.putExtra("on_boarding_assets", it) }
            activity.startActivity(intent)
        }
    }
}
