/*
 * Turns a list of invoices into a flat list of month header rows and invoice rows and binds them
 * into a RecyclerView. convertInvoiceListToInvoiceItem builds invoiceItemList from invoicesList,
 * and getItemCount, getItemViewType and binding all read that derived list. So after invoicesList
 * changes, the conversion must be run again before the adapter is notified. A header is added
 * whenever the due month differs from the previous invoice's month, so invoices need to be ordered
 * by due date for each month to get exactly one header. Each row's itemType picks either a
 * TitleHolder or an InvoiceHolder.
 */
package prilatia.net.optixapp.activities.invoicing

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import java.util.Calendar
import java.util.TimeZone

import prilatia.net.optixapp.AccountInvoicesQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.fragment.UserFragment
import prilatia.net.optixapp.type.InvoiceStatus
import prilatia.net.optixapp.utilities.AppUtil

class InvoicesAdapter(val context: Context, val invoicesList: ArrayList<AccountInvoicesQuery.Data1>)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Row type values, stored in InvoiceItem.itemType and returned as view types.
     */
    private val INVOICE_SECTION = 1
    private val TITLE_SECTION = 2

    private val inflater = LayoutInflater.from(context)
    var itemClickListener: InvoiceItemClickListener? = null
    /**
     * Rows actually displayed: headers mixed with invoices, so positions here do not match indexes
     * in invoicesList.
     */
    val invoiceItemList = ArrayList<InvoiceItem>()

    // Click interface
    interface InvoiceActionListener

    interface InvoiceItemClickListener : InvoiceActionListener {
        fun onInvoiceClicked(invoice: AccountInvoicesQuery.Data1)
    }

    /**
     * Header rows carry a title and no invoice; invoice rows carry an empty title.
     */
    class InvoiceItem(val itemType: Int, val headerTitle: String, var invoice: AccountInvoicesQuery.Data1? = null)

    /**
     * Builds the rows at construction, so the adapter has content before any notify call.
     */
    init {
        convertInvoiceListToInvoiceItem()
    }

    fun convertInvoiceListToInvoiceItem() {
        val timezone = AppUtil.getDeviceTimezone()
        val calendar = AppUtil.getCalendarInstance(timezone)
        invoiceItemList.clear()
        var lastYearMonth = -1
        for (invoice in invoicesList) {
            // The due timestamp is in seconds; the 1000L factor converts it to milliseconds.
            calendar.timeInMillis = invoice.due_timestamp() * 1000L

            // Month key: March 2024 gives Calendar.MONTH 2, so 2024 * 100 + 2 = 202402. Months run
            // from 0 to 11, so every year and month pair yields a different key.
            val thisYearMonth = calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH)

            // Example: invoices due 5 Jan, 20 Jan and 1 Feb produce header, invoice, invoice,
            // header, invoice, which is five rows.
            if (lastYearMonth < 0 || lastYearMonth != thisYearMonth) {
                invoiceItemList.add(InvoiceItem(TITLE_SECTION, AppUtil.dateStringMMMMYYYY(context,
                    invoice.due_timestamp(), timezone)))
                lastYearMonth = thisYearMonth
            }
            invoiceItemList.add(InvoiceItem(INVOICE_SECTION, "", invoice))

        }
    }

    /**
     * Delegates with an empty payload list, so every bind is a full bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        onBindViewHolder(holder, position, ArrayList())
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        val item = invoiceItemList[position]

        if (holder is TitleHolder) {
            holder.titleTextView.text = item.headerTitle
        }

        if (holder is InvoiceHolder) {
            val invoice = item.invoice

            if (invoice != null) {
                // Day and month are computed in the default time zone here, while headers are
                // grouped in AppUtil.getDeviceTimezone().
                val calendar = AppUtil.getCalendarInstance(TimeZone.getDefault())

                calendar.timeInMillis = invoice.due_timestamp() * 1000L

                holder.dateMonthTextView.text = AppUtil.month3Letters(context, calendar.get(Calendar.MONTH))
                // Zero-pads the day, so 7 becomes "07".
                holder.dateDayTextView.text = String.format("%02d",  calendar.get(Calendar.DAY_OF_MONTH))

                holder.invoiceNameTextView.text = ""

                val invoiceNumber = invoice.number()

                // Pending invoices show their status name as the title instead of an invoice
                // number.
                if (invoice.status() == InvoiceStatus.PENDING) {
                    holder.invoiceNameTextView.text = invoice.status().name
                } else {
                    holder.invoiceNameTextView.text = "Invoice #$invoiceNumber"
                }

                holder.statusTextView.text = invoice.status().name
                // PAID and PROCESSING share one colour; PENDING, UPCOMING and any other status use
                // the secondary black.
                when (invoice.status()) {
                    InvoiceStatus.PAID, InvoiceStatus.PROCESSING -> holder.statusTextView.setTextColor(ContextCompat.getColor(context, R.color.invoice_paid))
                    InvoiceStatus.OVERDUE -> holder.statusTextView.setTextColor(ContextCompat.getColor(context, R.color.invoice_overdue))
                    InvoiceStatus.DUE -> holder.statusTextView.setTextColor(ContextCompat.getColor(context, R.color.invoice_due))
                    InvoiceStatus.VOID -> holder.statusTextView.setTextColor(ContextCompat.getColor(context, R.color.invoice_void))
                    InvoiceStatus.PENDING, InvoiceStatus.UPCOMING -> holder.statusTextView.setTextColor(ContextCompat.getColor(context, R.color.black_secondary))
                    else -> holder.statusTextView.setTextColor(ContextCompat.getColor(context, R.color.black_secondary))
                }

                holder.subtitleNameTextView.text = ""
                // setting subtitle
                if (invoice.team()?.team_id()?.length ?: 0 > 0) {
                    holder.subtitleNameTextView.text = invoice.team()?.name() ?: ""

                } else {

                    // A missing member id counts as 0, so no member subtitle is shown for it.
                    val idMember = invoice.member()?.fragments()?.memberFragment()?.member_id() ?: 0

                    if (idMember > 0) {
                        val activeUser = APIAuthService.getAuthenticatedUser(context)
                        val member: UserFragment? = invoice.member()?.user()?.fragments()?.userFragment()
                        // Falls back to the authenticated user's full name when the invoice's
                        // member has no user fragment or name.
                        holder.subtitleNameTextView.text = member?.fullname() ?: activeUser.fullName

                    }
                }

                val currency = APIVenueService.venue?.currencySymbol
                // A missing total is shown as zero.
                val total = invoice.total()?.toFloat() ?: 0.0f

                holder.amountTextView.text = AppUtil.formatCurrencyTwoDecimal(currency, total)

                // The listener is looked up at click time, so it can be assigned after binding.
                holder.itemView.setOnClickListener {
                    itemClickListener?.onInvoiceClicked(invoice)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return invoiceItemList.size
    }

    override fun getItemViewType(position: Int): Int {
        return invoiceItemList[position].itemType
    }

    fun getItemAt(position: Int): InvoiceItem? {
        // Returns null for any out-of-range position, including -1.
        return if (position in 0..(invoiceItemList.size - 1)) invoiceItemList[position] else null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than INVOICE_SECTION gets a header holder.
        return if (viewType == INVOICE_SECTION) {
            InvoiceHolder(inflater.inflate(R.layout.list_item_dense_w_date_title_subtitle_amount,
                parent, false))
        } else {
            TitleHolder(inflater.inflate(R.layout.list_section_dense_w_title, parent, false))
        }
    }

    // Holder class
    class TitleHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        val sectionGridline: View = itemView.findViewById(R.id.sectionTopBorder)
    }


    class InvoiceHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dateMonthTextView = itemView.findViewById<View>(R.id.dateMonthTextView) as TextView
        val dateDayTextView = itemView.findViewById<View>(R.id.dateDayTextView) as TextView
        val invoiceNameTextView = itemView.findViewById<View>(R.id.titleTextView) as TextView
        val subtitleNameTextView = itemView.findViewById<View>(R.id.subtitleTextView) as TextView
        val amountTextView = itemView.findViewById<View>(R.id.amountTextview) as TextView
        val statusTextView = itemView.findViewById<View>(R.id.statusTextView) as TextView
    }
}
