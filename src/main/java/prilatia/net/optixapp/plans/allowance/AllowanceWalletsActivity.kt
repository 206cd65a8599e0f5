/*
 * onCreate fills the injected repositories, builds AllowanceWalletsViewModel from the intent and
 * those repositories, and attaches itself right away. It detaches only in onDestroy. The view
 * model answers in three ways: updateDisplay swaps in a new adapter built from the wallets and a
 * sale-row flag, showRefreshing toggles the loading screen, and showError shows a toast.
 */
package prilatia.net.optixapp.plans.allowance

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import javax.inject.Inject
import prilatia.net.optixapp.AccountWalletsQuery
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.fragment.ProductPassesCollectionFragment
import prilatia.net.optixapp.plans.PlanSaleSelectionV2Activity
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.venue.VenueRepository

/** The allowance balances of the member's and their teams' wallets, with a way to get more. */
class AllowanceWalletsActivity : GenericActivity(), AllowanceWalletsLifecycle.View {

    @Inject lateinit var venueRepository: VenueRepository
    @Inject lateinit var plansRepository: PlansRepository
    @Inject lateinit var app: PrilatiaApplication

    private lateinit var viewModel: AllowanceWalletsLifecycle.ViewModel
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_allowance_wallets)
        // Injection must come before the view model is built below, because reading an unset
        // lateinit repository throws UninitializedPropertyAccessException.
        getAppComponent().inject(this)
        setupDefaultToolbar(R.string.allowance_wallets_title)
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        viewModel = AllowanceWalletsViewModel(intent, venueRepository, plansRepository)
        // The view stays attached from creation to destruction, including while the screen is in
        // the background.
        viewModel.onViewAttached(this)
    }

    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    /** The sale row shows when passes or plans are on sale; it opens them both. */
    override fun updateDisplay(allowanceWallets: List<AccountWalletsQuery.AccountWallet>, passesCollection: ProductPassesCollectionFragment?, havePlanTemplates: Boolean) {
        // The sale row shows when there is a passes collection or there are plan templates. For
        // example, a null collection with havePlanTemplates true still shows the row.
        val adapter = AllowanceWalletsAdapter(this, allowanceWallets, passesCollection != null || havePlanTemplates)
        adapter.itemClickListener = object : AllowanceWalletsAdapter.AllowanceItemClickListener {
            override fun onSaleClicked() {
                startActivity(PlanSaleSelectionV2Activity.getStartingIntent(this@AllowanceWalletsActivity, null, null, true))
            }
        }
        // Each update replaces the whole adapter instead of changing the existing one.
        recyclerView.adapter = adapter
    }

    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        if (refreshing) showLoadingScreen(animation) else hideLoadingScreen(animation)
    }

    override fun showError(code: Int, message: String, detail: String) {
        // The message and detail are joined with a space, and the code is not shown.
        Toast.makeText(this, "$message $detail", Toast.LENGTH_LONG).show()
    }

    companion object {
        @JvmStatic
        fun getStartingIntent(context: Context): Intent = Intent(context, AllowanceWalletsActivity::class.java)
    }
}
