/*
 * Runs the last step of booking a resource: it creates a view model in onCreate, attaches itself
 * as that view model's View, and builds rows for title, notes, date and time, online meeting,
 * recurrence, invitees and cost. The overridden View methods (buildLayout,
 * initiateResourceViewPager, onBookingValidated, showRefreshing, showError, onBookingCreated) are
 * the view model's entry points into the screen. Child screens for invitees, plans and recurrence
 * return through onActivityResult, which is keyed on the request code; each branch writes the
 * result into the view model and then redraws the affected rows. Pressing confirm disables the
 * buttons and asks the view model to create the booking. Once the loading animation finishes, the
 * booking saved by onBookingCreated decides whether the booking itself or the bookings list opens
 * on top of the home screen.
 */
package prilatia.net.optixapp.bookings.activity.comfirmation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.google.android.flexbox.FlexboxLayout

import java.text.DateFormat
import java.util.Collections
import java.util.concurrent.TimeUnit

import javax.inject.Inject

import prilatia.net.optixapp.FeaturesVersion
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.Specialities
import prilatia.net.optixapp.activities.HomeActivity
import prilatia.net.optixapp.activities.PaymentFlowActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.bookings.BookingCostUtil
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.activity.BookingSchedulerActivity
import prilatia.net.optixapp.bookings.activity.PlanSelectionActivity
import prilatia.net.optixapp.bookings.activity.RecurrenceSelectionActivity
import prilatia.net.optixapp.bookings.activity.RecurrenceConflictBottomFragment
import prilatia.net.optixapp.bookings.activity.RoomListingActivity
import prilatia.net.optixapp.bookings.activity.comfirmation.contacts.ContactItem
import prilatia.net.optixapp.bookings.activity.comfirmation.contacts.ContactItemType
import prilatia.net.optixapp.bookings.activity.comfirmation.contacts.ContactViewFactory
import prilatia.net.optixapp.bookings.model.BookingPaymentMethod
import prilatia.net.optixapp.bookings.model.BookingRecurrence
import prilatia.net.optixapp.bookings.model.BookingSpecExpiredException
import prilatia.net.optixapp.bookings.model.RecurrenceConflictItem
import prilatia.net.optixapp.bookings.model.RecurrenceFrequency
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.dataModels.BookingCost
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.dataModels.Invoice
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.fragments.Dialogs.TextInputDialogFragment
import prilatia.net.optixapp.utilities.ApiErrorDialogButton
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.widgets.DoneButtonLayout

/**
 * Besides the View contract, it takes text back from TextInputDialogFragment through onReturnText;
 * loading screens and requireVenueInfo come from PaymentFlowActivity.
 */
class ResourceBookingConfirmationActivity : PaymentFlowActivity(),
        ResourceBookingConfirmationLifeCycle.View,
        TextInputDialogFragment.TextInputDialogInterface {

    /**
     * The three injected fields are filled by the inject call in onCreate and must not be read
     * before it, because the view model constructor needs all of them.
     */
    @Inject
    lateinit var app: PrilatiaApplication
    @Inject
    lateinit var venueRepository: VenueRepository
    @Inject
    lateinit var bookingsRepository: BookingsRepository

    /**
     * Created in onCreate and detached in onDestroy; every row reads its state from here and does
     * not keep its own copy.
     */
    private lateinit var viewModel: ResourceBookingConfirmationLifeCycle.ViewModel

    /**
     * Assigned in buildLayout, so onActivityResult for invitees depends on buildLayout having
     * already run.
     */
    private lateinit var contactViewFactory: ContactViewFactory
    /**
     * These view fields are assigned by the setup methods and by buildLayout; onBookingValidated
     * writes costTextView and setupPaymentTotalRow writes to confirmButton, so both need
     * buildLayout to have run first.
     */
    private lateinit var titleTextView: TextView
    private lateinit var notesTextView: TextView
    private lateinit var inviteesTextView: TextView
    private lateinit var costTextView: TextView
    private lateinit var costRow: View
    private lateinit var confirmButton: DoneButtonLayout
    /**
     * Follows the meeting switch and is passed to createRoomBooking. It stays false when the venue
     * has no meeting option, because the switch is then never wired.
     */
    private var createSkypeMeeting = false
    /**
     * Set by onBookingCreated; when it is null, loadingScreenAnimationCompleted opens the bookings
     * list instead of one booking.
     */
    private var confirmedBookingInfo: BookingInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        // Set before super.onCreate so the flag is already in place while the base class's
        // onCreate runs.
        requireVenueInfo = true
        super.onCreate(savedInstanceState)

        // With ADJUST_NOTHING the layout is not resized or panned when the keyboard appears.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        setContentView(R.layout.activity_room_booking_confirmation)

        // Injection has to come before the view model line because that constructor takes the
        // injected app and repositories.
        PrilatiaApplication.appComponent(this).inject(this)

        viewModel = ResourceBookingConfirmationViewModel(app, intent, bookingsRepository, venueRepository)
        // Attaching happens after setContentView, so any callback that looks up views finds the
        // layout already inflated.
        viewModel.onViewAttached(this)

        setSupportActionBar(findViewById<View>(R.id.termsToolbar) as Toolbar)
        // The !! calls depend on setSupportActionBar having just installed the toolbar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(true)
        supportActionBar!!.title = getString(R.string.confirm_booking)
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onViewDetached()
    }

    /**
     * Order matters here: costTextView and confirmButton are assigned before the final
     * onBookingValidated call, and that call writes to both.
     */
    override fun buildLayout(resource: ResourceAvailability, workspaces: List<ResourceAvailability>?) {
        contactViewFactory = ContactViewFactory(this)

        // Setup views
        setupTitleRow()
        setupNotesRow()
        setupDateTimeRow(viewModel.getBookingConfirmationInfo())
        setupSkypeBusinessRow()
        setupRecurringBookingRow(viewModel.resource, viewModel.bookingRecurrence, null)
        // The invitees row is shown only when the first workspace explicitly allows invitees; a
        // null list, an empty list or a null flag hides it.
        findViewById<View>(R.id.booking_confirmation_invitees_row).visibility = if (resource.workspaces?.firstOrNull()?.allowInvitee == true) View.VISIBLE else View.GONE

        costRow = findViewById(R.id.booking_confirmation_cost_row)
        // When payment methods are disabled, the cost row stays only as a plan picker, with a plan
        // title, if there is more than one plan; with one plan or none it is hidden. Otherwise it
        // is titled as a payment row.
        if (Specialities.with(this).isSpecialityEnabled("speciality.payment_methods_disabled")) {
            if(viewModel.plansCount() > 1){
                costRow.findViewById<TextView>(R.id.titleTextView).setText(R.string.activityRoomBookingConfirmation_cost_plan_title)
            }else{
                costRow.visibility = View.GONE
            }
        } else {
            costRow.findViewById<TextView>(R.id.titleTextView).setText(R.string.activityRoomBookingConfirmation_cost_payment_title)
        }

        costTextView = costRow.findViewById(R.id.subtitleTextView)
        // This placeholder lasts only until onBookingValidated at the end of this method replaces
        // it with the plan text.
        costTextView.setText(R.string.activityBookingDetailActivity_no_plan)
        costRow.setOnClickListener { planSelectionButtonClicked() }
        confirmButton = findViewById(R.id.booking_confirmation_book_button)

        // The elvis binds tighter than the comparison, so a null list counts as one workspace. For
        // example, null gives 1, which is not above 1, so the plain label is used; 3 workspaces
        // give the counted label with 3.
        if (workspaces?.size ?: 1 > 1) {
            confirmButton.setPrimaryActionButtonText(getString(R.string.confirm_booking_x, workspaces?.size ?: 1))
        } else {
            confirmButton.setPrimaryActionButtonText(getString(R.string.confirm_booking))
        }
        confirmButton.setPrimaryButtonClickListener { confirmButtonPressed() }
        inviteesTextView = findViewById(R.id.booking_confirmation_add_invitees_text)
        // Running this once here fills the cost text, total and recurring row for the starting
        // state, before any child screen returns.
        onBookingValidated()
    }

    private fun confirmButtonPressed() {
        // Disabling the buttons stops a second submission while the request runs; showError and
        // loadingScreenAnimationCompleted turn them back on.
        confirmButton.enableButtons(false, false)
        viewModel.createRoomBooking(createSkypeMeeting)
    }

    /**
     * Any dialog already tagged "dialog" is removed in the same transaction, so only one input
     * dialog shows; the current title pre-fills it.
     */
    private fun onClick_bookingTitle() {
        val ft = supportFragmentManager.beginTransaction()
        val prev = supportFragmentManager.findFragmentByTag("dialog")
        if (prev != null) {
            ft.remove(prev)
        }
        ft.addToBackStack(null)

        // Dialog type 0: booking title
        val dialogFragment = TextInputDialogFragment.newInstance("Add a title", "", viewModel.bookingTitle, 0, 1, true, false, true)
        dialogFragment.show(ft, "dialog")
    }

    /**
     * Works like the title dialog; the notes text comes back to onReturnText under dialog type 1.
     */
    private fun onClick_bookingNotes() {
        val ft = supportFragmentManager.beginTransaction()
        val prev = supportFragmentManager.findFragmentByTag("dialog")
        if (prev != null) {
            ft.remove(prev)
        }
        ft.addToBackStack(null)

        // Dialog type 1: booking notes
        val dialogFragment = TextInputDialogFragment.newInstance("Add meeting notes", "", viewModel.bookingNotes, 1, 1, true, false, true)
        dialogFragment.show(ft, "dialog")
    }

    /**
     * Sends the current invitees so they show as preselected, and excludes the signed-in user,
     * rebuilt as a contact from first name, last name and email; the !! throws if no authenticated
     * user is returned.
     */
    fun onClick_addInvitees(view: View) {
        val context = this
        val intent = Intent(context, SearchInviteesActivity::class.java)
        intent.putExtra("SELECTED_CONTACTS", viewModel.currentInvitees.toTypedArray())
        val excludedContacts = ArrayList<ContactItem>()
        val authenticatedUser = APIAuthService.getAuthenticatedUser(context!!)
        val bookingUser = ContactItem()
        bookingUser.type = ContactItemType.PRILATIA_CONTACTS
        bookingUser.firstname = authenticatedUser!!.firstname
        bookingUser.lastname = authenticatedUser.lastname
        bookingUser.emailAddress = authenticatedUser.email
        excludedContacts.add(bookingUser)
        intent.putExtra("EXCLUDE_CONTACTS", excludedContacts.toTypedArray())

        // The result comes back in the INVITEES_REQUEST_CODE branch of onActivityResult.
        startActivityForResult(intent, INVITEES_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == INVITEES_REQUEST_CODE) {
            // A cancelled search returns here and leaves both the chips and the view model's
            // invitees unchanged.
            if (resultCode != Activity.RESULT_OK)
                return

            val flexboxLayout = findViewById<FlexboxLayout>(R.id.invitees_flexbox)
            // An OK result is expected to carry the SELECTED_CONTACTS array; data!! throws
            // otherwise.
            val selectedContacts = data!!.getParcelableArrayExtra("SELECTED_CONTACTS").toMutableList()

            // Both the chip views and the view model list are cleared, so the returned selection
            // replaces the old one and is not merged with it.
            flexboxLayout.removeAllViews()
            flexboxLayout.refreshDrawableState()
            viewModel.clearCurrentInvitees()

            // The list is reversed and each chip is inserted at index 0, so the chips come out in
            // the returned order. For example, [A,B,C] becomes [C,B,A], and the inserts give [C],
            // then [B,C], then [A,B,C]. The view model gets them in the order C, B, A.
            Collections.reverse(selectedContacts)
            for (c in selectedContacts) {
                val selectedContact = c as ContactItem
                viewModel.addToCurrentInvitees(selectedContact)
                val contactView = contactViewFactory!!.createView(selectedContact)
                contactView.isEnabled = false
                flexboxLayout.addView(contactView, 0)
            }

            // If nothing was selected, the placeholder text view goes back into the emptied
            // layout.
            if (flexboxLayout.childCount == 0) {
                flexboxLayout.addView(inviteesTextView, 0)
            }
        } else if (requestCode == 2022 && resultCode == Activity.RESULT_OK) {
            // Request code 2022 matches planSelectionButtonClicked. The chosen plan becomes the
            // payment method and is revalidated, and the total is redrawn at once from the current
            // info.
            val bookingPaymentMethod = BookingPaymentMethod.of(PlanSelectionActivity.getSelectedPlan(data))
            viewModel.setSelectedPaymentMethod(bookingPaymentMethod)
            viewModel.validateBooking()
            setupPaymentTotalRow(viewModel.getBookingConfirmationInfo())
        } else if (requestCode == RecurrenceSelectionActivity.RECURRENCE_SELECTION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // "validated" true means the recurrence screen has already checked the rule, so the
            // rows are redrawn directly; otherwise validateBooking runs instead of that redraw.
            val bookingRecurrence = data?.getParcelableExtra<BookingRecurrence>("bookingRecurrence")
            val conflictArray = data?.getParcelableArrayListExtra<RecurrenceConflictItem>("errors")
            val rebuild = data?.getBooleanExtra("validated", false) ?: false
            // Both values are stored even when null, which clears any earlier recurrence or
            // conflict list.
            viewModel.bookingRecurrence = bookingRecurrence
            viewModel.bookingRecurrenceConflicts = conflictArray
            if (rebuild) {
                setupPaymentTotalRow(viewModel.getBookingConfirmationInfo())
                setupRecurringBookingRow(viewModel.resource, viewModel.bookingRecurrence, viewModel.bookingRecurrenceConflicts)
            } else {
                viewModel.validateBooking()
            }
        }
        else if (requestCode == 9 && resultCode == Activity.RESULT_OK) {
            // An OK result for request code 9 resubmits the booking through the same path as the
            // confirm button.
            confirmButtonPressed()
        }
    }

    /**
     * Builds the cost row text from the selected plan. Plan-version "1" branches on the allowance
     * id; any other version branches on consumeV2. The method then applies the hiding rules,
     * redraws the total and redraws the recurring row.
     */
    override fun onBookingValidated(){
        val bookingPlanType:String
        if(viewModel.selectedBookingPaymentMethod.plan != null){
            // In version "1", a plan whose allowance id AppUtil.isNull reports as missing is
            // billed to an invoice: an organization invoice names the plan's user, any other
            // invoice is personal. A plan with an allowance id shows its name, as plain text when
            // payment methods are disabled.
            if(FeaturesVersion.with(this).getFeatureVersion("features_version.plan_version") == "1") {
                val allowanceId = viewModel.selectedBookingPaymentMethod.plan?.allowanceId ?: ""
                bookingPlanType = if (AppUtil.isNull(allowanceId)) {
                    if(viewModel.selectedBookingPaymentMethod.invoiceType == Invoice.Type.INVOICE_TYPE_ORGANIZATION) {
                        getString(R.string.planSelection_add_to_team_name_invoice, viewModel.selectedBookingPaymentMethod.plan?.userName ?: "")
                    }else{
                        getString(R.string.planSelection_add_to_personal_invoice)
                    }
                } else {
                    val planName = viewModel.selectedBookingPaymentMethod.plan?.name ?: ""
                    if(Specialities.with(this).isSpecialityEnabled("speciality.payment_methods_disabled")) {
                        planName
                    }else{
                        getString(R.string.planSelection_plan_pay_with_title, planName)
                    }
                }
            }else{
                // In other versions, a null consumeV2 again means invoice wording, and either an
                // organization invoice or a plan of type "Team" picks the team text. The !! relies
                // on the non-null plan check above.
                if(viewModel.selectedBookingPaymentMethod.plan!!.consumeV2 == null){
                    bookingPlanType = if (viewModel.selectedBookingPaymentMethod.invoiceType == Invoice.Type.INVOICE_TYPE_ORGANIZATION
                            || viewModel.selectedBookingPaymentMethod.plan?.type == "Team") {
                        getString(R.string.planSelection_add_to_team_name_invoice, viewModel.selectedBookingPaymentMethod.plan?.userName?: "")
                    } else {
                        getString(R.string.planSelection_add_to_personal_invoice)
                    }
                }else{
                    val planName = viewModel.selectedBookingPaymentMethod.plan?.name ?: ""
                    // When consumeV2 is present, the plan name is shown; with payment methods
                    // enabled it goes into the team or personal pay-with text, chosen by the same
                    // organization or "Team" test.
                    bookingPlanType = if(Specialities.with(this).isSpecialityEnabled("speciality.payment_methods_disabled")) {
                        planName
                    }else{
                        if (viewModel.selectedBookingPaymentMethod.invoiceType == Invoice.Type.INVOICE_TYPE_ORGANIZATION || viewModel.selectedBookingPaymentMethod.plan?.type == "Team") {
                            getString(R.string.planSelection_plan_pay_with_team_title_v2, planName)
                        } else {
                            getString(R.string.planSelection_plan_pay_with_personal_title_v2)
                        }
                    }
                }
            }
        }else{
            // With no plan, the cost text is blank.
            bookingPlanType = ""
        }
        costTextView.text = bookingPlanType
        // The row is hidden when BookingCostUtil says so, whatever text was just set.
        if(BookingCostUtil.hideBookingCostAdapter(this)){
            findViewById<View>(R.id.booking_confirmation_cost_row).visibility = View.GONE
            costRow.visibility = View.GONE
        }

        val bookingConfirmationInfo = viewModel.getBookingConfirmationInfo()
        setupPaymentTotalRow(bookingConfirmationInfo)
        // With neither a plan nor any cost (total 0), the cost row is hidden as well.
        if(viewModel.selectedBookingPaymentMethod.plan == null) {
            if (viewModel.getBookingConfirmationInfo().getTotal() == 0f) {
                findViewById<View>(R.id.booking_confirmation_cost_row).visibility = View.GONE
                costRow.visibility = View.GONE
            }
        }
        setupRecurringBookingRow(viewModel.resource, viewModel.bookingRecurrence, viewModel.bookingRecurrenceConflicts)
    }

    /**
     * Side padding with clipToPadding off, plus a page margin, lets the neighbouring pages show at
     * the edges. If the first workspace's type has nonspecific bookings, only that one is paged;
     * otherwise all are. A null or empty list falls back to the single workspace.
     */
    override fun initiateResourceViewPager(workspace: ResourceAvailability, workspaces: List<ResourceAvailability>?) {
        val workspaceViewPager = findViewById<ViewPager>(R.id.workspaceViewPager)
        workspaceViewPager.setPadding(AppUtil.dpToPixel(20f), 0, AppUtil.dpToPixel(20f), 0)
        workspaceViewPager.clipToPadding = false
        workspaceViewPager.pageMargin = AppUtil.dpToPixel(13f)
        val selectedWorkspace = ArrayList<ResourceAvailability>()
        if (workspaces != null && workspaces.isNotEmpty()) {
            if (workspaces[0].selectedType.hasNonspecificBookings == true) {
                selectedWorkspace.add(workspaces[0])
            } else {
                selectedWorkspace.addAll(workspaces)
            }
        }else{
            selectedWorkspace.add(workspace)
        }
        val workspaceAdapter = BookingSchedulerActivity.ResourceAdapter(this, selectedWorkspace)
        workspaceViewPager.adapter = workspaceAdapter
    }

    /**
     * The subtitle placeholder set here is the one onReturnText puts back when the title is
     * cleared.
     */
    private fun setupTitleRow() {
        val titleRow = findViewById<View>(R.id.booking_confirmation_title_row)
        titleRow.findViewById<TextView>(R.id.titleTextView).setText(R.string.activityRoomBookingConfirmation_booking_title)
        titleTextView = titleRow.findViewById(R.id.subtitleTextView)
        titleTextView.setText(R.string.activityRoomBookingConfirmation_booking_title_subtitle)
        titleRow.setOnClickListener { onClick_bookingTitle() }
    }

    private fun setupNotesRow() {
        val notesRow = findViewById<View>(R.id.booking_confirmation_notes_row)
        notesRow.findViewById<TextView>(R.id.titleTextView).setText(R.string.activityRoomBookingConfirmation_booking_notes)
        notesTextView = notesRow.findViewById(R.id.subtitleTextView)
        notesTextView.setText(R.string.activityRoomBookingConfirmation_booking_notes_subtitle)
        notesRow.setOnClickListener { onClick_bookingNotes() }
    }

    /**
     * The date uses the MEDIUM style in the selected venue's time zone, not the device's. Tapping
     * the row returns to the parent activity so the time can be changed.
     */
    private fun setupDateTimeRow(bookingCost: BookingCost) {
        val dateTimeRow = findViewById<View>(R.id.booking_confirmation_datetime_row)
        val date = AppUtil.getDate(this, bookingCost.checkinTimestamp)
        val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
        dateFormat.timeZone = AppUtil.getSelectedVenueLocationTimezone(applicationContext)
        val dateString = dateFormat.format(date)
        (dateTimeRow.findViewById<View>(R.id.titleTextView) as TextView).text = dateString
        // The duration is converted to whole minutes with toInt, which drops any fraction.
        val bookingDuration = getBookingDuration(bookingCost.checkinTimestamp, bookingCost.durationAs(TimeUnit.MINUTES).toInt())
        (dateTimeRow.findViewById<View>(R.id.subtitleTextView) as TextView).text = bookingDuration
        dateTimeRow.setOnClickListener { OptixNavUtils.navigateUpToParentActivity(this) }
    }

    /**
     * Called from buildLayout, onBookingValidated and the recurrence result, so the analytics
     * event fires on every call. The row is hidden when there is no resource, when recurring
     * bookings are not explicitly enabled, or when the type has nonspecific bookings.
     */
    private fun setupRecurringBookingRow(resource: ResourceAvailability?, bookingRecurrence: BookingRecurrence?, bookingRecurrenceConflicts: List<RecurrenceConflictItem>?) {
        val recurringBookingRow = findViewById<View>(R.id.booking_confirmation_recurring_row)
        val parameters = HashMap<String, String>()
        if (resource == null || resource.enableRecurringBookings != true || resource.selectedType.hasNonspecificBookings == true) {
            recurringBookingRow.visibility = View.GONE
            parameters["recurring_set"] = "false"
            AmplitudeAnalytics.trackEvent(app, "Booking Room Confirmation Recurring", parameters)
            return
        }

        parameters["recurring_set"] = "true"
        AmplitudeAnalytics.trackEvent(app, "Booking Room Confirmation Recurring", parameters)

        // A null recurrence and a NEVER frequency both read as not repeating.
        if (bookingRecurrence == null || bookingRecurrence.freq == RecurrenceFrequency.NEVER) {
            (recurringBookingRow.findViewById<View>(R.id.titleTextView) as TextView).text = "Does not repeat"
        } else {
            (recurringBookingRow.findViewById<View>(R.id.titleTextView) as TextView).text = bookingRecurrence.description
        }

        // The request code must match the recurrence branch in onActivityResult.
        recurringBookingRow.setOnClickListener { RecurrenceSelectionActivity.start(this, RecurrenceSelectionActivity.RECURRENCE_SELECTION_REQUEST_CODE, viewModel.bookingSpecId, viewModel.bookingRecurrence, viewModel.bookingRecurrenceConflicts) }
        // The badge shows the conflict count and caps it at "50+": 50 conflicts show "50", 51 show
        // "50+". With no conflicts or a null list the badge is hidden.
        val conflictsTextViews = recurringBookingRow.findViewById<TextView>(R.id.unreadCountTextView)
        if (bookingRecurrenceConflicts == null || bookingRecurrenceConflicts.size == 0) {
            conflictsTextViews.visibility = View.GONE
        } else {
            conflictsTextViews.visibility = View.VISIBLE
            if (bookingRecurrenceConflicts.size > 50) {
                conflictsTextViews.text = "50+"
            } else {
                conflictsTextViews.text = "" + bookingRecurrenceConflicts.size
            }
        }

        // The listener is set even when the badge is hidden and opens a bottom sheet with the
        // conflict list passed to this call.
        conflictsTextViews.setOnClickListener {
            val fragment = RecurrenceConflictBottomFragment.newInstance(bookingRecurrenceConflicts)
            fragment.show(supportFragmentManager, "dialog_fragment")
        }
    }

    /**
     * Puts a cost line on the confirm button. A zero total with plan usage above zero shows how
     * much of the plan is used; every other case shows the money total. When showTotalRow is
     * false, the description is turned off.
     */
    private fun setupPaymentTotalRow(bookingCost: BookingCost) {
        if (!showTotalRow(this, bookingCost)) {
            confirmButton.enableDescription(false)
            return
        } else {
            confirmButton.enableDescription(true)
        }

        // The label says the amount covers the first booking only when a recurrence with a
        // frequency other than NEVER is set; otherwise plan-version "1" says "Plan usage" and
        // other versions say "Allowance usage".
        if (bookingCost.getTotal() == 0f && bookingCost.planUsed > 0) {
            var usageText: String? = null
            if (viewModel.bookingRecurrence == null) {
                usageText = when {
                    FeaturesVersion.with(this@ResourceBookingConfirmationActivity).getFeatureVersion("features_version.plan_version") == "1" -> "Plan usage: "
                    else -> "Allowance usage: "
                }
            } else {
                if (viewModel.bookingRecurrence!!.freq != RecurrenceFrequency.NEVER) {
                    usageText = "First booking usage: "
                } else {
                    usageText = when {
                        FeaturesVersion.with(this).getFeatureVersion("features_version.plan_version") == "1" -> "Plan usage: "
                        else -> "Allowance usage: "
                    }
                }
            }
            // The suffix is glued to the Float's toString: 2.0 hours gives "2.0hrs", 1.0 gives
            // "1.0hr", and days always get "day".
            if (bookingCost.planTimeUnit === BookingCost.BookingCostTimeUnit.DAY) {
                confirmButton.setSpannableText(this, usageText, false, bookingCost.planUsed.toString() + "day", true)
            } else if (bookingCost.planTimeUnit === BookingCost.BookingCostTimeUnit.HOUR) {
                if (bookingCost.planUsed > 1)
                    confirmButton.setSpannableText(this, usageText, false, bookingCost.planUsed.toString() + "hrs", true)
                else
                    confirmButton.setSpannableText(this, usageText, false, bookingCost.planUsed.toString() + "hr", true)
            } else if (bookingCost.planTimeUnit === BookingCost.BookingCostTimeUnit.ETC) {
                // For unit-based plans, a symbol equal to the venue currency is formatted as
                // currency and any other symbol as usage. Without a symbol, the unit name is used,
                // singular only when usage is exactly 1.0.
                if (bookingCost.uniqueUnitSymbol.isNotEmpty()) {
                    val venue = APIVenueService.venue
                    if (venue != null && venue.currencySymbol == bookingCost.uniqueUnitSymbol) {
                        confirmButton.setSpannableText(this, usageText, false, bookingCost.uniqueUnitSymbol + AppUtil.formatCurrency(bookingCost.planUsed), true)
                    } else {
                        confirmButton.setSpannableText(this, usageText, false, bookingCost.uniqueUnitSymbol + AppUtil.formatUsageCurrency(bookingCost.planUsed), true)
                    }
                } else {
                    if (bookingCost.planUsed == 1.0f) {
                        confirmButton.setSpannableText(this, usageText, false, AppUtil.formatUsageCurrency(bookingCost.planUsed) + " " + bookingCost.uniqueUnitName, true)
                    } else {
                        confirmButton.setSpannableText(this, usageText, false, AppUtil.formatUsageCurrency(bookingCost.planUsed) + " " + bookingCost.uniqueUnitNamePlural, true)
                    }
                }
            } else {
                // Any other time unit is shown as money in the venue currency; venue!! throws if
                // no venue is loaded.
                val venue = APIVenueService.venue
                confirmButton.setSpannableText(this, usageText, false, AppUtil.formatCurrency(venue!!.currencySymbol, bookingCost.planUsed), true)
            }
        } else {
            // "First booking cost" replaces "Total" only for a recurrence whose frequency is not
            // NEVER.
            var totalText: String? = null
            if (viewModel.bookingRecurrence == null) {
                totalText = "Total: "
            } else {
                if (viewModel.bookingRecurrence!!.freq != RecurrenceFrequency.NEVER) {
                    totalText = "First booking cost: "
                } else {
                    totalText = "Total: "
                }
            }
            val venue = APIVenueService.venue
            confirmButton.setSpannableText(this, totalText, false, AppUtil.formatCurrency(venue!!.currencySymbol, bookingCost.getTotal()), true)
        }
    }

    /**
     * Returns false when payment methods are disabled and the total is 0; otherwise true exactly
     * when a cost is given. The !! means a null cost throws when payment methods are disabled.
     */
    private fun showTotalRow(context: Context, bookingCost: BookingCost?): Boolean {
        if (Specialities.with(context).isSpecialityEnabled("speciality.payment_methods_disabled") && bookingCost!!.getTotal() == 0f) {
            return false
        }

        return bookingCost != null
    }

    /**
     * The row stays hidden unless the venue has the meeting flag. The listener is attached before
     * the switch is set to checked, so when it starts unchecked, turning it on fires the listener:
     * it logs an event and sets createSkypeMeeting to true.
     */
    private fun setupSkypeBusinessRow() {
        val venue = APIVenueService.venue

        if (venue == null || !venue.skypeBusiness) return

        val skypeRow = findViewById<View>(R.id.booking_confirmation_skype_meeting_switch)
        skypeRow.visibility = View.VISIBLE
        findViewById<View>(R.id.booking_confirmation_skype_meeting_switch_black_line).visibility = View.VISIBLE
        (skypeRow.findViewById<View>(R.id.titleTextView) as TextView).text = getString(R.string.activityRoomBookingConfirmation_skype_meeting_subtitle)
        (skypeRow.findViewById<View>(R.id.switchButton) as SwitchCompat).setOnCheckedChangeListener { buttonView, isChecked ->
            val parameters = HashMap<String, String>()
            parameters["enabled"] = isChecked.toString()
            parameters["resource"] = viewModel.getBookingConfirmationInfo().workspaceIds.toString()
            AmplitudeAnalytics.trackEvent(app, "Booking Room Confirmation Skype", parameters)
            createSkypeMeeting = isChecked
        }
        (skypeRow.findViewById<View>(R.id.switchButton) as SwitchCompat).isChecked = true
    }

    /**
     * The end is the check-in's minute of the day plus the duration; for example, a check-in at
     * minute 540 with 90 minutes gives an end of 630, and both values are formatted by
     * AppUtil.timeString.
     */
    private fun getBookingDuration(checkinTime: Int, durationMinutes: Int): String {
        val context = this

        val checkinDayMins = AppUtil.getDayMinutes(context!!, checkinTime)
        val bookingStart = AppUtil.timeString(context, checkinDayMins)
        val bookingEnd = AppUtil.timeString(context, checkinDayMins + durationMinutes)

        return bookingStart + " - " + bookingEnd
    }

    /**
     * The text is trimmed first, so "  Standup " is stored as "Standup" and input that is only
     * whitespace brings back the placeholder. Dialog types other than 0 and 1 are ignored.
     */
    override fun onReturnText(dialog: TextInputDialogFragment, dialogType: Int, text: String) {
        val trimmedText = text.trim()
        when (dialogType) {
            // Booking title
            0 -> {
                viewModel.bookingTitle = trimmedText
                if (trimmedText.isEmpty()) {
                    titleTextView.setText(R.string.activityRoomBookingConfirmation_booking_title_subtitle)
                } else {
                    titleTextView.text = viewModel.bookingTitle
                }
            }
            // Booking notes
            1 -> {
                viewModel.bookingNotes = trimmedText
                if (trimmedText.isEmpty()) {
                    notesTextView.setText(R.string.activityRoomBookingConfirmation_booking_notes_subtitle)
                } else {
                    notesTextView.text = viewModel.bookingNotes
                }
            }
        }
    }

    /**
     * The animation flag is passed on unchanged to the base class's loading screen.
     */
    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        if (refreshing) {
            showLoadingScreen(animation)
        } else {
            hideLoadingScreen(animation)
        }
    }

    /**
     * The buttons are turned back on first. An expired booking spec shows a toast, goes home with
     * the stack cleared and finishes. Any other error opens a dialog whose retry resubmits; errors
     * that are not ApiRequestException get code -1, empty messages and no extra data.
     */
    override fun showError(throwable: Throwable) {
        confirmButton.enableButtons(true, false)
        val isSpecExpired = throwable is BookingSpecExpiredException
        if(isSpecExpired){
            Toast.makeText(this, getString(R.string.bookincPlanner_spec_expired_description), Toast.LENGTH_LONG).show()
            OptixNavUtils.navigateBackToHomeAndClearTop(this)
            finish()
            return
        }
        val cancelButton = ApiErrorDialogButton(getString(R.string.apiError_Cancel)) {}
        val retryButton = ApiErrorDialogButton(getString(R.string.apiError_Retry)) {
            confirmButtonPressed()
        }

        var errorCode = -1
        var metaData = HashMap<String, String>()
        var errorMessage = ""
        var detailMessage = ""

        if (throwable is ApiRequestException) {
            errorCode = throwable.code
            errorMessage = throwable.errorMessage
            detailMessage = throwable.detail
            metaData = throwable.extraInfo
        }

        ApiErrorDialogUtil(this, errorCode, errorMessage, detailMessage,
                getString(R.string.activityRoomBookingConfirmation_failCreateBooking), null, cancelButton, retryButton,
                metaData)
    }

    /**
     * Only stores the booking; navigation waits for loadingScreenAnimationCompleted.
     */
    override fun onBookingCreated(info: BookingInfo) {
        confirmedBookingInfo = info
    }

    /**
     * Opens plan selection with request code 2022 and the current plan preselected; the result is
     * handled in onActivityResult.
     */
    private fun planSelectionButtonClicked() {
        val selectedBookingPaymentMethod = viewModel.selectedBookingPaymentMethod.plan
        PlanSelectionActivity.start(this, 2022, selectedBookingPaymentMethod, viewModel.availableAllowances)
    }

    /**
     * Home is started with CLEAR_TOP and a flag asking the room listing to reset its filters. The
     * booking details or the bookings list is then started, so it opens on top of home.
     */
    override fun loadingScreenAnimationCompleted() {
        super.loadingScreenAnimationCompleted(true)

        val context = this
        val homeIntent = Intent(context, HomeActivity::class.java)
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        homeIntent.putExtra(RoomListingActivity.RESET_ROOM_LISTING_FILTER_ON_RESUME_INTENT_NAME, true)
        confirmButton.enableButtons(true, false)
        startActivity(homeIntent)

        if (confirmedBookingInfo != null)
            OptixNavUtils.Bookings.showBooking(context, confirmedBookingInfo, true)
        else
            OptixNavUtils.Bookings.showMyBookings(context)
    }

    companion object {
        /**
         * Differs from the literal codes 2022 and 9 that onActivityResult also checks.
         */
        private const val INVITEES_REQUEST_CODE = 2002
    }
}
