/*
 * Drives a screen that lists the resources that can be booked for one booking spec, whose ID and
 * options are read from the argument bundle at construction. Each load writes the search settings
 * into the spec through the planner editor. It keeps the ID that edit returns in editingId, then
 * streams availability for that ID, filtered into list items, to the attached view.
 * confirmResourceSelection builds on editingId: it either opens the booking confirmation or first
 * resolves one concrete resource and opens the scheduler. Every subscription goes into one
 * CompositeDisposable, which is cleared on detach, and every view call uses view?. so results
 * after detach are dropped.
 */
package prilatia.net.optixapp.bookings.resource

import android.os.Bundle
import android.widget.Toast
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.bookings.BookingPlanner
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.asListItems
import prilatia.net.optixapp.bookings.filterOutEmptyBookingGroups
import prilatia.net.optixapp.bookings.filterOutNotAvailableResources
import prilatia.net.optixapp.bookings.getResourceAvailability
import prilatia.net.optixapp.bookings.model.AvailableResourceListItem
import prilatia.net.optixapp.bookings.model.BookingOffVenueHoursException
import prilatia.net.optixapp.bookings.model.BookingSpecExpiredException
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.invalidArg
import prilatia.net.optixapp.utilities.rx.logErrors
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.venue.venueLocation.VenueLocation
import prilatia.net.optixapp.widgets.WarningMessageLayout

class ResourceListingViewModel(
    private val args: Bundle?,
    private val app: PrilatiaApplication,
	private val venueRepository: VenueRepository,
    private val userRepository: UserRepository,
	private val bookingRepo: BookingsRepository
) : ResourceListingLifecycle.ViewModel {
    private val bookingSpecId: Int
	private val disposable: CompositeDisposable = CompositeDisposable()
	private var view: ResourceListingLifecycle.View? = null
	private var availableWorkspace: List<AvailableResourceListItem> = ArrayList()

	private var resourceTypeId: Int? = null
    private val fragmentType : ResourceListingFragment.FilterType

    init {
        // A bundle without the key yields -1 here; invalidArg is only reached when args itself is
        // null.
        bookingSpecId = args?.getInt("booking_spec_id", -1) ?: invalidArg("No booking spec ID specified Cannot continue.")
		// Is -1 when the key is absent and null only when args is null; loads treat any value not
		// above 0 as "no type given".
		resourceTypeId = args?.getInt("resource_type_id", -1)
        // The bundle must carry FILTER_TYPE: a missing value casts null to a non-null type and
        // fails construction.
        fragmentType =args?.getSerializable(ResourceListingFragment.FILTER_TYPE) as ResourceListingFragment.FilterType
    }

    fun getArgs() : Bundle? = args

    /**
     * Passing any view that is not a ResourceListingLifecycle.View fails this cast.
     */
    override fun onViewAttached(callback: Lifecycle.View) {
		this.view = callback as ResourceListingLifecycle.View
	}

	override fun onViewDetached() {
		// clear() cancels pending requests but leaves the container usable for the next attach.
		disposable.clear()
		view?.setRefreshing(false)
		view = null
	}

	/**
	 * Two paths share one availability pipeline. With a positive resource type ID and no type yet
	 * on the spec, the type is fetched and stored first; otherwise the pipeline starts at once.
	 * The refresh indicator is turned off by completion, by error or by the missing-type path, not
	 * by onNext.
	 */
	override fun loadWorkspacesAvailability(
		startTimestamp : Int,
		capacity: Int,
		quantity: Int,
		endTimeInSeconds: Int,
		duration: Int,
		defaultStartTime: Boolean,
		defaultEndTime: Boolean,
		amenities: ArrayList<Int>?, 
		types: ArrayList<Int>?, 
		lowHourlyPrice: Int?, 
		highHourlyPrice: Int?, 
		searchTitle: String?, 
		onlyFavorite: Boolean?, 
		forceRefresh: Boolean
	) {
		// May trigger view.restartSession and return a placeholder spec with ID -1 when the stored
		// spec has expired.
		val bookingSpec = getBookingSpec(bookingSpecId)
		resourceTypeId = args?.getInt("resource_type_id", -1)
		// For example, resource_type_id 5 with no selected type takes the fetch path, while -1 or
		// an already chosen type goes straight to the else branch.
		if(resourceTypeId!=null&&resourceTypeId!!>0 && bookingSpec.selectedResourceType == null){
			// The repository takes IDs as strings, so 5 is sent as listOf("5").
			disposable.addAll(bookingRepo.getResourceTypes(listOf(resourceTypeId.toString())).withDefaultThreading()
					.subscribe({ resourceTypes ->
						bookingSpec.selectedResourceType = resourceTypes.firstOrNull()
						// An empty result from the repository leaves the type null and ends in the
						// toast below.
						if (bookingSpec.selectedResourceType!= null){
							// For each emitted location, setBookingTimes edits the spec and
							// returns the edited ID, which is kept in editingId. flatMap then
							// switches to the availability stream for that ID.
							val observable = venueRepository.selectedVenueLocation()
									.toFlowable()
									.map {
										setBookingTimes(it,startTimestamp, endTimeInSeconds,duration,capacity,quantity,defaultStartTime,defaultEndTime,amenities, types, lowHourlyPrice, highHourlyPrice, searchTitle, onlyFavorite)
									}
									.doOnNext { newBookingSpecId -> editingId = newBookingSpecId }
									.flatMap {
										getResourceAvailability(bookingRepo, venueRepository, it, forceRefresh)
									}
							// Drops resources not available at the requested start and groups left
							// empty, then maps what remains to list items.
							disposable.addAll(
									observable.filterOutNotAvailableResources(startTimestamp,defaultStartTime)
											.filterOutEmptyBookingGroups()
											.asListItems()
											.withDefaultThreading()
											.logErrors()
											.doOnError {
												// Clearing the ID makes confirmResourceSelection
												// return early and getNewBookingSpecId fall back to
												// bookingSpecId.
												editingId = null
											}
											.subscribe({ listItems ->
												getFilterSettings()
												// Filter settings are requested on every successful
												// emission, before the list is shown.
												onAvailabilitySuccess(listItems)

											}, { error ->
												onAvailabilityError(error)
											}, {
												view?.setRefreshing(false)
											})
							)
						}else{
							// Reached when no resource type matched the requested ID.
							view?.setRefreshing(false)
							Toast.makeText(
									app,
									"Please restart the app",
									Toast.LENGTH_LONG
							).show()
						}
					}, { error ->                        onAvailabilityError(error)

					}))
		}
		else{
			// Same pipeline as above, used when no type lookup is needed.
			val observable = venueRepository.selectedVenueLocation()
					.toFlowable()
					.map {
						setBookingTimes(it,startTimestamp, endTimeInSeconds,duration,capacity,quantity,defaultStartTime,defaultEndTime,amenities, types, lowHourlyPrice, highHourlyPrice, searchTitle, onlyFavorite)
					}
					.doOnNext { newBookingSpecId -> editingId = newBookingSpecId }
					.flatMap {
						getResourceAvailability(bookingRepo, venueRepository, it, forceRefresh)
					}
			disposable.add(
					observable.filterOutNotAvailableResources(startTimestamp,defaultStartTime)
							.filterOutEmptyBookingGroups()
							.asListItems()
							.withDefaultThreading()
							.logErrors()
							.doOnError {
								editingId = null
							}
							.subscribe({ listItems ->
								getFilterSettings()
								onAvailabilitySuccess(listItems)

							}, { error ->

								onAvailabilityError(error)

							}, {
								view?.setRefreshing(false)
							})
			)
		}

		// Switched on after subscribing; the callbacks above switch it off.
		view?.setRefreshing(true)
	}

    override fun getFragmentType() = fragmentType

	/**
	 * blockingFirst blocks the calling thread until the repository emits a location ID.
	 */
	override fun getLocationId() = venueRepository.selectedLocationId.blockingFirst().toInt()

	/**
	 * Is the ID from the last successful search, or the screen's original spec before any search.
	 */
	override fun getNewBookingSpecId() = editingId ?: bookingSpecId

	override fun getBookingSpec() = getBookingSpec(bookingSpecId)

	/**
	 * On expiry, the view is asked to restart the session and callers carry on with a fresh spec
	 * for the venue with ID -1.
	 */
	private fun getBookingSpec(specId: Int): BookingPlanner.BookingSpec = try {
	    bookingRepo.planner.getSpec(specId)
	} catch (e: BookingSpecExpiredException) {
	    view?.restartSession(e)
	    BookingPlanner.BookingSpec(venueRepository.venueId.toString(), -1)
	}

	/**
	 * Set on each pipeline emission and reset to null on pipeline error; confirmResourceSelection
	 * does nothing while it is null.
	 */
	private var editingId: Int? = null

	private fun setBookingTimes(
			location: VenueLocation,
			startTimestamp: Int,
			endTimeInSeconds: Int,
			duration:Int,
			capacity: Int,
			quantity: Int,
			defaultStartTime: Boolean,
			defaultEndTime: Boolean,
			amenities: ArrayList<Int>? = null,
			types: ArrayList<Int>? = null,
			lowHourlyPrice: Int? = null,
			highHourlyPrice: Int? = null,
			searchTitle: String? = null,
			onlyFavorite: Boolean? = null

	): Int {
		// Called only so an expired spec triggers restartSession; the result is discarded.
		getBookingSpec(bookingSpecId)
		val startTimeInSeconds = AppUtil.roundUpUnixTimestamp(startTimestamp)
		var durationInMinutes = duration
		val dayOfWeek: Int = AppUtil.getDayOfWeek(app, startTimeInSeconds)
		// A location with no operation hours for that weekday is reported through invalidArg.
		if (location.operationHours[dayOfWeek] == null) {
			invalidArg("Venue location does not have operation hours set.")
		}

		val dayMinutes: Int = AppUtil.getDayMinutes(app, startTimeInSeconds)

		// A duration of zero or less is passed through unchanged. Example: a start at 22:30 gives
		// dayMinutes 1350, so a 180-minute duration becomes min(90, 180) = 90.
		if (durationInMinutes > 0) {
			// Clamp the duration to the rest of the current day (1440 minutes per day).
			durationInMinutes = Math.min(1440 - dayMinutes, durationInMinutes)
		}

		// Always edits from bookingSpecId, not editingId, so each search starts from the original
		// spec rather than the previous search; edit returns the resulting spec ID.
		return bookingRepo.planner.editor(bookingSpecId).edit {
			this.startTimeInSeconds = startTimeInSeconds
			this.endTimeInSeconds = endTimeInSeconds
			this.durationInSeconds = BookingPlanner.durationMinuteToSeconds(durationInMinutes)
			this.capacity = capacity
			this.quantity = quantity
			this.defaultStartTime = defaultStartTime
			this.defaultEndTime = defaultEndTime
			this.amenities = amenities
			this.type = types
			this.lowHourlyPrice = lowHourlyPrice
			this.highHourlyPrice = highHourlyPrice
			this.searchTitle = searchTitle
			this.onlyFavorite = onlyFavorite
		}
	}

	override fun confirmResourceSelection(resource: AvailableResourceListItem) {
		val specId = editingId ?: return
		val spec = getBookingSpec(specId)
		// When the resource carries workspaces, the first workspace's availability supplies the
		// times; otherwise the resource's own availability does.
		val resourceAvailability = if (resource.availability.workspaces.isNullOrEmpty()) {
			resource.availability
		} else {
			if (resource.availability.workspaces?.isNotEmpty() == true) {
				resource.availability.workspaces?.firstOrNull() ?: resource.availability
			} else {
				resource.availability
			}
		}
		// Start time is the largest of:
		// 1. selected time slot's start time.
		// 2. round-down current time.
		// 3. resource's available start time.
		val resourceStartTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(resourceAvailability.times.start.time).toInt()
		val resourceLeaveTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(resourceAvailability.times.end.time).toInt()
		val currentRoundDownTimeInSeconds = AppUtil.getCurrentRoundDownTimeInterval()

		val currentSpecStartTimeInSeconds = spec.startTimeInSeconds
		var startTimeInSeconds = resourceStartTimeInSeconds

		// Example: spec start 36000, resource start 37800 and rounded-down now 39600 give max
		// 37800, which is then raised to 39600 below.
		startTimeInSeconds = Math.max(currentSpecStartTimeInSeconds, startTimeInSeconds)

		if (startTimeInSeconds < currentRoundDownTimeInSeconds) {
			startTimeInSeconds = currentRoundDownTimeInSeconds
		}
		// Stores the whole resource availability as the selection; only the start time comes from
		// the chosen workspace.
		val resourceSpecId = bookingRepo.planner.editor(specId).edit {
			this.selectedResource = resource.availability
			this.startTimeInSeconds = startTimeInSeconds
		}

		val spec2 = getBookingSpec(resourceSpecId)
		// Otherwise the chosen resource is booked as is, and confirmation opens directly.
		if (spec2.selectedResourceType?.hasNonspecificBookings == true && spec2.selectedResource?.isGroup == true) {
			// A group of non-specific resources: pick one before opening the scheduler.
			getResourceAvailability(resourceSpecId)
		}else {
			view?.openBookingConfirmation(resourceSpecId, spec2.selectedResourceType, spec2.selectedResource)
		}
	}

	/**
	 * Resolves one concrete resource from a group. It re-queries availability with capacity and
	 * quantity of 1 and no duration, then opens the scheduler on the first resource BookingPlanner
	 * picks.
	 */
	private fun getResourceAvailability(specId: Int) {
		view?.setRefreshing(true)

		// Start and end come from the spec after the selection edit, not from the resource's own
		// end time.
		val startTimeInSeconds = bookingRepo.planner.getSpec(specId).startTimeInSeconds
		val leaveTimeInSeconds = bookingRepo.planner.getSpec(specId).endTimeInSeconds

		val resourceDiscoverySpecId = bookingRepo.planner.editor(specId).edit {
			this.startTimeInSeconds = startTimeInSeconds
			this.endTimeInSeconds = leaveTimeInSeconds
			this.durationInSeconds = null
			this.capacity = 1
			this.quantity = 1
		}

		// Falls back to -1 when no venue location is selected.
		val venueLocationId = VenueLocation.getSelectedVenueLocation(app)?.locationId ?: -1
		val capacity = 1

		disposable.addAll(bookingRepo.getResourceAvailability(venueLocationId, resourceDiscoverySpecId).withDefaultThreading()
				.subscribe({ pageApiResponse ->
					view?.setRefreshing(false)

					val resourceType = bookingRepo.planner.getSpec(resourceDiscoverySpecId).selectedResourceType

					val resources = pageApiResponse
					// Uses the type stored on the discovery spec to choose the time selection
					// mode. When no resource fits, nothing opens and only the indicator is turned
					// off.
					val resourceItem = BookingPlanner.calculateNonSpecificResource(app, resources,
							capacity, resourceType?.getTimeSelectionType()).firstOrNull()

					if (resourceItem != null) {
						val currentRoundDownTimeInSeconds = AppUtil.getCurrentRoundDownTimeInterval()
						// Example: a resource free from 36000 with rounded-down now 39600 starts
						// at 39600.
						val startTimeInSeconds = Math.max(currentRoundDownTimeInSeconds.toLong(), resourceItem.times.startTimeInSeconds).toInt()
						val openSchedulerSpecId = bookingRepo.planner.editor(resourceDiscoverySpecId).edit {
							this.selectedResource = resourceItem
							this.startTimeInSeconds = startTimeInSeconds
						}
						view?.openScheduler(openSchedulerSpecId)

					}
				}, {
					// Errors only stop the indicator; no message is shown.
					view?.setRefreshing(false)
				}))
	}

	override fun favoriteResource(listItem: AvailableResourceListItem, favorite: Boolean) {
		// Items without a workspace ID are ignored. On success the repository's in-memory data is
		// invalidated; errors are swallowed.
		if(listItem.availability.workspaceId != null) {
			disposable.addAll(userRepository.setResourceFavorite(listItem.availability.workspaceId ?: -1, favorite).withDefaultThreading()
					.subscribe({ bookingRepo.invalidateMemory() }, {}))
		}
	}

	private fun onAvailabilitySuccess(listItems: List<AvailableResourceListItem>) {
		// Keeps a copy of the last successful list.
		availableWorkspace = ArrayList(listItems)
		view?.hideSchedulerWarning()
		view?.showAvailableWorkspaces(listItems)
	}



	/**
	 * Off-hours errors clear the list and show the venue-hours warning. Any other error shows the
	 * no-rooms warning plus the error and leaves the current list in place.
	 */
	private fun onAvailabilityError(error: Throwable) {
		view?.setRefreshing(false)
		if (error is BookingOffVenueHoursException) {
			view?.showAvailableWorkspaces(emptyList())
			view?.showSchedulerWarning(WarningMessageLayout.MessageType.VENUE_OFF_HOUR)
		} else {
			view?.showSchedulerWarning(WarningMessageLayout.MessageType.NO_ROOMS)
			view?.showAvailabilityError(error)
		}
	}

    /**
     * Requests the workspace filters for the spec's selected type, passing true as the second
     * argument. The result is discarded, and only a failure is surfaced, as a toast.
     */
    private fun getFilterSettings()
    {
        disposable.add(
                venueRepository.getWorkspaceFilters(
                        getBookingSpec().selectedResourceType?.resourceTypeId,true

                ).withDefaultThreading()
                        .subscribe({
                        }, { error ->
                            Toast.makeText(
                                    app,
                                    "Error while obtaining filter information",
                                    Toast.LENGTH_LONG
                            ).show()
                        }))
    }

}
