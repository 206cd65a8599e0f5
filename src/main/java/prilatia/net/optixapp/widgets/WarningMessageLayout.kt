package prilatia.net.optixapp.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import prilatia.net.optixapp.R

/** A message in place of content that can't be shown: why a list is empty or a day can't be booked. */
class WarningMessageLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    /** The kinds of message, each with its text; a detail (a time such as "2 days") goes into the text where it has a place. */
    enum class MessageType(@StringRes val message: Int) {
        MAX_ADVANCED_VENUE_OFF_DAY_LIMIT(R.string.warning_max_advanced_booking),
        MIN_ADVANCED_VENUE_OFF_DAY_LIMIT(R.string.warning_min_advanced_booking),
        VENUE_CLOSED(R.string.warning_venue_closed),
        VENUE_OFF_HOUR(R.string.warning_venue_off_hour),
        NO_ROOMS(R.string.warning_no_rooms),
        NO_TIME_SLOT(R.string.warning_no_time_slot),
        NO_MY_PASSES(R.string.warning_no_my_passes),
        NO_EXPIRED_MY_PASSES(R.string.warning_no_expired_my_passes),
        NO_UNPAID_INVOICES(R.string.warning_no_unpaid_invoices),
        NO_PAID_INVOICES(R.string.warning_no_paid_invoices)
    }

    fun setType(type: MessageType, detail: String = "") {
        text = context.getString(type.message, detail)
    }
}
