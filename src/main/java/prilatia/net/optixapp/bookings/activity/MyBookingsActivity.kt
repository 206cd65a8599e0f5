/*
 * Shows one month of the member's bookings at a time and lets the member step between months and
 * filter by resource type. The activity keeps the shown month, rebuilds it on each step and asks
 * the view model to load it. The view model answers through dataLoaded, which replaces the
 * adapter, scroll position, empty notice and filter label. The filter dialog reads the type ids,
 * names and current selection from the view model and hands the checked ones back to it.
 */
package prilatia.net.optixapp.bookings.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Date
import prilatia.net.optixapp.BookingsQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.adapters.MyBookingsAdapter
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.DateYMD

/** The member's bookings of one month, by day, with the month switcher and a filter by type. */
class MyBookingsActivity : GenericActivity(), MyBookingsLifecycle.View, MyBookingsAdapter.MyBookingsAdapterActionListener {

    private lateinit var viewModel: MyBookingsLifecycle.ViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: View
    /**
     * Starts as today in the device time zone; showMonth moves it to the first of a month, so
     * afterwards only its year and month matter.
     */
    private var month = DateYMD(AppUtil.getDeviceTimezone(), Date())

    companion object {
        @JvmStatic
        fun getStartingIntent(context: Context): Intent = Intent(context, MyBookingsActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requireVenueInfo = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_bookings)
        setupDefaultToolbar(R.string.activityMyBookings_title)
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        progressBar = findViewById(R.id.progressBar)
        findViewById<View>(R.id.my_bookings_previous).setOnClickListener { showMonth(-1) }
        findViewById<View>(R.id.my_bookings_next).setOnClickListener { showMonth(1) }
        findViewById<View>(R.id.my_bookings_filter).setOnClickListener { chooseTypes() }
        val component = appComponent
        viewModel = MyBookingsViewModel(this, null, component.bookingsRepository(), component.userRepository())
        // Attached here, before onResume makes the first loadData call.
        viewModel.onViewAttached(this)
    }

    /** Reloaded on each return, so a booking changed in its detail shows as it now is. */
    override fun onResume() {
        super.onResume()
        showMonth(0)
    }

    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    private fun showMonth(offset: Int) {
        // Counts months from year zero so an offset can cross a year: for year Y, month 1 and
        // offset -1 the index is Y*12 - 1, which divides back to year Y-1 and month 12. DateYMD's
        // month is one-based here.
        val index = month.year * 12 + month.month - 1 + offset
        month = DateYMD(index / 12, index % 12 + 1, 1)
        // The title is the month's first day at noon, built and formatted in the device time zone;
        // getTimestamp takes the month zero-based, hence the minus one.
        findViewById<TextView>(R.id.my_bookings_month).text = AppUtil.dateStringMMMMYYYY(this,
                AppUtil.getTimestamp(this, AppUtil.getDeviceTimezone(), month.year, month.month - 1, 1, 12, 0, 0), AppUtil.getDeviceTimezone())
        viewModel.loadData(month)
    }

    private fun chooseTypes() {
        val ids = viewModel.getResourceTypeIds()
        val names = viewModel.getResourceTypeNames()
        val checked = BooleanArray(ids.size) { viewModel.getSelectedResourceTypeIds().contains(ids[it]) }
        AlertDialog.Builder(this)
                .setTitle(R.string.activityMyBookings_filter)
                .setMultiChoiceItems(names.toTypedArray(), checked) { _, which, isChecked -> checked[which] = isChecked }
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    viewModel.filterBookings(ids.filterIndexed { i, _ -> checked[i] }.toMutableList(),
                            names.filterIndexed { i, _ -> checked[i] }.toMutableList())
                }
                .show()
    }

    override fun showRefreshing(refreshing: Boolean, fullScreen: Boolean) {
        progressBar.visibility = if (refreshing) View.VISIBLE else View.GONE
    }

    override fun showError(t: Throwable) {
        showErrorMessage(t, getString(R.string.activityMyBookings_error))
    }

    override fun dataLoaded(items: ArrayList<MyBookingsAdapter.Item>, scrollPosition: Int, selectedTypeNames: List<String>) {
        recyclerView.adapter = MyBookingsAdapter(this, AppUtil.getDeviceTimezone(), items, this)
        // A negative position leaves the new list at its top.
        if (scrollPosition >= 0) recyclerView.scrollToPosition(scrollPosition)
        findViewById<View>(R.id.my_bookings_empty).visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        // joinToString separates the names with a comma and a space; with nothing selected the
        // button falls back to its plain label.
        findViewById<TextView>(R.id.my_bookings_filter).text = selectedTypeNames.joinToString().ifEmpty { getString(R.string.activityMyBookings_filter) }
    }

    override fun onItemClicked(booking: BookingsQuery.Data1) {
        startActivity(BookingDetailActivity.getStartingIntent(this, BookingInfo(this, booking, APIAuthService.getUserId(this)), false))
    }
}
