/*
 * Two view models share one adapter and one RecyclerView. They are built with true for the first
 * tab and false for the second. shown marks the one on screen. dataLoaded, showEmptyState and
 * showRefreshing ignore calls from the other model, so a background tab cannot overwrite the
 * visible list. Switching tab swaps the adapter's items and loads the tab's data the first time it
 * is shown. Scrolling to the last row asks the shown model for its next page.
 */
package prilatia.net.optixapp.resourceAssignments.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import javax.inject.Inject
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.resourceAssignments.ResourceAssignmentsRepository
import prilatia.net.optixapp.resourceAssignments.adapter.ResourceAssignmentsAdapter

/**
 * The member's resource assignments, active and upcoming or past, one tab each, loaded a page at a time
 * as the list reaches its end. An assignment opens its detail.
 */
class ResourceAssignmentsActivity : GenericActivity(), ResourceAssignmentsActivityLifecycle.View {

    /**
     * Filled by inject in onCreate. This must happen before the view models are built, because
     * they take the repository.
     */
    @Inject lateinit var assignmentsRepository: ResourceAssignmentsRepository

    private lateinit var viewModels: List<ResourceAssignmentsActivityViewModel>
    /**
     * Set by show at the end of onCreate, before any click or scroll can read it.
     */
    private lateinit var shown: ResourceAssignmentsActivityViewModel
    private lateinit var adapter: ResourceAssignmentsAdapter
    private lateinit var layoutManager: LinearLayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_resource_assignments)
        getAppComponent().inject(this)
        setupDefaultToolbar(R.string.resource_assignments_title)
        // The order of this list must match the order the tabs are added, because tab.position
        // indexes it: 0 is the first tab and 1 the second.
        viewModels = listOf(true, false).map { ResourceAssignmentsActivityViewModel(this, it, assignmentsRepository) }
        viewModels.forEach { it.onViewAttached(this) }

        adapter = ResourceAssignmentsAdapter(this) { id ->
            shown.getItemForAssignmentId(id)?.let {
                startActivity(ResourceAssignmentDetailActivity.getStartingIntent(this, it))
            }
        }
        layoutManager = LinearLayoutManager(this)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Runs on every scroll. With 20 rows and a footer, itemCount is 21, so the check
                // fires once the last visible position reaches 20. Further requests depend on
                // canLoadMoreData.
                if (layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - 1 && shown.canLoadMoreData()) shown.loadMoreData()
            }
        })

        val tabs = findViewById<TabLayout>(R.id.tabLayout)
        tabs.addTab(tabs.newTab().setText(R.string.resource_assignments_active))
        tabs.addTab(tabs.newTab().setText(R.string.resource_assignments_past))
        // TabLayout selects the first tab as it is added, before this listener exists, so that
        // first selection does not reach show.
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = show(viewModels[tab.position])
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // The explicit call covers the first tab, whose selection happened before the listener was
        // added.
        show(viewModels[0])
    }

    override fun onDestroy() {
        viewModels.forEach { it.onViewDetached() }
        super.onDestroy()
    }

    /** Shows that tab's list, loading it the first time. */
    private fun show(viewModel: ResourceAssignmentsActivityViewModel) {
        shown = viewModel
        adapter.items = viewModel.displayList
        // A negative total means this model has never loaded, so a refresh starts. Otherwise the
        // empty text is shown again from the known total; for example, a total of 0 shows it.
        if (viewModel.total < 0) viewModel.refreshData() else showEmptyState(viewModel, viewModel.total == 0)
    }

    override fun dataLoaded(viewModel: ResourceAssignmentsActivityViewModel) {
        // A hidden tab's new list is not applied here. show picks it up from displayList when that
        // tab is selected.
        if (viewModel == shown) adapter.items = viewModel.displayList
    }

    override fun assignmentsTotalChanged(viewModel: ResourceAssignmentsActivityViewModel) {
        // A change in the total reloads that model in full, whichever tab is on screen.
        viewModel.refreshData()
    }

    override fun showEmptyState(viewModel: ResourceAssignmentsActivityViewModel, show: Boolean) {
        if (viewModel == shown) findViewById<View>(R.id.emptyTextView).visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun showRefreshing(viewModel: ResourceAssignmentsActivityViewModel, refreshing: Boolean, animation: Boolean) {
        if (viewModel != shown) return
        if (refreshing) showLoadingScreen(animation) else hideLoadingScreen(animation)
    }

    override fun showError(viewModel: ResourceAssignmentsActivityViewModel, error: Throwable) {
        // Unlike the other callbacks, errors from either tab are shown even when that tab is not
        // on screen.
        showErrorMessage(error, getString(R.string.resource_assignments_failed))
    }

    companion object {
        @JvmStatic
        fun getStartingIntent(context: Context): Intent = Intent(context, ResourceAssignmentsActivity::class.java)
    }
}
