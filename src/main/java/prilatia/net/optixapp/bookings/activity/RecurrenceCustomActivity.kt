/*
 * Lets the user build a custom repeat rule for a planned booking and reports it, with any
 * conflicts, back to the activity that launched it. onCreate fetches the booking spec by id, and
 * setupLayout then builds the pickers, weekday chips, month options, end row and conflict row from
 * it. Every user change only calls validate(). That call feeds a debounced bus, so validateBooking
 * runs later and reads the shared fields (picker values, selectedWeekDay, weekOfMonth, dayOfMonth,
 * occurrences, until) to make a BookingRecurrence. The rule is checked through the repository, and
 * each outcome is written back with setResult.
 */
package prilatia.net.optixapp.bookings.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

import java.util.Calendar
import java.util.concurrent.TimeUnit

import javax.inject.Inject

import kotlin.math.ceil
import kotlin.math.min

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
import prilatia.net.optixapp.utilities.findImageView
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.venue.venueLocation.VenueLocation
import prilatia.net.optixapp.widgets.ChipView

@Suppress("WeakerAccess", "ProtectedInFinal", "PropertyName")
class RecurrenceCustomActivity : GenericActivity() {
    /**
     * Filled by appComponent.inject in onCreate, which must run before getBookingSpec uses it.
     */
    @Inject lateinit var bookingsRepository: BookingsRepository

    /**
     * Holds only the debounced bus subscription. It is kept apart from disposable because that one
     * goes to RxUtils.clear at the start of every validation, while this subscription must live
     * until onDestroy.
     */
    val busDisposable = CompositeDisposable()
    /**
     * Holds the initial spec load and each validation request.
     */
    val disposable = CompositeDisposable()
    /**
     * Each emission is only a trigger. The string value is never read.
     */
    var bus: PublishSubject<String> = PublishSubject.create()
    /**
     * -1 when the launching intent carries no "booking_spec_id".
     */
    var bookingSpecId = -1
    /**
     * Weekday indexes with Sunday as 0 through Saturday as 6, the same order as the chips and as
     * the SU..SA mapping in validateBooking. In week mode it holds the tapped days. In month mode
     * it holds the start weekday for the week-based and last-week rows. Duplicates are possible
     * when a given byDay list repeats a day code.
     */
    val selectedWeekDay : ArrayList<Int> = ArrayList()
    /**
     * -1 means no end date. Any negative value is sent as null. A value above 0 is shown as an end
     * date.
     */
    var until = -1
    /**
     * -1 means no occurrence limit. Negative values are sent as null. When both occurrences and
     * until are positive, the end row shows the occurrence count.
     */
    var occurrences = -1
    /**
     * Repeat interval from the first picker. It is clamped to the first picker's maximum whenever
     * the unit changes.
     */
    var firstPickerValue = 0
    /**
     * Unit index from the second picker: 0 days, 1 weeks, 2 months, 3 years. Any other value maps
     * to RecurrenceFrequency.NEVER in validateBooking.
     */
    var secondPickerValue = 0
    /**
     * 0 means no week-of-month prefix, -1 means last and 1 to 5 mean the nth week. A non-zero
     * value is prefixed to every byDay code, e.g. 3 with Tuesday gives "3TU".
     */
    var weekOfMonth = 0
    /**
     * 0 means no month day is sent.
     */
    var dayOfMonth = 0
    /**
     * Recurrence the screen opened with, from the intent extra or else the spec. While it matches
     * the built rule, validation reuses givenRecurrenceError instead of calling the repository.
     * Both fields are set to null after the first validation result arrives.
     */
    private var givenRecurrence: BookingRecurrence? = null
    private var givenRecurrenceError : List<RecurrenceConflictItem>? = null



    /**
     * Shown only in week mode. setupRepeatWeekLayout, setupRepeatMonthLayout and
     * removeWeekAndMonthLayout toggle it together with the month layout.
     */
    lateinit var repeatWeekSelectionLayout: ViewGroup
    lateinit var repeatMonthSelectionLayout: ViewGroup

    /**
     * The layout is built later, when the spec arrives. The bus is subscribed in this same call. A
     * PublishSubject drops emissions that arrive before a subscriber exists, so validate() only
     * has an effect once initiateBus has run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recurrence_custom)
        appComponent.inject(this)
        setupDefaultToolbar("Custom")
        repeatWeekSelectionLayout = findViewById(R.id.repeatDaySelectionLayout)
        repeatMonthSelectionLayout = findViewById(R.id.repeatMonthSelectionLayout)
        bookingSpecId = intent.getIntExtra("booking_spec_id", -1)
        getBookingSpec()

        initiateBus()
    }

    override fun onDestroy() {
        busDisposable.clear()
        disposable.clear()
        super.onDestroy()
    }

    /**
     * Runs once per loaded spec. It restores picker and option state from the given recurrence, or
     * sets defaults (every 1 week on the start weekday), and then fires the first validation.
     */
    private fun setupLayout(bookingSpec: prilatia.net.optixapp.bookings.BookingPlanner.BookingSpec) {

        // The recurrence extra from the intent takes precedence over the spec's own recurrence.
        givenRecurrence = intent.getParcelableExtra<BookingRecurrence>("recurrence") ?: bookingSpec.recurrence
        // A missing "errors" extra gives null, and null puts the conflict row into its loading
        // state at setupConflictLayout below. An empty list counts as "No conflicts".
        givenRecurrenceError = if (intent.hasExtra("errors")) {
            intent.getParcelableArrayListExtra("errors")
        } else {
            null
        }

        // The resource's location time zone is used when the spec has a resource location, and the
        // selected venue location's zone otherwise. The booking's weekday and date therefore
        // depend on the venue, not on the device.
        val locationId = bookingSpec.selectedResource?.locationId ?: -1
        val venueLocationTimezone = if (locationId > -1) {
            val venueLocation = VenueLocation.getVenueLocation(locationId)
            AppUtil.getVenueLocationTimezone(this, venueLocation)
        } else {
            AppUtil.getSelectedVenueLocationTimezone(this)
        }

        //check for start day
        val startDayOfWeek = AppUtil.getDayOfWeek(
            this,
            bookingSpec.startTimeInSeconds,
            venueLocationTimezone
        )
        // Shifted down by one to index the chips, which count Sunday as 0.
        val startDayOffset = startDayOfWeek - 1

        //first picker setup
        val firstPicker : NumberPicker = findViewById(R.id.firstTimePicker)
        firstPicker.minValue = 1
        firstPicker.maxValue = 100
        // The value is only taken when scrolling stops, so one validation follows each settled
        // scroll.
        firstPicker.setOnScrollListener { _, scrollState ->
            if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
                firstPickerValue = firstPicker.value
                validate()
            }
        }
        //defaults
        firstPickerValue = 1

        //second picker setup
        val secondPicker : NumberPicker = findViewById(R.id.secondTimePicker)
        secondPicker.minValue = 0
        secondPicker.maxValue = 3
        // The index of each label is the unit code stored in secondPickerValue.
        secondPicker.displayedValues = arrayOf("Days", "Weeks", "Months", "Years")
        //defaults
        secondPicker.value = 1
        secondPicker.setOnScrollListener(NumberPicker.OnScrollListener { scroller, scrollState ->
            if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {

                // Choices made for one unit (chips, month row) are cleared, so they never leak
                // into a rule for another unit.
                resetSettings()

                // Each unit caps the interval: days 1000, weeks 520, months 120, years 10. Days
                // and years hide both option layouts. Weeks preselect chips from the spec's own
                // recurrence rather than from the intent extra.
                when (scroller.value) {
                    0 -> {
                        firstPicker.maxValue = 1000
                        removeWeekAndMonthLayout()
                    }
                    1 -> {
                        firstPicker.maxValue = 520
                        setupRepeatWeekLayout(startDayOffset, bookingSpec.recurrence)
                    }
                    2 -> {
                        firstPicker.maxValue = 120
                        setupRepeatMonthLayout(bookingSpec)
                    }
                    else -> {
                        firstPicker.maxValue = 10
                        removeWeekAndMonthLayout()
                    }
                }

                // For example, an interval of 300 weeks switched to months becomes min(300, 120) =
                // 120, and the picker shows the clamped value.
                firstPickerValue = min(firstPickerValue, firstPicker.maxValue)
                firstPicker.value = firstPickerValue

                secondPickerValue = scroller.value
                validate()
            }
        })

        // Matches the picker default of weeks set above.
        secondPickerValue = 1

        if (givenRecurrence != null) {
            val interval = givenRecurrence?.interval
            if (interval != null) {
                // An interval of 1 is already the default. This early set happens while the
                // maximum may still be 100, so the value is set again after the unit's maximum is
                // applied below.
                if(interval > 1) {
                    firstPickerValue = interval
                    firstPicker.value = interval
                }
            }

            when (givenRecurrence?.freq) {
                // A NEVER frequency is shown as weekly.
                RecurrenceFrequency.NEVER -> {
                    firstPicker.maxValue = 520 //10 Years
                    secondPickerValue = 1
                    setupRepeatWeekLayout(startDayOffset, givenRecurrence)
                }
                RecurrenceFrequency.DAILY -> {
                    firstPicker.maxValue = 1000
                    secondPickerValue = 0
                    removeWeekAndMonthLayout()
                }
                RecurrenceFrequency.WEEKLY -> {
                    firstPicker.maxValue = 520 //10 Years
                    secondPickerValue = 1
                    setupRepeatWeekLayout(startDayOffset, givenRecurrence)
                }
                RecurrenceFrequency.MONTHLY -> {
                    firstPicker.maxValue = 120 //10 Years
                    secondPickerValue = 2
                    setupRepeatMonthLayout(bookingSpec)
                    // The given month day or weekday is picked again, as a tap on its row would.
                    val byDay = givenRecurrence?.byDay.orEmpty()
                    when {
                        !givenRecurrence?.byMonthDay.isNullOrEmpty() -> findViewById<View>(R.id.recurrence_day_based_month_selection).performClick()
                        byDay.any { it.startsWith("-1") } -> findViewById<View>(R.id.recurrence_last_week_month_selection).performClick()
                        byDay.isNotEmpty() -> findViewById<View>(R.id.recurrence_week_based_month_selection).performClick()
                    }
                }
                RecurrenceFrequency.YEARLY -> {
                    firstPicker.maxValue = 10 //10 Years
                    secondPickerValue = 3
                    removeWeekAndMonthLayout()
                }
                else -> {}
            }
            secondPicker.value = secondPickerValue
            // Set after maxValue fits the restored unit, so an interval above 100 is not held at
            // the initial maximum.
            firstPicker.value = firstPickerValue
        } else {
            // givenRecurrence is null here, so the chip for the booking's start weekday is
            // selected.
            setupRepeatWeekLayout(startDayOffset, given_recurrence = givenRecurrence)
        }

        // Loading is shown only when no error list was passed in. The first validation then
        // replaces it.
        setupConflictLayout(givenRecurrenceError, givenRecurrenceError == null)

        setupEndLayout(givenRecurrence)

        validate()
    }

    private fun removeWeekAndMonthLayout() {
        repeatWeekSelectionLayout.visibility = View.GONE
        repeatMonthSelectionLayout.visibility = View.GONE
    }

    /**
     * Rebuilds the seven weekday chips. Days from the given byDay codes are selected, or only the
     * start weekday when there are none. Each tap toggles a day but never leaves zero days
     * selected. Every call starts from resetSettings, so only the days shown as selected are in
     * selectedWeekDay.
     */
    private fun setupRepeatWeekLayout(startTimeDayOfWeek : Int, given_recurrence: BookingRecurrence?) {

        resetSettings()
        //display only week layout
        repeatWeekSelectionLayout.visibility = View.VISIBLE
        repeatMonthSelectionLayout.visibility = View.GONE

        val flexboxLayout: ViewGroup = findViewById(R.id.flexboxLayout)
        // Removes chips from an earlier call, so switching back to weeks does not stack a second
        // row.
        flexboxLayout.removeAllViews()

        // The letters repeat (S, T), so the index i, not the title, identifies the day.
        listOf("S", "M", "T", "W", "T", "F", "S").forEachIndexed { i, s ->
            //create chip for filter list
            val view = ChipView(this, s, ChipView.ChipType.CHIP_TYPE_DATE_FILTER)
            if (given_recurrence?.byDay != null && given_recurrence.byDay.isNotEmpty()) {
                for (currentByDay in given_recurrence.byDay) {
                    // contains matches codes with a week prefix too. For example, "2MO" and "-1MO"
                    // both select Monday.
                    if (currentByDay.contains("SU") && i == 0) {
                        selectedWeekDay.add(i)
                        view.setChipStyle(ChipView.Companion.ChipStyle.SELECTED)
                    } else if (currentByDay.contains("MO") && i == 1) {
                        selectedWeekDay.add(i)
                        view.setChipStyle(ChipView.Companion.ChipStyle.SELECTED)
                    } else if (currentByDay.contains("TU") && i == 2) {
                        selectedWeekDay.add(i)
                        view.setChipStyle(ChipView.Companion.ChipStyle.SELECTED)
                    } else if (currentByDay.contains("WE") && i == 3) {
                        selectedWeekDay.add(i)
                        view.setChipStyle(ChipView.Companion.ChipStyle.SELECTED)
                    } else if (currentByDay.contains("TH") && i == 4) {
                        selectedWeekDay.add(i)
                        view.setChipStyle(ChipView.Companion.ChipStyle.SELECTED)
                    } else if (currentByDay.contains("FR") && i == 5) {
                        selectedWeekDay.add(i)
                        view.setChipStyle(ChipView.Companion.ChipStyle.SELECTED)
                    } else if (currentByDay.contains("SA") && i == 6) {
                        selectedWeekDay.add(i)
                        view.setChipStyle(ChipView.Companion.ChipStyle.SELECTED)
                    }
                }
            } else {
                if (i == startTimeDayOfWeek) {
                    selectedWeekDay.add(i)
                    view.setChipStyle(ChipView.Companion.ChipStyle.SELECTED)
                }
            }
            view.setOnChipListener(object : ChipView.ChipActionListener {
                override fun onChipClicked(title: String, type: ChipView.ChipType) {
                    //if current chip was selected then remove it else select
                    if (view.chipStyle == ChipView.Companion.ChipStyle.SELECTED) {
                        // The last remaining day cannot be removed. The toast is shown and the
                        // selection stays as it was, though validate still fires.
                        if (selectedWeekDay.size == 1) {
                            Toast.makeText(
                                applicationContext,
                                "You must select at least one day of the week.",
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            // Removes the value i, not the element at position i.
                            selectedWeekDay.remove(i)
                            view.setChipStyle(ChipView.Companion.ChipStyle.DESELECTED)
                        }
                    } else {
                        selectedWeekDay.add(i)
                        view.setChipStyle(ChipView.Companion.ChipStyle.SELECTED)
                    }
                    validate()
                }

                override fun onChipAddClicked(title: String) {}
                override fun onChipDeleteClicked(title: String) {}
            })
            flexboxLayout.addView(view)
        }
    }

    /**
     * Works out the booking's start day of month, weekday and week of month in the venue time
     * zone. It then labels the month rows and wires their clicks. Each row resets all month state
     * before setting its own fields, so only one month option feeds the rule at a time. Nothing is
     * selected here; a row must be clicked.
     */
    private fun setupRepeatMonthLayout(bookingSpec: prilatia.net.optixapp.bookings.BookingPlanner.BookingSpec) {
        resetSettings()
        //display only month layout
        repeatWeekSelectionLayout.visibility = View.GONE
        repeatMonthSelectionLayout.visibility = View.VISIBLE

        val locationId = bookingSpec.selectedResource?.locationId ?: -1
        val venueLocationTimezone = if (locationId > -1) {
            val venueLocation = VenueLocation.getVenueLocation(locationId)
            AppUtil.getVenueLocationTimezone(this, venueLocation)
        } else {
            AppUtil.getSelectedVenueLocationTimezone(this)
        }

        val calendar = AppUtil.getCalendarInstance(venueLocationTimezone)
        // The Long literal makes the product a Long before it is stored as milliseconds.
        calendar.timeInMillis = bookingSpec.startTimeInSeconds * 1000L

        val startTimeDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
        // Calendar numbers weekdays from 1 for Sunday, so the listeners subtract 1 to match
        // selectedWeekDay.
        val startTimeDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
        // For example, the 15th gives ceil(15 / 7.0) = ceil(2.14) = 3, the third week. The 29th
        // gives 5.
        val startTimeWeekOfMonth : Int = ceil(startTimeDayOfMonth / 7.0).toInt()

        val layoutRepeatSelection: ViewGroup = findViewById(R.id.recurrence_day_based_month_selection)
        val layoutRepeatSelectionOption: TextView = layoutRepeatSelection.findTextView(R.id.titleTextView)
        layoutRepeatSelection.findViewById<View>(R.id.extra_icon).background = ContextCompat.getDrawable(this, R.drawable.ic_check_black_24dp)
        layoutRepeatSelectionOption.text = "On the " + AppUtil.ordinal(startTimeDayOfMonth) + " day each month"

        val layoutRepeatSelectionWeek: ViewGroup = findViewById(R.id.recurrence_week_based_month_selection)
        val layoutRepeatSelectionOptionWeek: TextView = layoutRepeatSelectionWeek.findTextView(R.id.titleTextView)
        layoutRepeatSelectionWeek.findViewById<View>(R.id.extra_icon).background = ContextCompat.getDrawable(this, R.drawable.ic_check_black_24dp)
        layoutRepeatSelectionOptionWeek.text =
            "On every " + AppUtil.ordinalString(startTimeWeekOfMonth) + " " + AppUtil.dayOfWeekString(
                this,
                startTimeDayOfWeek
            )

        layoutRepeatSelection.setOnClickListener {
            resetSettings()
            // selectedWeekDay stays empty after the reset, so only a month day is sent. For
            // example, the 15th becomes byMonthDay [15].
            dayOfMonth = startTimeDayOfMonth
            layoutRepeatSelection.findViewById<View>(R.id.extra_icon).visibility = View.VISIBLE
            layoutRepeatSelectionWeek.findViewById<View>(R.id.extra_icon).visibility = View.GONE
            findViewById<View>(R.id.recurrence_last_week_month_selection).findViewById<View>(R.id.extra_icon).visibility = View.GONE
            validate()
        }
        layoutRepeatSelectionWeek.setOnClickListener {
            resetSettings()
            // For example, Tuesday the 15th stores 2 and week 3, which validateBooking turns into
            // "3TU".
            selectedWeekDay.add(startTimeDayOfWeek - 1)
            weekOfMonth = startTimeWeekOfMonth
            layoutRepeatSelection.findViewById<View>(R.id.extra_icon).visibility = View.GONE
            layoutRepeatSelectionWeek.findViewById<View>(R.id.extra_icon).visibility = View.VISIBLE
            findViewById<View>(R.id.recurrence_last_week_month_selection).findViewById<View>(R.id.extra_icon).visibility = View.GONE
            validate()
        }

        val line = layoutRepeatSelectionWeek.findViewById<View>(R.id.sectionBottomBorder)
        line.visibility = View.GONE
        // The "last" option is only shown when the same weekday does not occur again later in
        // the month.
        if (startTimeDayOfMonth + 7 > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            //its last week of month
            val layoutLastWeekSelection : ViewGroup = findViewById(R.id.recurrence_last_week_month_selection)
            layoutLastWeekSelection.visibility = View.VISIBLE
            layoutLastWeekSelection.findViewById<View>(R.id.extra_icon).background = ContextCompat.getDrawable(this, R.drawable.ic_check_black_24dp)
            layoutLastWeekSelection.setOnClickListener {
                resetSettings()
                selectedWeekDay.clear()
                selectedWeekDay.add(startTimeDayOfWeek - 1)
                // -1 becomes the byDay prefix, e.g. "-1FR" for Friday.
                weekOfMonth = -1
                layoutRepeatSelection.findViewById<View>(R.id.extra_icon).visibility = View.GONE
                layoutRepeatSelectionWeek.findViewById<View>(R.id.extra_icon).visibility = View.GONE
                layoutLastWeekSelection.findViewById<View>(R.id.extra_icon).visibility = View.VISIBLE
                validate()
            }
            val layoutLastWeekSelectionOption: TextView = layoutLastWeekSelection.findTextView(R.id.titleTextView)
            layoutLastWeekSelectionOption.text = "On the last " + AppUtil.dayOfWeekString(this, startTimeDayOfWeek)
            layoutRepeatSelectionWeek.findViewById<View>(R.id.sectionBottomBorder).visibility = View.GONE
            line.visibility = View.VISIBLE
        }
    }

    /**
     * Shows how the series ends. A non-null recurrence overwrites occurrences and until, with
     * missing values becoming -1. Null keeps the current fields, which is how onActivityResult
     * refreshes the row after the end screen returns.
     */
    private fun setupEndLayout(recurrence: BookingRecurrence?) {
        val layoutRepeatEnd : ViewGroup = findViewById(R.id.recurrence_selection_end)
        val layoutRepeatSelectionOption: TextView = layoutRepeatEnd.findTextView(R.id.titleTextView)
        if (recurrence != null) {
            occurrences = recurrence.count ?: -1
            until = recurrence.until ?: -1
        }
        if (occurrences > 0) {
            layoutRepeatSelectionOption.text = "Ends after $occurrences occurrences"
        } else if (until > 0) {
            layoutRepeatSelectionOption.text = "Ends on " + AppUtil.dateStringLongMMMD_YYYY(this, until)
        } else {
            layoutRepeatSelectionOption.text = "Does not end"
        }
        layoutRepeatEnd.setOnClickListener {
            // Request code 21 is the one onActivityResult reads for the end values.
            RecurrenceEndActivity.start(this,
                21,
                bookingSpecId)
        }

        layoutRepeatEnd.findImageView(R.id.extra_icon).visibility = View.VISIBLE
        layoutRepeatEnd.findViewById<View>(R.id.sectionBottomBorder).visibility = View.GONE
    }

    /**
     * Puts the conflict row into one of three states: loading with a spinner, a count of conflicts
     * that opens the list, or "No conflicts", which opens an empty list. An empty list takes the
     * "No conflicts" branch.
     */
    private fun setupConflictLayout(recurrence_error: List<RecurrenceConflictItem>?, loading: Boolean) {
        val layoutRepeatEnd : ViewGroup = findViewById(R.id.recurrence_selection_conflict)
        val layoutRepeatSelectionOption: TextView = layoutRepeatEnd.findTextView(R.id.titleTextView)
        val extraIcon : ImageView = layoutRepeatEnd.findViewById(R.id.extra_icon)
        val unreadCountTextView : TextView = layoutRepeatEnd.findViewById(R.id.unreadCountTextView)
        val progressCircleView : ProgressBar = layoutRepeatEnd.findViewById(R.id.progressCircleView)
        val line = layoutRepeatEnd.findViewById<View>(R.id.sectionBottomBorder)
        line.visibility = View.GONE
        if (loading) {
            layoutRepeatSelectionOption.text = "Loading..."
            progressCircleView.visibility = View.VISIBLE
            extraIcon.visibility = View.GONE
            unreadCountTextView.visibility = View.GONE
        } else if (recurrence_error != null && recurrence_error.size > 0) {
            layoutRepeatSelectionOption.text = "See conflicts"
            progressCircleView.visibility = View.GONE
            extraIcon.visibility = View.VISIBLE
            unreadCountTextView.visibility = View.VISIBLE
            // The badge is capped. For example, 73 conflicts show "50+", while 12 show "12".
            if (recurrence_error.size > 50) {
                unreadCountTextView.text = "50+"
            } else {
                unreadCountTextView.text = recurrence_error.size.toString()
            }
            layoutRepeatEnd.setOnClickListener {
                val fragment = RecurrenceConflictBottomFragment.newInstance(recurrence_error)
                fragment.show(supportFragmentManager, "dialog_fragment")
            }
        } else {
            layoutRepeatSelectionOption.text = "No conflicts"
            progressCircleView.visibility = View.GONE
            extraIcon.visibility = View.GONE
            unreadCountTextView.visibility = View.GONE
            layoutRepeatEnd.setOnClickListener {
                val errItems = ArrayList<RecurrenceConflictItem>()
                val fragment = RecurrenceConflictBottomFragment.newInstance(errItems)
                fragment.show(supportFragmentManager, "dialog_fragment")
            }
        }
    }

    /**
     * Clears every weekday and month selection. Each unit switch and row click calls it first, so
     * state from one mode never mixes with another.
     */
    private fun resetSettings() {
        selectedWeekDay.clear()
        dayOfMonth = 0
        weekOfMonth = 0
    }

    /**
     * The layout is only built once this load emits a spec.
     */
    private fun getBookingSpec() {
        disposable.addAll(
            bookingsRepository.getPlannedBooking(bookingSpecId)
                .observeOnMain()
                .subscribe({ bookingSpec ->
                    setupLayout(bookingSpec)
                }, {

                })
        )
    }

    /**
     * Every UI change calls this. The actual check runs in validateBooking after the debounce.
     */
    fun validate() {
        bus.onNext("")
    }

    private fun initiateBus() {
        // debounce only lets an item through after 500 ms with no newer one. For example, three
        // chip taps 200 ms apart lead to one validation about 500 ms after the last tap. debounce
        // emits on RxJava's computation scheduler, so results are moved to the main thread before
        // they touch views.
        val busFlowable: Flowable<String> = bus.toFlowable(BackpressureStrategy.BUFFER)
            .debounce(500, TimeUnit.MILLISECONDS)

        busDisposable.add(
            busFlowable
                .observeOnMain()
                .subscribe({
                    validateBooking()
                }, { throwable ->
                    Toast.makeText(this, "validation error: " + throwable.message, Toast.LENGTH_LONG).show()
                })
        )
    }

    /**
     * Fetches the spec again and builds the rule from the current fields. If the rule equals the
     * given one, it reuses the given errors. Otherwise it records the rule as unvalidated and asks
     * the repository to check it. The result updates the conflict row and the activity result.
     */
    private fun validateBooking() {
        RxUtils.clear(disposable)
        val flowable = bookingsRepository.getPlannedBooking(bookingSpecId)
            .flatMap { bookingSpec ->
                //freq
                val selectedFreq : RecurrenceFrequency =
                    if (secondPickerValue == 0) {
                        RecurrenceFrequency.DAILY
                    } else if (secondPickerValue == 1) {
                        RecurrenceFrequency.WEEKLY
                    } else if (secondPickerValue == 2) {
                        RecurrenceFrequency.MONTHLY
                    } else if (secondPickerValue == 3) {
                        RecurrenceFrequency.YEARLY
                    } else {
                        RecurrenceFrequency.NEVER
                    }
                //interval
                val selectedInterval = firstPickerValue

                //byDay
                val selected_byDay = arrayListOf<String>()
                // Week mode stores no week prefix, so Monday and Wednesday give ["MO", "WE"].
                for (item in selectedWeekDay) {
                    when (item) {
                        0 -> selected_byDay.add("SU")
                        1 -> selected_byDay.add("MO")
                        2 -> selected_byDay.add("TU")
                        3 -> selected_byDay.add("WE")
                        4 -> selected_byDay.add("TH")
                        5 -> selected_byDay.add("FR")
                        6 -> selected_byDay.add("SA")
                    }
                }

                // The month week-based and last-week rows replace the plain codes with prefixed
                // ones. For example, weekOfMonth -1 with Saturday gives ["-1SA"].
                if (weekOfMonth == -1 || weekOfMonth > 0) {
                    selected_byDay.clear()
                    for (item in selectedWeekDay) {
                        when (item) {
                            0 -> selected_byDay.add("" + weekOfMonth + "SU")
                            1 -> selected_byDay.add("" + weekOfMonth + "MO")
                            2 -> selected_byDay.add("" + weekOfMonth + "TU")
                            3 -> selected_byDay.add("" + weekOfMonth + "WE")
                            4 -> selected_byDay.add("" + weekOfMonth + "TH")
                            5 -> selected_byDay.add("" + weekOfMonth + "FR")
                            6 -> selected_byDay.add("" + weekOfMonth + "SA")
                        }
                    }
                }

                //bymonthday
                val selected_bymonthday = arrayListOf<Int>()
                if (dayOfMonth != 0) {
                    selected_bymonthday.add(dayOfMonth)
                }

                // Negative end values and empty lists are sent as null, not as -1 or [].
                val newRecurrence = BookingRecurrence(
                    "",
                    selectedFreq,
                    selectedInterval,
                    if (occurrences < 0) null else occurrences,
                    if (until < 0) null else until,
                    if (selected_bymonthday.size == 0) null else selected_bymonthday,
                    if (selected_byDay.size == 0) null else selected_byDay,
                    ""
                )

                //amplitude
                val eventsProperties: MutableMap<String, String> = HashMap()
                // Raw field values are logged, including -1 for an unset end.
                eventsProperties["frequency"] = selectedFreq.toString()
                eventsProperties["interval"] = selectedInterval.toString()
                eventsProperties["occurrences"] = occurrences.toString()
                eventsProperties["until"] = until.toString()
                eventsProperties["dayOfMonthArrayList"] = selected_bymonthday.toString()
                eventsProperties["byDay"] = selected_byDay.toString()
                AmplitudeAnalytics.trackEvent(this, "Recurrence Custom Selected Options", eventsProperties)

                val flowable : Flowable<BookingCosts>
                // An unchanged rule needs no request. The given error list is shown and emitted as
                // if validation had returned.
                if (newRecurrence.sameRecurrence(givenRecurrence)) {
                    setupConflictLayout(givenRecurrenceError, false)
                    flowable = Flowable.just(BookingCosts(
                        emptyList(),
                        costPlannerOptimized = null,
                        warnings = emptyList(),
                        recurrence = givenRecurrence,
                        recurrenceError = givenRecurrenceError
                    ))
                } else {
                    // A result marked "validated" false is set before the request. If the user
                    // leaves before it answers, the caller still gets the edited rule.
                    setupConflictLayout(null, true)
                    val intent = Intent()
                    intent.putExtra("recurrence", newRecurrence)
                    intent.putExtra("validated", false)
                    setResult(Activity.RESULT_OK, intent)
                    flowable = validateBookingFlowable(bookingSpec, newRecurrence)
                }
                flowable
            }
        disposable.add(
            flowable
                .observeOnMain()
                .subscribe({ bookingsCost ->
                    if (bookingsCost.recurrence != null && !bookingsCost.recurrence.sameRecurrence(givenRecurrence)) {
                        setupConflictLayout(bookingsCost?.recurrenceError, false)
                        val intent = Intent()
                        if (bookingsCost.recurrenceError == null) {
                            intent.putParcelableArrayListExtra("errors", ArrayList<RecurrenceConflictItem>())
                        } else {
                            intent.putParcelableArrayListExtra("errors", ArrayList(bookingsCost.recurrenceError))
                        }
                        intent.putExtra("recurrence", bookingsCost.recurrence)
                        intent.putExtra("validated", true)
                        setResult(Activity.RESULT_OK, intent)
                    }
                    // Cleared after the first answer, so later changes are compared against null.
                    givenRecurrence = null
                    givenRecurrenceError = null
                }, { throwable ->
                    setupConflictLayout(null, false)
                    Toast.makeText(this, "validation error: " + throwable.message, Toast.LENGTH_LONG).show()
                })
        )
    }

    /**
     * A spec with a positive bookingId is checked as an edit of that booking. Otherwise it is
     * checked as a new booking from its workspace ids, the payment plan's account and its
     * allowance. Both kinds apply the rule to multiple bookings and do not ask for the best plan.
     */
    private fun validateBookingFlowable(
        spec: BookingPlanner.BookingSpec,
        bookingRecurrence: BookingRecurrence?
    ): Flowable<BookingCosts> {
        return if (spec.bookingId != null && spec.bookingId > 0) {
            bookingsRepository.validateBooking(
                organizationId = spec.organizationId,
                startInSeconds = spec.startTimeInSeconds,
                bookingId = spec.bookingId,
                durationInSecond = spec.durationInSeconds,
                bookingRecurrence = bookingRecurrence,
                changeMultipleBooking = true,
                useBestPlan = false
            )
        } else {
            bookingsRepository.validateBooking(
                organizationId = spec.organizationId,
                workspacesIds = spec.costs?.workspaceIds,
                accountId = spec.paymentMethod?.plan?.accountId,
                startInSeconds = spec.startTimeInSeconds,
                durationInSecond = spec.durationInSeconds,
                allowanceId = spec.paymentMethod?.plan?.allowanceId,
                bookingRecurrence = bookingRecurrence,
                changeMultipleBooking = true,
                useBestPlan = false
            )
        }
    }

    /**
     * Request code 21 is the end screen started from setupEndLayout. A missing extra becomes -1,
     * meaning unset. A cancelled result changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            21 -> {
                if (resultCode == Activity.RESULT_OK) {
                    until = data?.getIntExtra("until", -1) ?: -1
                    occurrences = data?.getIntExtra("occurrences", -1) ?: -1

                    // Null keeps the fields just read instead of overwriting them from a
                    // recurrence.
                    setupEndLayout(null)
                    validate()
                }
            }
        }
    }

    companion object {
        const val RECURRENCE_CUSTOM_REQUEST_CODE = 22

        @JvmStatic
        fun start(activity: Activity, requestCode: Int, bookingSpecId: Int, bookingRecurrence: BookingRecurrence?, errors: List<RecurrenceConflictItem>?) {
            val intent = Intent(activity, RecurrenceCustomActivity::class.java).apply {
                putExtra("booking_spec_id", bookingSpecId)
                if (errors != null) {
                    putParcelableArrayListExtra("errors", ArrayList(errors))
                }
                if (bookingRecurrence != null) {
                    putExtra("recurrence", bookingRecurrence)
                }
            }
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
