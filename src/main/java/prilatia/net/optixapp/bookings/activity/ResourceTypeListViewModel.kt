/*
 * Lists the resource types of a booking spec and, once a type is chosen, finds a resource that can
 * be booked for the rest of today. When a view attaches, the spec id is read from the intent, the
 * spec's resource type ids come from the planner, and those types are fetched and shown. Picking a
 * type writes it into the spec and opens the next screen. Asking for availability rewrites the
 * spec to a window ending at midnight, takes the first available resource or else the first
 * resource of that type at the venue, then opens the scheduler. Every subscription goes into one
 * CompositeDisposable that is cleared on detach.
 */
package prilatia.net.optixapp.bookings.activity

import android.content.Intent

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.bookings.BookingPlanner
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.model.BookingSpecExpiredException
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.bookings.model.ResourceType
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.invalidArg
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.utilities.toStringNullable
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

import timber.log.Timber

class ResourceTypeListViewModel(
    intent: Intent?,
    app: PrilatiaApplication,
    bookingsRepository: BookingsRepository,
    venueRepository: VenueRepository
) : ResourceTypeListLifecycle.ViewModel {

    /**
     * Held only between attach and detach; every callback uses a safe call, so results arriving
     * after detach change nothing.
     */
    private var view: ResourceTypeListLifecycle.View? = null
    private val disposable = CompositeDisposable()
    /**
     * Set only by a successful initState; getResourceTypes force-unwraps it and throws if called
     * before then.
     */
    private var resourceTypeIds: List<String>? = null
    val intent: Intent? = intent

    /**
     * Stays -1 when the intent or its extra is missing; setSelectedListType edits this spec.
     */
    private var bookingSpecId = -1
    private val app: PrilatiaApplication = app

    private val bookingsRepository: BookingsRepository = bookingsRepository
    private val venueRepository: VenueRepository = venueRepository

    // ------------------------------------------------------------------------
    // METHODS: Lifecycle
    // ------------------------------------------------------------------------

    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws ClassCastException if a different kind of view is attached.
        view = callback as ResourceTypeListLifecycle.View
        initState()
    }

    override fun onViewDetached() {
        // clear() instead of dispose() leaves the container usable, so a later reattach can add
        // new subscriptions.
        disposable.clear()
        view = null
    }

    // ------------------------------------------------------------------------
    // METHODS: Mandatory Overrides
    // ------------------------------------------------------------------------

    private fun initState() {
        try {
            bookingSpecId = intent?.getIntExtra("booking_spec_id", -1) ?: -1
            val resourceTypeIds = bookingsRepository.planner.getSpec(bookingSpecId).resourceTypeIds
            if (resourceTypeIds == null) invalidArg("Must need resource type list!")
            this.resourceTypeIds = resourceTypeIds
            getResourceTypes()
        } catch (e: BookingSpecExpiredException) {
            Timber.e(e)
        }
    }


    override fun getResourceTypes() {
        view?.showRefreshing(true, false)
        disposable.addAll(bookingsRepository.getResourceTypes(resourceTypeIds!!)
            .withDefaultThreading()
            .subscribe(
                { data ->
                    view?.showRefreshing(false, false)
                    view?.showResourceTypesList(data)
                },
                {
                    // On failure the indicator stops and no list is shown.
                    Timber.e(it)
                    view?.showRefreshing(false, false)
                }
            ))
    }

    /**
     * Edits the given spec into a new one with duration cleared, capacity and quantity of 1, and
     * default start and end flags set.
     */
    override fun getResourceAvailability(specId: Int, resourceType: ResourceType) {
        view?.showRefreshing(true, false)
        val startTime = AppUtil.getCurrentRoundDownTimeInterval()
        val endTime = startTime + AppUtil.getTimeUntilTodayMidnight(app)
        // edit returns a new spec id; everything after this uses newSpecId rather than specId.
        val newSpecId = bookingsRepository.planner.editor(specId).edit {
            startTimeInSeconds = startTime
            endTimeInSeconds = endTime
            durationInSeconds = null
            capacity = 1
            quantity = 1
            isDefaultStartTime = true
            isDefaultEndTime = true
        }

        val selectedVenueLocation = VenueLocation.getSelectedVenueLocation(app)
        // A location id of -1 is sent when no venue location is selected.
        val disposables = bookingsRepository
            .getResourceAvailability(selectedVenueLocation?.locationId ?: -1, newSpecId)
            .withDefaultThreading()
            .subscribe({ data ->
                val type = bookingsRepository.planner.getSpec(newSpecId).selectedResourceType
                val resourceAvailabilities = BookingPlanner
                    .calculateNonSpecificResource(app, data, 1, type?.timeSelectionType)
                if (resourceAvailabilities.firstOrNull() != null) {

                    val resource = resourceAvailabilities.first()
                    val timeSlot = resource.times
                    // The start is never earlier than the current rounded time; a slot starting at
                    // 3600 when now rounds to 5400 starts at 5400.
                    val timeStartInSeconds = Math
                        .max(AppUtil.getCurrentRoundDownTimeInterval().toLong(), timeSlot.startTimeInSeconds)
                        .toInt()
                    val specIdWithChanges = bookingsRepository.planner.editor(newSpecId).edit {
                        selectedResource = resourceAvailabilities.first()
                        startTimeInSeconds = timeStartInSeconds
                    }

                    view?.showRefreshing(false, false)

                    view?.openScheduler(specIdWithChanges)
                } else {
                    // With nothing available, the refreshing indicator stays on until the
                    // placeholder request finishes.
                    getPlaceHolderResource(newSpecId)
                }
            }, { _ ->
                view?.showRefreshing(false, false)
            })
        disposable.addAll(disposables)
    }

    private fun getPlaceHolderResource(specId: Int) {
        val resourceType = bookingsRepository.planner.getSpec(specId).selectedResourceType
        // Without a type the value is the Int -1, so the variable is typed Any; the toString() in
        // the request turns either case into a string, such as "-1".
        val resourceId = resourceType?.resourceTypeId?.toString() ?: -1

        val selectedLocation = VenueLocation.getSelectedVenueLocation(app)
        // Here a missing location becomes "0", unlike the -1 sent for availability.
        val disposables: Disposable = venueRepository
            .getResources(true, selectedLocation?.locationId?.toStringNullable() ?: "0", resourceId.toString(), null)
            .withDefaultThreading()
            .subscribe({ data ->

                // Only the first returned resource is used as the placeholder
                if (data.isNotEmpty()) {
                    val resourceAvailability = ResourceAvailability.convertResourceToAvailability(data.first().fragments().resourceFragment())
                    // Unlike the available-resource path, the start is not clamped to a slot; it
                    // is just the current rounded time.
                    val timeStartInSeconds = AppUtil.getCurrentRoundDownTimeInterval()
                    val specIdWithChanges = bookingsRepository.planner.editor(specId).edit {
                        selectedResource = resourceAvailability
                        startTimeInSeconds = timeStartInSeconds
                    }

                    view?.openScheduler(specIdWithChanges)
                }

                // Runs whether or not the scheduler opened, so an empty result leaves the user on
                // the list.
                view?.showRefreshing(false, false)

            }, { _ ->
                view?.showRefreshing(false, false)
            })
        disposable.add(disposables)
    }

    override fun setSelectedListType(resourceType: ResourceType) {
        // Edits the spec taken from the intent, not one passed in, and hands the resulting id to
        // the next screen.
        val newSpecId = bookingsRepository.planner.editor(bookingSpecId).edit {
            selectedResourceType = resourceType
        }
        view?.openNextActivity(newSpecId, resourceType)
    }
}
