/*
 * Lets the user pick how a booking repeats, either from a fixed set of preset rows or through a
 * custom screen, and hands the choice back to the launching activity as its result. The booking
 * spec is looked up by id in the planner, while the starting recurrence and conflicts come from
 * the launch intent or, when an extra is absent, from that spec. Tapping a preset builds a
 * BookingRecurrence and sets an unvalidated result at once. It then asks the repository to
 * validate the recurrence and, on success, replaces the result with the server's recurrence and
 * conflicts. The custom row opens RecurrenceCustomActivity instead and forwards its OK result,
 * while a check mark and a conflict count track the current state.
 */
package prilatia.net.optixapp.bookings.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.bookings.BookingPlanner
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.model.BookingCosts
import prilatia.net.optixapp.bookings.model.BookingRecurrence
import prilatia.net.optixapp.bookings.model.RecurrenceConflictItem
import prilatia.net.optixapp.bookings.model.RecurrenceFrequency
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/**
 * Expects "booking_spec_id" in its intent; launch it through start so the extras use the keys that
 * setupLayout reads.
 */
class RecurrenceSelectionActivity : GenericActivity() {
    @Inject
    lateinit var bookingsRepository: BookingsRepository

    /**
     * Recurrence currently selected on this screen; each preset tap and each OK custom result
     * replaces it, and a null value is shown as NEVER.
     */
    private var bookingRecurrence: BookingRecurrence? = null
    /**
     * Id used to look the spec up in the planner; it stays -1 when the intent carries no
     * "booking_spec_id".
     */
    var bookingSpecId: Int = -1

    /**
     * Row views for the presets, bound in setupLayout; showCheckMark and removeAllLoading touch
     * all eight, so neither may run before setupLayout has.
     */
    lateinit var neverLayout: ViewGroup
    lateinit var everyWeekLayout: ViewGroup
    lateinit var customLayout: ViewGroup
    lateinit var everyMonthLayout: ViewGroup
    lateinit var everyYearLayout: ViewGroup
    lateinit var every2WeekLayout: ViewGroup
    lateinit var everyDayLayout: ViewGroup
    lateinit var everyWeekdayLayout: ViewGroup
    /**
     * Holds the pending validation call; validateBooking clears it before starting a new one, so
     * an older response cannot overwrite the result of a newer tap.
     */
    private val disposable = CompositeDisposable()
    /**
     * Conflicts shown in the conflict row and passed on to the custom screen; null and empty both
     * hide that row.
     */
    private var recurrenceErrors: List<RecurrenceConflictItem>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        requireVenueInfo = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recurrence_selection)
        // Injection must happen before setupLayout, which reads bookingsRepository straight away.
        getAppComponent().inject(this)

        setupDefaultToolbar("Repeating")

        bookingSpecId = intent.getIntExtra("booking_spec_id", -1)

        setupLayout()
    }

    /**
     * Disposing here stops a validation still in flight from touching views or the result after
     * the activity is gone.
     */
    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }

    private fun setupLayout() {
        val spec = bookingsRepository.planner.getSpec(bookingSpecId)
        // Extras passed by start take priority over the spec's stored values; when start left an
        // extra out, the spec's own value is used instead.
        bookingRecurrence = intent.getParcelableExtra("recurrence") ?: spec.recurrence
        recurrenceErrors = intent.getParcelableArrayListExtra("errors") ?: spec.conflicts

        neverLayout = findViewById(R.id.recurrence_selection_never)
        neverLayout.findTextView(R.id.titleTextView).text = "Never"
        neverLayout.findViewById<View>(R.id.sectionBottomBorder).visibility = View.INVISIBLE
        // Each preset row moves the check mark first and then validates, showing that row's own
        // spinner while the call runs.
        neverLayout.setOnClickListener {
            showCheckMark(FrequencyType.NEVER)
            validateBooking(FrequencyType.NEVER, neverLayout.findViewById(R.id.progressCircleView))
        }

        everyWeekdayLayout = findViewById(R.id.recurrence_selection_every_weekday)
        everyWeekdayLayout.findTextView(R.id.titleTextView).text = "Every weekday"
        everyWeekdayLayout.findViewById<View>(R.id.sectionBottomBorder).visibility = View.INVISIBLE
        everyWeekdayLayout.setOnClickListener {
            showCheckMark(FrequencyType.WEEKDAY)
            validateBooking(FrequencyType.WEEKDAY, everyWeekdayLayout.findViewById(R.id.progressCircleView))
        }

        everyDayLayout = findViewById(R.id.recurrence_selection_every_day)
        everyDayLayout.findTextView(R.id.titleTextView).text = "Every day"
        everyDayLayout.findViewById<View>(R.id.sectionBottomBorder).visibility = View.INVISIBLE
        everyDayLayout.setOnClickListener {
            showCheckMark(FrequencyType.DAILY)
            validateBooking(FrequencyType.DAILY, everyDayLayout.findViewById(R.id.progressCircleView))
        }

        everyWeekLayout = findViewById(R.id.recurrence_selection_every_week)
        everyWeekLayout.findTextView(R.id.titleTextView).text = "Every week"
        everyWeekLayout.findViewById<View>(R.id.sectionBottomBorder).visibility = View.INVISIBLE
        everyWeekLayout.setOnClickListener {
            showCheckMark(FrequencyType.WEEKLY)
            validateBooking(FrequencyType.WEEKLY, everyWeekLayout.findViewById(R.id.progressCircleView))
        }

        every2WeekLayout = findViewById(R.id.recurrence_selection_every_2_weeks)
        every2WeekLayout.findTextView(R.id.titleTextView).text = "Every 2 weeks"
        every2WeekLayout.findViewById<View>(R.id.sectionBottomBorder).visibility = View.INVISIBLE
        every2WeekLayout.setOnClickListener {
            showCheckMark(FrequencyType.BIWEEKLY)
            validateBooking(FrequencyType.BIWEEKLY, every2WeekLayout.findViewById(R.id.progressCircleView))
        }

        everyMonthLayout = findViewById(R.id.recurrence_selection_every_month)
        everyMonthLayout.findTextView(R.id.titleTextView).text = "Every month"
        everyMonthLayout.findViewById<View>(R.id.sectionBottomBorder).visibility = View.INVISIBLE
        everyMonthLayout.setOnClickListener {
            showCheckMark(FrequencyType.MONTHLY)
            validateBooking(FrequencyType.MONTHLY, everyMonthLayout.findViewById(R.id.progressCircleView))
        }

        everyYearLayout = findViewById(R.id.recurrence_selection_every_year)
        everyYearLayout.findTextView(R.id.titleTextView).text = "Every year"
        everyYearLayout.findViewById<View>(R.id.sectionBottomBorder).visibility = View.INVISIBLE
        everyYearLayout.setOnClickListener {
            showCheckMark(FrequencyType.YEARLY)
            validateBooking(FrequencyType.YEARLY, everyYearLayout.findViewById(R.id.progressCircleView))
        }

        customLayout = findViewById(R.id.recurrence_selection_custom)
        customLayout.findTextView(R.id.titleTextView).text = "Custom"
        // The custom row keeps its icon visible; showCheckMark gives it an arrow whenever it is
        // not the selected row.
        customLayout.findViewById<View>(R.id.extra_icon).visibility = View.VISIBLE
        // Only the custom row drops its bottom border with GONE; the others use INVISIBLE, so they
        // keep the border's space.
        customLayout.findViewById<View>(R.id.sectionBottomBorder).visibility = View.GONE
        customLayout.setOnClickListener {
            // Custom does not validate here. The check moves to CUSTOM at once, and
            // onActivityResult redraws it from bookingRecurrence if the custom screen is
            // cancelled.
            showCheckMark(FrequencyType.CUSTOM)
            // The request code must match the check in onActivityResult.
            RecurrenceCustomActivity.start(this,
                RecurrenceCustomActivity.RECURRENCE_CUSTOM_REQUEST_CODE, bookingSpecId, bookingRecurrence, recurrenceErrors)
        }

        // Set the first check mark from the loaded recurrence, then show any conflicts already
        // known.
        refreshCheckMarkStatuses()

        setupConflictLayout(recurrenceErrors)

        // start sets this flag when launched from BookingEditActivity, which removes the Never
        // option.
        if (intent.getBooleanExtra("hide_never", false))
            neverLayout.visibility = View.GONE
    }

    /**
     * Maps the stored recurrence back onto one row. The custom test runs first, using the weekday
     * of the booking start in the venue's timezone, so CUSTOM wins whenever
     * checkIfCustomRecurrence reports true, whatever freq says.
     */
    private fun refreshCheckMarkStatuses() {
        val spec = bookingsRepository.planner.getSpec(bookingSpecId)
        val recurrenceFrequency = bookingRecurrence?.freq ?: RecurrenceFrequency.NEVER
        // Uses the selected resource's location when its id is zero or above. A missing resource
        // or location gives -1, which falls back to the selected venue location's timezone; for
        // example, locationId 0 uses location 0, while null uses the selected venue.
        val venueLocationId = when {
            (spec.selectedResource?.locationId ?: -1) > -1 -> spec.selectedResource?.locationId ?: -1
            else -> -1
        }
        val timeZoneId = when {
            venueLocationId > -1 -> AppUtil.getVenueLocationTimezone(this, VenueLocation.getVenueLocation(venueLocationId))
            else -> AppUtil.getSelectedVenueLocationTimezone(this)
        }
        val bookingStartTime = spec.startTimeInSeconds
        // This day is what the custom and biweekly checks compare the recurrence against.
        val dayOfWeek = AppUtil.getDayOfWeek(this, bookingStartTime, timeZoneId)
        val isCustom = bookingRecurrence?.checkIfCustomRecurrence(dayOfWeek) ?: false
        if (isCustom) {
            showCheckMark(FrequencyType.CUSTOM)
        } else {
            when (recurrenceFrequency) {
                RecurrenceFrequency.NEVER -> showCheckMark(FrequencyType.NEVER)
                RecurrenceFrequency.DAILY -> showCheckMark(FrequencyType.DAILY)
                RecurrenceFrequency.MONTHLY -> showCheckMark(FrequencyType.MONTHLY)
                RecurrenceFrequency.YEARLY -> showCheckMark(FrequencyType.YEARLY)
                RecurrenceFrequency.UNKNOWN -> showCheckMark(FrequencyType.CUSTOM)
                // WEEKLY covers three rows, tested in order: every two weeks first, then weekdays,
                // then plain weekly as the fallback.
                RecurrenceFrequency.WEEKLY -> {
                    val isBiweekly = bookingRecurrence?.checkIfBiweeklyRecurrence(dayOfWeek) ?: false
                    if (isBiweekly) {
                        showCheckMark(FrequencyType.BIWEEKLY)
                    } else {
                        val isWeekday = bookingRecurrence?.checkIfWeekdayRecurrence() ?: false
                        if (isWeekday)
                            showCheckMark(FrequencyType.WEEKDAY)
                        else
                            showCheckMark(FrequencyType.WEEKLY)
                    }
                }
            }
        }

    }

    /**
     * Walks every FrequencyType so that exactly one row shows the check and all others are reset.
     * When CUSTOM is not selected it keeps a visible arrow, since it leads to another screen;
     * every other unselected row hides its icon.
     */
    private fun showCheckMark(frequencyType: FrequencyType) {
        FrequencyType.values().forEach { type ->
            val layout = when (type) {
                FrequencyType.WEEKDAY -> everyWeekdayLayout
                FrequencyType.DAILY -> everyDayLayout
                FrequencyType.WEEKLY -> everyWeekLayout
                FrequencyType.BIWEEKLY -> every2WeekLayout
                FrequencyType.MONTHLY -> everyMonthLayout
                FrequencyType.YEARLY -> everyYearLayout
                FrequencyType.CUSTOM -> customLayout
                FrequencyType.NEVER -> neverLayout
            }
            layout?.let {
                val imageView = layout.findViewById<ImageView>(R.id.extra_icon)
                when (type) {
                    frequencyType -> {
                        imageView.visibility = View.VISIBLE
                        imageView.background = ContextCompat.getDrawable(this,
                            R.drawable.ic_check_black_24dp) }
                    FrequencyType.CUSTOM -> {
                        imageView.visibility = View.VISIBLE
                        imageView.background = ContextCompat.getDrawable(this, R.drawable.ic_tiny_arrow) }
                    else -> {
                        imageView.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Runs for any request code, so the refresh at the end realigns the check mark even after the
     * custom screen was cancelled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the custom screen replaces the recurrence and conflicts, and it
        // is forwarded as this screen's own result using the same keys that validateBooking uses.
        if (requestCode == RecurrenceCustomActivity.RECURRENCE_CUSTOM_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            this.recurrenceErrors = data?.getParcelableArrayListExtra("errors")
            setupConflictLayout(recurrenceErrors)

            // With null data the recurrence becomes null, which the refresh below shows as NEVER.
            bookingRecurrence = data?.getParcelableExtra("recurrence")
            val resultIntent = Intent()
            resultIntent.putExtra("bookingRecurrence", bookingRecurrence)
            resultIntent.putParcelableArrayListExtra("errors", data?.getParcelableArrayListExtra("errors"))
            // validated is true only when the custom screen set it to true; a missing flag or null
            // data gives false.
            resultIntent.putExtra("validated", data?.getBooleanExtra("validated", false) == true)

            setResult(Activity.RESULT_OK, resultIntent)
        }
        refreshCheckMarkStatuses()
    }

    /**
     * Builds the recurrence for a tapped preset, publishes it as an unvalidated result, then
     * validates it against the repository and publishes the server's answer. Only the latest tap
     * counts: the previous call is disposed and every spinner is hidden before this one starts.
     */
    private fun validateBooking(frequency: FrequencyType, progressBar: ProgressBar) {
        RxUtils.clear(disposable)
        removeAllLoading()
        // The analytics event records which preset was tapped by its enum name.
        val map: MutableMap<String, String> = mutableMapOf()
        map["frequency"] = frequency.toString()
        AmplitudeAnalytics.trackEvent(this, "Recurrence Selection - Frequency tapped", map)
        val spec = bookingsRepository.planner.getSpec(bookingSpecId)
        val venueLocationId = when {
            (spec.selectedResource?.locationId ?: -1) > -1 -> spec.selectedResource?.locationId ?: -1
            else -> -1
        }
        val timeZoneId = when {
            venueLocationId > -1 -> AppUtil.getVenueLocationTimezone(this, VenueLocation.getVenueLocation(venueLocationId))
            else -> AppUtil.getSelectedVenueLocationTimezone(this)
        }
        val bookingStartTime = spec.startTimeInSeconds
        val dayOfWeek = AppUtil.getDayOfWeek(this, bookingStartTime, timeZoneId)
        // The day is mapped as 1-based with Sunday first. A value of 4 gives index 3 and "WE",
        // while anything outside 1 to 7 gives an empty string.
        val dayString = when (dayOfWeek - 1) {
            0 -> "SU"
            1 -> "MO"
            2 -> "TU"
            3 -> "WE"
            4 -> "TH"
            5 -> "FR"
            6 -> "SA"
            else -> ""
        }

        when (frequency) {
            // Weekday always lists Monday to Friday, whatever day the booking starts on.
            FrequencyType.WEEKDAY -> bookingRecurrence = BookingRecurrence(
                format = "",
                freq = RecurrenceFrequency.WEEKLY,
                interval = 1,
                until = null,
                total = null,
                rdates = null,
                byDay = mutableListOf("MO", "TU", "WE", "TH", "FR"),
                excs = ""
            )
            FrequencyType.DAILY -> bookingRecurrence = BookingRecurrence(
                format = "",
                freq = RecurrenceFrequency.DAILY,
                interval = 1,
                until = null,
                total = null,
                rdates = null,
                byDay = null,
                excs = ""
            )
            // Weekly repeats on the booking's own start day, for example ["WE"] for a Wednesday
            // start.
            FrequencyType.WEEKLY -> bookingRecurrence = BookingRecurrence(
                format = "",
                freq = RecurrenceFrequency.WEEKLY,
                interval = 1,
                until = null,
                total = null,
                rdates = null,
                byDay = mutableListOf(dayString),
                excs = ""
            )
            // Same as weekly but with interval 2, so the booking repeats every other week on its
            // start day.
            FrequencyType.BIWEEKLY -> bookingRecurrence = BookingRecurrence(
                format = "",
                freq = RecurrenceFrequency.WEEKLY,
                interval = 2,
                until = null,
                total = null,
                rdates = null,
                byDay = mutableListOf(dayString),
                excs = ""
            )
            FrequencyType.MONTHLY -> bookingRecurrence = BookingRecurrence(
                format = "",
                freq = RecurrenceFrequency.MONTHLY,
                interval = 1,
                until = null,
                total = null,
                rdates = null,
                byDay = null,
                excs = ""
            )
            FrequencyType.YEARLY -> bookingRecurrence = BookingRecurrence(
                format = "",
                freq = RecurrenceFrequency.YEARLY,
                interval = 1,
                until = null,
                total = null,
                rdates = null,
                byDay = null,
                excs = ""
            )
            FrequencyType.NEVER -> bookingRecurrence = BookingRecurrence(
                format = "",
                freq = RecurrenceFrequency.NEVER,
                interval = null,
                until = null,
                total = null,
                rdates = null,
                byDay = null,
                excs = ""
            )
            // CUSTOM leaves the current recurrence unchanged; the custom row itself never calls
            // this method, since it opens its own screen.
            FrequencyType.CUSTOM -> Unit
        }

        // The result is set before the call returns, marked as not validated, so leaving early or
        // a failed call still hands back the chosen recurrence, just unvalidated.
        progressBar.visibility = View.VISIBLE
        var resultIntent = Intent()
        resultIntent.putExtra("bookingRecurrence", bookingRecurrence)
        resultIntent.putExtra("validated", false)
        setResult(Activity.RESULT_OK, resultIntent)
        disposable.add(validateBookingFlowable(spec, bookingRecurrence!!)
            .observeOnMain()
            .subscribe(
                { costs ->
                recurrenceErrors = costs.recurrenceError
                // On success the server's conflicts replace the local ones, and the conflict row
                // is redrawn.
                setupConflictLayout(recurrenceErrors)
                progressBar.visibility = View.GONE
                resultIntent = Intent()
                // The caller receives the server's recurrence from the costs, while the
                // bookingRecurrence field keeps the one built locally above.
                resultIntent.putExtra("bookingRecurrence", costs.recurrence)
                // A null conflict list is sent as an empty list, so a successful check always
                // returns an "errors" extra.
                resultIntent.putParcelableArrayListExtra("errors",
                    if (recurrenceErrors == null) arrayListOf() else recurrenceErrors?.toCollection(ArrayList()))
                resultIntent.putExtra("validated", true)
                setResult(Activity.RESULT_OK, resultIntent)
            },
                { e ->
                    Toast.makeText(this, "validation error: ${e.message}", Toast.LENGTH_LONG).show()
                    // On failure only the spinner is hidden; the unvalidated result set earlier
                    // stays in place.
                    progressBar.visibility = View.GONE
            }))
    }

    /**
     * Shows the conflict row with a count whenever the list has items, and hides the whole section
     * for null or empty. The badge caps at 50: fifty items show "50", fifty-one show "50+". Each
     * call sets a fresh click listener, so the bottom sheet opens with the latest list.
     */
    private fun setupConflictLayout(recurrenceError: List<RecurrenceConflictItem>?) {
        val layout = findViewById<ViewGroup>(R.id.recurrence_conflict_layout)

        if (recurrenceError.isNullOrEmpty().not()) {
            layout.visibility = View.VISIBLE
            val conflictLayout = findViewById<ViewGroup>(R.id.recurrence_selection_conflict)
            conflictLayout.findTextView(R.id.titleTextView).text = "See conflicts"
            conflictLayout.findViewById<View>(R.id.extra_icon).visibility = View.VISIBLE
            conflictLayout.findViewById<View>(R.id.sectionBottomBorder).visibility = View.GONE
            val unreadCountText = conflictLayout.findViewById<TextView>(R.id.unreadCountTextView)
            unreadCountText.visibility = View.VISIBLE
            if (recurrenceError!!.size > 50)
                unreadCountText.text = "50+"
            else
                unreadCountText.text = recurrenceError.size.toString()

            conflictLayout.setOnClickListener {
                RecurrenceConflictBottomFragment.newInstance(recurrenceError).show(
                    supportFragmentManager, "dialog_fragment"
                )
            }
        } else {
            layout.visibility = View.GONE
        }
    }

    /**
     * Hides the spinner in every row, so only the row of the newest tap can show one.
     */
    private fun removeAllLoading() {
        neverLayout.findViewById<ProgressBar>(R.id.progressCircleView).visibility = View.GONE
        everyWeekdayLayout.findViewById<ProgressBar>(R.id.progressCircleView).visibility = View.GONE
        everyDayLayout.findViewById<ProgressBar>(R.id.progressCircleView).visibility = View.GONE
        everyWeekLayout.findViewById<ProgressBar>(R.id.progressCircleView).visibility = View.GONE
        every2WeekLayout.findViewById<ProgressBar>(R.id.progressCircleView).visibility = View.GONE
        everyMonthLayout.findViewById<ProgressBar>(R.id.progressCircleView).visibility = View.GONE
        everyYearLayout.findViewById<ProgressBar>(R.id.progressCircleView).visibility = View.GONE
        customLayout.findViewById<ProgressBar>(R.id.progressCircleView).visibility = View.GONE
    }

    /**
     * Chooses the request by whether the spec belongs to an existing booking. A null id, or one of
     * zero or below, counts as new and sends workspace ids, account and allowance taken from the
     * spec. An existing booking sends its id and leaves those three null.
     */
    private fun validateBookingFlowable(spec: BookingPlanner.BookingSpec, bookingRecurrence: BookingRecurrence): Flowable<BookingCosts> {
        val bookingId = spec.bookingId
        return if (bookingId == null || bookingId <= 0) {
            bookingsRepository.validateBooking(
                spec.organizationId,
                spec.costs?.workspaceIds,
                spec.paymentMethod?.plan?.accountId,
                spec.startTimeInSeconds,
                null,
                spec.durationInSeconds,
                spec.paymentMethod?.plan?.allowanceId,
                bookingRecurrence,
                true,
                false,
            )
        } else {
            bookingsRepository.validateBooking(
                spec.organizationId,
                null,
                null,
                spec.startTimeInSeconds,
                bookingId,
                spec.durationInSeconds,
                null,
                bookingRecurrence,
                true,
                false,
            )
        }
    }

    companion object {
        /**
         * Request code a launching activity can pass to start and then match in its own result
         * handling.
         */
        const val RECURRENCE_SELECTION_REQUEST_CODE = 21

        /**
         * Only non-null recurrence and errors are added, so setupLayout falls back to the spec's
         * values for any that are missing. Launching from BookingEditActivity hides the Never row.
         */
        @JvmStatic
        fun start(
            activity: Activity, requestCode: Int,
            bookingSpecId: Int, bookingRecurrence: BookingRecurrence?,
            errors: List<RecurrenceConflictItem>?
        ) {
            val intent = Intent(activity, RecurrenceSelectionActivity::class.java)
            intent.putExtra("booking_spec_id", bookingSpecId)
            bookingRecurrence?.let { intent.putExtra("recurrence", bookingRecurrence) }
            errors?.let { intent.putParcelableArrayListExtra("errors", it.toCollection(ArrayList())) }
            if (activity is BookingEditActivity) intent.putExtra("hide_never", true)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Rows the screen can select. showCheckMark iterates values() through a when with no else
     * branch, so any new entry needs a row there as well as a case in validateBooking.
     */
    private enum class FrequencyType {
        NEVER,
        WEEKDAY,
        DAILY,
        WEEKLY,
        BIWEEKLY,
        MONTHLY,
        YEARLY,
        CUSTOM
    }
}
