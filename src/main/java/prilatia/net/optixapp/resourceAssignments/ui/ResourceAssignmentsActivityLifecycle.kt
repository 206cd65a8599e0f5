/*
 * Every View callback takes the calling view model, so one activity can serve both the active and
 * past models and tell which one is speaking. The ViewModel side covers refreshing, paging, and
 * finding an assignment by the id a row reports.
 */
package prilatia.net.optixapp.resourceAssignments.ui

import prilatia.net.optixapp.resourceAssignments.model.ResourceAssignmentShort
import prilatia.net.optixapp.utilities.Lifecycle

/** Contract between ResourceAssignmentsActivity and its view models (one for active, one for past assignments). */
interface ResourceAssignmentsActivityLifecycle {

    interface View : Lifecycle.View {
        fun dataLoaded(viewModel: ResourceAssignmentsActivityViewModel)
        fun assignmentsTotalChanged(viewModel: ResourceAssignmentsActivityViewModel)
        fun showEmptyState(viewModel: ResourceAssignmentsActivityViewModel, show: Boolean)
        fun showRefreshing(viewModel: ResourceAssignmentsActivityViewModel, refreshing: Boolean, animation: Boolean)
        fun showError(viewModel: ResourceAssignmentsActivityViewModel, error: Throwable)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun refreshData()
        fun canLoadMoreData(): Boolean
        fun loadMoreData()
        fun getItemForAssignmentId(id: String): ResourceAssignmentShort?
    }
}
