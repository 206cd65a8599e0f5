/*
 * Feeds a RecyclerView with a flat list of section headers and booking rows, each booking row
 * showing its start month and day, resource name and time range. The constructor copies items into
 * filteredItems, and every adapter callback reads only that copy, so later changes to items are
 * not seen. getItemViewType returns the enum's int, onCreateViewHolder inflates a layout chosen by
 * that int, and onBindViewHolder casts the holder and item back using the same type. Taps on a
 * booking row are passed to the listener along with that booking.
 */
package prilatia.net.optixapp.adapters

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import java.util.TimeZone
import prilatia.net.optixapp.BookingsQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.AppUtil

class MyBookingsAdapter(val context: Context,
                        val timezone: TimeZone,
                        val items: ArrayList<Item>,
                        val listener: MyBookingsAdapterActionListener
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The int in type is what RecyclerView receives as the view type, and onCreateViewHolder
     * compares against it, so the two values must stay distinct.
     */
    enum class MyBookingsAdapterItemType(val type: Int) {
        SECTION(1),
        CELL_BOOKING(2)
    }

    open class Item(val type: MyBookingsAdapterItemType)

    class SectionItem(val title: String, val bold: Boolean): Item(MyBookingsAdapterItemType.SECTION)

    class BookingItem(val booking: BookingsQuery.Data1) : Item(MyBookingsAdapterItemType.CELL_BOOKING)

    private val filteredItems = ArrayList<Item>()
    /**
     * One Calendar is shared by all booking binds; each bind sets its time before reading month
     * and day, so no value carries over between rows.
     */
    private val calendar: Calendar = AppUtil.getCalendarInstance(timezone)

    private val inflater: LayoutInflater

    init {
        inflater = LayoutInflater.from(context)
        // Every item starts out in the shown list, in the same order as items.
        filteredItems.addAll(items)
    }

    override fun getItemViewType(position: Int): Int {
        return filteredItems[position].type.type
    }

    override fun getItemCount(): Int {
        return filteredItems.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == MyBookingsAdapterItemType.SECTION.type) {
            val view = inflater.inflate(R.layout.list_section_dense_w_title, parent, false)
            return SectionViewHolder(view)
        }

        // must be MyBookingsAdapterItemType.CELL_BOOKING
        val view = inflater.inflate(R.layout.list_item_dense_w_date_title_subtitle, parent, false)
        return BookingViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemViewType = filteredItems[position].type

        when (itemViewType) {
            MyBookingsAdapterItemType.SECTION -> {
                val sectionViewHolder = holder as SectionViewHolder
                val item = filteredItems[position] as SectionItem
                sectionViewHolder.sectionGridLine.visibility = View.VISIBLE
                sectionViewHolder.titleTextView.text = item.title
                // Both branches set typeface and colour, because a recycled holder keeps the style
                // of the section it showed before.
                if (item.bold) {
                    sectionViewHolder.titleTextView.setTypeface(null, Typeface.BOLD)
                    sectionViewHolder.titleTextView.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
                } else {
                    sectionViewHolder.titleTextView.setTypeface(null, Typeface.NORMAL)
                    sectionViewHolder.titleTextView.setTextColor(ContextCompat.getColor(context, R.color.black_secondary))
                }
            }

            MyBookingsAdapterItemType.CELL_BOOKING -> {
                val bookingViewHolder = holder as BookingViewHolder
                val item = filteredItems[position] as BookingItem
                // start_timestamp is in seconds and is multiplied by 1000 to get milliseconds; for
                // example, 1,700,000,000 becomes 1,700,000,000,000.
                calendar.timeInMillis = (item.booking.start_timestamp()).toLong() * 1000L
                bookingViewHolder.dateMonthTextView.text = AppUtil.month3Letters(context, calendar[Calendar.MONTH])
                // Pads the day to two digits, so 5 shows as "05".
                bookingViewHolder.dateDayTextView.text = String.format("%02d", calendar[Calendar.DAY_OF_MONTH])
                // A missing resource or name yields an empty string, so a recycled row never keeps
                // the previous booking's name.
                if (item.booking.resource() == null) bookingViewHolder.nameTextView.text = "" else bookingViewHolder.nameTextView.text = item.booking.resource()?.fragments()?.resourceFragment()?.name() ?: ""
                val startsAt = AppUtil.timeString(context, AppUtil.getDayMinutes(context, item.booking.start_timestamp(), timezone))
                val endsAt = AppUtil.timeString(context, AppUtil.getDayMinutesWithHour0As24(context, item.booking.end_timestamp(), timezone))
                // A booking with no location passes -1 as the location id.
                val venueLocationTimezone = AppUtil.getVenueLocationTimezone(context, item.booking.location()?.location_id()?.toInt() ?: -1, false)
                // Compares offsets at the booking's start instant rather than zone ids, so two
                // zones that share an offset at that moment give a single line. When the offsets
                // differ, a second line shows the same range in the venue's timezone.
                if (venueLocationTimezone.getOffset((item.booking.start_timestamp()).toLong() * 1000) == timezone.getOffset((item.booking.start_timestamp()).toLong() * 1000)) {
                    bookingViewHolder.timeTextView.text = "${startsAt} - ${endsAt}"
                } else {
                    val startsAt2 = AppUtil.timeString(context, AppUtil.getDayMinutes(context, item.booking.start_timestamp(), venueLocationTimezone))
                    val endsAt2 = AppUtil.timeStringWithTimezone(context, item.booking.end_timestamp(), venueLocationTimezone)
                    bookingViewHolder.timeTextView.text = "${startsAt} - ${endsAt}\n${startsAt2} - ${endsAt2}"
                }
                // Recurring bookings get the repeat icon on the left with 4dp of padding;
                // otherwise the icon and padding are cleared, because holders are reused.
                if (item.booking.recurrence() != null) {
                    bookingViewHolder.timeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.repeat_small, 0, 0, 0)
                    bookingViewHolder.timeTextView.compoundDrawablePadding = AppUtil.dpToPixel(4.0f)
                } else {
                    bookingViewHolder.timeTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    bookingViewHolder.timeTextView.compoundDrawablePadding = 0
                }
                // Tints whichever compound drawables are set; null slots are skipped by the safe
                // call.
                for (drawable in bookingViewHolder.timeTextView.compoundDrawables) {
                    drawable?.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.black_secondary), PorterDuff.Mode.SRC_IN)
                }
                // The click listener is replaced on every bind, so it always captures the booking
                // at this position.
                holder.itemView.setOnClickListener { listener.onItemClicked(item.booking) }
            }
        }
    }

    private class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView = itemView.findViewById<View>(R.id.titleTextView) as TextView
        val sectionGridLine = itemView.findViewById<View>(R.id.sectionTopBorder)
    }

    /**
     * Views are looked up once when the holder is created; the booking name goes into
     * titleTextView and the time range into subtitleTextView.
     */
    private class BookingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dateMonthTextView = itemView.findViewById<View>(R.id.dateMonthTextView) as TextView
        val dateDayTextView = itemView.findViewById<View>(R.id.dateDayTextView) as TextView
        val nameTextView = itemView.findViewById<View>(R.id.titleTextView) as TextView
        val timeTextView = itemView.findViewById<View>(R.id.subtitleTextView) as TextView
    }

    interface MyBookingsAdapterActionListener {
        fun onItemClicked(booking: BookingsQuery.Data1)
    }
}
