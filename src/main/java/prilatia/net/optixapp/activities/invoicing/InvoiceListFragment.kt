/*
 * Shows one filtered page-by-page list of account invoices and opens an invoice's detail screen
 * when a row is tapped. The fragment asks the view model for page 1 on creation, on
 * pull-to-refresh and after returning from checkout, and the view model answers through
 * showInvoice, which rebuilds the adapter. Scrolling near the end triggers the endless listener,
 * which requests currentPage, and showExtraInvoice appends that page. currentPage and loading are
 * shared between the listener and the two callbacks, so a request is only issued when no refresh
 * or page load is in flight.
 */
package prilatia.net.optixapp.activities.invoicing

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import javax.inject.Inject

import prilatia.net.optixapp.AccountInvoicesQuery
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.feed.ui.EndlessRecyclerViewScrollListener
import prilatia.net.optixapp.fragments.FullsizeMessageFragment
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.payments.ui.InvoicePaymentActivity
import prilatia.net.optixapp.type.InvoiceStatus
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.widgets.WarningMessageLayout

class InvoiceListFragment : Fragment(), InvoiceListLifecycle.View {

    companion object {
        fun newInstance() : InvoiceListFragment {
            return InvoiceListFragment()
        }

        /**
         * Argument key read in onCreate to pick the filter mode; the stored value must be an
         * InvoiceFilterMode.
         */
        val INVOICE_TYPE = "invoice_type"
        val INVOICE_DETAIL_CODE = 4029
    }

    private lateinit var recyclerView: RecyclerView
    internal var swipeRefreshLayout: SwipeRefreshLayout? = null
    @Inject lateinit var app: PrilatiaApplication
    @Inject lateinit var userRepository: UserRepository
    @Inject lateinit var venueRepository: VenueRepository
    @Inject lateinit var paymentRepository: PaymentRepository
    internal var mode = InvoiceFilterMode.Unpaid
    private var fullsizeMessage: FullsizeMessageFragment? = null
    /**
     * Next page for the scroll listener to request: showInvoice sets it to 2 after page 1 arrives,
     * and each appended page advances it, e.g. 2 then 3.
     */
    var currentPage = 1
    /**
     * Set true when the scroll listener issues a page request and cleared in showExtraInvoice, so
     * repeated scroll callbacks do not request the same page twice.
     */
    var loading = false

    internal lateinit var viewModel: InvoiceListLifecycle.ViewModel

    /**
     * Built lazily because it needs the layout manager, which exists only after onCreateView
     * assigns it before adding this listener.
     */
    private val endlessScrollListener: EndlessRecyclerViewScrollListener by lazy {
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        object: EndlessRecyclerViewScrollListener(layoutManager){
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                if (swipeRefreshLayout?.isRefreshing == true || loading) {
                    return
                }
                // Only Paid asks for paid invoices; Unpaid and All both request with false.
                when (mode) {
                    InvoiceFilterMode.Paid -> {
                        viewModel.loadInvoices(true,
                                currentPage)

                        loading = true
                    }
                    else -> {

                        viewModel.loadInvoices(false,
                                currentPage)
                        loading = true
                    }
                }
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must run first, because the view model below is built from the injected
        // application and repositories.
        PrilatiaApplication.appComponent(this).inject(this)
        viewModel = InvoiceListViewModel(app, userRepository, venueRepository, paymentRepository)
        viewModel.onViewAttached(this)
        arguments?.let {
            // Without arguments the mode stays Unpaid.
            mode = it.getSerializable(INVOICE_TYPE) as InvoiceFilterMode
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(prilatia.net.optixapp.R.layout.fragment_invoice_list, container, false)
        recyclerView = view.findViewById(prilatia.net.optixapp.R.id.invoiceListView)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.addOnScrollListener(endlessScrollListener)
        swipeRefreshLayout = view.findViewById<View>(prilatia.net.optixapp.R.id.invoiceSwipeRefresh) as SwipeRefreshLayout
        swipeRefreshLayout?.setOnRefreshListener { this.loadInvoice() }
        // The spinner is shown before the first request; showInvoice hides it when the results
        // arrive.
        showRefresh(true)
        fullsizeMessage = childFragmentManager.findFragmentById(
                prilatia.net.optixapp.R.id.fullsize_message_fragment) as FullsizeMessageFragment?
        fullsizeMessage?.view?.visibility = View.GONE
        loadInvoice()
        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the checkout return code triggers a reload; the request code is not checked, since
        // every detail screen is started with 0.
        if (resultCode == InvoicePaymentActivity.RESULT_RETURN_FROM_CHECKOUT) {
            reloadInvoices()
        }
    }

    private fun showRefresh(show: Boolean) {
        swipeRefreshLayout?.isRefreshing = show
    }

    fun reloadInvoices() {
        showRefresh(true)
        loadInvoice()
    }

    /**
     * Always requests page 1; later pages come only from the scroll listener. For All neither
     * branch runs.
     */
    private fun loadInvoice() {
        if (mode == InvoiceFilterMode.Unpaid) {
            context?.let {
                AmplitudeAnalytics.trackEvent(it, "Invoices List - Load Unpaid Invoices")
            }
            viewModel.loadInvoices(false, 1)
        } else if (mode == InvoiceFilterMode.Paid) {
            context?.let {
                AmplitudeAnalytics.trackEvent(it, "Invoices List - Load Paid Invoices")
            }
            viewModel.loadInvoices(true,1)
        }
    }

    /**
     * Handles a fresh first page: it replaces the whole adapter instead of appending, so refreshes
     * do not duplicate rows.
     */
    override fun showInvoice(invoices: List<AccountInvoicesQuery.Data1>) {
        showRefresh(false)
        if (context == null) {
            return
        }
        // An empty list keeps the adapter but shows the mode-specific empty message over it.
        if (context != null && invoices.isNotEmpty()) {
            fullsizeMessage?.view?.visibility = View.GONE
        } else {
            if (mode == InvoiceFilterMode.Unpaid) {
                fullsizeMessage?.setType(WarningMessageLayout.MessageType.NO_UNPAID_INVOICES)
            } else if (mode == InvoiceFilterMode.Paid) {
                fullsizeMessage?.setType(WarningMessageLayout.MessageType.NO_PAID_INVOICES)
            }
            fullsizeMessage?.view?.visibility = View.VISIBLE
        }
        // The results are copied into a new ArrayList for the adapter.
        val adapter = InvoicesAdapter(context!!, ArrayList(invoices))
        adapter.itemClickListener = object : InvoicesAdapter.InvoiceItemClickListener{
            override fun onInvoiceClicked(invoice: AccountInvoicesQuery.Data1) {
                if (invoice.status() == InvoiceStatus.PENDING) {
                    // A missing timestamp is passed as 0.
                    val expectedInvoicingTimestamp = invoice.expected_invoicing_timestamp()?.toInt() ?: 0
                    // Pending invoices open by team id (type 2) or member id (type 1)
                    if (invoice.team()?.team_id()?.length ?: 0 > 0) {
                        // A team id that is present but not numeric is passed as 0.
                        val teamId =  invoice.team()?.team_id()?.toIntOrNull() ?: 0
                        startActivityForResult(InvoiceDetailActivity.getStartingIntent(requireContext(), teamId,
                                InvoiceDetailActivity.INVOICE_TYPE_TEAM_DRAFT, expectedInvoicingTimestamp), 0)
                    } else {
                        val memberId = invoice.member()?.fragments()?.memberFragment()?.member_id() ?: 0
                        // A pending invoice with neither a team id nor a positive member id opens
                        // nothing.
                        if (memberId > 0) {
                            startActivityForResult(InvoiceDetailActivity.getStartingIntent(requireContext(),
                                    invoice.member()?.fragments()?.memberFragment()?.member_id() ?: 0,
                                    InvoiceDetailActivity.INVOICE_TYPE_MEMBER_DRAFT,
                                    expectedInvoicingTimestamp), 0)
                        }
                    }
                } else {
                    // Non-pending invoices open by their own id with no timestamp; a non-numeric
                    // id becomes 0.
                    startActivityForResult(InvoiceDetailActivity.getStartingIntent(requireContext(),
                            invoice.invoice_id().toIntOrNull() ?: 0, InvoiceDetailActivity.INVOICE_TYPE_NORMAL_INVOICE, 0), 0)
                }
            }
        }
        recyclerView.adapter = adapter
        // Page 1 is now shown, so the next scroll request asks for page 2.
        currentPage = 2
        // Resetting the listener lets it fire again for the new, shorter list after a refresh.
        endlessScrollListener.resetState()
        adapter.notifyDataSetChanged()
    }

    override fun showExtraInvoice(invoices: List<AccountInvoicesQuery.Data1>) {
        // Appends a later page to the current adapter; currentPage advances so the next scroll
        // asks for the following page.
        currentPage++
        loading = false
        (recyclerView.adapter as InvoicesAdapter).invoicesList.addAll(invoices)
        (recyclerView.adapter as InvoicesAdapter).convertInvoiceListToInvoiceItem()
        (recyclerView.adapter as InvoicesAdapter).notifyDataSetChanged()
    }

    /**
     * Selected through the INVOICE_TYPE argument; Unpaid is the default.
     */
    enum class InvoiceFilterMode {
        Unpaid,
        Paid,
        All
    }

}
