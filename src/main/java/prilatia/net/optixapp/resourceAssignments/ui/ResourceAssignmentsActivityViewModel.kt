/*
 * Backs a paged list of resource assignments, filtered and sorted by activeMode. refreshData
 * resets the paging state and calls loadMoreData. loadMoreData asks loadData for the first page,
 * asks for the next page, or marks the list complete. Each response from the repository is
 * appended to assignments, assignmentsMap and displayList. Subscriptions live in one
 * CompositeDisposable, which is cleared on detach and on refresh. The attached view is told about
 * progress, errors and new data through nullable calls.
 */
package prilatia.net.optixapp.resourceAssignments.ui

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.R
import prilatia.net.optixapp.resourceAssignments.ResourceAssignmentsRepository
import prilatia.net.optixapp.resourceAssignments.adapter.ResourceAssignmentsAdapter
import prilatia.net.optixapp.resourceAssignments.model.ResourceAssignmentShort
import prilatia.net.optixapp.type.AssignmentOrder
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

class ResourceAssignmentsActivityViewModel(
        private val context: Context,
        val activeMode: Boolean,
        private val assignmentsRepository: ResourceAssignmentsRepository
) : ResourceAssignmentsActivityLifecycle.ViewModel {

    /**
     * This is null while detached, so every view call is a safe call and does nothing when no view
     * is attached.
     */
    private var view: ResourceAssignmentsActivityLifecycle.View? = null

    /**
     * clear() disposes the current subscriptions but leaves the container usable for later loads.
     */
    private val disposable = CompositeDisposable()
    /**
     * This is replaced on refresh. Its size sets the next page number and decides whether more
     * data can load.
     */
    private var assignments = ArrayList<ResourceAssignmentShort>()
    /**
     * An entry is added for each loaded item and replaced when the same id arrives again.
     * refreshData does not empty this map.
     */
    private var assignmentsMap: MutableMap<String, ResourceAssignmentShort> = mutableMapOf()
    /**
     * -1 means no response has arrived since the last refresh, and 0 means the server reported no
     * records.
     */
    var total = -1
        private set
    /**
     * This is the page size sent with every request and used to turn the loaded count into a page
     * number.
     */
    private val limit: Int = 50
    private var canLoadMore: Boolean = true
    /**
     * Holds assignment rows followed by a single trailing footer item, whose flag tells whether
     * more pages remain.
     */
    val displayList: ArrayList<ResourceAssignmentsAdapter.Item> = ArrayList()


    // MARK: - Life cycle methods

    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws if the callback is not a ResourceAssignmentsActivityLifecycle.View.
        view = callback as ResourceAssignmentsActivityLifecycle.View
    }

    override fun onViewDetached() {
        disposable.clear()
        view = null
    }

    override fun refreshData() {
        // This uses the total from before the reset, so a list that was known to be empty keeps
        // showing its empty state while reloading.
        if (total == 0) {
            view?.showEmptyState(this, true)
        }
        // Cancels any in-flight page so a stale response cannot be appended to the fresh list.
        disposable.clear()
        assignments = ArrayList()
        view?.showRefreshing(this, true, true)
        // Resetting total to -1 sends loadMoreData down its first-load branch.
        total = -1
        canLoadMore = true
        loadMoreData()
    }

    // MARK: - Data related methods

    override fun canLoadMoreData(): Boolean {
        // This is false while total is -1, because no size is below -1.
        return assignments.size < total
    }

    override fun loadMoreData() {
        // A non-negative total means the first page has arrived, so this branch either requests
        // the next page or finishes the list.
        if (total >= 0) {
            AmplitudeAnalytics.trackEvent(
                    context,
                    "Resource Assignments List - Fetch more",
                    mutableMapOf("active" to activeMode.toString())
            )
            val assignmentsCount = assignments.size
            // With 50 items loaded and a limit of 50, round(50/50)+1 gives page 2. With 100 loaded
            // it gives page 3.
            if (assignmentsCount < total) {
                // Next page number derived from how many items are already loaded
                loadData(Math.round((assignmentsCount.toFloat() / limit)) + 1)
            } else {
                canLoadMore = false
                // The view is only notified when context is an AppCompatActivity. Otherwise this
                // branch ends without any view callback.
                if (context is AppCompatActivity) {
                    context.runOnUiThread {
                        view?.dataLoaded(this)
                        view?.showRefreshing(this, false, true)
                    }
                }
            }
        } else {
            AmplitudeAnalytics.trackEvent(
                    context,
                    "Resource Assignments List - Load data",
                    mutableMapOf("active" to activeMode.toString())
            )
            loadData()
        }
    }

    override fun getItemForAssignmentId(id: String): ResourceAssignmentShort? {
        return assignmentsMap.get(id)
    }

    private fun loadData(page: Int = 1) {
        // Active assignments are sorted ascending by first occurrence start, and the others
        // descending.
        val order = if (activeMode)
            AssignmentOrder.FIRST_OCCURRENCE_START_TIMESTAMP_ASC
        else
            AssignmentOrder.FIRST_OCCURRENCE_START_TIMESTAMP_DESC
        // The two boolean arguments are always opposites, derived from activeMode.
        disposable.addAll(
                assignmentsRepository
                        .getResourceAssignments(
                                activeMode,
                                !activeMode,
                                page,
                                limit,
                                order
                        )
                        .withDefaultThreading()
                        .subscribe({
                            // If the server total differs from the one seen on an earlier page,
                            // page offsets no longer line up. The view is told, and nothing from
                            // this response is appended.
                            if (total >= 0 && total != it.total()) {
                                AmplitudeAnalytics.trackEvent(
                                        context,
                                        "Resource Assignments List - Records out of sync"
                                )
                                view?.assignmentsTotalChanged(this)
                            } else {
                                // The display list is emptied only when the first page after a
                                // refresh arrives, so the old rows stay visible until then.
                                if (assignments.size == 0) {
                                    displayList.clear()
                                }
                                total = it.total()
                                // Drops the previous footer so new rows are appended before a
                                // single new footer.
                                if (displayList.lastOrNull()?.type == ResourceAssignmentsAdapter.ResourceAssignmentsAdapterItemType.SECTION_FOOTER) {
                                    displayList.remove(displayList.last())
                                }
                                it.data().forEach {
                                    val ra = ResourceAssignmentShort.fromQueryGetResourceAssignments(it.fragments().assignmentShortFragment())
                                    assignments.add(ra)
                                    assignmentsMap.put(ra.id, ra)

                                    var dateString: String? = null
                                    val endDate = ra.endTimestamp
                                    // With an end, the text is a start-to-end range whose last
                                    // date is formatted from endTimestamp - 1. Without an end, the
                                    // open-ended format below is used.
                                    if (endDate != null) {
                                        dateString = String.format(
                                                context.getString(R.string.resource_assignment_recurrence_date_to_date),
                                                AppUtil.dateStringMMMD_YYYY(context, ra.startTimestamp, ra.resTimezone),
                                                AppUtil.dateStringMMMD_YYYY(context, endDate - 1, ra.resTimezone)
                                        )
                                    }
                                    if (dateString == null) {
                                        dateString = String.format(
                                                context.getString(R.string.resource_assignment_recurrence_date_to_no_end),
                                                AppUtil.dateStringMMMD_YYYY(context, ra.startTimestamp, ra.resTimezone)
                                        )
                                    }

                                    // If days and time are both set, they are combined through the
                                    // format string. If only days are set, the days alone are
                                    // used. If days are null, the time of day is used, which may
                                    // itself be null.
                                    var recurrenceInfo = ra.recurrenceDaysOfWeek?.let {
                                        ra.recurrenceTimeOfDay?.let {
                                            String.format(
                                                    context.getString(R.string.resource_assignments_recurrence_time),
                                                    ra.recurrenceDaysOfWeek,
                                                    ra.recurrenceTimeOfDay
                                            )
                                        } ?: it
                                    }
                                    if (recurrenceInfo == null) {
                                        recurrenceInfo = ra.recurrenceTimeOfDay
                                    }

                                    // An empty string is passed when the resource has no image
                                    // URLs.
                                    val imageURL: String = if (ra.resImgUrls.size > 0) {
                                        ra.resImgUrls[0]
                                    } else {
                                        ""
                                    }

                                    val item = ResourceAssignmentsAdapter.AssignmentItem(
                                            ra.id,
                                            ra.resName,
                                            dateString,
                                            recurrenceInfo,
                                            imageURL
                                    )

                                    displayList.add(item)
                                }
                                val analyticsMap: MutableMap<String, String> = mutableMapOf()
                                analyticsMap["active"] = activeMode.toString()
                                // No footer has been added yet at this point, so this counts the
                                // assignment rows only.
                                analyticsMap["count"] = displayList.size.toString()
                                analyticsMap["total"] = total.toString()
                                analyticsMap["canLoadMore"] = canLoadMore.toString()
                                AmplitudeAnalytics.trackEvent(
                                        context,
                                        "Resource Assignments List - Did fetch",
                                        analyticsMap
                                )
                                // The footer flag is true only while canLoadMore holds and fewer
                                // items are loaded than the reported total.
                                if (canLoadMore && assignments.size < total) {
                                    displayList.add(ResourceAssignmentsAdapter.SectionFooterItem(true))
                                } else {
                                    displayList.add(ResourceAssignmentsAdapter.SectionFooterItem(false))
                                }
                                view?.dataLoaded(this)
                            }
                            // This runs after both branches, including the out-of-sync case, so
                            // refreshing always stops once a response arrives.
                            view?.showEmptyState(this, total == 0)
                            view?.showRefreshing(this, false, false)
                        },
                                {
                                    // On failure the loaded state is left as it was. The empty
                                    // state follows the last known total, and the error is passed
                                    // to the view.
                                    AmplitudeAnalytics.trackEvent(
                                            context,
                                            "Resource Assignments List - Did fail fetch",
                                            mutableMapOf("active" to activeMode.toString())
                                    )
                                    view?.showEmptyState(this, total == 0)
                                    view?.showError(this, it)
                                    view?.showRefreshing(this, false, false)

                                })


        )
    }
}
