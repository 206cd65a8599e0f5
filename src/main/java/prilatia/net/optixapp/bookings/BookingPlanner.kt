package prilatia.net.optixapp.bookings

import android.content.Context
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.bookings.model.BookingPaymentMethod
import prilatia.net.optixapp.bookings.model.BookingRecurrence
import prilatia.net.optixapp.bookings.model.BookingSpecExpiredException
import prilatia.net.optixapp.bookings.model.RecurrenceConflictItem
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.bookings.model.ResourceType
import prilatia.net.optixapp.dataModels.Allowance
import prilatia.net.optixapp.dataModels.BookingCost
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.fragment.ResourceFragment
import prilatia.net.optixapp.type.TimeSelectionType
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.TimeSource

/**
 * Keeps the bookings being planned in memory, each as an unchangeable spec under an id. Editing a
 * spec stores the changed copy under a new id, so the screens of a booking flow hand ids to each
 * other and a step back still finds its own spec. A spec that has not been touched for
 * SPEC_LIFETIME_MILLIS, or that a restart of the app lost, is expired.
 */
class BookingPlanner(private val timeSource: TimeSource) {

    private val specs = HashMap<Int, Pair<BookingSpec, Long>>()
    private var lastId = 0

    fun newResourceSpec(organizationId: String, startTimeInSeconds: Int, resourceTypeIds: ArrayList<String>): Int =
            store(BookingSpec(organizationId, startTimeInSeconds, resourceTypeIds = resourceTypeIds))

    fun newResourceSpec(organizationId: String, startTimeInSeconds: Int): Int =
            store(BookingSpec(organizationId, startTimeInSeconds))

    /** A spec for moving an existing booking of the resource to another time, starting from its own times. */
    fun bookingSpec(app: PrilatiaApplication, booking: BookingInfo, resource: ResourceFragment): Int {
        val availability = ResourceAvailability.convertResourceToAvailability(resource)
        return store(BookingSpec(booking.organizationId, booking.checkinTime,
                endTimeInSeconds = booking.checkoutTime,
                durationInSeconds = booking.checkoutTime - booking.checkinTime,
                bookingId = booking.bookingId,
                bookingStartTime = booking.checkinTime,
                bookingEndTime = booking.checkoutTime,
                selectedResource = availability,
                selectedResourceType = availability.selectedType,
                recurrence = booking.recurrence))
    }

    @Synchronized
    fun getSpec(id: Int): BookingSpec {
        val (spec, storedAt) = specs[id] ?: throw BookingSpecExpiredException()
        if (timeSource.currentTimeMillis() - storedAt > SPEC_LIFETIME_MILLIS) {
            specs.remove(id)
            throw BookingSpecExpiredException()
        }
        specs[id] = Pair(spec, timeSource.currentTimeMillis())
        return spec
    }

    fun editor(id: Int) = Editor(id)

    @Synchronized
    private fun store(spec: BookingSpec): Int {
        specs[++lastId] = Pair(spec, timeSource.currentTimeMillis())
        return lastId
    }

    inner class Editor(private val id: Int) {
        /** Applies the changes to a copy of the spec and returns the copy's id. */
        fun edit(changes: BookingSpecChanges.() -> Unit): Int {
            val spec = getSpec(id)
            val values = BookingSpecChanges().apply {
                startTimeInSeconds = spec.startTimeInSeconds
                endTimeInSeconds = spec.endTimeInSeconds
                durationInSeconds = spec.durationInSeconds
                capacity = spec.capacity
                quantity = spec.quantity
                defaultStartTime = spec.defaultStartTime
                defaultEndTime = spec.defaultEndTime
                amenities = spec.amenities
                type = spec.type
                lowHourlyPrice = spec.lowHourlyPrice
                highHourlyPrice = spec.highHourlyPrice
                searchTitle = spec.searchTitle
                onlyFavorite = spec.onlyFavorite
                selectedResource = spec.selectedResource
                selectedMultipleResources = spec.selectedMultipleResources
                selectedResourceType = spec.selectedResourceType
                costs = spec.costs
                paymentMethod = spec.paymentMethod
                availableAllowance = spec.availableAllowance
                recurrence = spec.recurrence
                resourceTypeIds = spec.resourceTypeIds
                hasNonspecificBookings = spec.hasNonspecificBookings
                title = spec.title
                notes = spec.notes
                skypeMeeting = spec.skypeMeeting
                participants = spec.participants
                conflicts = spec.conflicts
            }
            values.changes()
            return store(spec.copy(
                    startTimeInSeconds = values.startTimeInSeconds,
                    endTimeInSeconds = values.endTimeInSeconds,
                    durationInSeconds = values.durationInSeconds,
                    capacity = values.capacity,
                    quantity = values.quantity,
                    defaultStartTime = values.defaultStartTime,
                    defaultEndTime = values.defaultEndTime,
                    amenities = values.amenities,
                    type = values.type,
                    lowHourlyPrice = values.lowHourlyPrice,
                    highHourlyPrice = values.highHourlyPrice,
                    searchTitle = values.searchTitle,
                    onlyFavorite = values.onlyFavorite,
                    selectedResource = values.selectedResource,
                    selectedMultipleResources = values.selectedMultipleResources,
                    selectedResourceType = values.selectedResourceType,
                    costs = values.costs,
                    paymentMethod = values.paymentMethod,
                    availableAllowance = values.availableAllowance,
                    recurrence = values.recurrence,
                    resourceTypeIds = values.resourceTypeIds,
                    hasNonspecificBookings = values.hasNonspecificBookings,
                    title = values.title,
                    notes = values.notes,
                    skypeMeeting = values.skypeMeeting,
                    participants = values.participants,
                    conflicts = values.conflicts))
        }
    }

    /**
     * A booking as planned so far: its organization and times (a null end or duration is left to
     * the search), the search filters, the chosen resource(s) and type, how it is paid, and for a
     * booking being changed its id and current times.
     */
    data class BookingSpec(
            val organizationId: String,
            val startTimeInSeconds: Int,
            val endTimeInSeconds: Int? = null,
            val durationInSeconds: Int? = null,
            val bookingId: Int? = null,
            val bookingStartTime: Int? = null,
            val bookingEndTime: Int? = null,
            val capacity: Int? = null,
            val quantity: Int? = null,
            val defaultStartTime: Boolean? = null,
            val defaultEndTime: Boolean? = null,
            val amenities: ArrayList<Int>? = null,
            val type: ArrayList<Int>? = null,
            val lowHourlyPrice: Int? = null,
            val highHourlyPrice: Int? = null,
            val searchTitle: String? = null,
            val onlyFavorite: Boolean? = null,
            val resourceTypeIds: List<String>? = null,
            val hasNonspecificBookings: Boolean? = null,
            val selectedResource: ResourceAvailability? = null,
            val selectedMultipleResources: List<ResourceAvailability>? = null,
            var selectedResourceType: ResourceType? = null,
            val costs: BookingCost? = null,
            val paymentMethod: BookingPaymentMethod? = null,
            val availableAllowance: List<Allowance>? = null,
            val title: String? = null,
            val notes: String? = null,
            val skypeMeeting: Boolean? = null,
            val participants: List<String>? = null,
            val recurrence: BookingRecurrence? = null,
            val conflicts: List<RecurrenceConflictItem>? = null
    )

    companion object {
        private const val SPEC_LIFETIME_MILLIS = 30 * 60 * 1000L

        /** A search from the start runs to the end of that day at the selected location. */
        fun calculateEndTime(context: Context, startTimeInSeconds: Int): Int =
                AppUtil.getMidnight2400Time(context, startTimeInSeconds)

        /** A duration of no minutes is none. */
        fun durationMinuteToSeconds(minutes: Int): Int? = if (minutes > 0) minutes * 60 else null

        /**
         * Picks count resources for a booking that takes any resource of a kind: those with free
         * time (or, for time-slot types, free slots), the soonest free first.
         */
        fun calculateNonSpecificResource(context: Context, resources: List<ResourceAvailability>, count: Int,
                                         timeSelectionType: TimeSelectionType?): List<ResourceAvailability> {
            val free: (ResourceAvailability) -> List<ResourceAvailability.Times> =
                    if (timeSelectionType == TimeSelectionType.TIME_SLOTS) { r -> r.availableTimeSlots.orEmpty() } else { r -> r.allTimes }
            return resources.filter { free(it).isNotEmpty() }
                    .sortedBy { free(it).minOf { times -> times.start } }
                    .take(count)
        }
    }
}
