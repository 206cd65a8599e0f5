/*
 * Reads the planned spec from the repository's planner on attach, copies its recurrence,
 * conflicts, payment, allowances and costs into its own properties, and shows the resource.
 * Validation and booking both go through the repository. Each validation writes the new costs back
 * into the spec and keeps the spec id that the edit returns, and booking writes the screen's
 * fields into the spec first. Requests share one CompositeDisposable, which detaching clears.
 */
package prilatia.net.optixapp.bookings.activity.comfirmation

import android.content.Intent
import io.reactivex.disposables.CompositeDisposable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.bookings.BookingPlanner
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.activity.comfirmation.contacts.ContactItem
import prilatia.net.optixapp.bookings.model.BookingPaymentMethod
import prilatia.net.optixapp.bookings.model.BookingRecurrence
import prilatia.net.optixapp.bookings.model.BookingSpecExpiredException
import prilatia.net.optixapp.bookings.model.RecurrenceConflictItem
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.dataModels.Allowance
import prilatia.net.optixapp.dataModels.BookingCost
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.logErrors
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

/**
 * Confirms the booking planned under "booking_spec_id". A spec the scheduler validated brings its
 * costs and payment; any other is shown at its time and validated, paid the way the server finds
 * best. Changing the
 * payment or the recurrence validates again; confirming stores title, notes, invitees and payment
 * in the spec and books it.
 */
class ResourceBookingConfirmationViewModel(
    app: PrilatiaApplication,
    intent: Intent,
    private val bookingsRepository: BookingsRepository,
    venueRepository: VenueRepository
) : ResourceBookingConfirmationLifeCycle.ViewModel {

    /**
     * A var because a planner edit returns the id to use from then on.
     */
    override var bookingSpecId = intent.getIntExtra("booking_spec_id", -1)
    override var bookingRecurrence: BookingRecurrence? = null
    override var bookingRecurrenceConflicts: List<RecurrenceConflictItem>? = null
    override var bookingTitle: String? = null
    override var bookingNotes: String? = null
    override val currentInvitees = ArrayList<ContactItem>()
    /**
     * Stays the default until the spec's payment or the first validation replaces it.
     */
    override var selectedBookingPaymentMethod = BookingPaymentMethod.default()
    override var availableAllowances: List<Allowance> = emptyList()
    /**
     * Null until a spec is loaded, which includes the case where it had expired.
     */
    override val resource: ResourceAvailability? get() = spec?.selectedResource

    private var view: ResourceBookingConfirmationLifeCycle.View? = null
    private val disposable = CompositeDisposable()
    private var spec: BookingPlanner.BookingSpec? = null
    private var costs: BookingCost? = null

    override fun onViewAttached(callback: Lifecycle.View) {
        view = callback as ResourceBookingConfirmationLifeCycle.View
        // An expired spec shows the error and stops; spec stays null, so validate does nothing and
        // the cost info falls back to zeros.
        val spec = try {
            bookingsRepository.planner.getSpec(bookingSpecId)
        } catch (e: BookingSpecExpiredException) {
            view?.showError(e)
            return
        }
        this.spec = spec
        bookingRecurrence = spec.recurrence
        bookingRecurrenceConflicts = spec.conflicts
        selectedBookingPaymentMethod = spec.paymentMethod ?: BookingPaymentMethod.default()
        availableAllowances = spec.availableAllowance.orEmpty()
        costs = spec.costs
        showBooking(spec)
        // A spec that already carries costs counts as validated; otherwise the first validation
        // runs and lets the server choose the payment.
        if (costs == null) validate(true)
    }

    override fun onViewDetached() {
        disposable.clear()
        view = null
    }

    private fun showBooking(spec: BookingPlanner.BookingSpec) {
        // Uses the single resource, or else the first of several; with neither, nothing is shown.
        val resource = spec.selectedResource ?: spec.selectedMultipleResources?.firstOrNull() ?: return
        view?.buildLayout(resource, spec.selectedMultipleResources)
        view?.initiateResourceViewPager(resource, spec.selectedMultipleResources)
    }

    /** Until validated, only the spec's time is known. */
    override fun getBookingConfirmationInfo(): BookingCost = costs ?: BookingCost().apply {
        checkinTimestamp = spec?.startTimeInSeconds ?: 0
        durationInSeconds = spec?.durationInSeconds ?: 0
    }

    override fun plansCount() = availableAllowances.size

    override fun clearCurrentInvitees() = currentInvitees.clear()

    override fun addToCurrentInvitees(contact: ContactItem) {
        currentInvitees.add(contact)
    }

    override fun setSelectedPaymentMethod(paymentMethod: BookingPaymentMethod) {
        // Only stores the choice; new costs come from the next validateBooking.
        selectedBookingPaymentMethod = paymentMethod
    }

    override fun validateBooking() = validate(false)

    /** The first validation picks the best payment; later ones keep the chosen one. */
    private fun validate(first: Boolean) {
        val spec = spec ?: return
        // A method without a plan sends null account and allowance ids.
        val plan = selectedBookingPaymentMethod.plan
        // Several resources are sent together, a single one as a list of one, and none as an empty
        // list.
        val workspaces = spec.selectedMultipleResources ?: listOfNotNull(spec.selectedResource)
        view?.showRefreshing(true, false)
        disposable.add(bookingsRepository.validateBooking(spec.organizationId, workspacesIds = workspaces.map { it.resourceId },
                accountId = plan?.accountId, startInSeconds = spec.startTimeInSeconds, durationInSecond = spec.durationInSeconds,
                allowanceId = plan?.allowanceId, bookingRecurrence = bookingRecurrence, useBestPlan = first)
                .withDefaultThreading()
                .logErrors()
                .subscribe({
                    // More than one entry in the response is merged into one cost by aggregated; a
                    // single entry is used as it is.
                    val validated = if (it.data.size > 1) it.aggregated() else it.first()
                    costs = validated
                    // The repetition screens validate the series with the spec's costs.
                    bookingSpecId = bookingsRepository.planner.editor(bookingSpecId).edit { costs = validated }
                    // Allowances and conflicts are replaced by the server's answer on every
                    // validation, not only the first.
                    availableAllowances = it.availablePlanList
                    bookingRecurrenceConflicts = it.recurrenceError
                    // bestMemberPlan becomes the method only here; with useBestPlan false the
                    // server was asked about the chosen method.
                    if (first) selectedBookingPaymentMethod = BookingPaymentMethod.of(it.bestMemberPlan)
                    view?.showRefreshing(false, false)
                    // onBookingValidated comes after the progress is closed and every property is
                    // updated, so the view reads current values.
                    view?.onBookingValidated()
                }, {
                    view?.showRefreshing(false, false)
                    view?.showError(it)
                }))
    }

    override fun createRoomBooking(createSkypeMeeting: Boolean) {
        view?.showRefreshing(true, true)
        // This local id, not the field, goes to createBooking; the field keeps the id from before
        // the edit.
        val bookingSpecId = try {
            // Every field is written, so a null title or null notes here replace whatever the spec
            // held.
            bookingsRepository.planner.editor(bookingSpecId).edit {
                title = bookingTitle
                notes = bookingNotes
                skypeMeeting = createSkypeMeeting
                // Invitees without an email address are left out.
                participants = currentInvitees.mapNotNull { it.emailAddress }
                recurrence = bookingRecurrence
                conflicts = bookingRecurrenceConflicts
                paymentMethod = selectedBookingPaymentMethod
            }
        } catch (e: BookingSpecExpiredException) {
            // If the spec has expired, the spinner opened above is closed before the error shows.
            view?.showRefreshing(false, false)
            view?.showError(e)
            return
        }
        disposable.add(bookingsRepository.createBooking(bookingSpecId)
                .withDefaultThreading()
                .logErrors()
                .subscribe({
                    view?.onBookingCreated(it)
                    // Success closes the progress with the full-screen flag it was opened with;
                    // failure passes false.
                    view?.showRefreshing(false, true)
                }, {
                    view?.showRefreshing(false, false)
                    view?.showError(it)
                }))
    }
}
