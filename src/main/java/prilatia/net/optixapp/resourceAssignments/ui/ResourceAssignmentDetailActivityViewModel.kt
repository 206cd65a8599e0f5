/*
 * Holds the short assignment from the list and, after loadAssignmentDetail succeeds, the full
 * ResourceAssignment. The view passes its row views to the set methods, and each method fills a
 * title and subtitle and hides the row when it has no value. Rows built only from ras are ready at
 * once. Rows that read assignment stay hidden until it loads, so the view has to call those
 * setters again after assignmentLoaded. The single request lives in a CompositeDisposable that
 * onViewDetached clears.
 */
package prilatia.net.optixapp.resourceAssignments.ui

import android.content.Context
import android.view.View
import android.widget.TextView
import io.reactivex.disposables.CompositeDisposable
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.resourceAssignments.ResourceAssignmentsRepository
import prilatia.net.optixapp.resourceAssignments.model.ResourceAssignment
import prilatia.net.optixapp.resourceAssignments.model.ResourceAssignmentShort
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

/**
 * One assignment: what the list already knows (resource name, dates, recurrence) at once, the rest
 * (status, account, location, price, deposit) once the detail comes from the server. Each row is
 * hidden while it has nothing to show.
 */
class ResourceAssignmentDetailActivityViewModel(
        private val context: Context,
        private val ras: ResourceAssignmentShort,
        private val assignmentsRepository: ResourceAssignmentsRepository,
        venueRepository: VenueRepository
) : Lifecycle.ViewModel {

    /**
     * This is null while detached. Every callback goes through ?., so a result that arrives after
     * detach is dropped without touching the view.
     */
    private var view: ResourceAssignmentDetailActivityLifecycle.View? = null
    private val disposable = CompositeDisposable()
    var assignment: ResourceAssignment? = null
        private set

    override fun onViewAttached(callback: Lifecycle.View) {
        // Throws ClassCastException if the attached view is not this screen's View.
        view = callback as ResourceAssignmentDetailActivityLifecycle.View
    }

    override fun onViewDetached() {
        // clear disposes a request still in flight but leaves the container usable, so a later
        // attach and load can add to it again.
        disposable.clear()
        view = null
    }

    fun loadAssignmentDetail() {
        view?.showRefreshing(true)
        // The result is stored before the view is told, so the row setters can read assignment
        // from inside assignmentLoaded. Refreshing is turned off on both the success and the error
        // path.
        disposable.add(assignmentsRepository.getResourceAssignmentDetail(ras.id).withDefaultThreading().subscribe({
            val loaded = ResourceAssignment(it)
            assignment = loaded
            view?.showRefreshing(false)
            view?.assignmentLoaded(loaded)
        }, {
            view?.showRefreshing(false)
            view?.showError(it, context.getString(R.string.resource_assignment_failed))
        }))
    }

    fun resourceTitle(): String = ras.resName

    fun setStatusChip(statusView: TextView) {
        val status = assignment?.status
        statusView.visibility = if (status == null) View.GONE else View.VISIBLE
        // A raw status of "ACTIVE" becomes "active" and then "Active". With no assignment loaded,
        // the text is null and the chip is hidden.
        statusView.text = status?.rawValue()?.lowercase()?.replaceFirstChar { it.uppercase() }
    }

    fun setAssignedToRow(row: View, title: TextView, subtitle: TextView) =
            setRow(row, title, subtitle, R.string.resource_assignment_assigned_to, assignment?.accountName)

    fun setDatesRow(row: View, title: TextView, subtitle: TextView) {
        // Both dates are formatted in the resource's timezone, not the device's.
        val start = AppUtil.dateStringMMMD_YYYY(context, ras.startTimestamp, ras.resTimezone)
        val end = ras.endTimestamp
        // The end timestamp is shown one unit earlier, so an end that falls exactly at the start
        // of a day is shown as the day before. With no end, the row reads as open-ended from the
        // start date.
        setRow(row, title, subtitle, R.string.resource_assignment_dates, if (end == null)
            context.getString(R.string.resource_assignment_recurrence_date_to_no_end, start)
        else context.getString(R.string.resource_assignment_recurrence_date_to_date, start,
                AppUtil.dateStringMMMD_YYYY(context, end - 1, ras.resTimezone)))
    }

    /** The days and hours that the assignment is limited to, if any. */
    fun setRestrictionsRow(row: View, title: TextView, subtitle: TextView) =
            setRow(row, title, subtitle, R.string.resource_assignment_restrictions,
                    listOfNotNull(ras.recurrenceDaysOfWeek, ras.recurrenceTimeOfDay).joinToString(", ").ifEmpty { null })

    fun setLocationRow(row: View, title: TextView, subtitle: TextView) =
            setRow(row, title, subtitle, R.string.resource_assignment_location, assignment?.resource?.locationName)

    fun setCostSectionTitle(row: View, title: TextView) {
        title.setText(R.string.resource_assignment_cost)
        // The cost header shows when either the price or the deposit is present. This matches
        // setPaymentRow and setDepositRow, which each hide their own row when the value is null.
        row.visibility = if (assignment?.price != null || assignment?.deposit != null) View.VISIBLE else View.GONE
    }

    fun setPaymentRow(row: View, title: TextView, subtitle: TextView) =
            setRow(row, title, subtitle, R.string.resource_assignment_price, money(assignment?.price))

    fun setDepositRow(row: View, title: TextView, subtitle: TextView) =
            setRow(row, title, subtitle, R.string.resource_assignment_deposit, money(assignment?.deposit))

    fun setPayerRow(row: View, title: TextView, subtitle: TextView) =
            setRow(row, title, subtitle, R.string.resource_assignment_payer, assignment?.let {
                context.getString(if (it.teamAccount) R.string.resource_assignment_team_account else R.string.resource_assignment_personal_account)
            })

    /**
     * Uses the currency symbol of the venue held by APIVenueService, or no symbol when there is no
     * venue. A null amount stays null, which hides the row.
     */
    private fun money(amount: Double?): String? =
            amount?.let { AppUtil.formatCurrencyTwoDecimal(APIVenueService.venue?.currencySymbol ?: "", it.toFloat()) }

    /**
     * Shared by every row setter. The title is always set, and a null value clears the subtitle
     * and hides the row. An empty string is not null and still shows, which is why the
     * restrictions row turns "" into null first.
     */
    private fun setRow(row: View, title: TextView, subtitle: TextView, titleId: Int, value: String?) {
        title.setText(titleId)
        subtitle.text = value
        row.visibility = if (value == null) View.GONE else View.VISIBLE
    }
}
