/*
 * Shows one tab of passes as a list of ProductSale items, either active or expired, depending on
 * the "mode" argument. onCreate injects the application and repositories and builds a
 * MyPassesViewModel. onResume attaches this fragment to the view model and asks for data, and
 * onPause detaches it. The view model answers through updateDisplay, showRefreshing and showError.
 * Each updateDisplay builds a new adapter and switches the full-size empty message on or off.
 */
package prilatia.net.optixapp.plans.passes

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import javax.inject.Inject
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.fragment.ProductPassesCollectionFragment
import prilatia.net.optixapp.fragments.FullsizeMessageFragment
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.products.model.ProductSale
import prilatia.net.optixapp.products.ui.ProductsPurchaseDetailActivity
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.widgets.SpaceItemDecoration
import prilatia.net.optixapp.widgets.WarningMessageLayout

/**
 * Acts as the View half of MyPassesLifeCycle, so it must stay attached to the view model while
 * results can arrive.
 */
class MyPassesFragment : Fragment(), MyPassesLifeCycle.View {

    @Inject
    lateinit var app: PrilatiaApplication

    @Inject
    lateinit var productsRepository: ProductsRepository

    @Inject
    lateinit var venueRepository: VenueRepository

    /**
     * Assigned in onCreate, so nothing may touch it earlier.
     */
    private lateinit var viewModel: MyPassesLifeCycle.ViewModel
    private lateinit var recyclerView: RecyclerView
    /**
     * Stays null until onCreateView runs, and showRefreshing does nothing while it is null.
     */
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Looked up among child fragments by id. When it is absent, every message call is skipped
     * through the safe calls.
     */
    private var fullsizeMessage: FullsizeMessageFragment? = null

    /** confirms if passes are loading */
    var loading = false

    /** Current page number, starts at 1 */
    var currentPage = 1

    /** mode for what passes should be shown, kept in the arguments (Active without them) */
    private val mode get() = arguments?.getSerializable("mode") as? MyPassesMode ?: MyPassesMode.Active

    enum class MyPassesMode {
        Active,
        Expired
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_my_passes_list, container, false)

        // list view
        recyclerView = v.findViewById(R.id.listView)
        // Spaces the rows 24 dp apart, converted to pixels for the decoration.
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.addItemDecoration(SpaceItemDecoration(AppUtil.dpToPixel(24f)))

        swipeRefreshLayout = v.findViewById<View>(R.id.swipeRefresh) as SwipeRefreshLayout
        swipeRefreshLayout?.setOnRefreshListener { loadData(true) }
        // Shows the spinner at once, before onResume starts the first load.
        showRefreshing(true, false)

        // message
        fullsizeMessage = childFragmentManager.findFragmentById(R.id.fullsize_message_fragment) as FullsizeMessageFragment?
        fullsizeMessage?.view?.visibility = View.GONE

        return v
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PrilatiaApplication.appComponent(this).inject(this)
        // Must come after inject, because the constructor takes the injected fields.
        viewModel = MyPassesViewModel(app, productsRepository, venueRepository)
    }

    override fun onResume() {
        super.onResume()
        // Attaching before loadData means results from this load reach this fragment.
        viewModel.onViewAttached(this)
        // A normal resume passes false, and only the swipe gesture passes true.
        loadData(false)
    }

    override fun onPause() {
        super.onPause()
        viewModel.onViewDetached()
    }

    /**
     * Does nothing without a context. fullReload is forwarded as the getPassesCollection flag of
     * getData. For example, a swipe in the Expired tab calls getData(false, true).
     */
    private fun loadData(fullReload: Boolean) {
        context?.let { ctx ->
            if (mode == MyPassesMode.Active) {
                AmplitudeAnalytics.trackEvent(ctx, "My Passes - Load active")
                viewModel.getData(true, fullReload)
            } else if (mode == MyPassesMode.Expired) {
                AmplitudeAnalytics.trackEvent(ctx, "My Passes - Load expired")
                viewModel.getData(false, fullReload)
            }
        }
    }

    override fun updateDisplay(myPasses: List<ProductSale>, passesCollection: ProductPassesCollectionFragment?) {
        // An empty list, or a missing context, shows the message instead of hiding it.
        if (context != null && myPasses.isNotEmpty()) {
            fullsizeMessage?.view?.visibility = View.GONE
        } else {
            if (mode == MyPassesMode.Active) {
                // Only the Active tab offers a "Get a pass" button, which opens purchasing through
                // the view model.
                fullsizeMessage?.setType(WarningMessageLayout.MessageType.NO_MY_PASSES, "Get a pass") { viewModel.goToBuyPass(requireContext()) }
            } else if (mode == MyPassesMode.Expired) {
                fullsizeMessage?.setType(WarningMessageLayout.MessageType.NO_EXPIRED_MY_PASSES)
            }
            fullsizeMessage?.view?.visibility = View.VISIBLE
        }

        // canBuyPasses needs all three conditions. The tab must be Active, a collection must be
        // present, and its product_count must be above zero. In the Expired tab it is always
        // false.
        val adapter = MyPassesAdapter(
            context!!,
            myPasses,
            canBuyPasses = mode == MyPassesMode.Active && passesCollection != null && passesCollection.product_count() > 0,
            activePasses = mode == MyPassesMode.Active
        )

        adapter.itemClickListener = object : MyPassesAdapter.MyPassesItemClickListener {
            override fun buyPassPressed() {
                viewModel.goToBuyPass(requireContext())
            }

            override fun viewAllowancesPressed() {
                AmplitudeAnalytics.trackEvent(context!!, "My Passes - See allowance tapped")
                OptixNavUtils.Organizations.showAllowanceWallets(context)
            }

            override fun passPressed(pass: ProductSale) {
                startActivity(ProductsPurchaseDetailActivity.getStartingIntent(requireContext(), pass))
            }
        }
        // Replacing the adapter on every update discards the previous list and its listener.
        recyclerView.adapter = adapter
        adapter.notifyDataSetChanged()
    }

    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        // The animation argument is not used.
        swipeRefreshLayout?.isRefreshing = refreshing
    }

    /**
     * Records a mode-specific failure event before showing message and detail together in a long
     * toast.
     */
    override fun showError(code: Int, message: String, detail: String) {
        if (mode == MyPassesMode.Active) {
            AmplitudeAnalytics.trackError(context!!, "My Passes - Load active failed", code, message, detail)
        } else {
            AmplitudeAnalytics.trackError(context!!, "My Passes - Load expired failed", code, message, detail)
        }
        Toast.makeText(context!!, "$message $detail", Toast.LENGTH_LONG).show()
    }

    companion object {
        fun newInstance(mode: MyPassesMode): MyPassesFragment {
            val fragment = MyPassesFragment()
            // Mode goes in the arguments, which a fragment that the system recreates gets back.
            fragment.arguments = bundleOf("mode" to mode)
            return fragment
        }
    }
}
