/*
 * Creates a ResourceListingViewModel from the arguments and repositories, works out dayStart from
 * the tab's FilterType, then asks for the day's availability. The view model answers through the
 * View callbacks: progress, warnings, errors, the resource list and where to go next. A filter
 * posted on RxBus is kept in filter and overrides the spec's values on every later load. Favourite
 * marks are applied as rows attach, with local taps kept in favourites until the next list
 * replaces them.
 */
package prilatia.net.optixapp.bookings.resource

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.bookings.BookingPlanner
import prilatia.net.optixapp.bookings.BookingScheduler
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.activity.BookingSchedulerActivity
import prilatia.net.optixapp.bookings.activity.comfirmation.ResourceBookingConfirmationActivity
import prilatia.net.optixapp.bookings.filter.BookingFilterViewModel
import prilatia.net.optixapp.bookings.model.AvailableResourceListItem
import prilatia.net.optixapp.bookings.model.BookingSpecExpiredException
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.bookings.model.ResourceType
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.handleBookingSpecError
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.widgets.WarningMessageLayout

/**
 * The resources of the listing's spec that are free on one day: today (from now), tomorrow, or a
 * picked date. A filter sent from the filter screen narrows the list.
 */
class ResourceListingFragment : Fragment(), ResourceListingLifecycle.View {

    /**
     * Picks the day: TODAY starts at the first possible start time, TOMORROW at the next
     * getMidnight2400Time, DATE one step later by default or at a picked date.
     */
    enum class FilterType { TODAY, TOMORROW, DATE }

    companion object {
        const val FILTER_TYPE = "filter_type"

        @JvmStatic
        fun newInstance(bookingSpecId: Int, filterType: FilterType, resourceTypeId: Int?) = ResourceListingFragment().apply {
            arguments = Bundle().apply {
                putInt("booking_spec_id", bookingSpecId)
                putSerializable(FILTER_TYPE, filterType)
                if (resourceTypeId != null) putInt("resource_type_id", resourceTypeId)
            }
        }
    }

    private lateinit var viewModel: ResourceListingLifecycle.ViewModel
    private lateinit var bookingsRepository: BookingsRepository
    private lateinit var listView: RecyclerView
    private lateinit var progressBar: View
    private lateinit var warningMessage: WarningMessageLayout
    private val busDisposable = CompositeDisposable()
    /**
     * The last filter posted on the bus. While it is null, load uses the spec's values.
     */
    private var filter: BookingFilterViewModel.BusFilterInfo? = null
    /**
     * Start of the shown day as a timestamp. Set here and in pickDate, and read by load and the
     * date picker.
     */
    private var dayStart = 0
    /** The favourites changed here, by workspace, until the list is loaded again. */
    private val favourites = HashMap<Int?, Boolean>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_resource_listing, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        listView = view.findViewById(R.id.listView)
        listView.layoutManager = LinearLayoutManager(context)
        // Rows are recycled, so the favourite mark is applied again each time a row attaches
        // rather than once per item.
        listView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(row: View) = showFavourite(row)
            override fun onChildViewDetachedFromWindow(row: View) {}
        })
        progressBar = view.findViewById(R.id.progressBar)
        warningMessage = view.findViewById(R.id.schedulerWarning)
        val app = requireContext().applicationContext as PrilatiaApplication
        val component = PrilatiaApplication.appComponent(app)
        bookingsRepository = component.bookingsRepository()
        viewModel = ResourceListingViewModel(arguments, app, component.venueRepository(), component.userRepository(), bookingsRepository)
        viewModel.onViewAttached(this)

        val today = BookingScheduler.calculateFirstPossibleStartTimestampForToday(app, true)
        dayStart = when (viewModel.getFragmentType()) {
            FilterType.TODAY -> today
            FilterType.TOMORROW -> AppUtil.getMidnight2400Time(app, today)
            // getMidnight2400Time is applied twice to reach the day after tomorrow.
            FilterType.DATE -> AppUtil.getMidnight2400Time(app, AppUtil.getMidnight2400Time(app, today))
        }
        // Only the DATE tab shows the date button.
        if (viewModel.getFragmentType() == FilterType.DATE) {
            val dateButton = view.findViewById<Button>(R.id.dateButton)
            dateButton.visibility = View.VISIBLE
            dateButton.text = AppUtil.dateStringDDDMMMDD(app, dayStart, AppUtil.getSelectedVenueLocationTimezone(app))
            dateButton.setOnClickListener { pickDate(dateButton) }
        }
        // A posted filter replaces the previous one and forces a refresh; it is observed on the
        // main thread because load leads to view updates.
        busDisposable.add(RxBus.instance().observe().ofType(BookingFilterViewModel.BusFilterInfo::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    filter = it
                    load(true)
                })
        // The first load does not force a refresh.
        load(false)
    }

    override fun onDestroyView() {
        // Cleared, not disposed, so the same container can take the bus subscription again when
        // the view is recreated. This is done before detaching, so no posted filter reaches a
        // detached view model.
        busDisposable.clear()
        viewModel.onViewDetached()
        super.onDestroyView()
    }

    /** A date from today on; today's list starts now. */
    private fun pickDate(dateButton: Button) {
        val app = requireContext().applicationContext as PrilatiaApplication
        val timeZone = AppUtil.getSelectedVenueLocationTimezone(app)
        // The dialog opens on the day currently shown, in the venue's time zone.
        val shown = AppUtil.getCalendarInstance(app, dayStart, 0, timeZone)
        DatePickerDialog(requireContext(), { _, year, month, day ->
            val now = BookingScheduler.calculateFirstPossibleStartTimestampForToday(app, true)
            // The picked date at 00:00:00 in the venue zone, raised to now when earlier; picking
            // today therefore starts from the first possible start, not from midnight. The month
            // is 0-based on both sides, as Calendar.MONTH is.
            dayStart = maxOf(AppUtil.getTimestamp(app, timeZone, year, month, day, 0, 0, 0), now)
            dateButton.text = AppUtil.dateStringDDDMMMDD(app, dayStart, timeZone)
            load(true)
        }, shown.get(java.util.Calendar.YEAR), shown.get(java.util.Calendar.MONTH), shown.get(java.util.Calendar.DAY_OF_MONTH)).show()
    }

    /** The day's whole span, with the filter's values, else the spec's. */
    private fun load(forceRefresh: Boolean) {
        val spec = viewModel.getBookingSpec()
        // Copied into a local val so the mutable property can be read consistently. Each value
        // comes from the filter, else the spec, else a default: capacity and quantity 1, and
        // duration as spec seconds / 60 (5400 gives 90, null gives 0). The end is BookingPlanner's
        // end time for dayStart.
        val filter = filter
        viewModel.loadWorkspacesAvailability(dayStart, filter?.capacity ?: spec.capacity ?: 1, filter?.quantity ?: spec.quantity ?: 1,
                BookingPlanner.calculateEndTime(requireContext(), dayStart),
                filter?.durationMinutes ?: (spec.durationInSeconds ?: 0) / 60, true, true,
                filter?.amenities ?: spec.amenities, filter?.types ?: spec.type,
                filter?.lowHourlyRate ?: spec.lowHourlyPrice, filter?.highHourlyRate ?: spec.highHourlyPrice,
                filter?.searchTitle ?: spec.searchTitle, filter?.onlyFavorite ?: spec.onlyFavorite, forceRefresh)
    }

    override fun setRefreshing(refreshing: Boolean) {
        progressBar.visibility = if (refreshing) View.VISIBLE else View.GONE
    }

    /**
     * Requires the host activity to be a GenericActivity; the expired spec is handled there.
     */
    override fun restartSession(e: BookingSpecExpiredException) {
        (activity as GenericActivity).handleBookingSpecError(e)
    }

    override fun hideSchedulerWarning() {
        warningMessage.visibility = View.GONE
    }

    override fun showAvailableWorkspaces(workspaces: List<AvailableResourceListItem>) {
        // A new list carries the server's favourite state, so the local overrides are dropped.
        favourites.clear()
        // The row is mapped to its adapter position on click. NO_POSITION, for a row being
        // removed, is ignored.
        listView.adapter = ListViewListAdapter(requireContext(), workspaces, View.OnClickListener {
            val position = listView.getChildAdapterPosition(it)
            if (position != RecyclerView.NO_POSITION) viewModel.confirmResourceSelection(workspaces[position])
        })
    }

    /** The row's favourite mark, as the resource is (or as changed here); a tap changes it on the server. */
    private fun showFavourite(row: View) {
        val position = listView.getChildAdapterPosition(row)
        // A row with no position or no item gets no mark and no listener.
        val item = (if (position < 0) null else (listView.adapter as ListViewListAdapter).getItem(position)) ?: return
        val workspaceId = item.availability.workspaceId
        val favourite = row.findViewById<ImageView>(R.id.favouriteButton)
        // A tap made since this list was shown wins over the item's own isFavorite.
        favourite.isSelected = favourites[workspaceId] ?: item.isFavorite
        favourite.setOnClickListener {
            // Flipped and recorded locally first, so the row shows the new state at once and keeps
            // it when reattached; the view model is then told.
            favourite.isSelected = !favourite.isSelected
            favourites[workspaceId] = favourite.isSelected
            viewModel.favoriteResource(item, favourite.isSelected)
        }
    }

    override fun showSchedulerWarning(type: WarningMessageLayout.MessageType) {
        warningMessage.setType(type)
        warningMessage.visibility = View.VISIBLE
    }

    override fun showAvailabilityError(throwable: Throwable) {
        (activity as GenericActivity).showErrorMessage(throwable, getString(R.string.scheduler_availability_error))
    }

    /** With a duration the time is set and the booking is confirmed; without one the time is picked on the scheduler first. */
    override fun openBookingConfirmation(bookingSpecId: Int, resourceType: ResourceType?, resource: ResourceAvailability?) {
        // The spec's duration decides the route: null goes to the scheduler, otherwise straight to
        // confirmation with the same spec id.
        if (bookingsRepository.planner.getSpec(bookingSpecId).durationInSeconds == null) openScheduler(bookingSpecId)
        else startActivity(Intent(context, ResourceBookingConfirmationActivity::class.java).putExtra("booking_spec_id", bookingSpecId))
    }

    override fun openScheduler(bookingSpecId: Int) {
        startActivity(BookingSchedulerActivity.getStartingIntent(requireContext(), bookingSpecId))
    }
}
