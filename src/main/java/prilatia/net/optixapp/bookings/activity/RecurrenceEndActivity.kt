/*
 * Offers three buttons, each of which ends the screen at once with a result. The occurrence count
 * and the end date come from pickers on the same screen and are read only when their button is
 * tapped.
 */
package prilatia.net.optixapp.bookings.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.DatePicker
import android.widget.NumberPicker
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.utilities.AppUtil

/**
 * When a repeating booking ends: never, after a number of occurrences, or on a day. The result
 * carries "until" (a timestamp) and "occurrences", each -1 when not chosen.
 */
class RecurrenceEndActivity : GenericActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recurrence_end)
        setupDefaultToolbar(R.string.recurrence_end_title)
        val occurrencesPicker = findViewById<NumberPicker>(R.id.occurrencesPicker)
        // With these bounds the after button returns at least one occurrence and at most 100.
        occurrencesPicker.minValue = 1
        occurrencesPicker.maxValue = 100
        val untilPicker = findViewById<DatePicker>(R.id.untilPicker)
        findViewById<android.view.View>(R.id.recurrence_end_never).setOnClickListener { finishWith(-1, -1) }
        findViewById<android.view.View>(R.id.recurrence_end_after).setOnClickListener { finishWith(-1, occurrencesPicker.value) }
        findViewById<android.view.View>(R.id.recurrence_end_on).setOnClickListener {
            // The end is the picked day's last second, 23:59:59, in the selected venue's time
            // zone; DatePicker gives the month zero-based, the same form getTimestamp takes in the
            // other screens.
            finishWith(AppUtil.getTimestamp(this, AppUtil.getSelectedVenueLocationTimezone(this),
                    untilPicker.year, untilPicker.month, untilPicker.dayOfMonth, 23, 59, 59), -1)
        }
    }

    /**
     * Always returns RESULT_OK; whichever of until and occurrences is not -1 tells the caller the
     * choice, and both at -1 means never.
     */
    private fun finishWith(until: Int, occurrences: Int) {
        setResult(Activity.RESULT_OK, Intent().putExtra("until", until).putExtra("occurrences", occurrences))
        finish()
    }

    companion object {
        @JvmStatic
        fun start(activity: Activity, requestCode: Int, bookingSpecId: Int) {
            activity.startActivityForResult(Intent(activity, RecurrenceEndActivity::class.java)
                    .putExtra("booking_spec_id", bookingSpecId), requestCode)
        }
    }
}
