/*
 * Acts as the presenter behind the home screen: it loads the homepage groups for the selected
 * venue location, writes the member's check-in status into check-in action items, and handles
 * check-in and check-out, resource booking, products, plans, passes, canvas links and venue
 * actions. Every request is an Rx chain added to one CompositeDisposable, which is cleared on
 * detach, and every result reaches the screen through the nullable view, so nothing is shown while
 * detached. preventRefresh is raised while a full-screen operation runs and lowered on each
 * outcome, and onViewAttached skips the group reload while it is raised. Check-in runs
 * toggleCheckIn, then proceedCheckOut or proceedCheckInValidate, and possibly proceedCheckIn.
 * Booking links go through bookResource, which either opens a list or goes through
 * getResourceAvailability and getPlaceHolderResource to reach the booking scheduler.
 */
package prilatia.net.optixapp.homepage.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction

import java.net.URLDecoder

import org.json.JSONObject

import prilatia.net.optixapp.FeaturesVersion
import prilatia.net.optixapp.R
import prilatia.net.optixapp.Specialities
import prilatia.net.optixapp.activities.plans.PlanDetailV2Activity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.bookings.BookingPlanner
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.canvas.data.appendUri
import prilatia.net.optixapp.canvas.data.findAppCanvas
import prilatia.net.optixapp.canvas.ui.CanvasWebViewActivity
import prilatia.net.optixapp.dataModels.Account
import prilatia.net.optixapp.dataModels.AccountContract
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.MemberPlanV2
import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.homepage.model.LoadingGroup
import prilatia.net.optixapp.homepage.model.LoadingItem
import prilatia.net.optixapp.homepage.model.WorkspaceItem
import prilatia.net.optixapp.homepage.model.sections.ActionsSection
import prilatia.net.optixapp.homepage.model.sections.CanvasSection
import prilatia.net.optixapp.homepage.ui.adapters.action.ActionItemUIModel
import prilatia.net.optixapp.plans.PlanSaleSelectionV2Activity
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.products.model.ProductItem
import prilatia.net.optixapp.products.ui.ProductBuyActivity
import prilatia.net.optixapp.products.ui.ProductsCollectionActivity
import prilatia.net.optixapp.type.ProductType
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.user.model.CheckIn
import prilatia.net.optixapp.user.model.CheckInEvent
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.utilities.rx.logErrors
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.utilities.toStringNullable
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/**
 * disableInitialLoading seeds screenInitialized, so passing true suppresses the placeholder groups
 * on the first load unless a caller forces them.
 */
class HomepageViewModel(
    private val venueRepo: VenueRepository,
    private val bookingRepo: BookingsRepository,
    private val userRepo: UserRepository,
    private val productsRepository: ProductsRepository,
    private val context: Context,
    disableInitialLoading: Boolean,
) : HomepageLifecycle.ViewModel {
    /**
     * Set in onViewAttached and cleared in onViewDetached; every callback uses ?. on it, so
     * results that arrive with no view attached are dropped.
     */
    private var view: HomepageLifecycle.View? = null

    /**
     * Holds every subscription started by this class, including the nested ones in
     * getResourceAvailability; clear() disposes them all but leaves the container usable for the
     * next attach.
     */
    private val disposable = CompositeDisposable()
    /**
     * While false, getHomepageGroups pushes placeholder groups before real data arrives; it
     * becomes true after the first attach.
     */
    private var screenInitialized = disableInitialLoading

    /**
     * Raised at the start of each full-screen operation and lowered on its success or failure;
     * only onViewAttached reads it, to skip reloading groups while an operation is pending.
     */
    var preventRefresh = false
    /**
     * Holds the answer computed from the last getMe result in getHomepageGroups; it stays false
     * until that first result arrives.
     */
    private var userHasPlansOrAccesses = false

    /**
     * Order matters: the bus subscription and the load start before screenInitialized is set, so
     * on a first attach getHomepageGroups still sees false and shows placeholders.
     */
    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws ClassCastException if the attached view does not implement
        // HomepageLifecycle.View.
        view = callback as HomepageLifecycle.View

        // Runs on every attach; the previous bus subscription was disposed by clear() in
        // onViewDetached, so only one stays live as long as each attach follows a detach.
        subscribeOnDataChanges()
        if (!preventRefresh) {
            getHomepageGroups(false)
        }
        screenInitialized = true

        // A persisted one-shot request to check in on landing; the flag is reset right after
        // toggleCheckIn starts, so the request runs once.
        if (PersistenceUtil.getCheckInAfterLandingHome(context)) {
            toggleCheckIn()
            PersistenceUtil.setCheckInAfterLandingHome(context, false)
        }
    }

    override fun onViewDetached() {
        // Disposing in-flight chains here stops their callbacks from touching a view that is about
        // to be released.
        disposable.clear()
        view = null
    }

    /**
     * Data path: getMe sets userHasPlansOrAccesses, the homepage stream for the selected location
     * supplies the groups, a check-in status is zipped in, Canvas sections are removed for hidden
     * members, the list passes through the cache save, and the view shows it. The placeholder
     * layout is pushed at the end of this method when the screen is not yet initialized or
     * forceLoading is true.
     */
    override fun getHomepageGroups(forceLoading: Boolean) {

        disposable.add(
            userRepo.getMe()
                .toFlowable()
                .flatMap {
                    // With plan feature version "1" only has_plans counts; with any other version
                    // has_plans or has_accesses counts. For example, has_plans false and
                    // has_accesses true gives true under version "2" and false under "1"; a null
                    // user gives false.
                    if (FeaturesVersion.with(context).getFeatureVersion(FeaturesVersion.PLAN_VERSION) == "1" && it.user()?.has_plans() == true) {
                        userHasPlansOrAccesses = true
                    } else if (FeaturesVersion.with(context).getFeatureVersion(FeaturesVersion.PLAN_VERSION) != "1" && (it.user()?.has_plans() == true || it.user()?.has_accesses() == true)) {
                        userHasPlansOrAccesses = true
                    } else {
                        userHasPlansOrAccesses = false
                    }
                    // The getMe result only feeds the flag above; what flows on is the homepage
                    // stream for the selected venue location.
                    venueRepo.getHomepageForSelectedVenueLocation()
                }
                .let {
                    // zip pairs the n-th homepage emission with the n-th check-in emission, so
                    // each group list waits for a matching status item.
                    setCheckInToGroup(
                        it,
                        getCheckInItem()
                    )
                }
                .observeOnMain()
                .logErrors()
                .flatMap { groups ->
                    if (APIAuthService.getMemberStatus(context) == Member.MemberStatus.HIDDEN_MEMBER) {
                        // Hide / remove Canvas sections from hidden members
                        groups.filterNot { it is CanvasSection }.let {
                            venueRepo.saveCachedHomepageForSelectedVenueLocation(it)
                        }
                    } else {
                        // The view receives whatever this save call emits, not the groups list
                        // directly.
                        venueRepo.saveCachedHomepageForSelectedVenueLocation(groups)
                    }
                }
                .subscribe({ groups ->
                    view?.showHomepageGroups(groups)

                    // The full-screen indicator is turned off on both success and error, so a
                    // failed load never leaves it spinning.
                    view?.showFullScreenRefresh(false)
                }, { error ->
                    view?.showError(error)
                    view?.showFullScreenRefresh(false)
                })
        )

        // Show empty content or loading state
        if (!screenInitialized || forceLoading) {
            // Placeholder layout: one actions section holding three blank action items, followed
            // by two loading groups of three loading items each.
            val emptyGroups: List<Group> = listOf(
              ActionsSection(
                      null,
                      null,
                      null,
                      null,
                      true,
                      listOf(
                              ActionItemUIModel.Blank,
                              ActionItemUIModel.Blank,
                              ActionItemUIModel.Blank
                      )
              ),
              LoadingGroup(
                      listOf(
                              LoadingItem(),
                              LoadingItem(),
                              LoadingItem()
                      )
              ),
              LoadingGroup(
                      listOf(
                              LoadingItem(),
                              LoadingItem(),
                              LoadingItem()
                      )
              )
            )

            view?.showHomepageGroups(emptyGroups.toList())
        }
    }

    /**
     * Returns the value cached by the last completed getHomepageGroups load rather than querying
     * again.
     */
    override fun getUserHasPlansOrAccesses(): Boolean {
        return userHasPlansOrAccesses
    }

    private fun getCheckInItem(): Flowable<CheckIn> {
        // Errors from the status call are replaced with a fallback CheckIn carrying -1 values and
        // an error message, so the zip in getHomepageGroups and the chain in refreshCheckInStatus
        // receive that item instead of failing.
        return userRepo.checkInStatus(PersistenceUtil.getSelectedVenueLocationId(context))
            .onErrorReturnItem(
                CheckIn(
                    -1,
                    false,
                    null,
                    "error on check in",
                    "",
                    -1,
                    null
                )
            )
    }

    private fun setCheckInToGroup(
        groupsFlowable: Flowable<List<Group>>,
        checkInFlowable: Flowable<CheckIn>
    ): Flowable<List<Group>> {
        // The CheckIn items are updated in place by assigning their checkIn field; the map hands
        // back the same group objects, so the returned list only reflects those mutations.
        return groupsFlowable.zipWith(checkInFlowable,
            BiFunction<List<Group>, CheckIn, List<Group>> { groups, check ->
                groups.map { group ->
                    if (group is ActionsSection) {
                        // Only ActionsSection groups are scanned, and within them only CheckIn
                        // action items receive the status; all other groups pass through
                        // unchanged.
                        group.items.forEach {
                            if (it is ActionItemUIModel.CheckIn) {
                                it.checkIn = check
                            }
                        }
                    }

                    group
                }
            })
    }

    /**
     * Seeds a booking spec from a workspace's time slot and opens the scheduler with the resource
     * and its type already selected.
     */
    override fun prepareBookingScheduler(workspaceItem: WorkspaceItem) {
        val startTime = workspaceItem.workspace.times.startTimeInSeconds.toInt()
        // The end is read in milliseconds and divided by 1000, and the duration is capped at one
        // hour. For example, a start of 36000 s and an end of 43,200,000 ms gives 43200 − 36000 =
        // 7200, which is capped to 3600.
        val duration: Int = Math.min(
            (workspaceItem.workspace.times.end.time / 1000).toInt() - startTime,
            3600
        )
        val resource = bookingRepo.planner.editor(bookingRepo.planResourceBooking()).edit {
            startTimeInSeconds = startTime
            durationInSeconds = duration
            this.capacity = 1
            defaultStartTime = true
            defaultEndTime = true

            selectedResource = workspaceItem.workspace

            selectedResourceType = workspaceItem.workspace.selectedType
        }

        view?.openBookingScheduler(resource)
    }

    /**
     * Reads the current status for the selected location, then checks out if the member is already
     * checked in, or validates and checks in otherwise.
     */
    override fun toggleCheckIn() {
        preventRefresh = true
        view?.showFullScreenRefresh(true)

        val venueId = PersistenceUtil.getSelectedVenueLocationId(context)
        disposable.add(
            userRepo.checkInStatus(venueId)
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .logErrors()
                .filter {
                    // A member who is already checked in proceeds only when the
                    // "speciality.enable_checkins_cancel" speciality is enabled. Otherwise the
                    // item is filtered out, the indicator is cleared, and nothing else happens.
                    val proceed = !it.checkedIn
                            || (it.checkedIn && Specialities.with(context)
                        .isSpecialityEnabled("speciality.enable_checkins_cancel"))
                    if (!proceed) {
                        preventRefresh = false
                        view?.showFullScreenRefresh(false)
                    }
                    proceed
                }
                .subscribe({
                    if (it.checkedIn) {
                        proceedCheckOut()
                    } else {
                        proceedCheckInValidate(it)
                    }
                }, {
                    // On failure the flag is lowered, the event is logged with the venue id
                    // captured above, and the error goes to the view.
                    preventRefresh = false
                    AmplitudeAnalytics.trackEvent(
                        context,
                        "Get Check In Status Failed",
                        mapOf(
                            "location" to venueId.toString()
                        )
                    )

                    view?.showCheckInError(it)
                    view?.showFullScreenRefresh(false)
                })
        )
    }

    /**
     * Asks the server whether this check-in may go ahead and which payment account to use.
     */
    private fun proceedCheckInValidate(checkIn: CheckIn) {
        preventRefresh = true
        view?.showFullScreenRefresh(true)

        disposable.add(
            userRepo.checkInValidate(checkIn)
                .toFlowable()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .logErrors()
                .subscribe({
                    // The success event is tracked only when the validation response already
                    // reports the member as checked in.
                    if (it.checkedIn) {
                        AmplitudeAnalytics.trackEvent(
                            context,
                            "Check In Validate Success",
                            mapOf(
                                "location" to it.locationId.toString(),
                                "message" to (it.message ?: "")
                            )
                        )
                    }

                    // The view handles the result when there is a non-blank message or no payment
                    // account; otherwise check-in continues with that account. For example, a
                    // blank message with account "42" calls proceedCheckIn("42"), while a null
                    // account goes to showCheckInValidation. The !! below cannot throw, because
                    // isNullOrBlank is false only for a non-null value.
                    if (it.message?.isNotBlank() == true || it.paymentAccountId.isNullOrBlank()) {
                        view?.showCheckInValidation(it)

                        preventRefresh = false
                        view?.showFullScreenRefresh(false)
                    } else {
                        proceedCheckIn(it.paymentAccountId!!)
                    }
                }, {
                    preventRefresh = false
                    AmplitudeAnalytics.trackEvent(
                        context,
                        "Check In Validate Failed",
                        mapOf(
                            "location" to checkIn.locationId.toString()
                        )
                    )

                    view?.showCheckInError(it)
                    view?.showFullScreenRefresh(false)
                })
        )
    }

    /**
     * Public through the interface, so the view can also call it with an account id. The venue is
     * re-read from persistence here rather than taken from the validated CheckIn.
     */
    override fun proceedCheckIn(accountId: String) {
        preventRefresh = true
        view?.showFullScreenRefresh(true)

        val venueId = PersistenceUtil.getSelectedVenueLocationId(context)
        disposable.add(
            userRepo.checkIn(venueId, accountId)
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .logErrors()
                .subscribe({
                    if (it.checkedIn) {
                        AmplitudeAnalytics.trackEvent(
                            context,
                            "Check In Success",
                            mapOf(
                                "location" to it.locationId.toString()
                            )
                        )
                    }

                    // The resulting status is shown with animation; the event is tracked only if
                    // the response reports checked in.
                    view?.showCheckInStatus(it, true)

                    preventRefresh = false
                    view?.showFullScreenRefresh(false)
                }, {
                    preventRefresh = false
                    AmplitudeAnalytics.trackEvent(
                        context,
                        "Check In Failed",
                        mapOf(
                            "location" to venueId.toString()
                        )
                    )

                    view?.showCheckInError(it)
                    view?.showFullScreenRefresh(false)
                })
        )
    }

    /**
     * Cancels the current check-in at the selected venue location. The cancel event is tracked
     * only when the response no longer reports checked in.
     */
    private fun proceedCheckOut() {
        preventRefresh = true
        view?.showFullScreenRefresh(true)

        val venueId = PersistenceUtil.getSelectedVenueLocationId(context)
        disposable.add(
            userRepo.checkOut(venueId)
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .logErrors()
                .subscribe({
                    if (!it.checkedIn) {
                        AmplitudeAnalytics.trackEvent(
                            context,
                            "Check In Cancel Success",
                            mapOf(
                                "location" to it.locationId.toString()
                            )
                        )
                    }

                    view?.showCheckInStatus(it, true)

                    preventRefresh = false
                    view?.showFullScreenRefresh(false)
                }, {
                    preventRefresh = false

                    AmplitudeAnalytics.trackEvent(
                        context,
                        "Check In Cancel Failed",
                        mapOf(
                            "location" to venueId.toString()
                        )
                    )

                    view?.showCheckInError(it)
                    view?.showFullScreenRefresh(false)
                })
        )
    }

    /**
     * Navigate to resource booking flow with setting all resource and timing template
     */
    override fun bookResource(resourceTypeString: String) {
        // Two link forms are handled, and they are tested in this order: one containing
        // "list_resource_types" and one containing "list_resources". A string matching neither
        // does nothing.
        if (resourceTypeString.contains("list_resource_types")) {
            // Only the text between the first and second "?" is used as the query; anything after
            // a second "?" is ignored.
            val resourceTypeList = resourceTypeString.split("?")

            val selectedItemIdsList = arrayListOf<String>()

            if (resourceTypeList.size > 1) {
                val params = resourceTypeList[1].split("&".toRegex())
                params.forEach {
                    // Keys are ignored and every value is URL-decoded into the id list. For
                    // example, "…list_resource_types?a=1&b=2%203" gives ["1", "2 3"]. A parameter
                    // without "=" has indexOf −1, so the whole parameter is added.
                    val result = it.substring(it.indexOf("=") + 1)
                    selectedItemIdsList.add(URLDecoder.decode(result, "UTF-8"))
                }
            }

            val resource = bookingRepo.planResourceTypeListBooking(selectedItemIdsList)

            view?.openSpacesListing(resource, selectedItemIdsList)
        } else if (resourceTypeString.contains("list_resources")) {
            val queryParts = resourceTypeString.split("?")

            // These defaults apply when the link has no query or omits a key: an empty title, type
            // id 0, and no nonspecific groups.
            var filterTitle = ""
            var resourceTypeIds = 0
            var nonspecificBookingGroups = 0

            if (queryParts.size > 1) {
                val params = queryParts[1].split("&".toRegex())
                params.forEach {
                    // A parameter without "=" is skipped.
                    val equalIndex = it.indexOf("=")
                    if (equalIndex < 0) return@forEach

                    val key = it.substring(0, equalIndex)
                    val decodedKey = URLDecoder.decode(key, "UTF-8")
                    // Keys and values are URL-decoded separately; unknown keys are ignored, and a
                    // repeated key keeps its last value.
                    when (decodedKey) {
                        "nonspecific_booking_groups" -> {
                            val value = it.substring(equalIndex + 1)
                            val decodedValue = URLDecoder.decode(value, "UTF-8")
                            nonspecificBookingGroups = AppUtil.parseStringToInt(decodedValue)
                        }
                        "title" -> {
                            val value = it.substring(equalIndex + 1)
                            val decodedValue = URLDecoder.decode(value, "UTF-8")
                            filterTitle = decodedValue
                        }
                        "resource_type_id" -> {
                            val value = it.substring(equalIndex + 1)
                            val decodedValue = URLDecoder.decode(value, "UTF-8")
                            resourceTypeIds = AppUtil.parseStringToInt(decodedValue)
                        }
                    }
                }
            }

            var spec = bookingRepo.planResourceBooking()
            // Any positive nonspecific_booking_groups value marks the spec as allowing nonspecific
            // bookings.
            if (nonspecificBookingGroups > 0) {
                spec = bookingRepo.planner.editor(spec).edit {
                    hasNonspecificBookings = true
                }
            }

            // Exactly one nonspecific group skips the list and looks up a concrete resource to
            // book. For example, "?resource_type_id=7&nonspecific_booking_groups=1" calls
            // getResourceAvailability(spec, 7), while a value of 2 opens the list for type 7 with
            // an empty title.
            if (nonspecificBookingGroups == 1) {
                getResourceAvailability(spec, resourceTypeIds)
            } else {
                view?.openResourceList(spec, resourceTypeIds, filterTitle)
            }
        }
    }

    /**
     * We need this logic to get its resource and timing template.
     * We call availability api to get first available resource with timing template then move to booking scheduler
     */
    private fun getResourceAvailability(spec: Int, resourceTypeId: Int) {
        // Turned off on every exit below: scheduler opened, placeholder lookup handed off, or
        // either request failed. Failures show no error message.
        view?.showFullScreenRefresh(true)

        val timeStartInSeconds = AppUtil.getCurrentRoundDownTimeInterval()
        val duration = AppUtil.getTimeUntilTodayMidnight(context)

        // The search window runs from the current rounded-down time until today's midnight, for
        // one unit of capacity and quantity, restricted to the given resource type.
        // durationInSeconds is cleared so the end time defines the window.
        val tempSpec = bookingRepo.planner.editor(spec).edit {
            startTimeInSeconds = timeStartInSeconds
            endTimeInSeconds = timeStartInSeconds + duration
            durationInSeconds = null
            capacity = 1
            quantity = 1

            defaultStartTime = true
            defaultEndTime = true

            resourceTypeIds = listOf(
                resourceTypeId.toString()
            )
            hasNonspecificBookings = true
        }
        // The availability request is nested inside the resource-type request and added to the
        // same container, so a detach disposes whichever stage is in flight.
        disposable.addAll(
            bookingRepo.getResourceTypes(
                listOf(
                    resourceTypeId.toString()
                )
            )
                .withDefaultThreading()
                .subscribe({
                    val tempResourceTypeSpec = bookingRepo.planner.editor(tempSpec).edit {
                        // An empty type list leaves selectedResourceType null, which then passes a
                        // null time-selection type below and a type id of −1 in
                        // getPlaceHolderResource.
                        selectedResourceType = it.firstOrNull()
                    }

                    val selectedVenueLocation = VenueLocation.getSelectedVenueLocation(context)
                    // A missing selected location is sent as −1.
                    disposable.addAll(
                        bookingRepo.getResourceAvailability(
                            selectedVenueLocation?.locationId ?: -1,
                            tempResourceTypeSpec
                        )
                            .withDefaultThreading()
                            .subscribe({ resourceList ->
                                val selectedResourceType =
                                    bookingRepo.planner.getSpec(tempResourceTypeSpec).selectedResourceType
                                // Only the first resource computed for capacity 1 is used.
                                val resourceSpace = BookingPlanner.calculateNonSpecificResource(
                                    context,
                                    resourceList,
                                    1,
                                    selectedResourceType?.timeSelectionType
                                )
                                    .firstOrNull()

                                if (resourceSpace != null) {
                                    val resourceStartTime = resourceSpace.times.startTimeInSeconds
                                    // The start is clamped so it is never earlier than now. For
                                    // example, a resource free from 32400 s while now rounds down
                                    // to 36000 s starts at 36000.
                                    val startTime: Int = Math.max(
                                        AppUtil.getCurrentRoundDownTimeInterval().toLong(),
                                        resourceStartTime
                                    ).toInt()

                                    val resource = bookingRepo.planner.editor(tempResourceTypeSpec).edit {
                                        selectedResource = resourceSpace

                                        this.startTimeInSeconds = startTime
                                    }

                                    view?.showFullScreenRefresh(false)
                                    view?.openBookingScheduler(resource)
                                } else {
                                    // No available resource was computed, so the fallback lookup
                                    // picks any resource of the type.
                                    getPlaceHolderResource(tempResourceTypeSpec)
                                }
                            }, {
                                view?.showFullScreenRefresh(false)
                            })
                    )
                }, {
                    view?.showFullScreenRefresh(false)
                })
        )
    }

    /**
     * Sometimes availability doesn't return any resource.
     * So we need to fall back to pick any resource to add to the spec.
     */
    private fun getPlaceHolderResource(spec: Int) {
        // A missing type is sent as id −1 and a missing location as "0".
        val type = bookingRepo.planner.getSpec(spec).selectedResourceType
        val typeId: Any = type?.resourceTypeId ?: -1
        val selectedVenueLocation = VenueLocation.getSelectedVenueLocation(context)
        val venueLocationId = selectedVenueLocation?.locationId?.toStringNullable() ?: "0"
        disposable.add(
            venueRepo.getResources(
                true,
                venueLocationId,
                typeId.toString(),
                null
            )
                .withDefaultThreading()
                .subscribe({
                    // An empty resource list opens nothing; only the indicator is cleared.
                    if (it.isNotEmpty()) {
                        // The first result is expected to carry a resource fragment. The !! below
                        // throws otherwise.
                        val resourceFragment = it.first().fragments()?.resourceFragment()

                        val availability = ResourceAvailability.convertResourceToAvailability(resourceFragment!!)

                        // The start time is reset to the current rounded-down time, since a
                        // placeholder resource carries no availability window.
                        val currentStartTime = AppUtil.getCurrentRoundDownTimeInterval()
                        val tempSpec = bookingRepo.planner.editor(spec).edit {
                            selectedResource = availability
                            startTimeInSeconds = currentStartTime
                        }

                        view?.openBookingScheduler(tempSpec)
                    }

                    view?.showFullScreenRefresh(false)
                }, {
                    view?.showFullScreenRefresh(false)
                })
        )
    }

    /**
     * Skips the products home when the selected location reports exactly one collection. In that
     * case it fetches the regular product collections and opens the collection directly if exactly
     * one comes back; otherwise, or when no location is selected, it opens the general products
     * home.
     */
    override fun openProductsHome() {
        val selectedVenueLocation = VenueLocation.getSelectedVenueLocation(context)
        if (selectedVenueLocation != null && selectedVenueLocation.marketplace.collection_count == 1) {
            disposable.add(
                productsRepository.getProductCollections(
                    selectedVenueLocation.locationId,
                    100,
                    1,
                    ProductType.REGULAR
                )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        val total = it.data().size
                        if (total == 1) {
                            val collection =
                                it.data().get(0).fragments().productCollectionFragment()
                            // The image URL is optional; any missing link in the chain yields
                            // null.
                            val photoUrl = collection.image()?.fragments()
                                ?.imageFragment()?.url()
                            view?.openProductCollection(
                                collection.product_collection_id(),
                                collection.type(),
                                collection.name(),
                                collection.description(),
                                photoUrl
                            )
                        } else {
                            view?.openProductsHome()
                        }
                    }, {
                        view?.showError(it)
                    })
            )
        } else {
            view?.openProductsHome()
        }
    }

    /**
     * Loads the selected venue location and opens its profile; an error goes to the view.
     */
    override fun showSelectedVenueLocation() {
        disposable.add(
            venueRepo.getSelectedVenueLocation()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view?.openVenueProfile(it)
                }, {
                    view?.showError(it)
                })
        )
    }

    override fun showLocationDirection() {
        val selectedVenueLocation = VenueLocation.getSelectedVenueLocation(context)
        selectedVenueLocation?.let {
            // A value of 1 routes by the stored latitude and longitude; any other value routes by
            // the full address text. With no selected location nothing happens.
            if (it.coordinatesOverridden == 1) {
                OptixNavUtils.openGoogleMapDirection(
                    context,
                    it.latitude.toFloat(),
                    it.longitude.toFloat(),
                    it.name
                )
            } else {
                OptixNavUtils.openGoogleMapDirection(
                    context,
                    it.fullAddress,
                    it.name
                )
            }
        }
    }

    /**
     * Opens a chat with the location's host only when both a location and a host exist; otherwise
     * nothing happens.
     */
    override fun messageHost() {
        val selectedVenueLocation = VenueLocation.getSelectedVenueLocation(context)
        val host = selectedVenueLocation?.host
        if (selectedVenueLocation != null && host != null) {
            OptixNavUtils.Connect.openChat(
                context,
                host.userId,
                AppUtil.formatUserName(host.name, host.surname),
                host.roundImage,
                true
            )
        }
    }

    private fun subscribeOnDataChanges() {
        disposable.add(
            RxBus.instance().observe()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Only CheckInEvent is handled; any other bus event is ignored.
                    when (it) {
                        is CheckInEvent -> {
                            refreshCheckInStatus(false)
                        }
                    }
                }
        )
    }

    /**
     * Failures are silent here: getCheckInItem already turns errors into the fallback CheckIn, so
     * the view receives that item instead, and the empty error handler keeps a failure from
     * reaching Rx's global handler.
     */
    private fun refreshCheckInStatus(animateChange: Boolean) {
        disposable.add(
            getCheckInItem()
                .observeOn(AndroidSchedulers.mainThread())
                .logErrors()
                .subscribe({
                    view?.showCheckInStatus(it, animateChange)
                }, {})
        )
    }

    override fun openCanvasLink(linkUrl: String) {
        val uri = Uri.parse(linkUrl)

        // Both client_id and identification must be present; if either is missing the link is
        // ignored.
        val clientId = uri.getQueryParameter("client_id") ?: return
        val identification = uri.getQueryParameter("identification") ?: return

        val passedParams = JSONObject()
        // Every other query parameter is copied into the JSON passed to the canvas. For example,
        // "…?client_id=a&identification=b&foo=1" gives {"foo":"1"}, and a parameter with no value
        // is stored as "".
        uri.queryParameterNames.forEach {
            if (it != "client_id"
                    && it != "identification") {
                passedParams.put(it, uri.getQueryParameter(it) ?: "")
            }
        }

        disposable.addAll(
            venueRepo.getCanvasList()
                .withDefaultThreading()
                .subscribe({
                    val appCanvas = it.findAppCanvas(
                        clientId,
                        identification
                    )

                    if (appCanvas != null) {
                        // Only an explicit true opens the URL in an external browser; false or
                        // null opens the in-app web view instead.
                        if (appCanvas.native_browser() == true) {
                            var urlToOpen = appCanvas.url()
                            // A null value counts as true here, so context variables are appended
                            // unless they are explicitly disabled; a missing personal token is
                            // appended as "".
                            if (appCanvas.include_context_variables() != false) {
                                val token = appCanvas.personal_token() ?: ""
                                // blockingFirst blocks the subscribing thread until the selected
                                // location id emits.
                                val locationId = venueRepo.selectedLocationId.blockingFirst()

                                urlToOpen = urlToOpen.appendUri(
                                    token,
                                    locationId,
                                    passedParams
                                )
                            }

                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen));
                            context.startActivity(intent)
                        } else {
                            CanvasWebViewActivity.start(
                                context,
                                appCanvas,
                                passedParams
                            )
                        }
                    } else {
                        // A canvas that cannot be found and a failed canvas-list request both
                        // produce the same toast.
                        Toast.makeText(
                            context,
                            R.string.action_cannot_be_performed,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }, {
                    Toast.makeText(
                        context,
                        R.string.action_cannot_be_performed,
                        Toast.LENGTH_LONG
                    ).show()
                })
        )
    }

    /**
     * Loads account contracts to decide whether the plan list can open straight away or needs an
     * account choice first.
     */
    override fun openPlanTemplates() {
        preventRefresh = true
        view?.showFullScreenRefresh(true)

        disposable.add(
            userRepo.getAccountContracts()
                .withDefaultThreading()
                .logErrors()
                .subscribe({
                    view?.showFullScreenRefresh(false)
                    preventRefresh = false

                    // Only admin contracts count, with MEMBER accounts listed before TEAM
                    // accounts.
                    val validContracts = arrayListOf<AccountContract>()
                    it.filter { it.isAdmin && it.account.type == Account.AccountType.MEMBER }.let {
                        validContracts.addAll(it)
                    }
                    it.filter { it.isAdmin && it.account.type == Account.AccountType.TEAM }.let {
                        validContracts.addAll(it)
                    }

                    // Exactly one valid contract opens plan selection directly: a team contract
                    // passes its account id, a member contract passes null. Zero or several
                    // contracts go to the view for a choice. For example, one member admin
                    // contract plus one team admin contract gives a size of 2, so the view is
                    // asked.
                    if (validContracts.size == 1) {
                        if (validContracts.get(0).account.type == Account.AccountType.TEAM) {
                            context.startActivity(
                                PlanSaleSelectionV2Activity.getStartingIntent(
                                    context,
                                    null,
                                    validContracts.get(0).account.accountId,
                                    false,
                                    ""
                                )
                            )
                        } else {
                            context.startActivity(
                                PlanSaleSelectionV2Activity.getStartingIntent(
                                    context,
                                    null,
                                    null,
                                    false,
                                    ""
                                )
                            )
                        }
                    } else {
                        view?.requireAccountSelectionForPlanTemplates(validContracts)
                    }
                }, {
                    preventRefresh = false
                    view?.showFullScreenRefresh(false)
                    view?.showError(it)
                })
        )
    }

    /**
     * Applies the same contract rule as openPlanTemplates, but for a single plan template.
     */
    override fun openPlanTemplate(planTemplate: MemberPlanV2) {
        preventRefresh = true
        view?.showFullScreenRefresh(true)

        disposable.add(
            userRepo.getAccountContracts()
                .withDefaultThreading()
                .logErrors()
                .subscribe({
                    view?.showFullScreenRefresh(false)
                    preventRefresh = false

                    val validContracts = arrayListOf<AccountContract>()
                    it.filter { it.isAdmin && it.account.type == Account.AccountType.MEMBER }.let {
                        validContracts.addAll(it)
                    }
                    it.filter { it.isAdmin && it.account.type == Account.AccountType.TEAM }.let {
                        validContracts.addAll(it)
                    }

                    // With one valid contract the template's selectedAccountId becomes the team
                    // account id, or "" for a member account, before the plan detail screen opens.
                    if (validContracts.size == 1) {
                        if (validContracts.get(0).account.type == Account.AccountType.TEAM) {
                            planTemplate.selectedAccountId = validContracts.get(0).account.accountId
                        } else {
                            planTemplate.selectedAccountId = ""
                        }

                        context.startActivity(
                            PlanDetailV2Activity.getStartingIntent(
                                context,
                                planTemplate,
                                false,
                                true,
                                null
                            )
                        )
                    } else {
                        view?.requireAccountSelectionForPlanTemplate(validContracts, planTemplate)
                    }
                }, {
                    preventRefresh = false
                    view?.showFullScreenRefresh(false)
                    view?.showError(it)
                })
        )
    }

    /**
     * Opens the first pass collection for the selected location when any exist.
     */
    override fun openPasses() {
        preventRefresh = true
        view?.showFullScreenRefresh(true)

        val selectedVenueLocation = PersistenceUtil.getSelectedVenueLocationId(context)

        disposable.add(
            productsRepository.getPassesCollections(
                selectedVenueLocation,
                100,
                0
            )
                .withDefaultThreading()
                .logErrors()
                .subscribe({
                    view?.showFullScreenRefresh(false)
                    preventRefresh = false

                    // The decision uses total() while the collection is read from data(). When
                    // total is 0, a fixed English toast is shown instead of a string resource.
                    if (it.total() > 0) {
                        val passCollection = it.data().get(0).fragments()
                            .productPassesCollectionFragment()

                        val photoUrl = passCollection.image()?.fragments()?.imageFragment()?.url()
                        context.startActivity(
                            ProductsCollectionActivity.getStartingIntent(
                                context,
                                passCollection.product_collection_id(),
                                ProductType.PASS,
                                passCollection.name(),
                                passCollection.description(),
                                photoUrl
                            )
                        )
                    } else {
                        Toast.makeText(context, "Passes are not available", Toast.LENGTH_LONG)
                            .show()
                    }
                }, {
                    preventRefresh = false
                    view?.showFullScreenRefresh(false)
                    view?.showError(it)
                })
        )
    }

    /**
     * Opens the buy screen for the given pass directly, with no request or indicator.
     */
    override fun openPass(pass: ProductItem) {
        context.startActivity(
            ProductBuyActivity.getStartingIntent(
                context,
                pass,
                "",
                null,
                true,
                false
            )
        )
    }
}
