/*
 * Builds and holds booking-availability models for resources from GraphQL query results. The
 * companion converts ResourceAvailabilityGroupQuery results: it clips every interval to a
 * requested range in seconds through createTimeObj, and it drops a resource when no interval or
 * slot survives. It can also build a model with no time data from a bare ResourceFragment. The
 * top-level toAvailabilityList extension turns home-screen items into WorkspaceItem wrappers
 * without clipping, and it keeps only the available intervals that fall on the first interval's
 * day. The nested Times holds one interval as Dates, with optional account, owner or slot names,
 * and has a Gson deserializer.
 */
package prilatia.net.optixapp.bookings.model

import android.content.Context
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Type
import java.text.DateFormat
import java.util.Date
import kotlin.math.max
import kotlin.math.min
import prilatia.net.optixapp.HomeScreenQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.ResourceAvailabilityGroupQuery
import prilatia.net.optixapp.dataModels.Image
import prilatia.net.optixapp.fragment.ResourceFragment
import prilatia.net.optixapp.fragment.ResourceTypeGroupFragment
import prilatia.net.optixapp.homepage.model.WorkspaceItem
import prilatia.net.optixapp.type.TimeUnit
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.invalidArg

/**
 * Underscored fields hold raw values, and the getters below choose between those and the first
 * workspace's values depending on isGroup. isGroup defaults to false, and every converter here
 * leaves it so. Every converter here fills minimumBooking and maximumBooking from *_duration_sec
 * fields, so they are in seconds. allTimes, booked, availableTimeSlots and serviceHoursTimes hold
 * Times whose Dates are in milliseconds.
 */
data class ResourceAvailability(
    private val _wsId: Int?,
    val locationId: Int?,
    var _name: String?,
    private val _title: String?,
    var _times: Times?,
    var allTimes: ArrayList<Times> = ArrayList(),
    private val _images: List<Image>?,
    var availableWorkspacesCount: Int?,
    var _workspaces: ArrayList<ResourceAvailability>?,
    val allowInvitee: Boolean?,
    val minimumBooking: Int?,
    val maximumBooking: Int?,
    val availableAllDay: Boolean?,
    val serviceHoursTimes: ArrayList<Times>,
    val minAdvanceBooking: Int?,
    val maxAdvanceBooking: Int?,
    val minAdvanceBookingUnit: TimeUnit?,
    val maxAdvanceBookingUnit: TimeUnit?,
    var availableTimeSlots: List<Times>?,
    val capacity: Int?,
    val description: String?,
    var isGroup: Boolean = false,
    val enableRecurringBookings: Boolean? = false,
    val typeGroup: ResourceFragment.Type_group?,
    val booked: List<Times>,
    val selectedType: ResourceType,
    val isFavorite: Boolean
) {

    // Areas take the times of their earliest workspace; single resources use their own.
    val times: Times get() {
        // This reads _workspaces directly, not the isGroup-dependent workspaces getter, so any
        // model with a non-null _workspaces takes the area branch whatever isGroup says.
        val workspaces = _workspaces
        val times = if (workspaces == null) {
            // Models built by convertResourceToAvailability always have a null _times, so they
            // reach invalidArg here unless _times is assigned later.
            _times ?: invalidArg("Resource is not area but does not have any availability data.")
        } else {
            // sortedBy puts null keys before any Date, so a workspace lacking _times is chosen
            // first and leads to invalidArg. An empty list makes first() throw
            // NoSuchElementException. Example: workspaces starting 10:00 and 09:00 give the 09:00
            // workspace's Times.
            workspaces.sortedBy { it._times?.start }.first()._times
                ?: invalidArg("Resource is area but does not have any spaces available.")
        }
        return times
    }

    /**
     * Every converter here sets _name and _title to the same resource name, so the two branches
     * return the same text for the models built here.
     */
    val title: String? get() = if (isGroup) _name else _title

    /**
     * Falls back to -1 when _wsId is null, so callers always get a non-null Int.
     */
    val resourceId: Int get() = _wsId ?: -1

    /**
     * For a group this is the first workspace's own _wsId, and it is null when the group has no
     * workspaces.
     */
    val workspaceId: Int? get() = if (isGroup) workspaces?.firstOrNull()?._wsId else _wsId

    /**
     * For a group only the first workspace's first image is used; a null or empty list at either
     * level gives null.
     */
    val image: Image? get() =
        if (isGroup) workspaces?.firstOrNull()?._images?.firstOrNull() else _images?.firstOrNull()

    val images: List<Image>? get() = if (isGroup) workspaces?.firstOrNull()?._images else _images

    /**
     * A non-group gets a new one-element list holding itself on each call. The group getters above
     * therefore stay on isGroup and never read this branch.
     */
    val workspaces: List<ResourceAvailability>? get() = if (isGroup) _workspaces else arrayListOf(this)

    companion object {
        // Builds a new instance from the same field values. The lists go in by reference, so the
        // result shares the mutable allTimes, _workspaces and serviceHoursTimes lists with the
        // source, and a change through either one shows in both.
        fun transferResourceAvailability(resource: ResourceAvailability): ResourceAvailability {
            return ResourceAvailability(
                resource._wsId,
                resource.locationId,
                resource._name,
                resource._title,
                resource._times,
                resource.allTimes,
                resource._images,
                resource.availableWorkspacesCount,
                resource._workspaces,
                resource.allowInvitee,
                resource.minimumBooking,
                resource.maximumBooking,
                resource.availableAllDay,
                resource.serviceHoursTimes,
                resource.minAdvanceBooking,
                resource.maxAdvanceBooking,
                resource.minAdvanceBookingUnit,
                resource.maxAdvanceBookingUnit,
                resource.availableTimeSlots,
                resource.capacity,
                resource.description,
                resource.isGroup,
                resource.enableRecurringBookings,
                resource.typeGroup,
                resource.booked,
                resource.selectedType,
                resource.isFavorite
            )
        }

        // Clamps the interval to the requested range; null when it lies outside the range.
        private fun createTimeObj(
            start: Date,
            end: Date,
            rangeStartLimit: Int,
            rangeEndLimit: Int,
            accountName:String? = null,
            ownerName:String? = null,
            slotName:String? = null
        ): Times? {
            // An empty or inverted range drops every interval. For example, with a start and end
            // limit of 5000 each, every call returns null.
            if (rangeEndLimit <= rangeStartLimit) {
                return null
            }
            // This overlap test is in seconds and both comparisons are strict. Example: with the
            // range 3600..7200 s, the interval 1800..5400 s is clamped to 3600..5400, and an
            // interval that ends exactly at 3600 is dropped.
            if (start.time / 1000 < rangeEndLimit && end.time / 1000 > rangeStartLimit) {
                // The limits are multiplied by 1000L so the Int seconds are widened to Long before
                // the milliseconds comparison against Date.time.
                return Times(
                    Date(max(start.time, rangeStartLimit * 1000L)),
                    Date(min(end.time, rangeEndLimit * 1000L)),
                    accountName,
                    ownerName,
                    slotName
                )
            } else {
                return null
            }
        }

        // Converts each resource in order into one model, clipping every interval list to the
        // range startRangeTimestamp..endRangeTimestamp in epoch seconds. The order of the result
        // follows the input order.
        fun convertResourceAvailabilityQueryList(
            context: Context,
            availability: List<ResourceAvailabilityGroupQuery.Resource>,
            startRangeTimestamp: Int,
            endRangeTimestamp: Int
        ): List<ResourceAvailability> {
            val finalList = arrayListOf<ResourceAvailability>()
            for (resourceAvail in availability) {
                val res = resourceAvail.resource().fragments().minimumResourceFragment()
                // _times comes only from the first interval as the server returns it, after
                // clipping. If that interval lies outside the range, _times stays null even when
                // later intervals are kept in allTimes.
                val firstInterval = resourceAvail.available_time_intervals().firstOrNull()
                // One calendar is reused for every conversion of this resource. Calendar.getTime
                // returns a new Date each time, so the Dates taken from it do not change when the
                // calendar is set again.
                val calendar = AppUtil.getCalendarInstance(context)
                val times = firstInterval?.let { interval ->
                    calendar.timeInMillis = interval.start_timestamp() * 1000L
                    val startTime = calendar.time
                    calendar.timeInMillis = interval.end_timestamp() * 1000L
                    val endTime = calendar.time
                    createTimeObj(
                        startTime,
                        endTime,
                        startRangeTimestamp,
                        endRangeTimestamp
                    )
                }
                // The same image URL fills all five Image constructor arguments.
                val images = arrayListOf<Image>()
                res.images().forEach { im ->

                    images.add(
                        Image(
                            im.fragments().imageFragment().url(),
                            im.fragments().imageFragment().url(),
                            im.fragments().imageFragment().url(),
                            im.fragments().imageFragment().url(),
                            im.fragments().imageFragment().url()
                        )
                    )
                }
                // allTimes keeps every interval that overlaps the range, clipped, in server order.
                // It and slots decide whether the resource is listed at all.
                val allTimes = arrayListOf<Times>()
                resourceAvail.available_time_intervals().forEach { intervals ->
                    calendar.timeInMillis = intervals.start_timestamp() * 1000L
                    val startTime = calendar.time
                    calendar.timeInMillis = intervals.end_timestamp() * 1000L
                    val endTime = calendar.time
                    val timeObj = createTimeObj(
                        startTime,
                        endTime,
                        startRangeTimestamp,
                        endRangeTimestamp
                    )
                    if (timeObj != null) {
                        allTimes.add(timeObj)
                    }
                }

                // booked merges three sources into one list: bookings, which carry account and
                // owner names; assigned entries, which have an empty account name and the
                // assignment name as owner; and blocked entries, which put their name in slotName.
                val booked = arrayListOf<Times>()
                resourceAvail.booked().forEach { bookings ->
                    calendar.timeInMillis = bookings.start_timestamp() * 1000L
                    val startTime = calendar.time
                    calendar.timeInMillis = bookings.end_timestamp() * 1000L
                    val endTime = calendar.time
                    val timeObj = createTimeObj(
                        startTime,
                        endTime,
                        startRangeTimestamp, endRangeTimestamp, bookings.account_name(), bookings.owner_name()
                    )
                    if (timeObj != null) {
                        booked.add(timeObj)
                    }
                }
                // An empty string, not null, goes in as accountName for assigned entries, so they
                // can be told apart from blocked entries, whose accountName is null.
                resourceAvail.assigned().forEach { bookings ->
                    calendar.timeInMillis = bookings.start_timestamp() * 1000L
                    val startTime = calendar.time
                    calendar.timeInMillis = bookings.end_timestamp() * 1000L
                    val endTime = calendar.time
                    val timeObj = createTimeObj(
                        startTime,
                        endTime,
                        startRangeTimestamp, endRangeTimestamp, "",bookings.name()
                    )
                    if (timeObj != null) {
                        booked.add(timeObj)
                    }
                }
                resourceAvail.blocked().forEach { bookings ->
                    calendar.timeInMillis = bookings.start_timestamp() * 1000L
                    val startTime = calendar.time
                    calendar.timeInMillis = bookings.end_timestamp() * 1000L
                    val endTime = calendar.time
                    val timeObj = createTimeObj(
                        startTime,
                        endTime,
                        startRangeTimestamp, endRangeTimestamp, null, null, bookings.name()
                    )
                    if (timeObj != null) {
                        booked.add(timeObj)
                    }
                }

                val bufferTimes = arrayListOf<Times>()
                resourceAvail.buffer().forEach { bufferTime ->
                    calendar.timeInMillis = bufferTime.start_timestamp() * 1000L
                    val startTime = calendar.time
                    calendar.timeInMillis = bufferTime.end_timestamp() * 1000L
                    val endTime = calendar.time
                    val timeObj = createTimeObj(
                        startTime,
                        endTime,
                        startRangeTimestamp,
                        endRangeTimestamp
                    )
                    if (timeObj != null) {
                        bufferTimes.add(timeObj)
                    }
                }
                // Service hours are clipped before the full-day test below. So a
                // midnight-to-midnight service hour with a range that starts at noon becomes 12
                // hours and no longer counts as a whole day.
                val serviceHourTimes = arrayListOf<Times>()
                resourceAvail.service_hours().forEach { service_hour ->
                    calendar.timeInMillis = service_hour.start_timestamp() * 1000L
                    val startTime = calendar.time
                    calendar.timeInMillis = service_hour.end_timestamp() * 1000L
                    val endTime = calendar.time
                    val timeObj = createTimeObj(
                        startTime,
                        endTime,
                        startRangeTimestamp,
                        endRangeTimestamp
                    )
                    if (timeObj != null) {
                        serviceHourTimes.add(timeObj)
                    }
                }
                // Slots keep their server name in slotName, and an empty slot list alone does not
                // drop the resource.
                val slots = arrayListOf<Times>()
                resourceAvail.available_time_slots().forEach { timeSlot ->
                    calendar.timeInMillis = timeSlot.start_timestamp() * 1000L
                    val startTime = calendar.time
                    calendar.timeInMillis = timeSlot.end_timestamp() * 1000L
                    val endTime = calendar.time
                    val timeObj = createTimeObj(
                        startTime,
                        endTime,
                        startRangeTimestamp,
                        endRangeTimestamp,
                        slotName =  timeSlot.name()
                    )
                    if (timeObj != null) {
                        slots.add(timeObj)
                    }
                }

                // A service hour spanning a whole day means the resource is bookable all day.
                var availableOutsideServiceHours =
                    res.booking_policy().is_bookable_outside_service_hours()
                serviceHourTimes.forEach { i ->
                    if (i.endTimeInSeconds - i.startTimeInSeconds == java.util.concurrent.TimeUnit.DAYS.toSeconds(1)) {
                        availableOutsideServiceHours = true
                    }
                }

                // Rebuilds the query's type group as a ResourceFragment.Type_group, the type the
                // typeGroup field takes. Null fields of the source fragment become an empty
                // string, 0 or an empty list, except main_image, which stays nullable.
                val typegroup = if (res.type_group() != null) {
                    val temptype_group = res.type_group()
                    val resourceTypeGroupFragment =
                        temptype_group?.fragments()?.resourceTypeGroupFragment()
                    val resource_type_group_id = ResourceTypeGroupFragment(
                        resourceTypeGroupFragment?.__typename() ?: "",
                        resourceTypeGroupFragment?.resource_type_group_id() ?: "",
                        resourceTypeGroupFragment?.name() ?: "",
                        resourceTypeGroupFragment?.description() ?: "",
                        resourceTypeGroupFragment?.resource_count() ?: 0,
                        resourceTypeGroupFragment?.main_image(),
                        resourceTypeGroupFragment?.images() ?: arrayListOf()
                    )
                    // This res shadows the outer res only inside this block; it is the value the
                    // if-branch returns.
                    val res = ResourceFragment.Type_group(
                        temptype_group?.__typename() ?: "",
                        ResourceFragment.Type_group.Fragments(resource_type_group_id)
                    )
                    res
                } else {
                    null
                }
                resourceAvail.available_time_slots()

                // availableWorkspacesCount is 1 and _workspaces is null, so the model is a single
                // resource and the times getter uses its own _times.
                val resInfo = ResourceAvailability(
                    _wsId = AppUtil.parseStringToInt(res.resource_id()),
                    locationId = AppUtil.parseStringToInt(res.location().location_id()),
                    _name = res.name(),
                    _title = res.name(),
                    _times = times,
                    allTimes = allTimes,
                    _images = images,
                    availableWorkspacesCount = 1,
                    _workspaces = null,
                    allowInvitee = res.booking_policy().can_have_invitees(),
                    minimumBooking = res.booking_policy().min_booking_duration_sec(),
                    maximumBooking = res.booking_policy().max_booking_duration_sec(),
                    availableAllDay = availableOutsideServiceHours,
                    serviceHoursTimes = serviceHourTimes,
                    minAdvanceBooking = res.booking_policy().min_advance_booking_time(),
                    maxAdvanceBooking = res.booking_policy().max_advance_booking_time(),
                    minAdvanceBookingUnit = res.booking_policy().min_advance_booking_unit(),
                    maxAdvanceBookingUnit = res.booking_policy().max_advance_booking_unit(),
                    availableTimeSlots = slots,
                    capacity = res.capacity(),
                    description = res.description(),
                    enableRecurringBookings = res.booking_policy().can_have_repeat_bookings(),
                    typeGroup = typegroup,
                    booked = booked,
                    selectedType = convertToResourceType(res.type().fragments().resourceTypeFragment()),
                    isFavorite = res.is_favorite() ?: false
                )
                // A resource with no clipped interval and no clipped slot in the range is left out
                // entirely. Booked, assigned and blocked entries alone do not keep it.
                if (allTimes.isNotEmpty() || slots.isNotEmpty()) finalList.add(resInfo)
            }
            return finalList
        }

        // Builds a model from a resource with no availability data: every time list is empty and
        // _times is null. availableAllDay comes straight from the booking policy, with no full-day
        // service-hour check.
        fun convertResourceToAvailability(resourceFragment: ResourceFragment): ResourceAvailability {
            val images = arrayListOf<Image>()
            resourceFragment.images().forEach { im ->

                images.add(
                    Image(
                        im.fragments().imageFragment().url(),
                        im.fragments().imageFragment().url(),
                        im.fragments().imageFragment().url(),
                        im.fragments().imageFragment().url(),
                        im.fragments().imageFragment().url()
                    )
                )
            }

            val resInfo = ResourceAvailability(
                _wsId = AppUtil.parseStringToInt(resourceFragment.resource_id()),
                locationId = AppUtil.parseStringToInt(resourceFragment.location().location_id()),
                _name = resourceFragment.name(),
                _title = resourceFragment.name(),
                _times = null,
                allTimes = arrayListOf(),
                _images = images,
                availableWorkspacesCount = 1,
                _workspaces = null,
                allowInvitee = resourceFragment.booking_policy().can_have_invitees(),
                minimumBooking = resourceFragment.booking_policy().min_booking_duration_sec(),
                maximumBooking = resourceFragment.booking_policy().max_booking_duration_sec(),
                availableAllDay = resourceFragment.booking_policy().is_bookable_outside_service_hours(),
                serviceHoursTimes = arrayListOf(),
                minAdvanceBooking = resourceFragment.booking_policy().min_advance_booking_time(),
                maxAdvanceBooking = resourceFragment.booking_policy().max_advance_booking_time(),
                minAdvanceBookingUnit = resourceFragment.booking_policy().min_advance_booking_unit(),
                maxAdvanceBookingUnit = resourceFragment.booking_policy().max_advance_booking_unit(),
                availableTimeSlots = emptyList(),
                capacity = resourceFragment.capacity(),
                description = resourceFragment.description(),
                enableRecurringBookings = resourceFragment.booking_policy().can_have_repeat_bookings(),
                typeGroup = resourceFragment.type_group(),
                booked = emptyList(),
                selectedType = convertToResourceType(resourceFragment.type().fragments().resourceTypeFragment()),
                isFavorite = resourceFragment.is_favorite() ?: false
            )
            return resInfo
        }
    }

    data class Times(
        @Expose @SerializedName("start")
        var start: Date,
        @Expose @SerializedName("end")
        var end: Date,
        val accountName:String? = null,
        val ownerName:String? = null,
        val slotName:String? = null
    ) {

        /**
         * Integer division truncates, so 1999 ms gives 1 second.
         */
        val startTimeInSeconds: Long get() = start.time / 1000

        val endTimeInSeconds: Long get() = end.time / 1000

        /**
         * Compares the calendar's millisecond time with start and end, inclusive at both ends. So
         * an instant equal to end still counts as available.
         */
        fun isAvailable(context: Context): Boolean {
            val nowCal = AppUtil.getCalendarInstance(context)
            return nowCal.timeInMillis >= start.time && nowCal.timeInMillis <= end.time
        }

        fun getAvailableString(context: Context): String {
            val nowCal = AppUtil.getCalendarInstance(context)
            // Once the interval has begun, minAvailable is the time left from now until its end.
            // Example: 10:00–11:30 at 10:15 gives 75, which is formatted as a duration, while
            // anything over 120 uses the plain available text.
            if (nowCal.timeInMillis > start.time) {
                // Integer division truncates toward zero: 89 minutes 59 seconds left gives 89.
                val minAvailable = ((end.time - nowCal.timeInMillis) / 1000 / 60).toInt()
                // Exactly 120 minutes still takes the until-format branch; only 121 and above use
                // the plain text.
                return if (minAvailable > 120)
                    context.getString(R.string.booking_duration_available)
                else
                    context.getString(
                        R.string.booking_duration_available_until,
                        AppUtil.durationToMidStringMaxTo2Hr(
                            context,
                            minAvailable
                        )
                    )
            } else {
                // For an interval that has not begun, the message shows its start as minutes of
                // the day. The seconds are narrowed to Int before AppUtil.getDayMinutes.
                return context.getString(
                    R.string.booking_duration_available_at, AppUtil.timeString(
                        context,
                        AppUtil.getDayMinutes(context, (start.time / 1000).toInt())
                    )
                )
            }

        }

        /**
         * Reads only the "start" and "end" strings of the JSON object and parses them with the
         * given DateFormat, so the name fields come out null. A string the format cannot parse
         * makes parse throw ParseException.
         */
        class Deserializer constructor(private val formatter: DateFormat) : JsonDeserializer<Times> {
            override fun deserialize(
                json: JsonElement?,
                typeOfT: Type?,
                context: JsonDeserializationContext?
            ): Times {
                val start = json?.asJsonObject?.get("start")?.asString
                val end = json?.asJsonObject?.get("end")?.asString
                return Times(
                    formatter.parse(start),
                    formatter.parse(end)
                )

            }

        }

    }
}

/**
 * Maps each home-screen item to one WorkspaceItem, in order, with no clipping to a range. Unlike
 * the companion converter, it keeps a resource even when all its lists are empty.
 */
fun List<HomeScreenQuery.Item2>.toAvailabilityList(context: Context): MutableList<WorkspaceItem> {
    val result = mutableListOf<WorkspaceItem>()

    forEach {
        // Many fields below are null-safe, but selectedType and isFavorite use !!. So an item
        // without a resource fragment or type fragment throws NullPointerException.
        val resourceFragment = it.resource_availability()?.resource()?.fragments()?.resourceFragment()

        val list = ArrayList<ResourceAvailability.Times>()
        val bookedList = mutableListOf<ResourceAvailability.Times>()
        val bufferList = mutableListOf<ResourceAvailability.Times>()
        val serviceHrs = mutableListOf<ResourceAvailability.Times>()
        val slotList = mutableListOf<ResourceAvailability.Times>()

        val images = mutableListOf<Image>()

        resourceFragment?.let {
            it.images()?.map {
                images.add(
                    Image(
                        it.fragments().imageFragment()?.url(),
                        it.fragments().imageFragment()?.url(),
                        it.fragments().imageFragment()?.url(),
                        it.fragments().imageFragment()?.url(),
                        it.fragments().imageFragment()?.url()
                    )
                )
            }
        }

        // One calendar serves every Date of this item. Each apply sets it and reads timeInMillis
        // straight away, so each Date gets its own Long value.
        val cal = AppUtil.getCalendarInstance(context)

        // find { true } returns the first interval, or null when there are none. It becomes
        // _times, unclipped.
        val currentTitme = it.resource_availability()
            ?.available_time_intervals()?.find { true }?.let { interval ->
                ResourceAvailability.Times(
                    Date(
                        cal.apply {
                            // A null timestamp becomes 0, that is, the 1970 epoch Date, rather
                            // than being skipped.
                            this.timeInMillis = (interval.start_timestamp()?.toLong()
                                ?: 0) * 1000
                        }.timeInMillis
                    ),
                    Date(
                        cal.apply {
                            this.timeInMillis = (interval.end_timestamp()?.toLong()
                                ?: 0) * 1000
                        }.timeInMillis
                    )
                )
            }

        it.resource_availability()?.available_time_intervals()?.forEach {
            val time = ResourceAvailability.Times(
                Date(
                    cal.apply {
                        this.timeInMillis = (it.start_timestamp()?.toLong()
                            ?: 0) * 1000
                    }.timeInMillis
                ),
                Date(
                    cal.apply {
                        this.timeInMillis = (it.end_timestamp()?.toLong()
                            ?: 0) * 1000
                    }.timeInMillis
                )
            )
            // Only intervals on the same day as the first interval, in the venue's timezone, go
            // into allTimes. Without a first interval the reference is 0 seconds, which is epoch
            // day.
            if (AppUtil.isSameDay(
                    context,
                    (currentTitme?.startTimeInSeconds ?: 0L).toInt(),
                    it.start_timestamp(),
                    AppUtil.getSelectedVenueLocationTimezone(context)
                )
            ) {
                list.add(time)
            }
        }

        // Every booking is kept, unclipped, with its account and owner names.
        it.resource_availability()?.booked()?.forEach {
            val time = ResourceAvailability.Times(
                Date(
                    cal.apply {
                        this.timeInMillis = (it.start_timestamp()?.toLong()
                            ?: 0) * 1000
                    }.timeInMillis
                ),
                Date(
                    cal.apply {
                        this.timeInMillis = (it.end_timestamp()?.toLong()
                            ?: 0) * 1000
                    }.timeInMillis
                ),
                it.account_name(),
                it.owner_name()
            )
            bookedList.add(time)
        }

        it.resource_availability()?.buffer()?.forEach {
            val time = ResourceAvailability.Times(
                Date(
                    cal.apply {
                        this.timeInMillis = (it.start_timestamp()?.toLong()
                            ?: 0) * 1000
                    }.timeInMillis
                ),
                Date(
                    cal.apply {
                        this.timeInMillis = (it.end_timestamp()?.toLong()
                            ?: 0) * 1000
                    }.timeInMillis
                )
            )
            bufferList.add(time)
        }

        // These service hours serve only the full-day test below; the model itself gets an empty
        // serviceHoursTimes.
        it.resource_availability()?.service_hours()?.forEach {
            val time = ResourceAvailability.Times(
                Date(
                    cal.apply {
                        this.timeInMillis = (it.start_timestamp()?.toLong()
                            ?: 0) * 1000
                    }.timeInMillis
                ),
                Date(
                    cal.apply {
                        this.timeInMillis = (it.end_timestamp()?.toLong()
                            ?: 0) * 1000
                    }.timeInMillis
                )
            )
            serviceHrs.add(time)
        }

        it.resource_availability()?.available_time_slots()?.forEach {
            val time = ResourceAvailability.Times(
                Date(
                    cal.apply {
                        this.timeInMillis = (it.start_timestamp()?.toLong()
                            ?: 0) * 1000
                    }.timeInMillis
                ),
                Date(
                    cal.apply {
                        this.timeInMillis = (it.end_timestamp()?.toLong()
                            ?: 0) * 1000
                    }.timeInMillis
                ),
                null,
                null,
                it.name()
            )
            slotList.add(time)
        }
        // This is null when the policy or the fragment chain is missing, and stays null unless a
        // full-day service hour sets it true.
        var isBookableOutsideServiceHours =
            it.resource_availability()?.resource()?.fragments()?.resourceFragment()
                ?.booking_policy()?.is_bookable_outside_service_hours()

        // A service hour spanning a whole day makes the resource bookable at any time
        serviceHrs.forEach {
            // These service hours are not clipped, so a full 86400-second entry always counts
            // here.
            if ((it.endTimeInSeconds - it.startTimeInSeconds) == java.util.concurrent.TimeUnit.DAYS.toSeconds(1L)) {
                isBookableOutsideServiceHours = true
            }
        }

        // Builds a single-resource model: _workspaces is null and availableWorkspacesCount is 1.
        // Every field that reads the fragment chain is null when the chain is missing, and
        // resourceId then falls back to -1.
        val resourceAvability = ResourceAvailability(
            _wsId = AppUtil.parseStringToInt(
                it.resource_availability()?.resource()?.fragments()?.resourceFragment()?.resource_id()
            ),
            locationId = AppUtil.parseStringToInt(
                it.resource_availability()?.resource()?.fragments()?.resourceFragment()?.location()
                    ?.location_id()
            ),
            _name = it.resource_availability()?.resource()?.fragments()?.resourceFragment()?.name(),
            _title = it.resource_availability()?.resource()?.fragments()
                ?.resourceFragment()?.name(),
            _times = currentTitme,
            allTimes = list,
            _images = images,
            availableWorkspacesCount = 1,
            _workspaces = null,
            allowInvitee = it.resource_availability()?.resource()?.fragments()
                ?.resourceFragment()?.booking_policy()?.can_have_invitees(),
            minimumBooking = it.resource_availability()?.resource()?.fragments()
                ?.resourceFragment()?.booking_policy()?.min_booking_duration_sec(),
            maximumBooking = it.resource_availability()?.resource()?.fragments()
                ?.resourceFragment()?.booking_policy()?.max_booking_duration_sec(),
            availableAllDay = isBookableOutsideServiceHours,
            serviceHoursTimes = ArrayList(),
            minAdvanceBooking = it.resource_availability()?.resource()?.fragments()?.resourceFragment()
                ?.booking_policy()?.min_advance_booking_time(),
            maxAdvanceBooking = it.resource_availability()?.resource()?.fragments()
                ?.resourceFragment()?.booking_policy()?.max_advance_booking_time(),
            minAdvanceBookingUnit = it.resource_availability()?.resource()?.fragments()
                ?.resourceFragment()?.booking_policy()?.min_advance_booking_unit(),
            maxAdvanceBookingUnit = it.resource_availability()?.resource()?.fragments()
                ?.resourceFragment()?.booking_policy()?.max_advance_booking_unit(),
            availableTimeSlots = slotList,
            capacity = it.resource_availability()?.resource()?.fragments()?.resourceFragment()
                ?.capacity(),
            description = it.resource_availability()?.resource()?.fragments()
                ?.resourceFragment()?.description(),
            enableRecurringBookings = it.resource_availability()?.resource()?.fragments()
                ?.resourceFragment()?.booking_policy()?.can_have_repeat_bookings(),
            typeGroup =it.resource_availability()?.resource()?.fragments()
                ?.resourceFragment()?.type_group(),
            booked = bookedList,
            selectedType = convertToResourceType(
                resourceFragment?.type()?.fragments()?.resourceTypeFragment()!!
            ),
            isFavorite = resourceFragment!!.is_favorite() ?: false
        )

        // Each model is wrapped alone in a WorkspaceItem, so the result has one item per input
        // element.
        val item = WorkspaceItem(
            resourceAvability
        )
        result.add(item)
    }
    return result
}
