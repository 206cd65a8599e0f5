/*
 * Shows the time slots a booking scheduler can offer and drops any slot that falls outside a
 * minimum and maximum advance-booking window kept in the fragment arguments. onCreateView builds
 * the list and its TimeSlotListAdapter. The adapter's click callback passes the chosen slot to the
 * hosting BookingSchedulerActivity and drives its button layout. setTimeSlot must be called only
 * after the view exists, because it uses the lateinit views and the adapter. It filters the slots,
 * switches between the list and a child FullsizeMessageFragment with a no-slot message, loads the
 * adapter, and then syncs the activity's saved slot with whatever the adapter preselected.
 */
package prilatia.net.optixapp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.bookings.activity.BookingSchedulerActivity
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.type.TimeUnit
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.widgets.WarningMessageLayout

class SchedulerTimeSlotFragment() : Fragment() {

    // The limits are kept in the arguments, which a fragment that the system recreates gets back.
    constructor(
        minAdvanceBooking: Int,
        maxAdvanceBooking: Int,
        minAdvanceBookingUnit: TimeUnit,
        maxAdvanceBookingUnit: TimeUnit
    ) : this() {
        arguments = bundleOf("minAdvanceBooking" to minAdvanceBooking, "maxAdvanceBooking" to maxAdvanceBooking,
            "minAdvanceBookingUnit" to minAdvanceBookingUnit, "maxAdvanceBookingUnit" to maxAdvanceBookingUnit)
    }

    /**
     * Each getter reads the arguments again on every access, and requireArguments throws if the
     * fragment was built through the empty constructor without arguments.
     */
    val minAdvanceBooking get() = requireArguments().getInt("minAdvanceBooking")
    val maxAdvanceBooking get() = requireArguments().getInt("maxAdvanceBooking")
    /**
     * A missing unit makes getSerializable return null, and the cast to the non-null TimeUnit then
     * throws.
     */
    val minAdvanceBookingUnit get() = requireArguments().getSerializable("minAdvanceBookingUnit") as TimeUnit
    val maxAdvanceBookingUnit get() = requireArguments().getSerializable("maxAdvanceBookingUnit") as TimeUnit

    private lateinit var titleTextView: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: TimeSlotListAdapter

    companion object {
        @JvmStatic
        fun newInstance(
            minAdvanceBooking: Int,
            maxAdvanceBooking: Int,
            minAdvanceBookingUnit: TimeUnit,
            maxAdvanceBookingUnit: TimeUnit
        ) = SchedulerTimeSlotFragment(
            minAdvanceBooking,
            maxAdvanceBooking,
            minAdvanceBookingUnit,
            maxAdvanceBookingUnit
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_time_slot_list, container, false)

        titleTextView = view.findViewById(R.id.titleTextView)
        recyclerView = view.findViewById(R.id.listView)
        recyclerView.layoutManager = LinearLayoutManager(view.context)
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false

        // context!! throws if the fragment is not attached. A non-empty selection saves its first
        // slot and shows the button layout, while a null or empty one hides it.
        adapter = TimeSlotListAdapter(context!!, object : TimeSlotClickListener {
            override fun onClick(timeSlots: List<ResourceAvailability.Times>?) {
                if (timeSlots != null && timeSlots.size > 0) {
                    (activity as BookingSchedulerActivity).saveTimeSlotTime(timeSlots[0])
                    (activity as BookingSchedulerActivity).animateButtonLayout(true, true)
                } else {
                    (activity as BookingSchedulerActivity).animateButtonLayout(false, true)
                }
            }

        }, false)
        recyclerView.adapter = adapter
        adapter.notifyDataSetChanged()

        // The button layout starts hidden whenever the view is created, and the hide is animated
        // only when the activity asks for it.
        if (activity is BookingSchedulerActivity) {
            if ((activity as BookingSchedulerActivity).shouldAnimateButton())
                (activity as BookingSchedulerActivity).animateButtonLayout(false, true)
            else
                (activity as BookingSchedulerActivity).animateButtonLayout(false, false)
        }

        return view
    }

    fun setTimeSlot(
        timeSlots: List<ResourceAvailability.Times>,
        filteredStartTime: Int,
        filteredEndTime: Int
    ) {
        // The layout must contain a FullsizeMessageFragment under this id, otherwise the cast
        // throws.
        val fullsizeMessageFragment = childFragmentManager.findFragmentById(R.id.fullsize_message_fragment) as FullsizeMessageFragment
        var filteredTimeSlots: ArrayList<ResourceAvailability.Times> = arrayListOf()
        // Both limit checks measure from this rounded-down current time, not from the exact clock.
        val currentRoundDownTimeInterval = AppUtil.getCurrentRoundDownTimeInterval()

        // Keep only slots that lie within the minimum and maximum advance booking window
        for (item in timeSlots) {
            val startTime = item.startTimeInSeconds
            // This is the day count between now and the slot start as AppUtil reports it, and it
            // is used only by the DAY-unit limits.
            val duration = AppUtil.daysBetweenDates(context, currentRoundDownTimeInterval, startTime.toInt())
            // For example, with a SECOND minimum of 3600 and now at 1000, a slot starting at 4000
            // (3000 ahead) is rejected and one at 5000 passes. With a DAY maximum of 7, a slot 8
            // days out is rejected. A unit other than SECOND or DAY sets no limit on its side.
            val passMinimumStayLimit = !(
                        (minAdvanceBookingUnit == TimeUnit.SECOND && (startTime - currentRoundDownTimeInterval) < minAdvanceBooking)
                                || (minAdvanceBookingUnit == TimeUnit.DAY && duration < minAdvanceBooking)
                                || (maxAdvanceBookingUnit == TimeUnit.SECOND && (startTime - currentRoundDownTimeInterval) > maxAdvanceBooking)
                                || (maxAdvanceBookingUnit == TimeUnit.DAY && duration > maxAdvanceBooking)
                            )
            if (passMinimumStayLimit)
                filteredTimeSlots.add(item)
        }

        // The empty list is still passed to the adapter so that old rows and any old selection are
        // cleared.
        if (filteredTimeSlots.isEmpty()) {
            fullsizeMessageFragment.view?.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            titleTextView.visibility = View.GONE
            fullsizeMessageFragment.setType(WarningMessageLayout.MessageType.NO_TIME_SLOT)
            adapter.setTimeSlots(filteredTimeSlots, filteredStartTime, filteredEndTime)
        } else {
            fullsizeMessageFragment.view?.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            titleTextView.visibility = View.VISIBLE
            // Three surviving slots give "3 time slots available", and a single slot uses the
            // singular text.
            titleTextView.text = if(filteredTimeSlots.size > 1) "${filteredTimeSlots.size} time slots available" else  "1 time slot available"
            adapter.setTimeSlots(filteredTimeSlots, filteredStartTime, filteredEndTime)
        }

        if (activity is BookingSchedulerActivity) {
            if ((activity as BookingSchedulerActivity).shouldAnimateButton())
                (activity as BookingSchedulerActivity).animateButtonLayout(false, true)
            else
                (activity as BookingSchedulerActivity).animateButtonLayout(false, false)

            // setTimeSlots preselects any row whose bounds match filteredStartTime and
            // filteredEndTime. This keeps an earlier choice saved and the button shown across a
            // refresh, and otherwise the button layout is hidden.
            if (adapter.selectedPositions.size > 0) {
                (activity as BookingSchedulerActivity).saveTimeSlotTime(adapter.timeSlots[adapter.selectedPositions.first()])
                (activity as BookingSchedulerActivity).animateButtonLayout(true, true)
            } else {
                (activity as BookingSchedulerActivity).animateButtonLayout(false, true)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * The list is nullable. The single-select adapter always passes a one-element list of the
     * clicked slot.
     */
    interface TimeSlotClickListener {
        fun onClick(timeSlots: List<ResourceAvailability.Times>?)
    }
}
