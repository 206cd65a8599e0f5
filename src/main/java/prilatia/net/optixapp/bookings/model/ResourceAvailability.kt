package prilatia.net.optixapp.bookings.model

import android.content.Context
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.TimeUnit
import prilatia.net.optixapp.HomeScreenQuery
import prilatia.net.optixapp.dataModels.Image
import prilatia.net.optixapp.homepage.model.WorkspaceItem
import prilatia.net.optixapp.utilities.AppUtil

/**
 * Produces one WorkspaceItem per input element, in input order. A missing resource fragment, or a
 * missing resource type fragment, throws at the !! calls below.
 */
fun List<HomeScreenQuery.Item2>.toAvailabilityList(context: Context): MutableList<WorkspaceItem> {
    val result = mutableListOf<WorkspaceItem>()

    forEach {
        val resourceFragment = it.resource_availability()?.resource()?.fragments()?.resourceFragment()

        val list = ArrayList<ResourceAvailability.Times>()
        val bookedList = mutableListOf<ResourceAvailability.Times>()
        val bufferList = mutableListOf<ResourceAvailability.Times>()
        val serviceHrs = mutableListOf<ResourceAvailability.Times>()
        val slotList = mutableListOf<ResourceAvailability.Times>()

        val images = mutableListOf<Image>()

        resourceFragment?.let {
            // Each image contributes a single URL, which fills all five Image slots.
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

        // One Calendar is reused for every conversion. Each apply sets timeInMillis and reads it
        // straight back into a Date, so later calls do not change earlier Dates.
        val cal = AppUtil.getCalendarInstance(context)

        // find { true } takes the first available interval, or null when there is none. This first
        // interval becomes dateRange and the reference day for filtering below.
        val currentTitme = it.resource_availability()
            ?.available_time_intervals()?.find { true }?.let { interval ->
                ResourceAvailability.Times(
                    Date(
                        cal.apply {
                            // Server timestamps are in seconds and Calendar expects milliseconds,
                            // e.g. 3600 becomes 3_600_000. A missing timestamp becomes 0, the
                            // epoch.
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
            // Only intervals that fall on the same day as the first interval, judged in the
            // selected venue's timezone, are kept for unavailableTimeSlots. With no first
            // interval, the comparison uses 0L.
            if (AppUtil.isSameDay(
                    context,
                    currentTitme?.startTimeInSeconds ?: 0L,
                    it.start_timestamp(),
                    AppUtil.getSelectedVenueLocationTimezone(context)
                )
            ) {
                list.add(time)
            }
        }

        // Booked entries also carry account and owner names, and they end up in absoluteGroupList.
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

        // Slots leave the account and owner fields null and carry the slot name instead.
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
        // Starts from the booking policy flag, which may be null when the policy or the flag is
        // absent.
        var isBookableOutsideServiceHours =
            it.resource_availability()?.resource()?.fragments()?.resourceFragment()
                ?.booking_policy()?.is_bookable_outside_service_hours()

        // A service hour spanning a whole day makes the resource bookable at any time
        serviceHrs.forEach {
            // Only a span of exactly 86400 seconds counts, e.g. start 0 and end 86400. A span one
            // second shorter or longer leaves the flag unchanged.
            if ((it.endTimeInSeconds - it.startTimeInSeconds) == TimeUnit.DAYS.toSeconds(1L)) {
                isBookableOutsideServiceHours = true
            }
        }

        // Named arguments are evaluated in the order written, so the !! on the resource type fails
        // before isFavourite is read.
        val resourceAvability = ResourceAvailability(
            resource_id = AppUtil.parseStringToInt(
                it.resource_availability()?.resource()?.fragments()?.resourceFragment()?.resource_id()
            ),
            location_id = AppUtil.parseStringToInt(
                it.resource_availability()?.resource()?.fragments()?.resourceFragment()?.location()
                    ?.location_id()
            ),
            name = it.resource_availability()?.resource()?.fragments()?.resourceFragment()?.name(),
            categoryName = it.resource_availability()?.resource()?.fragments()
                ?.resourceFragment()?.name(),
            dateRange = currentTitme,
            unavailableTimeSlots = list,
            imageList = images,
            isShared = 1,
            bookableResource = null,
            canHaveInvitees = it.resource_availability()?.resource()?.fragments()
                ?.resourceFragment()?.booking_policy()?.can_have_invitees(),
            minBookingTime = it.resource_availability()?.resource()?.fragments()
                ?.resourceFragment()?.booking_policy()?.min_booking_duration_sec(),
            maxBookingTime = it.resource_availability()?.resource()?.fragments()
                ?.resourceFragment()?.booking_policy()?.max_booking_duration_sec(),
            isBooked = isBookableOutsideServiceHours,
            times = ArrayList(),
            timeToBlock = it.resource_availability()?.resource()?.fragments()?.resourceFragment()
                ?.booking_policy()?.min_advance_booking_time(),
            maxTimeToBlock = it.resource_availability()?.resource()?.fragments()
                ?.resourceFragment()?.booking_policy()?.max_advance_booking_time(),
            timeToBlockUnit = it.resource_availability()?.resource()?.fragments()
                ?.resourceFragment()?.booking_policy()?.min_advance_booking_unit(),
            maxTimeToBlockUnit = it.resource_availability()?.resource()?.fragments()
                ?.resourceFragment()?.booking_policy()?.max_advance_booking_unit(),
            timeSlots = slotList,
            capacity = it.resource_availability()?.resource()?.fragments()?.resourceFragment()
                ?.capacity(),
            descriptionText = it.resource_availability()?.resource()?.fragments()
                ?.resourceFragment()?.description(),
            canHaveRepeatBookings = it.resource_availability()?.resource()?.fragments()
                ?.resourceFragment()?.booking_policy()?.can_have_repeat_bookings(),
            absoluteGroupName =it.resource_availability()?.resource()?.fragments()
                ?.resourceFragment()?.type_group(),
            absoluteGroupList = bookedList,
            resourceType = convertToResourceType(
                resourceFragment?.type()?.fragments()?.resourceTypeFragment()!!
            ),
            isFavourite = resourceFragment!!.is_favorite() ?: false
        )

        val item = WorkspaceItem(
            resourceAvability
        )
        // Every input element adds exactly one item; none are skipped.
        result.add(item)
    }
    return result
}
