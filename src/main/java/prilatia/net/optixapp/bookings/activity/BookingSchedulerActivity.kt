/*
 * Lets the user pick a start and end on one day of a resource and book that time. A
 * BookingSchedulerViewModel built from the intent extras drives setup through initiateScheduler,
 * which fixes the length limits and either keeps the time line or swaps in a
 * SchedulerTimeSlotFragment, then loads the first day through showDay. Free blocks on the time
 * line lead through two pick dialogs into selectedStart and selectedEnd, which Book now passes to
 * the view model. With a spec id the time is validated and sent on to confirmation or back to the
 * edit screen; otherwise createRoomBooking runs, and the showCreateBookingDialog confirmation
 * leads to createBooking. dayStart is shared by day navigation, minute-to-timestamp conversion and
 * the quantity request.
 */
package prilatia.net.optixapp.bookings.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.max
import kotlin.math.min
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.bookings.activity.comfirmation.ResourceBookingConfirmationActivity
import prilatia.net.optixapp.bookings.model.BookingCosts
import prilatia.net.optixapp.bookings.model.BookingPaymentMethod
import prilatia.net.optixapp.bookings.model.BookingSpecExpiredException
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.dataModels.SchedulerItemInfo
import prilatia.net.optixapp.fragments.SchedulerTimeSlotFragment
import prilatia.net.optixapp.type.TimeUnit
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.handleBookingSpecError
import prilatia.net.optixapp.widgets.WarningMessageLayout

/**
 * Picks the time of a booking on one day of the resource (the planned spec's): a time line of its
 * free and booked times to pick a start from, or, for a time-slot resource, its free slots; the
 * day can be moved on. Book now books the picked time (asking first when it costs something).
 */
class BookingSchedulerActivity : GenericActivity(), BookingSchedulerLifecycle.View {

    private lateinit var viewModel: BookingSchedulerLifecycle.ViewModel
    private lateinit var resourcePager: ViewPager
    private lateinit var dayTextView: TextView
    private lateinit var warningMessage: WarningMessageLayout
    private lateinit var timeLine: RecyclerView
    private lateinit var selectedTimeTextView: TextView
    private lateinit var buttonLayout: View
    private lateinit var bookButton: Button
    private lateinit var bookMultipleButton: Button
    private lateinit var progressBar: View
    /**
     * Set only in time-slot mode, when initiateScheduler is told not to show the room booking
     * button.
     */
    private var timeSlotFragment: SchedulerTimeSlotFragment? = null

    /** The moment the shown day is loaded from: its midnight, or now on today. */
    private var dayStart = 0
    /**
     * Epoch seconds, 0 until a time is selected; Book now sends them as they stand.
     */
    private var selectedStart = 0
    private var selectedEnd = 0
    /**
     * After initiateScheduler the minimum is never below 15; a maximum of 0 means pickFreeTime
     * applies no cap.
     */
    private var minimumBookingMinutes = MINIMUM_BOOKING_MINUTES
    private var maximumBookingMinutes = 0

    companion object {
        private const val MINIMUM_BOOKING_MINUTES = 15
        /**
         * Seconds, so the pick lists step by 900.
         */
        private const val QUARTER_HOUR = 15 * 60

        @JvmStatic
        fun getStartingIntent(context: Context, bookingSpecId: Int): Intent =
                Intent(context, BookingSchedulerActivity::class.java).putExtra("booking_spec_id", bookingSpecId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requireVenueInfo = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_scheduler)
        setupDefaultToolbar(R.string.scheduler_title)
        resourcePager = findViewById(R.id.resourceViewPager)
        dayTextView = findViewById(R.id.dayTextView)
        warningMessage = findViewById(R.id.schedulerWarning)
        timeLine = findViewById(R.id.timeLineList)
        timeLine.layoutManager = LinearLayoutManager(this)
        selectedTimeTextView = findViewById(R.id.selectedTimeTextView)
        buttonLayout = findViewById(R.id.buttonLayout)
        bookButton = findViewById(R.id.bookButton)
        bookMultipleButton = findViewById(R.id.bookMultipleButton)
        progressBar = findViewById(R.id.progressBar)
        // Each button moves the shown day by one; showDay refuses to move to a day that has
        // already ended.
        findViewById<View>(R.id.previousDayButton).setOnClickListener { showDay(-1) }
        findViewById<View>(R.id.nextDayButton).setOnClickListener { showDay(1) }
        // A planned booking (a spec) goes on to be confirmed; without one the picked time is booked at once.
        bookButton.setOnClickListener {
            if (intent.hasExtra("booking_spec_id")) viewModel.validateRoomBooking(selectedStart, selectedEnd)
            else viewModel.createRoomBooking(selectedStart, selectedEnd)
        }

        // The repositories come from the activity's component instead of field injection.
        val component = appComponent
        viewModel = BookingSchedulerViewModel(intent.extras, application as PrilatiaApplication,
                component.bookingsRepository(), component.venueRepository())
        // Attached last, because its callbacks use every view found above.
        viewModel.onViewAttached(this)
    }

    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    override fun initiateScheduler(startTime: Int, endTime: Int, startTimeError: Boolean, minimumBooking: Int, maximumBooking: Int,
                                   minAdvanceBooking: Int, maxAdvanceBooking: Int, minAdvanceBookingUnit: TimeUnit,
                                   maxAdvanceBookingUnit: TimeUnit, availableAllDay: Boolean, showRoomBookingButton: Boolean) {
        // A minimum of 10 becomes 15, while 30 stays 30.
        minimumBookingMinutes = max(minimumBooking, MINIMUM_BOOKING_MINUTES)
        maximumBookingMinutes = maximumBooking
        // Must be set before showDay(0), which reads it.
        dayStart = startTime
        if (showRoomBookingButton) {
            // In button mode the view model's start and end become the initial selection.
            selectTime(startTime, endTime)
        } else {
            timeLine.visibility = View.GONE
            val fragment = SchedulerTimeSlotFragment.newInstance(minAdvanceBooking, maxAdvanceBooking, minAdvanceBookingUnit, maxAdvanceBookingUnit)
            // commitNow adds the fragment synchronously, so it exists before showDay loads the
            // schedule and initiateTimeSlot passes it slots.
            supportFragmentManager.beginTransaction().replace(R.id.timeSlotContainer, fragment).commitNow()
            timeSlotFragment = fragment
        }
        showDay(0)
    }

    /** Moves the shown day by days (0: loads the day that dayStart falls on), never before today. */
    private fun showDay(days: Int) {
        val timeZone = viewModel.getTimeZone()
        val midnight = AppUtil.getCalendarInstance(this, dayStart, 0, timeZone).apply { add(Calendar.DAY_OF_MONTH, days) }
        val dayMidnight = (midnight.timeInMillis / 1000).toInt()
        val now = AppUtil.getCurrentRoundDownTimeInterval()
        // A day whose 24:00 is at or before now is refused. From today, the previous day's 24:00
        // is today's midnight, which is not after now, so nothing happens.
        if (AppUtil.getMidnight2400Time(this, dayMidnight) <= now) return
        // Today starts from now; later days start at midnight.
        dayStart = max(dayMidnight, now)
        dayTextView.text = AppUtil.dateStringDDDMMMDD(this, dayStart, timeZone)
        // A new day hides the book buttons until a time is picked again.
        animateButtonLayout(false, false)
        // The view model's start is updated before the schedule for that start is loaded.
        viewModel.changeWorkspaceScheduleStartTime(dayStart)
        viewModel.loadScheduleForWorkspace(dayStart)
    }

    override fun initiateResourceViewPager(resource: ResourceAvailability, resources: List<ResourceAvailability>?) {
        // When resources is null, the pager shows a single page for resource.
        resourcePager.adapter = ResourceAdapter(this, ArrayList(resources ?: listOf(resource)))
        supportActionBar?.title = resource.title
    }

    override fun showMultiBookingButton(resourceCount: Int) {
        // The quantity choice appears only with more than one resource.
        bookMultipleButton.visibility = if (resourceCount > 1) View.VISIBLE else View.GONE
        bookMultipleButton.setOnClickListener {
            AlertDialog.Builder(this)
                    .setTitle(R.string.scheduler_quantity_title)
                    .setItems((1..resourceCount).map { it.toString() }.toTypedArray()) { _, which ->
                        viewModel.getNonSpecificResourceAvailability(dayStart, which + 1)
                    }
                    .show()
        }
    }

    override fun updateBookNowButton(quantity: Int) {
        // The quantity appears in the label only above one.
        bookButton.text = if (quantity > 1) getString(R.string.confirm_booking_x, quantity) else getString(R.string.confirm_booking)
    }

    override fun showRefreshing(refreshing: Boolean, fullScreen: Boolean) {
        // A non-full-screen refresh uses the bar and a full-screen one the loading screen;
        // stopping hides both.
        progressBar.visibility = if (refreshing && !fullScreen) View.VISIBLE else View.GONE
        if (refreshing && fullScreen) showLoadingScreen(false) else if (!refreshing) hideLoadingScreen(false)
    }

    override fun showSchedulerWarning(type: WarningMessageLayout.MessageType, detail: String) {
        // The warning replaces the content and hides the buttons.
        warningMessage.setType(type, detail)
        warningMessage.visibility = View.VISIBLE
        findViewById<View>(R.id.schedulerContent).visibility = View.GONE
        animateButtonLayout(false, false)
    }

    override fun hideSchedulerWarning() {
        warningMessage.visibility = View.GONE
        findViewById<View>(R.id.schedulerContent).visibility = View.VISIBLE
    }

    override fun initiateTimeSlot(timeSlots: List<ResourceAvailability.Times>, filteredStartTime: Int, filteredEndTime: Int) {
        // In time-line mode the fragment is null and this does nothing.
        timeSlotFragment?.setTimeSlot(timeSlots, filteredStartTime, filteredEndTime)
    }

    override fun showAvailableTimeSlotsForBooking(startMinute: Int, endMinute: Int, timeZone: TimeZone, items: List<SchedulerItemInfo>) {
        // Replaces the adapter with the given blocks.
        timeLine.adapter = TimeLineAdapter(items)
    }

    /**
     * A free block picked on the time line: the member picks a start in it (not before now), then an
     * end, by the quarter hour, within the block and the booking's shortest and longest length.
     */
    private fun pickFreeTime(item: SchedulerItemInfo) {
        val timeZone = viewModel.getTimeZone()
        // Item minutes count from the shown day, so they become timestamps through dayStart.
        val blockEnd = dayTimestamp(item.endMinute, timeZone)
        // Starts are never earlier than now, rounded down.
        val first = max(dayTimestamp(item.startMinute, timeZone), AppUtil.getCurrentRoundDownTimeInterval())
        // With a block running from 36000 to 43200 and a 15-minute minimum, the starts run from
        // 36000 to 42300 in steps of 900. A block shorter than the minimum gives an empty list,
        // and no dialog appears.
        pickTime(R.string.scheduler_pick_start, (first..blockEnd - minimumBookingMinutes * 60 step QUARTER_HOUR).toList()) { start ->
            val last = if (maximumBookingMinutes > 0) min(blockEnd, start + maximumBookingMinutes * 60) else blockEnd
            // The earliest end is the start plus the minimum length.
            pickTime(R.string.scheduler_pick_end, (start + minimumBookingMinutes * 60..last step QUARTER_HOUR).toList()) { end ->
                selectTime(start, end)
                animateButtonLayout(true, true)
            }
        }
    }

    private fun pickTime(title: Int, times: List<Int>, picked: (Int) -> Unit) {
        // An empty list shows no dialog, so nothing is picked.
        if (times.isEmpty()) return
        val timeZone = viewModel.getTimeZone()
        AlertDialog.Builder(this).setTitle(title)
                .setItems(times.map {
                    // End times use the hour-0-as-24 conversion, just as timeRange does for its
                    // end; start times use the plain one.
                    AppUtil.timeString(this, if (title == R.string.scheduler_pick_end) AppUtil.getDayMinutesWithHour0As24(this, it, timeZone)
                    else AppUtil.getDayMinutes(this, it, timeZone))
                }.toTypedArray()) { _, which ->
                    picked(times[which])
                }
                .show()
    }

    /**
     * Converts a minute of the shown day into epoch seconds through the same calendar helper
     * showDay uses.
     */
    private fun dayTimestamp(dayMinute: Int, timeZone: TimeZone): Int =
            (AppUtil.getCalendarInstance(this, dayStart, dayMinute, timeZone).timeInMillis / 1000).toInt()

    private fun selectTime(start: Int, end: Int) {
        // Both pick paths store the selection here, keeping the label in step with it.
        selectedStart = start
        selectedEnd = end
        selectedTimeTextView.text = timeRange(start, end)
    }

    private fun timeRange(start: Int, end: Int): String {
        val timeZone = viewModel.getTimeZone()
        return getString(R.string.scheduler_time_range, AppUtil.timeString(this, AppUtil.getDayMinutes(this, start, timeZone)),
                AppUtil.timeString(this, AppUtil.getDayMinutesWithHour0As24(this, end, timeZone)))
    }

    /** The slot picked in the time-slot list. */
    fun saveTimeSlotTime(times: ResourceAvailability.Times) {
        // Slot times are narrowed to Int, matching selectedStart and selectedEnd.
        selectTime(times.startTimeInSeconds.toInt(), times.endTimeInSeconds.toInt())
    }

    fun animateButtonLayout(show: Boolean, animate: Boolean) {
        // Hiding never animates; showing fades alpha from 0 to 1 only when animate is set.
        buttonLayout.visibility = if (show) View.VISIBLE else View.GONE
        if (show && animate) {
            buttonLayout.alpha = 0f
            buttonLayout.animate().alpha(1f).start()
        }
    }

    /** Hiding animates only what is shown. */
    fun shouldAnimateButton(): Boolean = buttonLayout.visibility == View.VISIBLE

    override fun showCreateBookingDialog(checkInTimestamp: Int, checkOutTimestamp: Int, costs: BookingCosts, paymentMethod: BookingPaymentMethod?) {
        // The dialog takes the place of the full-screen loading screen.
        showRefreshing(false, true)
        // The total comes from the aggregated costs, or 0 when there are none, in the current
        // venue's currency symbol.
        val total = AppUtil.formatCurrency(APIVenueService.venue?.currencySymbol, costs.aggregated()?.total ?: 0f)
        AlertDialog.Builder(this)
                .setTitle(R.string.scheduler_confirm_title)
                .setMessage(getString(R.string.scheduler_confirm_message, timeRange(checkInTimestamp, checkOutTimestamp), total))
                .setPositiveButton(R.string.confirm_booking) { _, _ ->
                    showRefreshing(true, true)
                    // Confirming restarts the full-screen loading and creates the booking with the
                    // same costs shown.
                    viewModel.createBooking(checkInTimestamp, checkOutTimestamp, costs)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }

    override fun onBookingCreated(booking: BookingInfo) {
        Toast.makeText(this, getString(R.string.scheduler_booking_created, booking.wsName, timeRange(booking.checkinTime, booking.checkoutTime)),
                Toast.LENGTH_LONG).show()
        // Returns to home with the stack above it cleared, then closes this screen.
        OptixNavUtils.navigateBackToHomeAndClearTop(this)
        finish()
    }

    /** The validated spec goes on to the booking confirmation, or, for a booking being edited, back to its edit screen. */
    override fun onRoomBookingValidated(bookingSpecId: Int) {
        if (appComponent.bookingsRepository().planner.getSpec(bookingSpecId).bookingId != null) {
            // BookingEditActivity reads the spec id from this same "booking_spec_id" key.
            setResult(RESULT_OK, Intent().putExtra("booking_spec_id", bookingSpecId))
            return finish()
        }
        startActivity(Intent(this, ResourceBookingConfirmationActivity::class.java)
                .putExtra("booking_spec_id", bookingSpecId))
    }

    override fun onBookingValidationError(throwable: Throwable, creating: Boolean) {
        // The message is the same whether or not the booking was being created.
        showErrorMessage(throwable, getString(R.string.scheduler_booking_failed))
    }

    override fun onInitializationError(throwable: Throwable) {
        // An expired spec is handed to handleBookingSpecError; any other failure shows the generic
        // scheduler error.
        if (throwable is BookingSpecExpiredException) handleBookingSpecError(throwable)
        else showErrorMessage(throwable, getString(R.string.scheduler_error))
    }

    override fun showAvailabilityError(throwable: Throwable) {
        showErrorMessage(throwable, getString(R.string.scheduler_availability_error))
    }

    /** The day's free and booked blocks; a free one can be picked. */
    private inner class TimeLineAdapter(private val items: List<SchedulerItemInfo>) : RecyclerView.Adapter<TimeLineAdapter.Holder>() {
        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val time: TextView = view.findViewById(R.id.timeTextView)
            val status: TextView = view.findViewById(R.id.statusTextView)
        }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_scheduler_time, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            // Block minutes are formatted directly, with no conversion through dayStart.
            holder.time.text = getString(R.string.scheduler_time_range, AppUtil.timeString(this@BookingSchedulerActivity, item.startMinute),
                    AppUtil.timeString(this@BookingSchedulerActivity, item.endMinute))
            // A booked block shows its title, or a generic booked label when it has none.
            holder.status.text = if (item.isAvailable) getString(R.string.scheduler_free) else item.title ?: getString(R.string.scheduler_booked)
            // Booked rows get a null listener, because a recycled holder could otherwise keep a
            // free block's listener.
            holder.itemView.setOnClickListener(if (item.isAvailable) View.OnClickListener { pickFreeTime(item) } else null)
        }
    }

    /** The resources of the booking, one page each. */
    class ResourceAdapter(private val context: Context, private val resources: ArrayList<ResourceAvailability>) : PagerAdapter() {
        override fun getCount() = resources.size

        /**
         * Each page view is its own key, as instantiateItem returns.
         */
        override fun isViewFromObject(view: View, item: Any) = view === item

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val page = LayoutInflater.from(context).inflate(R.layout.item_scheduler_resource, container, false)
            page.findViewById<TextView>(R.id.resourceTitle).text = resources[position].title
            // A tap shows the resource's details.
            page.setOnClickListener {
                // A tap opens the resource's details, passing only the large images that are not
                // null.
                context.startActivity(ResourceDetailsActivity.getStartingIntent(context, resources[position].resourceId,
                        resources[position].title ?: "", ArrayList(resources[position].images.orEmpty().mapNotNull { it.large })))
            }
            container.addView(page)
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            // Removes the page that instantiateItem returned for this position.
            container.removeView(item as View)
        }
    }
}
