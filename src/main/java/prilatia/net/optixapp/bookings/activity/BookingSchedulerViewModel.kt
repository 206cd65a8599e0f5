/*
 * Runs the booking scheduler screen: on attach it builds a WorkspaceSchedule either from a booking
 * spec held by the repository's planner or from an existing booking passed in the arguments, then
 * tells the view how to set up its scheduler. Availability loads return Rx Flowables from the
 * repository; each load clears and refills the schedule's booked and available lists, runs
 * validateTimeWindow, and hands the result to the view either as time slots or as drawn scheduler
 * items. Validating and creating a booking pick the resources to book, ask the repository to
 * validate, and write the times, costs and payment method back into the planner's spec. Every
 * subscription goes into one CompositeDisposable that is cleared on detach, and load errors are
 * turned into warnings or initialization errors by handleErrors.
 */
package prilatia.net.optixapp.bookings.activity

import android.os.Bundle

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable

import java.util.ArrayList
import java.util.TimeZone

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

import prilatia.net.optixapp.ResourcesQuery
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.bookings.BookingPlanner
import prilatia.net.optixapp.bookings.BookingScheduler
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.model.BookingCosts
import prilatia.net.optixapp.bookings.model.BookingOffVenueHoursException
import prilatia.net.optixapp.bookings.model.BookingPaymentMethod
import prilatia.net.optixapp.bookings.model.BookingSpecExpiredException
import prilatia.net.optixapp.bookings.model.MaxAdvancedBookingException
import prilatia.net.optixapp.bookings.model.MinAdvancedBookingException
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.bookings.model.ResourceType
import prilatia.net.optixapp.bookings.model.WorkspaceClosedException
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.dataModels.MAXIMUM_ROOM_BOOKING_DURATION
import prilatia.net.optixapp.dataModels.MINIMUM_ROOM_BOOKING_DURATION
import prilatia.net.optixapp.dataModels.Resource
import prilatia.net.optixapp.dataModels.SCHEDULER_DEFAULT_DURATION_SECOND
import prilatia.net.optixapp.dataModels.SchedulerItemInfo
import prilatia.net.optixapp.type.TimeSelectionType
import prilatia.net.optixapp.type.TimeUnit
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.getIntOr
import prilatia.net.optixapp.utilities.getIntOrThrow
import prilatia.net.optixapp.utilities.getParcelableOr
import prilatia.net.optixapp.utilities.getParcelableOrThrow
import prilatia.net.optixapp.utilities.invalidArg
import prilatia.net.optixapp.utilities.toStringNullable
import prilatia.net.optixapp.utilities.rx.logErrors
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.venue.venueLocation.VenueLocation
import prilatia.net.optixapp.widgets.WarningMessageLayout

import timber.log.Timber

/**
 * ViewModel behind the scheduler view. Its state is the mutable fields below, and most work runs
 * in Rx chains whose callbacks reach the view through the nullable view field, so a callback that
 * arrives after detach does nothing.
 */
class BookingSchedulerViewModel(
        private val arguments: Bundle?,
        private val app: PrilatiaApplication,
        private val bookingRepo: BookingsRepository,
        private val venueRepo: VenueRepository
) : BookingSchedulerLifecycle.ViewModel {
    /**
     * Holds every subscription made here. onViewDetached calls clear(), which disposes the current
     * ones but still accepts new ones, so the same instance serves again after a reattach.
     */
    private val disposable = CompositeDisposable()

    /**
     * Null until initialization succeeds; getSchedule turns null into an IllegalStateException
     * error, which handleErrors shows as an initialization error. changeWorkspaceScheduleStartTime
     * replaces the whole object, while availability loads reset and refill its lists in place.
     */
    private var schedule: WorkspaceSchedule? = null
    /**
     * Set only on the booking-spec path; validation and creation call invalidArg when it is still
     * null, so they can't finish for a schedule built from an existing booking.
     */
    private var bookingSpecId: Int? = null
    private var existingBookingInfo: BookingInfo? = null
    /**
     * False while the count for the multi-booking button still has to be fetched. In that state
     * the non-specific availability callbacks call getBookMultipleButtonInfo instead of stopping
     * the spinner; it becomes true up front for non-group resources and after a successful
     * resource fetch.
     */
    private var bookMultipleButtonInfoLoaded = false
    /** Location of the existing booking being edited, if any */
    private var bookingLocation: VenueLocation? = null
    /**
     * Starts as the selected venue location's timezone and is replaced by the booking location's
     * timezone in initExistingBooking; it is used for the day-minute conversions and is passed to
     * the view.
     */
    private var timezone: TimeZone = AppUtil.getSelectedVenueLocationTimezone(app)
    private var view: BookingSchedulerLifecycle.View? = null
    /**
     * -1 until initBookingSpec reads it from the arguments; every planner lookup and edit here is
     * keyed on it, on both init paths.
     */
    private var specId: Int = -1
    /**
     * Copied from the spec. Its timeSelectionType picks the slot path or the free-selection path
     * while loading, and exact-slot or containment matching in setNonSpecificResources; a null
     * type always takes the non-slot branches.
     */
    private var selectedResourceType: ResourceType? = null
    /**
     * Both filter fields stay -1 unless setFilterTime sets them, and they are only passed on to
     * initiateTimeSlot.
     */
    private var filteredStartTime: Int = -1
    private var filteredEndTime: Int = -1
    /**
     * Number of interchangeable resources to book. getNonSpecificResourceAvailability updates it,
     * and setNonSpecificResources never picks more than this many.
     */
    private var nonSpecificResourceQuantity = 1
    /**
     * Result of the last calculateNonSpecificResource call. While it is empty,
     * setNonSpecificResources returns null and leaves the schedule's workspace ids alone.
     */
    private var nonSpecificResourceList: List<ResourceAvailability> = mutableListOf()

    /**
     * The cast throws ClassCastException if the callback is not a BookingSchedulerLifecycle.View.
     * Each attach rebuilds the schedule from the arguments, so state from a previous attach is
     * overwritten.
     */
    override fun onViewAttached(callback: Lifecycle.View) {
        this.view = callback as BookingSchedulerLifecycle.View
        initSchedule()
    }

    /**
     * A spec id takes precedence when both arguments are present. Only synchronous failures are
     * caught here: invalidArg, a missing parcelable or a failing planner lookup go to
     * handleErrors, while errors from async loads reach their own subscribe handlers.
     */
    private fun initSchedule() {
        try {
            when {
                // A spec id of -1 counts as absent, because -1 is also the default used here.
                arguments.getIntOr("booking_spec_id", -1) != -1 -> initBookingSpec(arguments)
                arguments.getParcelableOr<BookingInfo>("bookingInfo") != null -> initExistingBooking(arguments)
                else -> invalidArg("You must pass booking spec ID or existing booking info to initialize scheduler!")
            }
        } catch (t: Exception) {
            handleErrors(t)
        }
    }

    /**
     * Merges the booking limits of the selected resource with those of any extra selected
     * resources, computes the first visible start and end, builds the schedule and the filter
     * window, and initialises the scheduler and the resource pager on the view. It doesn't load
     * availability itself.
     */
    private fun initBookingSpec(arguments: Bundle?) {
        specId = arguments.getIntOrThrow("booking_spec_id")
        bookingSpecId = specId
        val spec = bookingRepo.planner.getSpec(specId)
        // The first workspace of the selected resource gives the base limits and the booking
        // units. A null resource or workspace list goes to invalidArg, and an empty list makes
        // first() throw NoSuchElementException.
        val selectedResource = spec.selectedResource?.workspaces?.first() ?: invalidArg("Workspace must be present at this stage!")
        val workspaceIds = arrayListOf<Int>()
        // -1 when the resource has no location; the load methods then resolve the location through
        // VenueLocation lookups.
        val locationId = spec.selectedResource.locationId ?: -1
        // The missing limits fall back to the shared duration constants, and the advance limits
        // fall back to 0.
        var minimumBooking = selectedResource.minimumBooking ?: MINIMUM_ROOM_BOOKING_DURATION
        var availableAllDay = selectedResource.availableAllDay == true
        var maximumBooking = selectedResource.maximumBooking ?: MAXIMUM_ROOM_BOOKING_DURATION
        var minAdvanceBooking = selectedResource.minAdvanceBooking ?: 0
        var maxAdvanceBooking = selectedResource.maxAdvanceBooking ?: 0
        // Booking targets every extra selected resource when there are any, otherwise only the
        // base workspace; a missing id is stored as -1.
        if (spec.selectedMultipleResources != null && spec.selectedMultipleResources!!.size > 0) {
            spec.selectedMultipleResources?.forEach {
                workspaceIds.add(it.workspaceId ?: -1)
            }
        } else {
            workspaceIds.add(selectedResource.workspaceId ?: -1)
        }
        // The strictest combination wins: the largest minimum, the smallest maximum and advance
        // limits, and the schedule is all-day if any resource is. Example: base minimum 1800 with
        // resources of 3600 and 2700 gives 3600, and base maximum 14400 with a resource of 7200
        // gives 7200. With the 0 fallback for the advance limits, only a smaller value replaces
        // it.
        spec.selectedMultipleResources?.forEach {
            it.minimumBooking?.let { bookingLength ->
                if (minimumBooking < bookingLength) minimumBooking = bookingLength
            }
            if (it.availableAllDay == true) {
                availableAllDay = true
            }
            it.maximumBooking?.let { bookingLength ->
                if (bookingLength < maximumBooking) maximumBooking = bookingLength
            }
            it.minAdvanceBooking?.let { bookingLength ->
                if (bookingLength < minAdvanceBooking) minAdvanceBooking = bookingLength
            }
            it.maxAdvanceBooking?.let { bookingLength ->
                if (bookingLength < maxAdvanceBooking) maxAdvanceBooking = bookingLength
            }
        }
        // Upper bound for the default end. If the resource has its own times, their end
        // (milliseconds divided down to seconds) is used. Otherwise a new booking uses the spec
        // end, or start plus duration (36000 + 1800 gives 37800), and an edit uses the day's 24:00
        // from AppUtil.
        val endTimeCap = if (selectedResource._times == null) {
            if (spec.bookingId == null) spec.endTimeInSeconds ?: (spec.startTimeInSeconds + (spec.durationInSeconds ?: 0))
            else AppUtil.getMidnight2400Time(app, spec.startTimeInSeconds)
        } else selectedResource.times.end.time.div(1000).toInt()

        // A new booking starts at the current time rounded down unless the spec starts at or after
        // it, and an edit always keeps the spec start. Example: now rounds down to 10:00; a new
        // spec at 9:00 gives 10:00, and one at 11:00 gives 11:00.
        val currentTimeOrStartTime = spec.startTimeInSeconds
        var startHourInSeconds = AppUtil.getCurrentRoundDownTimeInterval()
        if (spec.bookingId != null) {
            startHourInSeconds = currentTimeOrStartTime
        } else if (startHourInSeconds <= currentTimeOrStartTime) {
            startHourInSeconds = currentTimeOrStartTime
        }
        // -1 marks a spec with no duration, which sends the end calculation to the
        // default-duration cases.
        val duration = spec.durationInSeconds ?: -1
        // Worked example for a new booking with no duration: minimum 1800 s, maximum 3600 s gives
        // min(max(1800, 900), 3600) = 1800, so the end is start + 30 min, capped at
        // endTimeCap. Without a minimum the 900 s default gives 15 min.
        val endTime = when {
            // An edit with a known end keeps that end unchanged.
            spec.bookingId != null && spec.endTimeInSeconds != null -> spec.endTimeInSeconds!!.toInt()
            // A new booking with a duration is stretched to at least the minimum and is not capped
            // by endTimeCap; minimum 1800 with duration 900 gives start + 1800.
            duration != -1 && spec.bookingId == null -> startHourInSeconds + max(minimumBooking, duration)
            maximumBooking > 0 -> min(endTimeCap, min(max(minimumBooking, SCHEDULER_DEFAULT_DURATION_SECOND), maximumBooking) + startHourInSeconds)
            else -> min(endTimeCap, max(minimumBooking, SCHEDULER_DEFAULT_DURATION_SECOND) + startHourInSeconds)
        }
        selectedResourceType = spec.selectedResourceType
        // The minute limits come from integer division, so 1799 s becomes 29 min. The booked list
        // is copied into a new ArrayList, so the later in-place resets change only the schedule.
        schedule = WorkspaceSchedule(
            startTimeInSeconds = startHourInSeconds,
            workspaceId = workspaceIds,
            locationId = locationId,
            minimumBookingInMinutes = minimumBooking / 60,
            maximumBookingMinutes = maximumBooking / 60,
            availableAllDay = availableAllDay,
            minAdvanceBooking = minAdvanceBooking,
            maxAdvanceBooking = maxAdvanceBooking,
            minAdvanceBookingUnit = selectedResource.minAdvanceBookingUnit,
            maxAdvanceBookingUnit = selectedResource.maxAdvanceBookingUnit,
            timezone = timezone,
            method = spec.paymentMethod ?: BookingPaymentMethod.default(),
            allAvailableTimes = selectedResource.allTimes,
            booked = ArrayList(selectedResource.booked)
        )
        // Uses the adjusted start, not the spec start, as the base of the filter window.
        setFilterTime(startHourInSeconds, spec.defaultStartTime, spec.defaultEndTime, spec.durationInSeconds)
        // The result is true for every type other than TIME_SLOTS, a null type included.
        val showRoomBookingButton = selectedResourceType?.timeSelectionType == TimeSelectionType.FREE_SELECT || selectedResourceType?.timeSelectionType != TimeSelectionType.TIME_SLOTS

        // Group resources need the multi-booking count fetched after the first non-specific load;
        // any other resource marks it as already loaded.
        bookMultipleButtonInfoLoaded = !spec.selectedResource.isGroup

        // startTimeError is raised only for an edit whose spec start is at or before the current
        // time rounded up. Limits are passed in minutes, and a missing advance unit is passed as
        // $UNKNOWN.
        view?.initiateScheduler(
            startTime = startHourInSeconds,
            endTime = endTime,
            startTimeError = spec.bookingId != null && spec.startTimeInSeconds <= AppUtil.getCurrentRoundUpTimeInterval(),
            minimumBooking = minimumBooking / 60,
            maximumBooking = maximumBooking / 60,
            minAdvanceBooking = minAdvanceBooking,
            maxAdvanceBooking = maxAdvanceBooking,
            minAdvanceBookingUnit = selectedResource.minAdvanceBookingUnit ?: TimeUnit.`$UNKNOWN`,
            maxAdvanceBookingUnit = selectedResource.maxAdvanceBookingUnit ?: TimeUnit.`$UNKNOWN`,
            availableAllDay = availableAllDay,
            showRoomBookingButton = showRoomBookingButton
        )
        // Shows the base workspace together with the extra selected resources, which may be null.
        view?.initiateResourceViewPager(selectedResource, spec.selectedMultipleResources)
    }

    /**
     * Builds the schedule for an existing booking from the bookingInfo and workspace parcelables.
     * The startTime and endTime arguments override the booking's check-in and check-out, and the
     * timezone switches to the booking's location. The lists start empty and the payment method is
     * the default, and unlike the spec path, availability is loaded at once.
     */
    private fun initExistingBooking(arguments: Bundle?) {
        // Both parcelables are required; when either is missing the getParcelableOrThrow helper
        // fails, and initSchedule's catch passes that to handleErrors.
        val booking: BookingInfo = arguments.getParcelableOrThrow("bookingInfo")
        existingBookingInfo = booking
        val workspace: Resource = arguments.getParcelableOrThrow("workspace")
        val time = arguments.getIntOr("startTime", booking.checkinTime)
        val endTime = arguments.getIntOr("endTime", booking.checkoutTime)
        // Stored so that validateTimeWindow checks against this location instead of the selected
        // venue location.
        bookingLocation = VenueLocation.getVenueLocation(booking.locationId)
        timezone = AppUtil.getVenueLocationTimezone(app, bookingLocation)

        schedule = WorkspaceSchedule(
                startTimeInSeconds = time,
                workspaceId = arrayListOf(workspace.wsId),
                locationId = booking.locationId,
                minimumBookingInMinutes = workspace.minimumBooking / 60,
                maximumBookingMinutes = workspace.maximumBooking / 60,
                availableAllDay = workspace.available24_7,
                minAdvanceBooking = workspace.minAdvanceBooking,
                maxAdvanceBooking = workspace.maxAdvanceBooking,
                minAdvanceBookingUnit = workspace.minAdvanceBookingUnit,
                maxAdvanceBookingUnit = workspace.maxAdvanceBookingUnit,
                timezone = timezone,
                method = BookingPaymentMethod.default(),
                allAvailableTimes = arrayListOf(),
                booked = arrayListOf()
        )

        // Compares the booking's own check-in, not the overridden start, with the current time
        // rounded down.
        val startTimeError = booking.checkinTime < AppUtil.getCurrentRoundDownTimeInterval()

        view?.initiateScheduler(
                startTime = time,
                endTime = endTime,
                startTimeError = startTimeError,
                minimumBooking = workspace.minimumBooking / 60,
                maximumBooking = workspace.maximumBooking / 60,
                minAdvanceBooking = workspace.minAdvanceBooking,
                maxAdvanceBooking = workspace.maxAdvanceBooking,
                minAdvanceBookingUnit = workspace.minAdvanceBookingUnit,
                maxAdvanceBookingUnit = workspace.maxAdvanceBookingUnit,
                availableAllDay = workspace.available24_7,
                showRoomBookingButton = booking.freeHand
        )

        // The spec-based loading paths key on specId, which this path leaves at -1.
        loadScheduleForWorkspace(time)
    }

    /**
     * Clearing first cancels in-flight loads, so none of their callbacks can reach the view after
     * it has gone.
     */
    override fun onViewDetached() {
        disposable.clear()
        this.view = null
    }

    /**
     * Sets the time-slot filter only when both default flags are exactly false; then the window
     * runs from start to start plus the duration, 0 when it is null. Example: start 36000 with
     * duration 3600 gives 36000..39600. Any other flag combination leaves the previous values, -1
     * at first.
     */
    fun setFilterTime(start: Int, defaultStartTime: Boolean?, defaultEndTime: Boolean?, durationInSeconds: Int?) {
        val calendarOfMidnight = AppUtil.getCalendarInstance(app, start, 1440)
        if (defaultStartTime == false && defaultEndTime == false) {
            filteredStartTime = start
            filteredEndTime = when {
                defaultEndTime == true -> java.util.concurrent.TimeUnit.MILLISECONDS.toSeconds(calendarOfMidnight.timeInMillis).toInt()
                defaultStartTime == true -> java.util.concurrent.TimeUnit.MILLISECONDS.toSeconds(calendarOfMidnight.timeInMillis).toInt()
                else -> start + (durationInSeconds ?: 0)
            }
        }
    }

    /**
     * Rebuilds the schedule with only the start changed. All other values, the list instances
     * included, are passed over as they are, and nothing happens when no schedule exists yet.
     */
    override fun changeWorkspaceScheduleStartTime(selectedStartTime: Int) {
        schedule?.let {
            schedule = WorkspaceSchedule(selectedStartTime, it.workspaceId, it.locationId, it.minimumBookingInMinutes, it.maximumBookingMinutes, it.availableAllDay, it.minAdvanceBooking, it.maxAdvanceBooking, it.minAdvanceBookingUnit, it.maxAdvanceBookingUnit, it.timezone, it.method, it.allAvailableTimes, it.booked, it.startTimeInDayMinute, it.endTimeInDayMinute, it.bookings)
        }
    }

    /**
     * Counts resources at the selected location that the user could book alongside the current
     * one: same resource type, bookable, and not limited to admins. When the spec has a type
     * group, only that group counts. The count goes to the multi-booking button, and then the
     * spinner stops.
     */
    private fun getBookMultipleButtonInfo() {
        val spec = bookingRepo.planner.getSpec(specId)
        val currentResourceTypeId = spec.selectedResourceType?.resourceTypeId ?: ""
        val currentResourceGroupId = spec.selectedResource?.typeGroup?.fragments()?.resourceTypeGroupFragment()?.resource_type_group_id() ?: ""
        // The string "0" is sent when no venue location is selected.
        val locationId = VenueLocation.getSelectedVenueLocation(app)?.locationId?.toStringNullable() ?: "0"
        disposable.add(
                venueRepo.getResources(true, locationId, currentResourceTypeId, currentResourceGroupId)
                        .withDefaultThreading()
                        .subscribe({
                            val list = mutableListOf<ResourcesQuery.Data1>()
                            it.forEach { data ->
                                if (data.fragments().resourceFragment().type()
                                                .fragments()
                                                .resourceTypeFragment()
                                                .resource_type_id() == currentResourceTypeId &&
                                        data.fragments().resourceFragment().booking_policy().is_bookable() &&
                                        data.fragments().resourceFragment().booking_policy().is_bookable_by_admins_only() != true) {
                                    // An empty group id means the spec's resource has no group, so
                                    // no group filter applies.
                                    if (currentResourceGroupId == "") list.add(data)
                                    else if (data.fragments().resourceFragment().type_group()?.fragments()?.resourceTypeGroupFragment()?.resource_type_group_id() == currentResourceGroupId) list.add(data)
                                }
                            }
                            bookMultipleButtonInfoLoaded = true
                            view?.showMultiBookingButton(list.size)
                            view?.showRefreshing(false, false)
                        }, {
                            handleErrors(it)
                        })
        )
    }

    /**
     * Loads availability for the day that holds selectedStartTime. Slot types fill the schedule
     * with slots and call initiateTimeSlot; other types build scheduler items and call
     * showAvailableTimeSlotsForBooking. Both branches go to getNonSpecificResourceAvailability
     * instead when the spec has non-specific bookings.
     */
    override fun loadScheduleForWorkspace(selectedStartTime: Int) {
        if (selectedResourceType?.timeSelectionType == TimeSelectionType.TIME_SLOTS) {
            view?.showRefreshing(true, false)
            val nonspecificBookings = bookingRepo.planner.getSpec(specId).hasNonspecificBookings
            if (nonspecificBookings == true) {
                // Non-specific bookings for scheduler view
                getNonSpecificResourceAvailability(selectedStartTime, nonSpecificResourceQuantity)
            } else {
                // The spec's start moves to the chosen time before the request, and edit returns
                // the id used in the availability query.
                val id = bookingRepo.planner.editor(specId).edit {
                    startTimeInSeconds = selectedStartTime
                    endTimeInSeconds = null // the shown day is searched to its own end
                }
                // The schedule's location is used when it resolves, otherwise the selected venue
                // location, otherwise -1.
                val observable = bookingRepo.getResourceAvailability((VenueLocation.getVenueLocation(schedule?.locationId ?: -1) ?: VenueLocation.getSelectedVenueLocation(app))?.locationId ?: -1, id, true)
                        .flatMap {
                            // The lists are reset before each refill, so slots from the day shown
                            // before don't remain.
                            schedule?.booked = arrayListOf()
                            schedule?.allAvailableTimes = arrayListOf()
                            schedule?.bookings = arrayListOf()

                            // Only the first returned resource gives slots in this mode.
                            val resource = it.firstOrNull()
                            resource?.availableTimeSlots?.forEach { time ->
                                if (resource.isGroup == true && (resource.workspaces?.size ?: 0) > 1) {
                                    var addTime = true
                                    resource.workspaces?.forEach { workspace ->
                                        var timeAvailable = false
                                        workspace.availableTimeSlots?.forEach { workspaceTime ->
                                            if (time.startTimeInSeconds == workspaceTime.startTimeInSeconds && time.endTimeInSeconds == workspaceTime.endTimeInSeconds) timeAvailable = true
                                        }
                                        if (!timeAvailable) addTime = false
                                    }
                                    if (addTime) schedule?.allAvailableTimes?.add(time)
                                } else {
                                    schedule?.allAvailableTimes?.add(time)
                                }
                            }
                            schedule?.booked?.sortBy { bookedTimes -> bookedTimes.start }
                            // validateTimeWindow reads the first and last entries, so the list
                            // must be sorted by start first.
                            schedule?.allAvailableTimes?.sortBy { availableTimes -> availableTimes.start }
                            validateTimeWindow(selectedStartTime)
                        }
                disposable.add(observable.withDefaultThreading()
                        .subscribe({ schedule ->
                            view?.showRefreshing(false, false)
                            view?.hideSchedulerWarning()
                            // An empty list is sent when there is no schedule; the filter window
                            // marks the slots the spec asked for.
                            view?.initiateTimeSlot(schedule?.allAvailableTimes ?: emptyList(), filteredStartTime, filteredEndTime)
                        }, {
                            handleErrors(it)
                        }))
            }
        }
        else {
            // Free-selection path: merges bookings and open times from every workspace of every
            // returned resource, and tracks the day's service hours to size the drawn range.
            view?.showRefreshing(true, false)
            val nonspecificResourceBookings = bookingRepo.planner.getSpec(specId).hasNonspecificBookings
            if (nonspecificResourceBookings == true) {
                // Non-specific bookings for scheduler view
                getNonSpecificResourceAvailability(selectedStartTime, nonSpecificResourceQuantity)
            } else {
                val id = bookingRepo.planner.editor(specId).edit {
                    startTimeInSeconds = selectedStartTime
                    endTimeInSeconds = null // the shown day is searched to its own end
                }
                // Sentinels: an end of 0 and a start of Long.MAX_VALUE mean no service hours were
                // found. The chain updates them and the subscribe callback reads them afterwards.
                var dayServiceHoursEndTime = 0L
                var dayServiceHoursStartTime = Long.MAX_VALUE
                val observable = bookingRepo.getResourceAvailability((VenueLocation.getVenueLocation(schedule?.locationId ?: -1) ?: VenueLocation.getSelectedVenueLocation(app))?.locationId ?: -1, id, true)
                        .flatMap { resources ->
                            schedule?.booked = arrayListOf()
                            schedule?.allAvailableTimes = arrayListOf()
                            schedule?.bookings = arrayListOf()
                            resources.forEach {
                                it.workspaces?.forEach { resource ->
                                    val multipleBooking = bookingRepo.planner.getSpec(specId).hasNonspecificBookings == true
                                    if (multipleBooking) {
                                        val selectedResourceWorkspaceId = bookingRepo.planner.getSpec(specId).selectedResource?.workspaceId
                                        if (resource.workspaceId == selectedResourceWorkspaceId) {
                                            resource.booked.forEach { booked ->
                                                schedule?.booked?.add(booked)
                                            }
                                            resource.allTimes.forEach { available ->
                                                schedule?.allAvailableTimes?.add(available)
                                            }
                                            // Once any workspace is all-day, the schedule stays
                                            // all-day for this load.
                                            if (schedule?.availableAllDay == null || schedule?.availableAllDay == false) {
                                                schedule?.availableAllDay = resource.availableAllDay ?: false
                                            }
                                            // The widest span across workspaces is kept: hours of
                                            // 8:00–17:00 and 9:00–18:00 give 8:00–18:00.
                                            resource.serviceHoursTimes.forEach { serviceHoursTime ->
                                                if (serviceHoursTime.startTimeInSeconds < dayServiceHoursStartTime) {
                                                    dayServiceHoursStartTime = serviceHoursTime.startTimeInSeconds.toLong()
                                                }
                                                if (serviceHoursTime.endTimeInSeconds > dayServiceHoursEndTime) {
                                                    dayServiceHoursEndTime = serviceHoursTime.endTimeInSeconds.toLong()
                                                }
                                            }
                                        }

                                    } else {
                                        resource.booked.forEach { booked ->
                                            schedule?.booked?.add(booked)
                                        }
                                        resource.allTimes.forEach { available ->
                                            schedule?.allAvailableTimes?.add(available)
                                        }
                                        if (schedule?.availableAllDay == null || schedule?.availableAllDay == false) {
                                            schedule?.availableAllDay = resource.availableAllDay ?: false
                                        }
                                        resource.serviceHoursTimes.forEach { serviceHoursTime ->
                                            if (serviceHoursTime.startTimeInSeconds < dayServiceHoursStartTime) {
                                                dayServiceHoursStartTime = serviceHoursTime.startTimeInSeconds.toLong()
                                            }
                                            if (serviceHoursTime.endTimeInSeconds > dayServiceHoursEndTime) {
                                                dayServiceHoursEndTime = serviceHoursTime.endTimeInSeconds.toLong()
                                            }
                                        }
                                    }
                                }
                            }
                            schedule?.booked?.sortBy { it.start }
                            schedule?.allAvailableTimes?.sortBy { it.start }
                            validateTimeWindow(selectedStartTime)
                        }
                        .map {
                            // Turns the sorted booked and available times into items for the drawn
                            // scheduler, using the timezone of the schedule's location.
                            it.bookings = BookingScheduler.createSchedulerItemsFromAvailability(app, AppUtil.getVenueLocationTimezone(app, VenueLocation.getVenueLocation(it.locationId)), it.booked, it.allAvailableTimes, bookingRepo.planner.getSpec(specId).hasNonspecificBookings == true)
                            it
                        }

                disposable.add(observable.withDefaultThreading()
                        .subscribe({ schedule ->
                            view?.showRefreshing(false, false)
                            view?.hideSchedulerWarning()

                            // The spec is read again after the edit so its start and its booking
                            // times are current.
                            val spec = bookingRepo.planner.getSpec(id)
                            // Hour 0 counts as 24 here, so a day ending at midnight gives 1440
                            // instead of 0.
                            val serviceHoursEndTime = AppUtil.getDayMinutesWithHour0As24(app, dayServiceHoursEndTime.toInt(), timezone)
                            // With no service hours, the drawn range starts at the spec's own
                            // start.
                            val startTimeLong = if (dayServiceHoursStartTime == Long.MAX_VALUE) {
                                //Default Time
                                spec.startTimeInSeconds.toLong()
                            } else dayServiceHoursStartTime
                            // On today's date the drawn range never starts before the current time
                            // rounded down.
                            var startTime = if (AppUtil.isToday(app, spec.startTimeInSeconds)) {
                                if (startTimeLong < AppUtil.getCurrentRoundDownTimeInterval()) {
                                    AppUtil.getDayMinutes(app, AppUtil.getCurrentRoundDownTimeInterval(), timezone)
                                } else {
                                    AppUtil.getDayMinutes(app, startTimeLong.toInt(), timezone)
                                }
                            } else {
                                AppUtil.getDayMinutes(app, startTimeLong.toInt(), timezone)
                            }
                            var endTime = serviceHoursEndTime
                            //When editing a booking that starts on the selected day, widen the drawn range to include the existing booking's time
                            if (spec.bookingId != null && spec.bookingStartTime != null && spec.bookingEndTime != null && (AppUtil.isSameDay(app, spec.startTimeInSeconds, spec.bookingStartTime!!.toInt(), timezone))) {
                                val bookingStartTime = AppUtil.getDayMinutes(app, spec.bookingStartTime!!.toInt(), timezone)
                                val bookingEndTime = AppUtil.getDayMinutesWithHour0As24(app, spec.bookingEndTime!!.toInt(), timezone)
                                if (bookingStartTime < startTime) startTime = bookingStartTime
                                if (endTime < bookingEndTime) endTime = bookingEndTime
                            }
                            // Rounds outward to whole hours: a start of 545 min (9:05) becomes
                            // 540, and an end of 1010 min (16:50) becomes ceil(16.83) × 60 = 1020.
                            val startTimeNormalizedToHour = floor(startTime.toFloat() / 60.0).toInt() * 60
                            val endTimeNormalizedToFullHour = ceil(endTime.toFloat() / 60.0).toInt() * 60
                            // Draws with the day minutes worked out here, not with the schedule's
                            // startTimeInDayMinute and endTimeInDayMinute.
                            view?.showAvailableTimeSlotsForBooking(startTimeNormalizedToHour, endTimeNormalizedToFullHour, timezone, schedule.bookings)
                        }, {
                            handleErrors(it)
                        }))
            }
        }

    }

    override fun getNonSpecificResourceQuantity(): Int{
        return nonSpecificResourceQuantity
    }

    /**
     * Loads availability when any matching resources will do. Groups are flattened into single
     * workspaces, the planner picks entries for the requested quantity, and the result fills the
     * schedule: the first entry's slots in slot mode, every entry's times otherwise. The spinner
     * stops only once the multi-booking count is known; otherwise the count is fetched first.
     */
    override fun getNonSpecificResourceAvailability(selectedStartTime: Int, resourceNumber: Int) {
        nonSpecificResourceQuantity = resourceNumber
        view?.showRefreshing(true, false)
        // Non-specific bookings -
        // set the room booking button (Free Hand and Time slot type) to show the booking quantity
        view?.updateBookNowButton(nonSpecificResourceQuantity)
        // As in the other loads, the spec moves to the chosen day and its end is cleared.
        val id = bookingRepo.planner.editor(specId).edit {
            startTimeInSeconds = selectedStartTime
            endTimeInSeconds = null // the shown day is searched to its own end
        }

        if (selectedResourceType?.timeSelectionType == TimeSelectionType.TIME_SLOTS) {
            val observable = bookingRepo.getResourceAvailability((VenueLocation.getVenueLocation(schedule?.locationId ?: -1) ?: VenueLocation.getSelectedVenueLocation(app))?.locationId ?: -1, id, true)
                    .map {
                        //Calculate Non-specific Button Entities based on Sorting Requested Entities
                        val flattenList: MutableList<ResourceAvailability> = mutableListOf()
                        // Example: a group holding workspaces A and B plus a single resource C
                        // gives [A, B, C].
                        it.forEach { list ->
                            if (list.isGroup == true) {
                                list.workspaces?.forEach { workspace ->
                                    flattenList.add(workspace)
                                }
                            } else {
                                flattenList.add(list)
                            }
                        }
                        // The planner gets the flattened list, the quantity and the selection
                        // type; what it returns becomes nonSpecificResourceList.
                        BookingPlanner.calculateNonSpecificResource(app, flattenList, resourceNumber, selectedResourceType?.timeSelectionType)
                    }
                    .flatMap { list ->
                        nonSpecificResourceList = list
                        schedule?.booked = arrayListOf()
                        schedule?.allAvailableTimes = arrayListOf()
                        // Slot mode takes booked times and slots from the first computed entry
                        // only.
                        list.firstOrNull()?.booked?.forEach { booked -> schedule?.booked?.add(booked) }
                        list.firstOrNull()?.availableTimeSlots?.forEach { available -> schedule?.allAvailableTimes?.add(available) }
                        if (schedule?.availableAllDay == null || schedule?.availableAllDay == false) {
                            schedule?.availableAllDay = list.firstOrNull()?.availableAllDay ?: false

                        }
                        validateTimeWindow(selectedStartTime)
                    }
            disposable.add(observable.withDefaultThreading()
                    .subscribe({
                        view?.hideSchedulerWarning()
                        // Shows the first computed entry's slots and falls back to an empty list
                        // when nothing was computed.
                        view?.initiateTimeSlot(nonSpecificResourceList.firstOrNull()?.availableTimeSlots
                                ?: listOf(), filteredStartTime, filteredEndTime)
                        if (nonSpecificResourceList.isNotEmpty()) view?.initiateResourceViewPager(nonSpecificResourceList.first(), nonSpecificResourceList.first().workspaces)
                        // If the count isn't loaded, getBookMultipleButtonInfo runs and its
                        // success callback stops the spinner.
                        if (bookMultipleButtonInfoLoaded) view?.showRefreshing(false, false) else getBookMultipleButtonInfo()
                    }, { e ->
                        if (!bookMultipleButtonInfoLoaded) {
                            // false keeps the spinner running while the button count is still
                            // being fetched.
                            handleErrors(e, false)
                            getBookMultipleButtonInfo()
                        } else handleErrors(e)
                    })
            )
        } else {
            // Unlike the slot branch, this request always uses the selected venue location.
            val observable = bookingRepo.getResourceAvailability(VenueLocation.getSelectedVenueLocation(app)?.locationId ?: -1, id, true)
                    .map {
                        //Calculate Non-specific Button Entities based on Sorting Requested Entities
                        val flattenList: MutableList<ResourceAvailability> = mutableListOf()
                        it.forEach { list ->
                            if (list.isGroup == true) {
                                list.workspaces?.forEach { workspace ->
                                    flattenList.add(workspace)
                                }
                            } else {
                                flattenList.add(list)
                            }
                        }
                        BookingPlanner.calculateNonSpecificResource(app, flattenList, resourceNumber, selectedResourceType?.timeSelectionType)
                    }
                    .flatMap { list ->
                        nonSpecificResourceList = list
                        schedule?.booked = arrayListOf()
                        schedule?.allAvailableTimes = arrayListOf()
                        // Free mode merges booked and open times from every computed entry.
                        list.forEach { entity ->
                            entity.booked.forEach { booked ->
                                schedule?.booked?.add(booked)
                            }
                            entity.allTimes.forEach { available ->
                                schedule?.allAvailableTimes?.add(available)
                            }
                            if (schedule?.availableAllDay == null || schedule?.availableAllDay == false) {
                                schedule?.availableAllDay = entity.availableAllDay ?: false
                            }
                        }
                        schedule?.booked?.sortBy { it.start }
                        schedule?.allAvailableTimes?.sortBy { it.start }
                        validateTimeWindow(selectedStartTime)
                    }
                    .map {
                        it.bookings = BookingScheduler.createSchedulerItemsFromAvailability(app, AppUtil.getVenueLocationTimezone(app, VenueLocation.getVenueLocation(it.locationId)), it.booked, it.allAvailableTimes, bookingRepo.planner.getSpec(specId).hasNonspecificBookings == true)
                        it
                    }

            disposable.add(observable.withDefaultThreading()
                    .subscribe({ schedule ->
                        view?.hideSchedulerWarning()
                        // Uses the day minutes that validateTimeWindow stored on the schedule.
                        view?.showAvailableTimeSlotsForBooking(schedule.startTimeInDayMinute, schedule.endTimeInDayMinute, timezone, schedule.bookings)
                        if (nonSpecificResourceList.isNotEmpty()) view?.initiateResourceViewPager(nonSpecificResourceList.first(), nonSpecificResourceList.first().workspaces)
                        if (bookMultipleButtonInfoLoaded) view?.showRefreshing(false, false) else getBookMultipleButtonInfo()
                    }, { e ->
                        if (!bookMultipleButtonInfoLoaded) {
                            handleErrors(e, false)
                            getBookMultipleButtonInfo()
                        } else handleErrors(e)
                    }))
        }
    }

    /**
     * Picks up to nonSpecificResourceQuantity workspaces, in list order, that can hold the given
     * times, and writes their resourceIds into the schedule's workspace ids for the next
     * validation. Returns null, leaving the ids alone, when nothing was computed; returns an empty
     * list and clears the ids when nothing fits. Example: quantity 2 with three fitting workspaces
     * picks the first two.
     */
    fun setNonSpecificResources(checkInTimestamp: Int, checkOutTimeStamp: Int): List<ResourceAvailability>? {
        if (nonSpecificResourceList.isEmpty()) return null
        val nonSpecificEntityMap: MutableList<ResourceAvailability> = mutableListOf()
        if (selectedResourceType?.timeSelectionType == TimeSelectionType.TIME_SLOTS) {
            nonSpecificResourceList.forEach {
                it.workspaces?.forEach { time ->
                    var availableTime = false
                    // Slot mode needs a slot with exactly the same start and end.
                    time.availableTimeSlots?.forEach { availableSlot ->
                        if (checkInTimestamp.toLong() == availableSlot.startTimeInSeconds && checkOutTimeStamp.toLong() == availableSlot.endTimeInSeconds) availableTime = true
                    }
                    if (availableTime && nonSpecificEntityMap.size < nonSpecificResourceQuantity) nonSpecificEntityMap.add(time)
                }
            }
        } else {
            nonSpecificResourceList.forEach {
                it.workspaces?.forEach { time ->
                    var availableTime = false
                    // Free mode needs one open window that contains the whole booking: 9:00–12:00
                    // holds 10:00–11:00 but not 11:30–12:30.
                    time.allTimes.forEach { allTime ->
                        if (checkInTimestamp >= allTime.startTimeInSeconds && checkOutTimeStamp <= allTime.endTimeInSeconds) availableTime = true
                    }
                    if (availableTime && nonSpecificEntityMap.size < nonSpecificResourceQuantity) nonSpecificEntityMap.add(time)
                }
            }
        }
        schedule?.workspaceId?.clear()
        nonSpecificEntityMap.forEach {
            schedule?.workspaceId?.add(it.resourceId)
        }
        return nonSpecificEntityMap.toList()
    }

    /**
     * Validates the chosen times against the best member plan, stores the plan's payment method on
     * the schedule, and writes the start, duration, costs, allowance, recurrence and chosen
     * resources into the spec. Errors go to onBookingValidationError, not to handleErrors.
     */
    override fun validateRoomBooking(checkInTimestamp: Int, checkOutTimeStamp: Int) {
        val duration = checkOutTimeStamp - checkInTimestamp
        view?.showRefreshing(true, false)
        // Called before getSchedule, so the validation request sees the workspace ids it rewrites.
        val nonSpecificEntityMap = setNonSpecificResources(checkInTimestamp, checkOutTimeStamp)
        val observable = getSchedule()
                .flatMap { schedule -> bookingRepo.validateBooking(venueRepo.venueId.toString(), workspacesIds = schedule.workspaceId, startInSeconds = checkInTimestamp, bookingId = bookingRepo.planner.getSpec(specId).bookingId, durationInSecond = duration, useBestPlan = true) }
                .flatMap { schedule?.method = BookingPaymentMethod.of(it.bestMemberPlan);Flowable.just(it) }
                .map {
                    val id = bookingSpecId ?: invalidArg("Booking spec ID is missing. Validation is supported only for new bookings.")
                    // Several cost entries are combined with aggregated(); a single one is used
                    // directly.
                    val costs = if (it.data.size > 1) it.aggregated() else it.first()
                    // Exactly one pick becomes selectedResource; none, several or a null result
                    // are written to selectedMultipleResources.
                    if ((nonSpecificEntityMap?.size ?: 0) == 1) {
                        bookingRepo.planner.editor(id).edit {
                            startTimeInSeconds = checkInTimestamp
                            durationInSeconds = duration
                            this.costs = costs
                            paymentMethod = schedule?.method
                            availableAllowance = it.availablePlanList
                            recurrence = it.recurrence
                            selectedResource = nonSpecificEntityMap?.first()
                        }
                    } else {
                        bookingRepo.planner.editor(id).edit {
                            startTimeInSeconds = checkInTimestamp
                            durationInSeconds = duration
                            this.costs = costs
                            paymentMethod = schedule?.method
                            availableAllowance = it.availablePlanList
                            recurrence = it.recurrence
                            selectedMultipleResources = nonSpecificEntityMap
                        }
                    }
                }

        // The success value is whatever the planner edit returned.
        disposable.add(observable.withDefaultThreading()
                .logErrors()
                .subscribe({
                    view?.showRefreshing(false, false)
                    view?.onRoomBookingValidated(it)
                }, {
                    view?.showRefreshing(false, false)
                    view?.onBookingValidationError(it, false)
                }))
    }

    /**
     * Validates without a booking id, then confirms before charging: a positive total opens the
     * booking dialog, and a zero or missing total creates the booking at once. The return value of
     * setNonSpecificResources is unused here; only its update of the workspace ids matters.
     */
    override fun createRoomBooking(checkInTimestamp: Int, checkOutTimeStamp: Int) {
        view?.showRefreshing(true, true)
        val duration = checkOutTimeStamp - checkInTimestamp
        setNonSpecificResources(checkInTimestamp, checkOutTimeStamp)
        val observable = getSchedule()
                .flatMap { schedule ->
                    bookingRepo.validateBooking(
                            venueRepo.venueId.toString(),
                            workspacesIds = schedule.workspaceId,
                            startInSeconds = checkInTimestamp,
                            durationInSecond = duration,
                            useBestPlan = true)
                }
                .flatMap { schedule?.method = BookingPaymentMethod.of(it.bestMemberPlan);Flowable.just(it) }
        disposable.add(observable
                .withDefaultThreading()
                .logErrors()
                .subscribe({
                    // Only the first cost entry decides whether the dialog is needed.
                    val cost = it.first()
                    if ((cost?.total ?: 0f) > 0f) {
                        view?.showCreateBookingDialog(checkInTimestamp, checkOutTimeStamp, it, schedule?.method)
                    } else {
                        createBooking(checkInTimestamp, checkOutTimeStamp, it)
                    }
                }, {
                    view?.showRefreshing(false, false)
                    view?.onBookingValidationError(it, true)
                }))
    }

    /**
     * Writes the start, duration, costs and payment method into the spec and submits it. The
     * non-specific pick is made again because this may run later from the dialog, and unlike
     * validateRoomBooking no allowance or recurrence is written.
     */
    override fun createBooking(checkInTimestamp: Int, checkOutTimeStamp: Int, cost: BookingCosts) {
        val duration = checkOutTimeStamp - checkInTimestamp
        val nonSpecificEntityMap = setNonSpecificResources(checkInTimestamp, checkOutTimeStamp)
        val observable = Flowable.just(cost)
                .map {
                    // The same guard as in validation: without a spec id nothing is written or
                    // created.
                    val id = bookingSpecId ?: invalidArg("Booking spec ID is missing. Validation is supported ony for new bookings.")
                    val costs = if (it.data.size > 1) it.aggregated() else it.first()
                    if ((nonSpecificEntityMap?.size ?: 0) == 1) {
                        bookingRepo.planner.editor(id).edit {
                            startTimeInSeconds = checkInTimestamp
                            durationInSeconds = duration
                            this.costs = costs
                            paymentMethod = schedule?.method
                            selectedResource = nonSpecificEntityMap?.first()
                        }
                    } else {
                        bookingRepo.planner.editor(id).edit {
                            startTimeInSeconds = checkInTimestamp
                            durationInSeconds = duration
                            this.costs = costs
                            paymentMethod = schedule?.method
                            selectedMultipleResources = nonSpecificEntityMap
                        }
                    }
                }
                .flatMap { bookingRepo.createBooking(it) }
        disposable.add(observable.withDefaultThreading()
                .logErrors()
                .subscribe({
                    view?.onBookingCreated(it)
                    // true is passed only on success, where the false in the error path is not.
                    view?.showRefreshing(false, true)
                }, {
                    view?.showRefreshing(false, false)
                    view?.onBookingValidationError(it, true)
                }))
    }

    override fun getTimeZone(): TimeZone {
        return timezone
    }

    /**
     * Fetches bookings for the first workspace id, or -1 when there is none, for the schedule's
     * start in the current timezone, and stores them on the schedule before emitting it.
     */
    private fun getAvailableSlots(schedule: WorkspaceSchedule): Flowable<WorkspaceSchedule> {
        return bookingRepo.getBookingsForWorkspace(schedule.workspaceId.firstOrNull()
                ?: -1, schedule.startTimeInSeconds, timezone)
                .map {
                    schedule.bookings = it
                    schedule
                }
    }

    /**
     * Checks a load in this order: max advance limit, min advance limit, then empty availability,
     * each with its own exception. Otherwise it stores the first open minute and the closing
     * minute of the day on the schedule, and a start equal to the end throws
     * BookingOffVenueHoursException. The exceptions travel as stream errors to the caller's
     * subscriber.
     */
    private fun validateTimeWindow(startTime: Int): Flowable<WorkspaceSchedule> {
        return getSchedule()
                .map { schedule ->
                    // bookingLocation is only set when editing an existing booking
                    val currentLocation = bookingLocation ?: VenueLocation.getSelectedVenueLocation(app)
                    val vTimeZone = AppUtil.getVenueLocationTimezone(app, currentLocation)
                    if (BookingScheduler.maxAdvancedBookingOffWorkspaceDayLimit(app, schedule.maxAdvanceBooking, schedule.maxAdvanceBookingUnit, startTime)) {
                        throw MaxAdvancedBookingException("", schedule.maxAdvanceBooking, schedule.maxAdvanceBookingUnit ?: TimeUnit.`$UNKNOWN`)
                    } else if (BookingScheduler.minAdvancedBookingOffWorkspaceDayLimit(app, schedule.minAdvanceBooking, schedule.minAdvanceBookingUnit, startTime)) {
                        throw MinAdvancedBookingException("", schedule.minAdvanceBooking, schedule.minAdvanceBookingUnit ?: TimeUnit.`$UNKNOWN`)
                    } else if (schedule.allAvailableTimes.isEmpty()) {
                        throw WorkspaceClosedException()
                    } else {
                        val startHour = BookingScheduler.calculateAvailableStartMinute(app, timezone, schedule.allAvailableTimes.firstOrNull(), schedule.availableAllDay, startTime)
                        // The end is the last sorted entry's end in day minutes; 0 means midnight
                        // and becomes 1440. A missing entry also gives 0 and so 1440.
                        val endHour = AppUtil.getDayMinutes(app, schedule.allAvailableTimes.lastOrNull()?.endTimeInSeconds?.toInt() ?: 0, vTimeZone).let {
                            if (it == 0) 24 * 60
                            else it
                        }
                        if (startHour == endHour) {
                            throw BookingOffVenueHoursException()
                        } else {
                            schedule.startTimeInDayMinute = startHour
                            schedule.endTimeInDayMinute = endHour
                        }
                    }
                    schedule
                }
    }

    /**
     * Captures the schedule as it is at call time, so a stream built now keeps that instance even
     * if the field is replaced later.
     */
    private fun getSchedule(): Flowable<WorkspaceSchedule> {
        return schedule?.let { Flowable.just(it) } ?: Flowable.error(IllegalStateException("Scheduler not initialized! Call init() first."))
    }

    /**
     * Logs the error, hides the spinner unless told not to, and maps known exceptions to view
     * reactions. Advance-limit errors become schedule warnings with a readable limit, closed and
     * off-hours errors become warnings with no text, spec-expired, IllegalStateException and
     * IllegalArgumentException become initialization errors, and anything else becomes an
     * availability error.
     */
    private fun handleErrors(throwable: Throwable, hideLoading: Boolean = true) {
        Timber.e(throwable, "Error in booking scheduler occurred!")
        if (hideLoading) view?.showRefreshing(false, false)
        when (throwable) {
            is MaxAdvancedBookingException -> {
                var advancedBooking = ""
                when {
                    // Limits in seconds are shown in whole hours, cut down (5400 s gives "1 hour"
                    // and 7200 s gives "2 hours"); limits in days are shown as they are; any other
                    // unit leaves the text empty.
                    throwable.maxAdvancedUnit == TimeUnit.SECOND -> {
                        val hour = java.util.concurrent.TimeUnit.SECONDS.toHours(throwable.maxAdvanced.toLong())
                        advancedBooking = if (hour <= 1) "$hour hour" else "$hour hours"
                    }

                    throwable.maxAdvancedUnit == TimeUnit.DAY -> {
                        val hour = throwable.maxAdvanced
                        advancedBooking = if (hour <= 1) "$hour day" else "$hour days"
                    }
                }
                view?.showSchedulerWarning(WarningMessageLayout.MessageType.MAX_ADVANCED_VENUE_OFF_DAY_LIMIT, advancedBooking)
            }
            is MinAdvancedBookingException -> {
                var advancedBooking = ""
                when {
                    throwable.minAdvancedUnit == TimeUnit.SECOND -> {
                        val hour = java.util.concurrent.TimeUnit.SECONDS.toHours(throwable.minAdvanced.toLong())
                        advancedBooking = if (hour <= 1) "$hour hour" else "$hour hours"
                    }

                    throwable.minAdvancedUnit == TimeUnit.DAY -> {
                        val hour = throwable.minAdvanced
                        advancedBooking = if (hour <= 1) "$hour day" else "$hour days"
                    }
                }
                view?.showSchedulerWarning(WarningMessageLayout.MessageType.MIN_ADVANCED_VENUE_OFF_DAY_LIMIT, advancedBooking)
            }
            is WorkspaceClosedException -> view?.showSchedulerWarning(WarningMessageLayout.MessageType.VENUE_CLOSED, "")
            is BookingOffVenueHoursException -> view?.showSchedulerWarning(WarningMessageLayout.MessageType.VENUE_OFF_HOUR, "")
            is BookingSpecExpiredException -> view?.onInitializationError(throwable)
            is IllegalStateException -> view?.onInitializationError(throwable)
            is IllegalArgumentException -> view?.onInitializationError(throwable)
            else -> view?.showAvailabilityError(throwable)
        }
    }

    /**
     * Mutable snapshot of one workspace schedule. The available and booked lists are replaced or
     * refilled on every load, the workspace id list is rewritten in place by
     * setNonSpecificResources, the day-minute bounds stay -1 until validateTimeWindow runs, and
     * bookings stays empty until scheduler items are built.
     */
    private data class WorkspaceSchedule(
            val startTimeInSeconds: Int,
            val workspaceId: ArrayList<Int>,
            val locationId: Int,
            val minimumBookingInMinutes: Int,
            val maximumBookingMinutes: Int,
            var availableAllDay: Boolean,
            val minAdvanceBooking: Int,
            val maxAdvanceBooking: Int,
            val minAdvanceBookingUnit: TimeUnit?,
            val maxAdvanceBookingUnit: TimeUnit?,
            val timezone: TimeZone,
            var method: BookingPaymentMethod,
            var allAvailableTimes: ArrayList<ResourceAvailability.Times>,
            var booked: ArrayList<ResourceAvailability.Times>,
            var startTimeInDayMinute: Int = -1,
            var endTimeInDayMinute: Int = -1,
            var bookings: List<SchedulerItemInfo> = listOf())
}
