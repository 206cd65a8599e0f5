/*
 * Builds booking requests, sends them to a GraphQL server through Apollo and RxJava, and turns the
 * replies into the app's booking models. Searching starts from a spec held by the planner.
 * Planning methods return a spec id, and availability search and creation read that spec back
 * through getPlannedBooking. Validate, create, update, cancel and end all pass through
 * createBookingInput, which maps one BookingType mode and its arguments to a single
 * BookingSetInput; that input is then sent as a draft query or a commit mutation. Availability and
 * active bookings can come from the in-memory cache before the network, and cancel,
 * create-from-spec and extend clear that cache afterwards. Each stream keeps ApiRequestException
 * errors as they are and replaces other failures with GraphqlException.genericErrorMessage.
 */
package prilatia.net.optixapp.bookings

import android.content.Context
import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.rx2.Rx2Apollo
import io.reactivex.Flowable
import io.reactivex.Single
import java.math.BigDecimal
import java.util.TimeZone
import retrofit2.Retrofit
import prilatia.net.optixapp.BookingQuery
import prilatia.net.optixapp.BookingSetInviteeStatusMutation
import prilatia.net.optixapp.BookingsCommitQueryMutation
import prilatia.net.optixapp.BookingsDraftQuery
import prilatia.net.optixapp.BookingsQuery
import prilatia.net.optixapp.FeaturesVersion
import prilatia.net.optixapp.ResourceAvailabilityGroupQuery
import prilatia.net.optixapp.ResourceTypesQuery
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.bookings.model.BookingCosts
import prilatia.net.optixapp.bookings.model.BookingRecurrence
import prilatia.net.optixapp.bookings.model.RecurrenceConflictItem
import prilatia.net.optixapp.bookings.model.RecurrenceFrequency
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.bookings.model.ResourceType
import prilatia.net.optixapp.bookings.model.convertToResourceType
import prilatia.net.optixapp.bookings.model.parseRecurrence
import prilatia.net.optixapp.dataModels.Allowance
import prilatia.net.optixapp.dataModels.BookingCost
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.dataModels.SchedulerItemInfo
import prilatia.net.optixapp.dataModels.convertToBookingCost
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.dataModels.switchPaymentInfo
import prilatia.net.optixapp.doorAccess.DoorAccessService
import prilatia.net.optixapp.persistence.MemoryCache
import prilatia.net.optixapp.type.AccountInput
import prilatia.net.optixapp.type.AllowanceUsageInput
import prilatia.net.optixapp.type.BookingAsType
import prilatia.net.optixapp.type.BookingExperience
import prilatia.net.optixapp.type.BookingInviteeInput
import prilatia.net.optixapp.type.BookingOrder
import prilatia.net.optixapp.type.BookingPaymentInput
import prilatia.net.optixapp.type.BookingPreferencesInput
import prilatia.net.optixapp.type.BookingRecurrenceInput
import prilatia.net.optixapp.type.BookingSetElementInput
import prilatia.net.optixapp.type.BookingSetInput
import prilatia.net.optixapp.type.InviteeStatus
import prilatia.net.optixapp.type.PaymentCalculateMode
import prilatia.net.optixapp.type.RecurrencePartsInput
import prilatia.net.optixapp.type.RecurrenceScope
import prilatia.net.optixapp.type.ResourceAvailabilityInput
import prilatia.net.optixapp.type.ResourceSearchInput
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.GraphqlException
import prilatia.net.optixapp.utilities.TimeSource
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.invalidArg
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueManager

/**
 * Holds the planner, the in-memory booking cache and the REST helper, and uses the shared Apollo
 * client for every GraphQL call. The venue manager is asked for the organization id on each list,
 * type and availability call, so those queries follow whichever venue is current when they are
 * built.
 */
class BookingsRepository(private val app: PrilatiaApplication, retrofit: Retrofit,
                         memoryCache: MemoryCache,
                         authManager: AuthManager,
                         private val venueManager: VenueManager, val apollo: ApolloClient) {


    /**
     * Mode passed to createBookingInput. VALIDATE and CREATE build one element per resource with
     * payment data. CANCEL and ENDED flag the existing-booking element as cancelled or manually
     * ended, and UPDATE changes times, text and invitees of that element. ENDED also forces a
     * single-occurrence recurrence scope.
     */
    enum class BookingType {
        VALIDATE,CREATE,
        CANCEL, ENDED, UPDATE
    }

    /**
     * Passed to the cache and the planner and read by cancelBooking, so all of them take the
     * current time from the same source.
     */
    private val timeSource = TimeSource()
    /**
     * Cache for active bookings and availability results. getActiveBookings and
     * remoteGetWorkspacesAvailability write to it, it is read before the network unless the caller
     * skips it, and invalidateMemory or invalidateActiveBooking clear it.
     */
    private val bookingsLocalStorage = BookingInMemoryCache(memoryCache, timeSource)
    /**
     * Retrofit-based helper used only for the per-workspace schedule in getBookingsForWorkspace;
     * every other call here goes through Apollo.
     */
    private val bookingAPI = BookingAPI(retrofit, app, authManager, venueManager)
    /**
     * Public so screens can edit the specs that availability search and createBooking later read
     * by id.
     */
    val planner = BookingPlanner(timeSource)

    /**
     * Starts a new spec at the current venue, limited to the given resource type ids, and returns
     * its id. The default start is computed by BookingScheduler when this call is made, not when
     * the spec is read later.
     */
    fun planResourceTypeListBooking(resourceTypeList: ArrayList<String>, startTime: Int = BookingScheduler.calculateFirstPossibleStartTimestampForToday(app, true)): Int {
        return planner.newResourceSpec(venueManager.getVenueId().toString(), startTime, resourceTypeList)
    }

    /**
     * Same as the method above but with no resource type filter; callers keep the returned id for
     * getResourceAvailability and createBooking.
     */
    fun planResourceBooking(startTime: Int = BookingScheduler.calculateFirstPossibleStartTimestampForToday(app, true)): Int {
        return planner.newResourceSpec(venueManager.getVenueId().toString(), startTime)
    }


    /**
     * getSpec runs when this method is called, not on subscription, so each stream built from it
     * captures the spec looked up at that moment.
     */
    fun getPlannedBooking(specId: Int): Flowable<BookingPlanner.BookingSpec> {
        return Flowable.just(planner.getSpec(specId))
    }

    fun invalidateActiveBooking() {
        bookingsLocalStorage.invalidateActiveBooking()
    }

    /**
     * Called after each successful cancel, create-from-spec and extend, so the next reads go to
     * the server.
     */
    fun invalidateMemory() {
        bookingsLocalStorage.invalidateMemory()
    }

    /**
     * Returns availability for the spec's time window. With caching on, concat subscribes to the
     * remote stream only if the cached one completes without an item, and take(1) ends the stream
     * after the first list from either source.
     */
    fun getResourceAvailability(locationId: Int, specId: Int, omitCache: Boolean = false): Flowable<List<ResourceAvailability>> {
        val cached = getPlannedBooking(specId)
                .flatMap { spec -> bookingsLocalStorage.getResourceAvailability(spec) }
        // The spec is looked up again for the remote branch. That branch also writes its result
        // into the cache (see remoteGetWorkspacesAvailability), so a call with omitCache still
        // refreshes later cached reads.
        var loader = getPlannedBooking(specId)
                .flatMap { spec -> remoteGetWorkspacesAvailability(locationId, spec) }
        if (!omitCache) {
            loader = Flowable.concat(cached, loader).take(1)
        }

        return loader.withDefaultThreading()
    }

    /**
     * Returns in-progress bookings converted to BookingInfo. When invalidateCache is false, a
     * cached list wins if one is emitted and no request is made; otherwise the server list is
     * fetched and saved.
     */
    fun getActiveBookings(context: Context, invalidateCache: Boolean): Flowable<List<BookingInfo>> {
        val activeBookings = bookingsLocalStorage.getActiveBookings()

        // Passing -1 for both timestamps skips the start filters, because getBookingList sets them
        // only when they are positive. Limit 50 and page 1 fetch just the first page, and
        // active=true adds in_progress and drops completed bookings, so bookings past the first 50
        // are not loaded.
        var loader = getBookingList(-1, -1, 50, 1, null, true)
                .toFlowable()
                .map {
                    val list = ArrayList<BookingInfo>()
                    // Read once per reply, so every BookingInfo in the list is built against the
                    // same user id.
                    val userId = APIAuthService.getUserId(app)
                    for (data in it.data()) {
                        list.add(BookingInfo(context, data, userId))
                    }
                    list.toList()
                }
                .doOnNext { bookingsLocalStorage.saveActiveBookings(it) }

        // Saving happens in doOnNext of the remote branch only, so a cached hit is returned
        // unchanged and never written back.
        if (!invalidateCache) {
            loader = Flowable.concat(activeBookings, loader).take(1)
        }

        return loader.withDefaultThreading()
    }

    /**
     * Loads the schedule for one workspace at the given timestamp and zone through the REST helper
     * and turns it into scheduler rows. Errors other than ApiRequestException are replaced with
     * the generic message, so callers handle a single error type.
     */
    fun getBookingsForWorkspace(workspace: Int, timestampInSecond: Int, timeZone: TimeZone): Flowable<List<SchedulerItemInfo>> {
        return bookingAPI.getBookingsForWorkspace(workspace, timestampInSecond, timeZone)
            .map {
                BookingScheduler.createSchedulerItemsFromBookings(app, it)
            }
            .onErrorResumeNext { t: Throwable ->
                if (t is ApiRequestException) {
                    Single.error<List<SchedulerItemInfo>>(t)
                } else {
                    Single.error(GraphqlException.genericErrorMessage(t))
                }
            }.toFlowable().withDefaultThreading()
    }

    fun cancelBooking(booking: BookingInfo, changeMultipleBooking: Boolean): Flowable<Boolean?> {
        // Chooses cancel or end by comparing check-in time with now: a booking whose check-in is
        // still in the future is cancelled, otherwise it is ended. With check-in at 1000, now 900
        // cancels and now 1000 or 1100 ends. Ending ignores changeMultipleBooking, so it only
        // touches the current occurrence.
        return (if (booking.checkinTime > timeSource.currentTimeSeconds()) cancelBooking(booking.bookingId, booking.organizationId, booking.recurrence, changeMultipleBooking) else endBooking(booking.bookingId,booking.organizationId,booking.recurrence))
                .doOnSuccess {
                    invalidateMemory()
                }
                .onErrorResumeNext {
                    if (it is ApiRequestException)
                        Single.error(it)
                    else
                        Single.error(GraphqlException.genericErrorMessage(it))
                }.toFlowable()
    }

    /**
     * Turns one booking action into the BookingSetInput sent to the server. A booking id marks an
     * existing booking. Without one, the input describes new bookings, with one element per
     * resource id plus an owner and an account. Either a start time or a booking id is required,
     * and a negative duration is rejected before anything is built.
     */
    private fun createBookingInput(bookingType: BookingType, resourceIds: List<Int>?, userId: Int, memberId: Int? = null, accountId: Int? = null, startInSeconds: Int? = null, bookingId: Int? = null, duration: Int? = null, allowanceId: String? = null,title: String? = null, notes: String? = null , onlineMeeting: Boolean? = null, participants: List<String>? = null, bookingRecurrence: BookingRecurrence? = null, bookingConflicts : List<Int>? = null, changeMultipleBooking : Boolean = false, consumeV2: Double? = null, useBestPlan: Boolean): BookingSetInput {
        if (startInSeconds == null && bookingId == null) {
            invalidArg("You must pass either start time or booking ID")
        }
        if ((duration ?: 0) < 0) {
            invalidArg("Duration must be greater than 0")
        }
        val booking = BookingSetInput.builder()
        if (bookingId == null) {
            var accountBuilder = AccountInput.builder()
            // Account choice for new bookings. A best-plan validation sends no account, so the
            // server picks one. With no account id and no best plan, the member id is sent, and
            // nothing is sent if that is also null. Otherwise the given account id is used. For
            // example, VALIDATE with useBestPlan false, accountId null and memberId 7 sends
            // member_id "7".
            if ((bookingType == BookingType.VALIDATE && useBestPlan) || accountId == null) {
               if(!useBestPlan){
                    if (memberId!= null) {
                        accountBuilder.member_id(memberId.toString())
                        booking.account(accountBuilder.build())
                    }
               }
            } else {
                accountBuilder.account_id(accountId.toString())
                booking.account(accountBuilder.build())
            }
            // Set only for new bookings; changes to an existing booking carry just its id.
            booking.owner_user_id(userId.toString())
        }

        val preferencesBuilder = BookingPreferencesInput.builder()
        // The start and end preferences need both a start and a positive duration: start 3600 with
        // duration 1800 gives end 5400. A zero or null duration leaves the window unset.
        if (startInSeconds != null && duration != null && duration > 0) {
            preferencesBuilder.start_timestamp(startInSeconds)
            preferencesBuilder.end_timestamp(startInSeconds + duration)
        }
        if (duration != null && duration > 0) {
            preferencesBuilder.duration_sec(duration)
        }
        // With more than one resource, the server is asked for that many bookings at the same
        // start, all sharing one allowance; two resource ids give required_count 2.
        if ((resourceIds?.size ?: 0) > 1) {
            preferencesBuilder.required_count(resourceIds?.size)
            preferencesBuilder.required_start_timestamp(startInSeconds)
            preferencesBuilder.use_same_allowance(true)
        }

        val bookings = ArrayList<BookingSetElementInput>()

        // One element per resource, each with the same start and end. booking_id stays null here
        // for new bookings.
        resourceIds?.forEach { id ->
            val bookingElement = BookingSetElementInput.builder()
            bookingElement.resource_id(arrayListOf(id.toString()))
            bookingElement.booking_id(bookingId?.toString())
            if (startInSeconds != null) {
                bookingElement.start_timestamp(startInSeconds)
                if (duration != null) {
                    bookingElement.end_timestamp(startInSeconds + duration)
                }
            }

            // A best-plan validation sends neither payment nor invitees, which leaves the payment
            // choice to the server; the chosen plan is read back from available_payments in
            // validateBooking.
            if(bookingType == BookingType.VALIDATE && useBestPlan){

            } else {
                val paymentBuilder = BookingPaymentInput.builder()
                // For any plan feature version other than "1", calculate is NO_ALLOWANCE when no
                // usable allowance id is given, or when the action is not a validation and
                // consumeV2 is null; otherwise calculate is left unset. Version "1" uses
                // FIXED_ALLOWANCE with the given allowance, or NO_ALLOWANCE when there is none.
                if (FeaturesVersion.with(app).getFeatureVersion(FeaturesVersion.PLAN_VERSION) != "1") {
                    // For example, CREATE with an allowance id but a null consumeV2 still sends
                    // NO_ALLOWANCE under any version but "1", while VALIDATE with the same values
                    // leaves calculate unset.
                    if (allowanceId == null || AppUtil.isNull(allowanceId) || (bookingType != BookingType.VALIDATE && consumeV2 == null))
                        paymentBuilder.calculate(PaymentCalculateMode.NO_ALLOWANCE)
                }
                else{
                    if (allowanceId != null && !AppUtil.isNull(allowanceId)) {
                        val allowanceInput = AllowanceUsageInput.builder().allowance_id(allowanceId).build()
                        paymentBuilder.calculate(PaymentCalculateMode.FIXED_ALLOWANCE)
                        paymentBuilder.allowance_usage(listOf(allowanceInput))
                    }
                    else {
                        paymentBuilder.calculate(PaymentCalculateMode.NO_ALLOWANCE)
                    }
                }

                bookingElement.payment(paymentBuilder.build())

                // Only true requests an online meeting; false and null both send nothing.
                if(onlineMeeting == true){
                    bookingElement.create_online_meeting(true)
                }
                // Invitees are added by email and only when at least one is given, so this
                // per-resource branch never sends an empty invitee list.
                val bookingInvitees = ArrayList<BookingInviteeInput>()
                participants?.let {
                    for(invitee in it){
                        val inviteeItem = BookingInviteeInput.builder()
                        inviteeItem.email(invitee)
                        bookingInvitees.add(inviteeItem.build())
                    }
                }
                if(bookingInvitees.size > 0) {
                    bookingElement.invitees(bookingInvitees)
                }
            }


            bookings.add(bookingElement.build())
        }

        // Existing-booking element, used when there are no resource ids and a booking id is given,
        // as in cancel, end and update. It is the only element, so the set targets exactly that
        // booking.
        if ((resourceIds == null || resourceIds.isEmpty()) && bookingId != null) {
            val bookingElement = BookingSetElementInput.builder()
            bookingElement.booking_id(bookingId.toString())
            if (startInSeconds != null) {
                bookingElement.start_timestamp(startInSeconds)
                if (duration != null) {
                    bookingElement.end_timestamp(startInSeconds + duration)
                }
            }

            // CANCEL and ENDED differ only in these two flags; the rest of the element matches an
            // update.
            if (bookingType == BookingType.CANCEL) {
                bookingElement.is_cancelled(true)
            }
            if (bookingType == BookingType.ENDED) {
                bookingElement.is_ended_manually(true)
            }

            val bookingInvitees = ArrayList<BookingInviteeInput>()
            participants?.let {
                for(invitee in it){
                    val inviteeItem = BookingInviteeInput.builder()
                    inviteeItem.email(invitee)
                    bookingInvitees.add(inviteeItem.build())
                }
            }
            // A changed booking's list is sent even when empty, so removing the last invitee is saved.
            if(participants != null) {
                bookingElement.invitees(bookingInvitees)
            }

            bookings.add(bookingElement.build())
        }

        // Recurrence is attached only for frequencies other than NEVER, so a NEVER recurrence
        // gives a one-off booking input.
        bookingRecurrence?.let {
            if (it.freq != RecurrenceFrequency.NEVER) {

                val part = RecurrencePartsInput.builder()
                part.bymonthday(it.byMonthDay)
                part.byday(it.byDay)
                part.interval(it.interval)
                part.wkst("MO")
                // Maps the app's frequency enum to the generated GraphQL enum with the same name;
                // any other value leaves freq unset.
                when (it.freq) {
                    RecurrenceFrequency.DAILY -> part.freq(prilatia.net.optixapp.type.RecurrenceFrequency.DAILY)
                    RecurrenceFrequency.WEEKLY -> part.freq(prilatia.net.optixapp.type.RecurrenceFrequency.WEEKLY)
                    RecurrenceFrequency.MONTHLY -> part.freq(prilatia.net.optixapp.type.RecurrenceFrequency.MONTHLY)
                    RecurrenceFrequency.YEARLY -> part.freq(prilatia.net.optixapp.type.RecurrenceFrequency.YEARLY)
                    else -> {
                        // Do nothing
                    }
                }
                // Count and until are sent only when present and not negative. Null is treated as
                // -1 and skipped, while 0 is sent.
                if ((it.count ?: -1) > -1) {
                    part.count(it.count)
                }

                if ((it.until ?: -1) > -1) {
                    part.until(it.until)
                }

                val recurrence = BookingRecurrenceInput.builder()
                recurrence.parts(part.build())
                // Conflict timestamps from an earlier validation are sent as occurrences to skip,
                // so the rest of the series can still be created.
                recurrence.skipped_timestamps(bookingConflicts)
                // Scope is set only for existing bookings. A single edit uses SINGLE and a series
                // edit uses FOLLOWING, except that ending always uses SINGLE. New bookings send no
                // scope.
                if(bookingId != null && bookingId > 0){
                    if(!changeMultipleBooking){
                        recurrence.scope(RecurrenceScope.SINGLE)
                    }
                    else{
                        if (bookingType == BookingType.ENDED) {
                            recurrence.scope(RecurrenceScope.SINGLE)
                        }
                        else {
                            recurrence.scope(RecurrenceScope.FOLLOWING)
                        }
                    }
                }
                booking.recurrence(recurrence.build());
            }
        }
        if (title != null) {
            booking.title(title);
        }
        if (notes != null) {
            booking.notes(notes);
        }

        // Every input gets the same source string, and preferences and the element list are always
        // set, even when they are empty.
        booking.source("Android app")
        booking.preferences(preferencesBuilder.build())
        booking.bookings(bookings)

        return booking.build()
    }
    
    /**
     * Asks the server for a draft of the booking without committing it. Returns the costs, the
     * chosen allowance, the payment options and any recurrence conflicts. With useBestPlan, the
     * server picks the plan and the first payment option found becomes the chosen one.
     */
    fun validateBooking(organizationId: String, workspacesIds: List<Int>? = ArrayList(), accountId: Int? = null, startInSeconds: Int? = null, bookingId: Int? = null, durationInSecond: Int? = null, allowanceId: String? = null, bookingRecurrence: BookingRecurrence? = null, changeMultipleBooking: Boolean = false, useBestPlan: Boolean): Flowable<BookingCosts> {
        val userId = APIAuthService.getUserId(app)
        val memberId = APIAuthService.getMemberId(app)
        val parameters = HashMap<String, String>()
        // Analytics values fall back to empty strings, and the resource list is logged in its
        // toString form, such as "[12, 15]".
        parameters["booking_id"] = bookingId?.toString() ?: ""
        parameters["ws_id[]"] = workspacesIds?.toString() ?: ""
        parameters["start"] = startInSeconds?.toString() ?: ""
        // Nulls count as 0 here: no start with a duration of 3600 logs end "3600".
        parameters["end"] = ((startInSeconds ?: 0) + (durationInSecond ?: 0)).toString()
        parameters["duration"] = durationInSecond?.toString() ?: ""
        parameters["use_best_plan"] = useBestPlan.toString()
        parameters["allowance_id"] = allowanceId ?: ""

        AmplitudeAnalytics.trackEvent(app,"Validate Booking",parameters)

        // memberId is passed so validations without an account can fall back to the member; a
        // draft needs no title, notes, invitees or conflicts.
        val input = createBookingInput(BookingType.VALIDATE, workspacesIds, userId, memberId, accountId, startInSeconds, bookingId, durationInSecond, allowanceId, bookingRecurrence = bookingRecurrence, changeMultipleBooking = changeMultipleBooking, consumeV2 = null, useBestPlan = useBestPlan)
        val query = BookingsDraftQuery.builder().input(input).organization_id(organizationId).build()


        // Wraps the Apollo response as a Single. Anything thrown inside map becomes the Single's
        // error and reaches onErrorResumeNext below.
        return Single.fromObservable(Rx2Apollo.from(apollo.query(query))
                .map { response: Response<BookingsDraftQuery.Data> ->
                    val recurrenceErrors : ArrayList<RecurrenceConflictItem> = arrayListOf()
                    // Only one conflict is reported per start timestamp
                    val dictionary = HashMap<Int, Boolean>()
                    // Errors are checked in order. The first one that is not an accepted
                    // recurrence conflict is thrown and ends the loop; accepted conflicts are
                    // collected instead.
                    if(response.errors != null) {
                        if (response.errors!!.isNotEmpty()) {
                            for (it in response.errors!!) {
                                // An error without an extensions map cannot be classified, so it
                                // is thrown as parsed.
                                val extensions =
                                        it.customAttributes["extensions"] as Map<String, Any?>?
                                                ?: throw GraphqlException.parseError(app, it)

                                if (extensions["category"] ==
                                        "booking" && extensions.containsKey("start_timestamp")
                                ) {
                                    // Accepted case: a booking-category conflict not tied to an
                                    // existing booking, on a repeating recurrence, with a message
                                    // other than TIME_IN_FUTURE. A conflict at the requested start
                                    // is still thrown, and later ones are recorded once each. With
                                    // start 1000, conflicts at 1000 and 2000 throw; conflicts at
                                    // 2000, 2000 and 3000 record 2000 and 3000.
                                    if (extensions["booking_id"] == null && bookingRecurrence != null && bookingRecurrence.freq != RecurrenceFrequency.NEVER && it.message != GraphqlException.TIME_IN_FUTURE) {
                                        // The cast requires the timestamp to arrive as BigDecimal;
                                        // toInt keeps the whole seconds.
                                        val timestamp = (extensions["start_timestamp"] as BigDecimal).toInt()
                                        if (timestamp == startInSeconds)
                                            throw GraphqlException.parseError(app, it)
                                        else if (!dictionary.containsKey(timestamp)) {
                                            dictionary[timestamp] = true
                                            recurrenceErrors.add(RecurrenceConflictItem(timestamp, it.message
                                                    ?: ""))
                                        }
                                    } else if (extensions["booking_id"] == null) {
                                        throw GraphqlException.parseError(app, it)
                                    } else {
                                        // A conflict tied to an existing booking id is thrown with
                                        // a fixed message in place of the server's.
                                        val error = GraphqlException.parseError(app, it)
                                        error.message = "Update booking failed"
                                        throw error
                                    }
                                } else {
                                    throw GraphqlException.parseError(app, it)
                                }
                            }
                        }
                    }
                    val booking = response.data?.bookingsDraft()
                    // If recurrence conflicts came back without any bookings, the result carries
                    // only the conflicts and the caller's own recurrence. With neither bookings
                    // nor conflicts, a generic error is thrown.
                    if (recurrenceErrors.size > 0 && (booking == null || booking.fragments().bookingSetFragment().bookings().isEmpty())) {
                        BookingCosts(ArrayList(), null, ArrayList(), bookingRecurrence, recurrenceErrors)
                    }
                    else if (booking == null || booking.fragments().bookingSetFragment().bookings().isEmpty()) {
                        throw GraphqlException.genericErrorMessage()
                    } else {

                        // First pass over the draft bookings: one cost per booking, plus the
                        // allowance options offered for it.
                        val costs = ArrayList<BookingCost>()
                        val allowances = ArrayList<Allowance>()
                        var bestAllowance : Allowance? = null;
                        booking.fragments().bookingSetFragment().bookings().forEach {
                            // The option list is cleared for each booking, so after the loop
                            // allowances holds only the options of the last element (empty if that
                            // element is null), while bestAllowance keeps the last match from any
                            // booking.
                            allowances.clear()
                            it?.let {
                                val itemBooking = it.convertToBookingCost(app)
                                costs.add(itemBooking)
                                // The allowance the server applied to this booking; an option with
                                // an equal allowance id becomes bestAllowance.
                                val allowanceId = itemBooking.allowanceId

                                it.available_payments()?.forEach {
                                    // Plan version "1" reads options from allowance_usage, and any
                                    // other version reads them from accesses. Options with neither
                                    // are kept as account-only entries and are never chosen as
                                    // best in this pass.
                                    if (FeaturesVersion.with(app).getFeatureVersion(FeaturesVersion.PLAN_VERSION) != "1") {
                                        val accesses = it.fragments().bookingPaymentFragment().accesses().firstOrNull()
                                        if(accesses != null) {
                                            val allowance = Allowance(accesses, it.fragments().bookingPaymentFragment().account(), it.fragments().bookingPaymentFragment())
                                            allowances.add(allowance)
                                            if (allowance.allowanceId == allowanceId)
                                                bestAllowance = allowance
                                        }
                                        else{
                                            val account = it.fragments().bookingPaymentFragment().account().fragments().accountFragment()
                                            val allowance = Allowance(AppUtil.parseStringToInt(account.account_id()),account.type(),account.name())
                                            allowances.add(allowance)
                                        }
                                    } else {
                                        val allowanceElement = it.fragments().bookingPaymentFragment().allowance_usage()?.firstOrNull()
                                        if(allowanceElement != null) {
                                            val allowance = Allowance(allowanceElement.allowance(), it.fragments().bookingPaymentFragment().account())
                                            allowances.add(allowance)
                                            if (allowance.allowanceId == allowanceId)
                                                bestAllowance = allowance
                                        }
                                        else{
                                            val account = it.fragments().bookingPaymentFragment().account().fragments().accountFragment()
                                            val allowance = Allowance(AppUtil.parseStringToInt(account.account_id()),account.type(),account.name())
                                            allowances.add(allowance)
                                        }
                                    }
                                }
                            }
                        }

                        // Best-plan mode rebuilds costs from scratch and picks the plan itself. An
                        // option with an allowance at index 0 always becomes best, and an
                        // account-only option becomes best only while bestAllowance is still null.
                        // The chosen option's payment is copied into that booking's cost with
                        // switchPaymentInfo.
                        if(useBestPlan){
                            costs.clear()
                            booking.fragments().bookingSetFragment().bookings().forEach {
                                allowances.clear()
                                val itemBooking = it.convertToBookingCost(app)
                                it?.let {
                                    it.available_payments()?.forEachIndexed { index,item ->
                                        val paymentFragment = item.fragments().bookingPaymentFragment()
                                        val account = paymentFragment.account()
                                        if (FeaturesVersion.with(app).getFeatureVersion(FeaturesVersion.PLAN_VERSION) != "1") {
                                            val accesses = paymentFragment.accesses().firstOrNull()
                                            if(accesses != null) {
                                                val allowance = Allowance(accesses, paymentFragment.account(), paymentFragment)
                                                allowances.add(allowance)
                                                // Index 0 is the first option the server lists;
                                                // later options with allowances are listed but never
                                                // chosen here.
                                                if (index == 0) {
                                                    bestAllowance = allowance
                                                    itemBooking.switchPaymentInfo(app, paymentFragment)
                                                }
                                            }
                                            else{
                                                val accountInfo = account.fragments().accountFragment()
                                                val allowance = Allowance(AppUtil.parseStringToInt(accountInfo.account_id()),accountInfo.type(),paymentFragment.account().fragments().accountFragment().name())
                                                allowances.add(allowance)
                                                if(bestAllowance == null){
                                                    bestAllowance = allowance
                                                    itemBooking.switchPaymentInfo(app, paymentFragment)
                                                }
                                            }
                                        } else {
                                            val allowanceElement = paymentFragment.allowance_usage()?.firstOrNull()
                                            if(allowanceElement != null) {
                                                val allowance = Allowance(allowanceElement.allowance(), account)
                                                allowances.add(allowance)
                                                if (index == 0) {
                                                    bestAllowance = allowance
                                                    itemBooking.switchPaymentInfo(app, paymentFragment)
                                                }
                                            }
                                            else{
                                                val accountInfo = account.fragments().accountFragment()
                                                val allowance = Allowance(AppUtil.parseStringToInt(accountInfo.account_id()),accountInfo.type(),paymentFragment.account().fragments().accountFragment().name())
                                                allowances.add(allowance)
                                                if(bestAllowance == null){
                                                    bestAllowance = allowance
                                                    itemBooking.switchPaymentInfo(app, paymentFragment)
                                                }
                                            }
                                        }
                                    }
                                }
                                // A booking's cost is added after its options are checked, so it
                                // carries the switched payment when one was chosen.
                                costs.add(itemBooking)
                            }
                        }
                        // Success analytics reuse the request parameters and add the chosen
                        // account and subscription type, left empty when no plan was chosen.
                        parameters["account_id"] = bestAllowance?.accountId?.toString() ?: ""
                        parameters["subscription_type"] = bestAllowance?.subscriptionType?.toString() ?: ""
                        AmplitudeAnalytics.trackEvent(app, "Validate Booking Success", parameters)
                        // The recurrence in the result is the one the server returned, parsed into
                        // the app model, unlike the conflict-only result above, which returns the
                        // caller's recurrence.
                        BookingCosts(costs, bestAllowance, allowances, booking.fragments().bookingSetFragment().recurrence()?.parseRecurrence(), recurrenceErrors)
                    }
                }).onErrorResumeNext { t: Throwable ->
                    if (t is ApiRequestException) {
                        // ApiRequestException failures are logged with their code and details and
                        // passed on unchanged; anything else is logged as unknown and replaced by
                        // the generic error.
                        AmplitudeAnalytics.trackError(app, "Validate Booking Failed",t.code,t.errorMessage,t.detail)
                        Single.error<BookingCosts>(t)
                    } else {
                        AmplitudeAnalytics.trackEvent(app, "Validate Booking Failed",mapOf(Pair("response_error",
                            "Unknown error")))
                        Single.error(GraphqlException.genericErrorMessage(t))
                    }
                }.toFlowable()
    }

    /**
     * Commits new bookings from values already chosen. It always uses CREATE with
     * changeMultipleBooking and useBestPlan off, so the plan must be picked before this call
     * through accountId and allowanceId.
     */
    private fun createBooking(organizationId: String, resourceIds: List<Int>? = ArrayList(), accountId: Int? = null, startInSeconds: Int? = null, bookingId: Int? = null, durationInSecond: Int? = null, allowanceId: String? = null, title: String? = null, notes: String? = null, onlineMeeting: Boolean? = null, participants: List<String>? = null, bookingRecurrence: BookingRecurrence? = null, bookingConflicts : List<Int>? = null, consumeV2: Double? = null): Flowable<BookingCosts> {
        val userId = APIAuthService.getUserId(app)
        val memberId = APIAuthService.getMemberId(app)
        // Positional arguments follow createBookingInput's parameter order; the two final false
        // values are changeMultipleBooking and useBestPlan.
        val input = createBookingInput(BookingType.CREATE, resourceIds, userId, memberId, accountId, startInSeconds, bookingId, durationInSecond, allowanceId, title, notes, onlineMeeting, participants, bookingRecurrence, bookingConflicts, false, consumeV2, false)

        val parameters = HashMap<String, String>()
        parameters["booking_id"] = bookingId?.toString() ?: ""
        parameters["user_id"] = userId.toString()
        parameters["member_id"] = memberId.toString()
        parameters["account_id"] = accountId?.toString() ?: ""
        parameters["ws_id[]"] = resourceIds?.toString() ?: ""
        parameters["start"] = startInSeconds?.toString() ?: ""
        parameters["end"] = ((startInSeconds ?: 0) + (durationInSecond ?: 0)).toString()
        parameters["duration"] = durationInSecond?.toString() ?: ""
        parameters["create_online_meeting"] = onlineMeeting.toString()
        parameters["allowance_id"] = allowanceId ?: ""

        AmplitudeAnalytics.trackEvent(app,"Create Booking",parameters)

        // Unlike validation, any GraphQL error fails the commit, and only the first error is
        // reported.
        val mutation = BookingsCommitQueryMutation.builder()
                .input(input)
                .organization_id(organizationId.toString())
                .build()
        return Single.fromObservable(Rx2Apollo.from(apollo.mutate(mutation))
                .map { response: Response<BookingsCommitQueryMutation.Data> ->
                    if (response.errors != null && response.errors!!.size > 0) {
                        throw GraphqlException.parseError(app, response.errors!![0])
                    } else {

                        val bookingCommit = response.data?.bookingsCommit()

                        // A reply without bookings counts as a failure even when there are no
                        // errors.
                        if (bookingCommit == null || bookingCommit.fragments().bookingSetFragment().bookings().isEmpty()) {
                            throw GraphqlException.genericErrorMessage()
                        } else {
                            val costs = ArrayList<BookingCost>()
                            val allowances = ArrayList<Allowance>()
                            var bestAllowance : Allowance? = null;
                            // Uses the same allowance matching as validateBooking's first pass,
                            // except that the option list is not cleared for each booking, so it
                            // collects the options of every booking.
                            bookingCommit.fragments().bookingSetFragment().bookings().forEach {
                                it?.let {
                                    val itemBooking = it.convertToBookingCost(app)
                                    costs.add(itemBooking)
                                    val allowanceId = itemBooking.allowanceId

                                    it.available_payments()?.forEach {
                                        val paymentInfo = it.fragments().bookingPaymentFragment()
                                        if (FeaturesVersion.with(app).getFeatureVersion(FeaturesVersion.PLAN_VERSION) != "1") {
                                            val accesses = paymentInfo.accesses().firstOrNull()
                                            if(accesses != null) {
                                                val allowance = Allowance(accesses, paymentInfo.account(), paymentInfo)
                                                allowances.add(allowance)
                                                if (allowance.allowanceId == allowanceId)
                                                    bestAllowance = allowance
                                            }
                                            else{
                                                val allowance = Allowance(AppUtil.parseStringToInt(paymentInfo.account().fragments().accountFragment().account_id()),paymentInfo.account().fragments().accountFragment().type(),paymentInfo.account().fragments().accountFragment().name())
                                                allowances.add(allowance)
                                            }
                                        } else {
                                            val allowanceElement = paymentInfo.allowance_usage()?.firstOrNull()
                                            if(allowanceElement != null) {
                                                val allowance = Allowance(allowanceElement.allowance(), paymentInfo.account())
                                                allowances.add(allowance)
                                                if (allowance.allowanceId == allowanceId)
                                                    bestAllowance = allowance
                                            }
                                            else{
                                                val allowance = Allowance(AppUtil.parseStringToInt(paymentInfo.account().fragments().accountFragment().account_id()),paymentInfo.account().fragments().accountFragment().type(),paymentInfo.account().fragments().accountFragment().name())
                                                allowances.add(allowance)
                                            }
                                        }
                                    }
                                }
                            }
                            parameters["account_id"] = bestAllowance?.accountId?.toString() ?: ""
                            parameters["subscription_type"] = bestAllowance?.subscriptionType?.toString() ?: ""
                            AmplitudeAnalytics.trackEvent(app,"Create Booking Success", parameters)
                            // get door credentials
                            DoorAccessService.fetchCredentials(0)
                            // The result carries only costs and allowances, with no recurrence or
                            // conflict data. Door credentials are requested inside this map,
                            // before the result is emitted.
                            BookingCosts(costs, bestAllowance, allowances)
                        }
                    }
                }).onErrorResumeNext { t: Throwable ->
                    if (t is ApiRequestException) {
                        AmplitudeAnalytics.trackError(app, "Create Booking Failed",t.code,t.errorMessage,t.detail)
                        Single.error<BookingCosts>(t)
                    } else {
                        AmplitudeAnalytics.trackEvent(app, "Create Booking Failed",mapOf(Pair("response_error",
                            "Unknown error")))
                        Single.error(GraphqlException.genericErrorMessage(t))
                    }
                }.toFlowable()
    }


    /**
     * Cancels an existing booking by id through the commit mutation by flagging its element with
     * is_cancelled. For recurring bookings, changeMultipleBooking chooses FOLLOWING over SINGLE.
     * Emits true on success.
     */
    private fun cancelBooking(bookingId: Int? = null, organizationId: String, bookingRecurrence: BookingRecurrence? = null, changeMultipleBooking : Boolean = false): Single<Boolean> {
        val userId = APIAuthService.getUserId(app)
        val memberId = APIAuthService.getMemberId(app)

        // track cancel booking attempt
        val parameters = HashMap<String, String>()
        parameters["booking_id"] = bookingId?.toString() ?: ""
        parameters["user_id"] = userId.toString()
        parameters["member_id"] = memberId.toString()
        parameters["change_multiple_booking"] = changeMultipleBooking.toString()
        AmplitudeAnalytics.trackEvent(app,"Cancel Booking",parameters)

        val input = createBookingInput(BookingType.CANCEL, null, userId, memberId, null, null, bookingId, null, null,bookingRecurrence = bookingRecurrence, changeMultipleBooking = changeMultipleBooking, consumeV2 = null, useBestPlan = false)
        val mutation = BookingsCommitQueryMutation.builder().input(input).organization_id(organizationId.toString()).build()

        return Single.fromObservable(Rx2Apollo.from(apollo.mutate(mutation))
                .map { response: Response<BookingsCommitQueryMutation.Data> ->
                    if(response.errors != null) {
                        // Any GraphQL error fails the cancel; it is reported as the first error
                        // with a fixed message.
                        if (response.errors!!.isNotEmpty()) {
                            val error = GraphqlException.parseError(app, response.errors!![0])
                            error.message = "Cancel booking failed"
                            throw error
                        }
                    }
                    AmplitudeAnalytics.trackEvent(app,"Cancel Booking Success",parameters)
                    true
                }).onErrorResumeNext { t: Throwable ->
                    if (t is ApiRequestException) {
                        AmplitudeAnalytics.trackError(app,"Cancel Booking Failed",t.code,t.errorMessage,t.detail)
                        Single.error(t)
                    } else {
                        AmplitudeAnalytics.trackEvent(app, "Cancel Booking Failed",mapOf(Pair("response_error",
                            "Unknown error")))
                        Single.error(GraphqlException.genericErrorMessage(t))
                    }
                }

    }

    /**
     * Ends a booking that has already started by flagging its element with is_ended_manually;
     * recurring bookings end for this occurrence only. Unlike cancel, no analytics events are
     * sent.
     */
    private fun endBooking(bookingId: Int? = null, organizationId: String, bookingRecurrence: BookingRecurrence? = null): Single<Boolean> {
        val userId = APIAuthService.getUserId(app)
        val memberId = APIAuthService.getMemberId(app)
        val input = createBookingInput(BookingType.ENDED, null, userId, memberId, null, null, bookingId, null, null,bookingRecurrence = bookingRecurrence, consumeV2 = null, useBestPlan = false)
        val mutation = BookingsCommitQueryMutation.builder().input(input).organization_id(organizationId.toString()).build()

        return Single.fromObservable(Rx2Apollo.from(apollo.mutate(mutation))
                .map { response: Response<BookingsCommitQueryMutation.Data> ->
                    if(response.errors != null) {
                        if (response.errors!!.isNotEmpty()) {
                            val error = GraphqlException.parseError(app, response.errors!![0])
                            error.message = "End booking failed"
                            throw error
                        }
                    }
                    true
                }).onErrorResumeNext { t: Throwable ->
                    if (t is ApiRequestException) {
                        Single.error(t)
                    } else {
                        Single.error(GraphqlException.genericErrorMessage(t))
                    }
                }
    }

    /**
     * Commits the booking described by a planned spec and returns the new booking, loaded fresh
     * from the server.
     */
    fun createBooking(bookingSpecId: Int): Flowable<BookingInfo> {
        return getPlannedBooking(bookingSpecId)
                .flatMap {
                    val ids = arrayListOf<Int?>()
                    // A multi-resource selection takes precedence over the single selection. Null
                    // ids are collected here and removed by filterNotNull below, so a spec with no
                    // resource id sends an empty list.
                    if (it.selectedMultipleResources != null) {
                        it.selectedMultipleResources.forEach {
                            ids.add(it.resourceId)
                        }
                    } else {
                        ids.add(it.selectedResource?.resourceId)
                    }

                    // Stays null when the spec has no conflicts list, so no skipped timestamps are
                    // sent; an empty conflicts list sends an empty list.
                    var skipTimestamps : ArrayList<Int>? = null
                    it.conflicts?.let {
                        skipTimestamps = ArrayList()
                        it.forEach { item ->
                            skipTimestamps?.add(item.timestamp)
                        }
                    }

                    createBooking(it.organizationId,
                            resourceIds = ids.filterNotNull(),
                            accountId = it.paymentMethod?.plan?.accountId,
                            startInSeconds = it.startTimeInSeconds,
                            durationInSecond = it.durationInSeconds,
                            allowanceId = it.paymentMethod?.plan?.allowanceId,
                            title = it.title,
                            notes = it.notes,
                            onlineMeeting = it.skypeMeeting,
                            participants = it.participants,
                            bookingRecurrence = it.recurrence,
                            bookingConflicts = skipTimestamps,
                            consumeV2 = it.paymentMethod?.plan?.consumeV2) }
                .flatMap {
                    // The cache is cleared before reloading. The booking id comes from the first()
                    // entry of the commit result, or 0 when it has no id.
                    invalidateMemory()
                    getBooking(it.first()?.bookingId ?: 0).toFlowable()
                }
    }

    /**
     * Changes one booking's start and duration and returns the reloaded booking.
     * changeMultipleBooking is false, so a recurring booking changes for this occurrence only.
     */
    fun extendBooking(bookingId: Int, organizationId: String, startInSeconds: Int, durationInSeconds: Int, bookingRecurrence: BookingRecurrence?): Flowable<BookingInfo> {
        return updateBooking(organizationId, bookingId = bookingId, startInSeconds = startInSeconds, durationInSecond = durationInSeconds, changeMultipleBooking = false, bookingRecurrence = bookingRecurrence)
                .flatMap {
                    invalidateMemory()

                    getBooking(bookingId).toFlowable()
                }
    }

    /**
     * Commits changes to an existing booking: times, title, notes, invitees and recurrence. With
     * no resource ids, the single existing-booking element is used, so passing participants
     * replaces the invitee list, even with an empty one. Emits true; callers reload the booking if
     * they need it.
     */
    fun updateBooking(organizationId: String, startInSeconds: Int? = null, bookingId: Int? = null, durationInSecond: Int? = null, title: String? = null, notes: String? = null, participants: List<String>? = null, bookingRecurrence: BookingRecurrence? = null, changeMultipleBooking: Boolean = false): Flowable<Boolean> {
        val userId = APIAuthService.getUserId(app)
        val memberId = APIAuthService.getMemberId(app)

        val parameters = HashMap<String, String>()
        parameters["booking_id"] = bookingId?.toString() ?: ""
        parameters["user_id"] = userId.toString()
        parameters["member_id"] = memberId.toString()
        parameters["start"] = startInSeconds?.toString() ?: ""
        parameters["end"] = ((startInSeconds ?: 0) + (durationInSecond ?: 0)).toString()
        parameters["duration"] = durationInSecond?.toString() ?: ""

        AmplitudeAnalytics.trackEvent(app,"Update Booking",parameters)

        // No account or allowance is passed, and with a booking id the account block is skipped
        // entirely.
        val input = createBookingInput(BookingType.UPDATE, null, userId, memberId, null, startInSeconds, bookingId, durationInSecond, null, title, notes, participants = participants, bookingRecurrence = bookingRecurrence, changeMultipleBooking = changeMultipleBooking, consumeV2 = null, useBestPlan = false)
        val mutation = BookingsCommitQueryMutation.builder().input(input).organization_id(organizationId.toString()).build()

        return Single.fromObservable(Rx2Apollo.from(apollo.mutate(mutation))
                .map { response: Response<BookingsCommitQueryMutation.Data> ->
                    if (response.errors != null && response.errors!!.size > 0) {
                        throw GraphqlException.parseError(app, response.errors!![0])
                    } else {
                        AmplitudeAnalytics.trackEvent(app,"Update Booking Success",parameters)
                        // get door credentials
                        DoorAccessService.fetchCredentials(0)
                        true
                    }
                }).onErrorResumeNext { t: Throwable ->
                    if (t is ApiRequestException) {
                        AmplitudeAnalytics.trackError(app, "Update Booking Failed",t.code,t.errorMessage,t.detail)
                        Single.error(t)
                    } else {
                        AmplitudeAnalytics.trackEvent(app, "Update Booking Failed",mapOf(Pair("response_error",
                            "Unknown error")))
                        Single.error(GraphqlException.genericErrorMessage(t))
                    }
                }.toFlowable()
    }
    /**
     * Chooses the time filter for the paged getBookingList overload below.
     */
    enum class BookingTimeType{
        Active,
        Past,
        Now
    }

    /**
     * Sets the current user's reply to an invitation and returns the updated booking. A reply
     * without data raises IllegalStateException, which the error mapping below then replaces with
     * the generic error.
     */
    fun bookingInvitation(bookingId: Int, status: InviteeStatus): Single<BookingInfo> {
        val userId = APIAuthService.getUserId(app)
        // The user id comes from the stored session, so the reply is always recorded for the
        // signed-in user.
        val mutation = BookingSetInviteeStatusMutation.builder().booking_id(bookingId.toString()).user_id(userId.toString()).status(status).build()

        return Single.fromObservable(Rx2Apollo.from(apollo.mutate(mutation))
                .map { response: Response<BookingSetInviteeStatusMutation.Data> ->
                    if (response.errors != null && response.errors!!.size > 0) {
                        throw GraphqlException.parseError(app,response.errors!![0])
                    } else {
                        val bookingSetInviteeStatusMutation = response.data?.bookingSetInviteeStatus() ?: throw IllegalStateException("Booking invitation error")
                        BookingInfo(app, bookingSetInviteeStatusMutation, userId)
                    }
                }).onErrorResumeNext { t: Throwable ->
                    if(t is ApiRequestException){
                        Single.error(t)
                    }
                    else{
                        Single.error(GraphqlException.genericErrorMessage(t))
                    }
                }
    }

    /**
     * Pages through the venue's bookings with the newest start first, leaving out cancelled and
     * rejected ones. Timestamp bounds of 0 or less are ignored, a null or UNKNOWN bookAs sends no
     * booked_as filter, and active limits the list to bookings in progress.
     */
    fun getBookingList(startTimestampFrom: Int, startTimestampTo: Int, limit: Int, page: Int, bookAs: BookingAsType? = null, active: Boolean = false): Single<BookingsQuery.Bookings> {

        val venueId = venueManager.getVenueId()

        val bookingQueryBuilder = BookingsQuery
                .builder()
                .organization_id(venueId.toString())
                .limit(limit)
                .page(page)
                .order(BookingOrder.START_TIMESTAMP_DESC)
                .include_new(true)
                .include_approved(true)
                .include_completed(true)
                .include_cancelled(false)
                .include_rejected(false)
                .resource_id(ArrayList())
                .location_id(ArrayList())
                .invited(ArrayList())

        if (bookAs != null && bookAs != BookingAsType.UNKNOWN)
            bookingQueryBuilder.booked_as(bookAs)

        // active also drops completed bookings, overriding the include_completed set above.
        if (active) {
            bookingQueryBuilder.in_progress(true)
            bookingQueryBuilder.include_completed(false)
        }
        if (startTimestampFrom > 0) {
            bookingQueryBuilder.start_timestamp_from(startTimestampFrom)
        }
        if (startTimestampTo > 0) {
            bookingQueryBuilder.start_timestamp_to(startTimestampTo)
        }
        return Single.fromObservable(Rx2Apollo.from(apollo.query(bookingQueryBuilder.build()))
                .map { response: Response<BookingsQuery.Data> ->
                    if (response.errors != null && response.errors!!.size > 0) {
                        throw GraphqlException.parseError(app, response.errors!![0])
                    } else {

                        // The data is treated as present whenever there are no errors; a missing
                        // payload fails here with a null-pointer exception, which the mapping
                        // below turns into the generic error.
                        val bookingQueryList = response.data!!.bookings()
                        bookingQueryList
                    }
                }).onErrorResumeNext { t: Throwable ->
                    if(t is ApiRequestException){
                        Single.error(t)
                    }
                    else{
                        Single.error(GraphqlException.genericErrorMessage(t))
                    }
                }
    }

    /**
     * Paged list filtered by booking role and by a BookingTimeType relative to the system clock,
     * not timeSource. The order set for each time type replaces the descending order from the
     * builder.
     */
    fun getBookingList(limit: Int, page: Int, userId:Int, bookingType: BookingAsType, bookingTimeType: BookingTimeType): Single<BookingsQuery.Bookings> {
        val venueId = venueManager.getVenueId()

        val bookingQueryBuilder = BookingsQuery
                .builder()
                .organization_id(venueId.toString())
                .limit(limit)
                .page(page)
                .order(BookingOrder.START_TIMESTAMP_DESC)
                .include_new(true)
                .include_approved(true)
                .include_completed(true)
                .include_cancelled(false)
                .include_rejected(false)
                .resource_id(ArrayList())
                .location_id(ArrayList())
                .invited(ArrayList())
                .booked_as(bookingType)

        // Active means not yet ended, soonest first; Past means started before now, latest first;
        // Now means in progress, soonest first. At now 1000, a booking from 900 to 1100 matches
        // all three.
        if (bookingTimeType == BookingTimeType.Active) {
            bookingQueryBuilder.order(BookingOrder.START_TIMESTAMP_ASC)
            bookingQueryBuilder.end_timestamp_from((System.currentTimeMillis() / 1000).toInt())
        }
        else if (bookingTimeType == BookingTimeType.Past){
            bookingQueryBuilder.order(BookingOrder.START_TIMESTAMP_DESC)
            bookingQueryBuilder.start_timestamp_to((System.currentTimeMillis() / 1000).toInt())
        }
        else{
            bookingQueryBuilder.order(BookingOrder.START_TIMESTAMP_ASC).in_progress(true)
        }

        return Single.fromObservable(Rx2Apollo.from(apollo.query(bookingQueryBuilder.build()))
                .map { response: Response<BookingsQuery.Data> ->
                    if (response.errors != null && response.errors!!.size > 0) {
                        throw GraphqlException.parseError(app, response.errors!![0])
                    } else {

                        val bookingQueryList = response.data!!.bookings()
                        bookingQueryList
                    }
                }).onErrorResumeNext { t: Throwable ->
                    if(t is ApiRequestException){
                        Single.error(t)
                    }
                    else{
                        Single.error(GraphqlException.genericErrorMessage(t))
                    }
                }
    }

    /**
     * Loads one booking by id and converts it with the current user id. A reply without a booking
     * raises IllegalStateException, which is then mapped to the generic error.
     */
    fun getBooking(booking_id: Int): Single<BookingInfo> {
        val bookingQueryBuilder = BookingQuery
                .builder()
                .booking_id(booking_id.toString())

        return Single.fromObservable(Rx2Apollo.from(apollo.query(bookingQueryBuilder.build()))
                .map { response: Response<BookingQuery.Data> ->
                    if (response.errors != null && response.errors!!.size > 0) {
                        throw GraphqlException.parseError(app, response.errors!![0])
                    } else {
                        val bookingQuery = response.data?.booking() ?: throw IllegalStateException("Booking invitation error")
                        val userId = APIAuthService.getUserId(app)
                        BookingInfo(app, bookingQuery, userId)
                    }
                }).onErrorResumeNext { t: Throwable ->
                    if(t is ApiRequestException){
                        Single.error(t)
                    }
                    else{
                        Single.error(GraphqlException.genericErrorMessage(t))
                    }
                }
    }

    fun getResourceTypes(resourceTypeIds: List<String>): Single<List<ResourceType>> {
        val venueId = venueManager.getVenueId()
        // Loads the given resource types for the current venue and converts each one to the app
        // model, keeping the server's order.
        val resourceTypesQueryBuilder = ResourceTypesQuery.builder().organization_id(venueId.toString()).resource_type_id(resourceTypeIds)

        return Single.fromObservable(Rx2Apollo.from(apollo.query(resourceTypesQueryBuilder.build()))
                .map { response: Response<ResourceTypesQuery.Data> ->
                    if (response.errors != null && response.errors!!.size > 0) {
                        throw GraphqlException.parseError(app, response.errors!![0])
                    } else {
                        val resourceTypesQuery = response.data?.resourceTypes() ?: throw IllegalStateException("Resource type error")
                        val resourceTypeList = arrayListOf<ResourceType>()
                        resourceTypesQuery.data().forEach {
                            resourceTypeList.add(it.convertToResourceType())
                        }
                        resourceTypeList.toList()
                    }
                }).onErrorResumeNext { t: Throwable ->
                    if(t is ApiRequestException){
                        Single.error(t)
                    }
                    else{
                        Single.error(GraphqlException.genericErrorMessage(t))
                    }
                }
    }

    /**
     * Builds an availability search from a planned spec, runs it, and flattens the grouped reply
     * into ResourceAvailability rows that are cached against the spec. The resource filters depend
     * on whether the selected type has nonspecific bookings: if so, the search goes by type group;
     * if not, by explicit resource ids and the spec's types.
     */
    private fun remoteGetWorkspacesAvailability(locationId: Int,spec: BookingPlanner.BookingSpec): Flowable<List<ResourceAvailability>> {

        val venueId = venueManager.getVenueId()
        // An end of -1 or null means none was chosen, so BookingPlanner.calculateEndTime derives a
        // default end from the start.
        var endTime = if (spec.endTimeInSeconds == -1 || spec.endTimeInSeconds == null) BookingPlanner.calculateEndTime(app, spec.startTimeInSeconds) else spec.endTimeInSeconds!!

        val listIds = ArrayList<String>()
        // With nonspecific bookings, a resource id is sent only for a single selection that is not
        // a group; groups and multiple selections are searched by type group instead. Otherwise
        // the ids of the multiple selection are sent, or else the workspaces of the selected
        // resource.
        if (spec.selectedResourceType?.hasNonspecificBookings == true) {
            if (!(spec.selectedResource?.isGroup ?: false) && spec.selectedMultipleResources == null) {
                if (spec.selectedResource?.resourceId != null) {
                    listIds.add(spec.selectedResource.resourceId.toString())
                }
            }
        } else {
            if ((spec.selectedMultipleResources?.size ?: 0) > 0) {
                spec.selectedMultipleResources?.forEach { resource ->
                    listIds.add(resource.resourceId.toString())
                }
            } else {
                spec.selectedResource?.workspaces?.forEach {
                    listIds.add(it.resourceId.toString())
                }
            }
        }

        val amenities = ArrayList<String>()
        spec.amenities?.forEach { amenity ->
            amenities.add(amenity.toString())
        }

        val listResourceTypeGroupId = ArrayList<String>()
        // Type group ids are collected without duplicates, and ids for which AppUtil.isNull is
        // true are skipped. Without nonspecific bookings, the spec's type values are used as group
        // ids.
        if (spec.selectedResourceType?.hasNonspecificBookings ?: false) {
            if ((spec.selectedMultipleResources?.size ?: 0) > 0) {
                spec.selectedMultipleResources?.forEach { resource ->
                    resource.typeGroup?.let { typeGroup ->
                        typeGroup.fragments()?.let { fragment ->
                            fragment.resourceTypeGroupFragment()?.let { fragmentGroup ->
                                fragmentGroup.resource_type_group_id()?.let { typeGroupId ->
                                    if (!AppUtil.isNull(typeGroupId) && listResourceTypeGroupId.contains(typeGroupId).not()) {
                                        listResourceTypeGroupId.add(typeGroupId)
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                spec.selectedResource?.workspaces?.forEach { selectedResource ->
                    selectedResource.typeGroup?.let { typeGroup ->
                        typeGroup.fragments()?.let { fragment ->
                            fragment.resourceTypeGroupFragment()?.let { fragmentGroup ->
                                fragmentGroup.resource_type_group_id()?.let { typeGroupId ->
                                    if (!AppUtil.isNull(typeGroupId) && listResourceTypeGroupId.contains(typeGroupId).not()) {
                                        listResourceTypeGroupId.add(typeGroupId)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            spec.type?.forEach { type ->
                if (listResourceTypeGroupId.contains(type.toString()).not()) {
                    listResourceTypeGroupId.add(type.toString())
                }
            }
        }

        // Holds at most one resource type id, taken from the selected type.
        val resourceTypeIds = ArrayList<String>()
        spec.selectedResourceType?.let {
            if (it.resourceTypeId != null)
                resourceTypeIds.add(it.resourceTypeId)
        }

        val resourceBuilder =
                ResourceSearchInput
                        .builder()
                        .location_id(arrayListOf(locationId.toString()))
                        .amenity_id(amenities)
                        .resource_id(listIds)
                        .resource_group_id(listResourceTypeGroupId)
                        .only_favorite(spec.onlyFavorite)
                        .is_bookable(true)
                        .is_bookable_by_admins_only(false)
                        .resource_type_id(resourceTypeIds)


        val lowHourlyPrice = spec.lowHourlyPrice?.toDouble()
        val highHourlyPrice = spec.highHourlyPrice?.toDouble()

        // The price range is sent only when at least one bound is non-zero, and then both bounds
        // are set, even if one is null; 0 to 0 means no price filter.
        if ((lowHourlyPrice ?: 0.0) != 0.0 || (highHourlyPrice ?: 0.0) != 0.0) {
            resourceBuilder.price_hour_from(lowHourlyPrice)
            resourceBuilder.price_hour_to(highHourlyPrice)
        }

        // A blank title does not filter by name.
        if (spec.searchTitle != null && spec.searchTitle.isNotBlank())
            resourceBuilder.name(spec.searchTitle)

        val capacity: Int = spec.capacity ?: 0

        // A capacity of 0 or 1 is sent as 0 and does not narrow the search; 4 is sent as 4.
        resourceBuilder.capacity_from(if(capacity>1) capacity else 0)

        val availabilityInput =
                ResourceAvailabilityInput
                        .builder()
                        .resource(resourceBuilder.build())
                        .start_timestamp(spec.startTimeInSeconds)
                        .end_timestamp(endTime)
                        .min_duration_sec(spec.durationInSeconds)
                        .build()

        // Fixed limits of 50 are sent for both limit and group_limit, and there is no paging here.
        val input = ResourceAvailabilityGroupQuery.builder()
                .organization_id(venueId.toString())
                .limit(50)
                .group_limit(50)
                .input(availabilityInput)

        // A quantity of 1 or less is sent as 0; 3 is sent as 3.
        if ((spec.quantity ?: 0) <= 1) {
            input.quantity_from(0)
        } else {
            input.quantity_from(spec.quantity)
        }

        // A positive booking id is excluded from the search; 0 or null sends nothing.
        if ((spec.bookingId ?: 0) > 0) {
            input.exclude_booking_id(spec.bookingId)
        }

        return Single.fromObservable(Rx2Apollo.from(apollo.query(input.build()))
                .map { response: Response<ResourceAvailabilityGroupQuery.Data> ->
                    if (response.errors != null && response.errors!!.size > 0) {
                        throw GraphqlException.parseError(app, response.errors!![0])
                    } else {
                        // A missing availability payload is treated as a generic failure, not as
                        // an empty list.
                        val resourceQueryData = response.data?.resourceAvailabilityGroups() ?: throw GraphqlException.genericErrorMessage()

                        val mappedResolvedList = arrayListOf<ResourceAvailability>()
                        resourceQueryData.forEach {
                            // For the LIST booking experience, each group becomes one row: only
                            // its first resource is converted, to form the parent. Other
                            // experiences add every resource of the group as a separate row.
                            val resourceList = if(spec.selectedResourceType?.bookingExperience == BookingExperience.LIST && it.resources().size>0){
                                ResourceAvailability.convertResourceAvailabilityQueryList(app, arrayListOf(it.resources()[0]), spec.startTimeInSeconds, endTime)
                            }else {
                                ResourceAvailability.convertResourceAvailabilityQueryList(app, it.resources(), spec.startTimeInSeconds, endTime)
                            }
                            if(resourceList.isNotEmpty() && spec.selectedResourceType?.bookingExperience == BookingExperience.LIST && it.resources().size>0){
                                val parentResource = resourceList[0]
                                // The whole group is converted again to become the parent's
                                // workspaces, and the parent takes the group's name and resource
                                // count. It is marked as a group only when it has a type group.
                                val groupResourceList = ResourceAvailability.convertResourceAvailabilityQueryList(app, it.resources(), spec.startTimeInSeconds, endTime)
                                parentResource._workspaces = ArrayList(groupResourceList)
                                parentResource._name = it.name()
                                parentResource.availableWorkspacesCount = groupResourceList.size
                                if(parentResource.typeGroup != null){
                                    parentResource.isGroup = true
                                }

                                val timeInterval = ArrayList<ResourceAvailability.Times>()

                                // Intervals arrive in epoch seconds and are multiplied by 1000 for
                                // Calendar; converting to Long first keeps large values from
                                // overflowing Int, so 3600 becomes 3600000 ms. The first interval
                                // also becomes the parent's main time.
                                it.available_time_intervals().forEachIndexed{ index, timeItem ->
                                    val calendar = AppUtil.getCalendarInstance(app)

                                    calendar.timeInMillis = timeItem.start_timestamp().toLong() * 1000
                                    val startTime = calendar.time

                                    calendar.timeInMillis = timeItem.end_timestamp().toLong() * 1000
                                    val endTime = calendar.time

                                    val timeIntervalItem = ResourceAvailability.Times(startTime, endTime)
                                    if(index == 0) {
                                        parentResource._times = timeIntervalItem
                                    }
                                    timeInterval.add(timeIntervalItem)
                                }

                                parentResource.allTimes = timeInterval

                                val calendar = AppUtil.getCalendarInstance(app)
                                val timeSlots = ArrayList<ResourceAvailability.Times>()

                                // Named time slots are converted the same way and keep their
                                // names.
                                it.available_time_slots().forEachIndexed { index, timeItem ->
                                    calendar.timeInMillis = timeItem.start_timestamp().toLong() * 1000
                                    val startTime = calendar.time

                                    calendar.timeInMillis = timeItem.end_timestamp().toLong() * 1000
                                    val endTime = calendar.time

                                    val timeIntervalItem = ResourceAvailability.Times(startTime, endTime, slotName = timeItem.name())
                                    timeSlots.add(timeIntervalItem)
                                }
                                parentResource.availableTimeSlots = timeSlots

                                // A group with no available intervals is left out, even when it
                                // has resources.
                                if(timeInterval.isNotEmpty()) {
                                    mappedResolvedList.add(parentResource)
                                }

                            }
                            else{
                                resourceList.forEach { resourceItem ->
                                  mappedResolvedList.add(resourceItem)
                                }
                            }
                        }
                        // The mapped list is cached against the spec before it is emitted.
                        bookingsLocalStorage.saveAvailableResources(spec, mappedResolvedList)
                        mappedResolvedList.toList()
                    }
                }).onErrorResumeNext { t: Throwable ->
                    if (t is ApiRequestException) {
                        Single.error<List<ResourceAvailability>>(t)
                    } else {
                        Single.error(GraphqlException.genericErrorMessage(t))
                    }
                }.toFlowable()
    }
}
