/*
 * Lists the allowances passed in, with an extra row after them for the personal invoice, and
 * returns the tapped one as the activity result. Callers open it through start and read the answer
 * with getSelectedPlan.
 */
package prilatia.net.optixapp.bookings.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.dataModels.Allowance

/** Picks how a booking is paid: one of the allowances it can use, or the member's invoice. */
class PlanSelectionActivity : GenericActivity() {

    companion object {
        private const val SELECTED_PLAN = "selected_plan"
        private const val AVAILABLE_PLANS = "available_plans"

        @JvmStatic
        fun start(activity: Activity, requestCode: Int, selectedPlan: Allowance?, availablePlans: List<Allowance>) {
            activity.startActivityForResult(Intent(activity, PlanSelectionActivity::class.java)
                    .putExtra(SELECTED_PLAN, selectedPlan).putParcelableArrayListExtra(AVAILABLE_PLANS, ArrayList(availablePlans)), requestCode)
        }

        /** The picked allowance; none for the invoice. */
        @JvmStatic
        fun getSelectedPlan(data: Intent?): Allowance? = data?.getParcelableExtra(SELECTED_PLAN)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requireVenueInfo = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_resource_type_list)
        setupDefaultToolbar(R.string.plan_selection_title)
        findViewById<View>(R.id.progressBar).visibility = View.GONE
        // A missing list leaves only the invoice row.
        val plans = intent.getParcelableArrayListExtra<Allowance>(AVAILABLE_PLANS).orEmpty()
        val listView = findViewById<ListView>(R.id.listView)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
                plans.map { getString(R.string.planSelection_plan_pay_with_title, it.name) } + getString(R.string.planSelection_add_to_personal_invoice))
        listView.setOnItemClickListener { _, _, position, _ ->
            setResult(Activity.RESULT_OK, Intent().putExtra(SELECTED_PLAN, plans.getOrNull(position)))
            finish()
        }
    }
}
