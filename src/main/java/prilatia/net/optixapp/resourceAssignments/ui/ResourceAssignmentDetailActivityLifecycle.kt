/*
 * Declares what the detail view model calls back: a refreshing flag around the detail request, an
 * error with a fallback message, and the loaded assignment.
 */
package prilatia.net.optixapp.resourceAssignments.ui

import prilatia.net.optixapp.resourceAssignments.model.ResourceAssignment
import prilatia.net.optixapp.utilities.Lifecycle

/** Contract between ResourceAssignmentDetailActivity and its view model. */
interface ResourceAssignmentDetailActivityLifecycle {

    interface View : Lifecycle.View {
        fun showRefreshing(refreshing: Boolean)
        fun showError(t: Throwable, fallbackMessage: String?)
        fun assignmentLoaded(assignment: ResourceAssignment)
    }
}
