/*
 * Builds a BookingFilterViewModel from the intent extras and the app component's repositories,
 * attaches itself as its view, fills the name and favourite controls from the booking spec, then
 * asks for the filter settings. The settings come back through showFilterSettings, which fills the
 * capacity spinner and one checkbox per amenity. Every control change runs filter(false), which
 * gathers the current values into loadWorkspacesAvailability. The counts come back through
 * filterResult. The done button runs filter(true), and doneButtonPressed posts the filter and
 * closes the screen.
 */
package prilatia.net.optixapp.bookings.filter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.bookings.model.FilterSettings
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.utilities.rx.RxBus

/**
 * Narrows the resource listing: least capacity, amenities, name and favourites only. Each change
 * counts what is free; done sends the filter to the listing's tabs.
 */
class BookingFilterActivity : GenericActivity(), BookingFilterLifecycle.View {

    private lateinit var viewModel: BookingFilterLifecycle.ViewModel
    private lateinit var capacitySpinner: Spinner
    private lateinit var amenitiesLayout: LinearLayout
    private lateinit var searchTitleEditText: EditText
    private lateinit var onlyFavoriteCheckBox: CheckBox
    private lateinit var resultTextView: TextView
    /**
     * Starts as [1] so filter() can run before any settings arrive. With no adapter the spinner's
     * position is -1, coerced to 0, which gives capacity 1.
     */
    private var capacities = listOf(1)
    /**
     * Amenity id paired with its checkbox. Rebuilt on each showFilterSettings and read by filter()
     * for the checked ids.
     */
    private val amenities = ArrayList<Pair<Int, CheckBox>>()

    companion object {
        // Only the spec id travels in the intent; the view model gets it through intent.extras.
        @JvmStatic
        fun getStartingIntent(context: Context, bookingSpecId: Int): Intent =
                Intent(context, BookingFilterActivity::class.java).putExtra("booking_spec_id", bookingSpecId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requireVenueInfo = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_filter)
        setupDefaultToolbar(R.string.booking_filter_title)
        capacitySpinner = findViewById(R.id.capacitySpinner)
        amenitiesLayout = findViewById(R.id.amenitiesLayout)
        searchTitleEditText = findViewById(R.id.searchTitleEditText)
        onlyFavoriteCheckBox = findViewById(R.id.onlyFavoriteCheckBox)
        resultTextView = findViewById(R.id.resultTextView)
        val component = appComponent
        viewModel = BookingFilterViewModel(intent.extras, application as PrilatiaApplication, component.venueRepository(),
                component.userRepository(), component.bookingsRepository())
        // Attached before any other view model call; detached again in onDestroy.
        viewModel.onViewAttached(this)

        val spec = viewModel.getBookingSpec()
        searchTitleEditText.setText(spec.searchTitle)
        // onlyFavorite is a nullable Boolean, so null leaves the box unchecked.
        onlyFavoriteCheckBox.isChecked = spec.onlyFavorite == true
        // The listeners are added after the prefill, so setting the saved text and checkbox does
        // not start a count.
        searchTitleEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = filter(false)
        })
        onlyFavoriteCheckBox.setOnCheckedChangeListener { _, _ -> filter(false) }
        findViewById<View>(R.id.doneButton).setOnClickListener { filter(true) }
        // Called last, once the listeners exist, so the controls built from the answer can trigger
        // counts.
        viewModel.getFilterSettings()
    }

    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    /**
     * Capacity comes from capacities at the spinner position, with -1 coerced to 0; for [1, 4, 8]
     * and position 2 it is 8. Types and prices are not editable here and are passed on from the
     * spec, with an empty list and 0 when unset.
     */
    private fun filter(done: Boolean) {
        val spec = viewModel.getBookingSpec()
        viewModel.loadWorkspacesAvailability(capacities[capacitySpinner.selectedItemPosition.coerceAtLeast(0)], spec.quantity ?: 1,
                ArrayList(amenities.filter { it.second.isChecked }.map { it.first }), spec.type ?: ArrayList(),
                spec.lowHourlyPrice ?: 0, spec.highHourlyPrice ?: 0, searchTitleEditText.text.toString(),
                onlyFavoriteCheckBox.isChecked, done)
    }

    override fun showFilterSettings(filterSettings: FilterSettings) {
        val spec = viewModel.getBookingSpec()
        // 1 is put first and repeats are dropped, keeping the first occurrence: settings [4, 1,
        // 10] give [1, 4, 10].
        capacities = (listOf(1) + filterSettings.capacity).distinct()
        capacitySpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, capacities)
        // indexOf gives -1 when the spec's capacity is not offered, which falls back to position
        // 0, capacity 1.
        capacitySpinner.setSelection(capacities.indexOf(spec.capacity ?: 1).coerceAtLeast(0))
        // The spinner can still report the initial selection after layout, which gives a first
        // count.
        capacitySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = filter(false)
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Both are cleared so a second settings delivery neither duplicates checkboxes nor leaves
        // pairs for views no longer shown.
        amenitiesLayout.removeAllViews()
        amenities.clear()
        filterSettings.amenities.forEach { amenity ->
            val checkBox = CheckBox(this)
            checkBox.text = amenity.amenityName
            // A null amenity list in the spec leaves every box unchecked.
            checkBox.isChecked = spec.amenities?.contains(amenity.amenityId) == true
            checkBox.setOnCheckedChangeListener { _, _ -> filter(false) }
            amenitiesLayout.addView(checkBox)
            amenities.add(Pair(amenity.amenityId, checkBox))
        }
    }

    override fun filterResult(resources: List<ResourceAvailability>) {
        // Only the number of resources is shown, not the list.
        resultTextView.text = getString(R.string.booking_filter_result, resources.size)
    }

    /** The filter goes to the listing's tabs, which load again with it. */
    override fun doneButtonPressed(done: Boolean) {
        // When getFilterInfo is null nothing is posted, but the screen still closes.
        viewModel.getFilterInfo()?.let { RxBus.instance().send(it) }
        finish()
    }
}
