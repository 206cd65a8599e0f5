package prilatia.net.optixapp.activities.plans

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.onboarding.onBoardingPayment.PlanPaymentConfirmationActivity
import prilatia.net.optixapp.utilities.AppUtil

/**
 * A plan of plan version 1: its name, price and description and, when it is offered for sale
 * (buyPlan), "sign up": during onboarding the plan is handed back to be bought with the rest;
 * otherwise its purchase is confirmed, which subscribes the member. Closes with RESULT_OK and the
 * plan once chosen.
 */
class PlanDetailActivity : GenericActivity() {

    private lateinit var plan: MemberPlan

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan_detail)
        setupDefaultToolbar(R.string.plan_detail_title)
        plan = intent.getParcelableExtra(MEMBER_PLAN)!!
        findViewById<TextView>(R.id.titleTextView).text = plan.planName
        val price = AppUtil.formatCurrency(APIVenueService.venue?.currencySymbol ?: "", plan.price)
        findViewById<TextView>(R.id.priceTextView).text = if (plan.isMonthlyPlan || plan.isYearlyPlan) "$price/${plan.timePeriodShort()}" else price
        findViewById<TextView>(R.id.descriptionTextView).text = plan.description
        val signUpButton = findViewById<View>(R.id.signUpButton)
        signUpButton.visibility = if (intent.getBooleanExtra(BUY_PLAN, false)) View.VISIBLE else View.GONE
        signUpButton.setOnClickListener {
            if (intent.getBooleanExtra(ON_BOARDING, false)) signedUp()
            else startActivityForResult(Intent(this, PlanPaymentConfirmationActivity::class.java).putExtra("selected_plan", plan), CONFIRM)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CONFIRM && resultCode == RESULT_OK) signedUp()
    }

    private fun signedUp() {
        setResult(RESULT_OK, Intent().putExtra("plan", plan))
        finish()
    }

    companion object {
        private const val MEMBER_PLAN = "memberPlan"
        private const val ON_BOARDING = "onBoarding"
        private const val BUY_PLAN = "buyPlan"
        private const val CONFIRM = 5762

        /** Opens the plan; its caller gets the chosen plan back under request code 5761. */
        @JvmStatic
        fun start(activity: Activity, memberPlan: MemberPlan, onBoarding: Boolean, buyPlan: Boolean) {
            activity.startActivityForResult(Intent(activity, PlanDetailActivity::class.java)
                    .putExtra(MEMBER_PLAN, memberPlan)
                    .putExtra(ON_BOARDING, onBoarding)
                    .putExtra(BUY_PLAN, buyPlan), 5761)
        }
    }
}
