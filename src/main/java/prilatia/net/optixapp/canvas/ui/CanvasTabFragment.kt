/*
 * Shows a venue's mobile tab-bar canvas as a web page inside a main navigation tab. The fragment
 * injects its repositories, builds a CanvasTabViewModel and first puts an empty-state child in its
 * container. onStart attaches the fragment as the model's view, so the canvas list loads, and
 * onStop detaches it again. The model calls back showCanvas, which checks the URL, may append the
 * personal token and selected location id, and swaps a web view fragment into the same container.
 * Messages from the page's javascript go to executeCanvasCommand, and pull-to-refresh and the
 * empty-state button both ask the model to load again.
 */
package prilatia.net.optixapp.canvas.ui

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import javax.inject.Inject
import prilatia.net.optixapp.CanvasInfoQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.canvas.data.CanvasMemoryCache
import prilatia.net.optixapp.canvas.data.appendUri
import prilatia.net.optixapp.fragments.EmptyStateFragment
import prilatia.net.optixapp.fragments.MainNavigationFragment
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.isHttpUrl
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.widgets.OptixWebViewFragment

class CanvasTabFragment : MainNavigationFragment(), CanvasTabLifecycle.View, OptixWebViewFragment.JavascriptFuncCallback {


    companion object {
        @JvmStatic
        fun instance(scrollState: Parcelable?): CanvasTabFragment {
            val b = Bundle()
            b.putParcelable("scroll_y", scrollState)
            val fragment = CanvasTabFragment()
            fragment.arguments = b
            return fragment
        }
    }

    @Inject lateinit var venueRepo: VenueRepository

    @Inject
    lateinit var userRepo: UserRepository

    @Inject
    lateinit var bookingRepo: BookingsRepository
    

    @Inject
    lateinit var authManager: AuthManager

    @Inject
    lateinit var canvasMemoryCache: CanvasMemoryCache

    private lateinit var viewModel: CanvasTabLifecycle.ViewModel
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection has to happen here, before onCreateView reads venueRepo for the view model;
        // touching a lateinit field before this would throw.
        PrilatiaApplication.appComponent(activity).inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        context?.let { AmplitudeAnalytics.trackEvent(it, "Canvas Home Screen") }
        val root = inflater.inflate(R.layout.fragment_canvas_tab, container, false)

        swipeRefreshLayout = root.findViewById(R.id.refreshLayout)
        swipeRefreshLayout.setOnRefreshListener { refreshContent(false) }

        viewModel = CanvasTabViewModel(PrilatiaApplication.instance(activity), venueRepo, false)
        // Until the canvas comes, and when the venue has none, the tab says so and offers to try again.
        val empty = EmptyStateFragment.newInstance(getString(R.string.canvas_tab_empty_title), getString(R.string.canvas_tab_empty_subtitle),
                R.drawable.ic_empty_state, getString(R.string.canvas_tab_empty_button))
        empty.setEmptyStateButtonClickListener(object : EmptyStateFragment.EmptyStateButtonClickListener {
            override fun buttonClicked() = refreshContent(true)
        })
        childFragmentManager.beginTransaction().replace(R.id.fragment_container, empty).commit()
        return root
    }

    override fun onStart() {
        super.onStart()
        // Attaching makes the model subscribe and request the canvas list, so every start of the
        // fragment loads the canvas again.
        viewModel.onViewAttached(this)
    }

    override fun onStop() {
        super.onStop()
        // Detaching clears the model's subscriptions and its view reference, so results that come
        // in after this are not delivered here.
        viewModel.onViewDetached()
    }

    override fun showError(e: Throwable) {
        // Stops the pull-to-refresh spinner, or it would keep turning after a failed load.
        swipeRefreshLayout.isRefreshing = false
        Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
    }

    override fun showFullScreenRefresh(refreshing: Boolean) {
        if (activity == null) {
            return
        }
        // The casts assume the host activity is a GenericActivity and would throw
        // ClassCastException otherwise.
        if (refreshing) {
            (activity as GenericActivity).showLoadingScreen()
        } else {
            (activity as GenericActivity).hideLoadingScreen(false)
        }
    }

    override fun showCanvas(canvas: CanvasInfoQuery.AppCanvase) {
        swipeRefreshLayout.isRefreshing = false
        var url: String = canvas.url()
        // Non-http URLs never reach a web view; they only raise a toast, and the current child
        // stays in place.
        if (isHttpUrl(url)) {
            // Context variables are appended unless the canvas explicitly opts out
            if (canvas.include_context_variables() ?: true) {
                // blockingFirst waits on the calling thread until the location stream gives its
                // first id.
                val storeId = venueRepo.selectedLocationId.blockingFirst()

                // A canvas with no personal token gets an empty string in its place, and a null
                // include_context_variables counts as true, so only an explicit false skips this
                // step.
                url = appendUri(url, canvas.personal_token() ?: "", storeId)
            }
            val frag = OptixWebViewFragment.canvasInstance(url, canvas.native_loading()
                    ?: false)
            // With the callback set, javascript calls from the page arrive in
            // onJavascriptFuncInvoked.
            frag.setCallback(this)
            // The page takes the place of what the tab showed, inside the tab.
            childFragmentManager.beginTransaction().replace(R.id.fragment_container, frag, "webview").commit()
        } else {
            Toast.makeText(context, R.string.CustomExtension_invalid_url, Toast.LENGTH_LONG).show()
        }
    }

    override fun onJavascriptFuncInvoked(json: String?) {
        // context!! throws if the fragment is no longer attached when the page calls in.
        executeCanvasCommand(context!!, canvasMemoryCache, json, venueRepo.selectedLocationId.blockingFirst())
    }

    override fun onJavascriptFuncInvocationError() {
        TODO("not implemented")
    }

    /** Loads the tab canvas again. */
    override fun refreshContent(forceLoading: Boolean) = (viewModel as CanvasTabViewModel).getTabCanvas()

    override fun getNavigationId(): Int {
        return 7890300
    }

    override fun getPageTitleResId(): Int {
        return R.string.main_navigation_item_canvas_title
    }

    override fun getNavigationIconResId(): Int = R.drawable.ic_canvas

}
