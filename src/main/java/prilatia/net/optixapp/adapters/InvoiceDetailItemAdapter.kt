/*
 * Shows the item lines of an invoice in a list. The adapter asks invoice.items() afresh at each
 * call rather than keeping a copy, so count and rows follow the invoice it was given. Each row
 * shows one item's name, its description and its price, formatted to two decimals with the
 * organization's currency symbol.
 */
package prilatia.net.optixapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.fragment.InvoiceFragment
import prilatia.net.optixapp.utilities.AppUtil

/** The lines of an invoice: name, description and price in the organization's currency. */
class InvoiceDetailItemAdapter(context: Context, private val invoice: InvoiceFragment) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)

    override fun getCount(): Int = invoice.items().size

    override fun getItem(position: Int): InvoiceFragment.Item = invoice.items()[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses the recycled row when there is one, inflating a new one only when there is none.
        val view = convertView ?: inflater.inflate(R.layout.list_item_invoice_line, parent, false)
        val item = getItem(position)
        view.findViewById<TextView>(R.id.titleTextView).text = item.name()
        view.findViewById<TextView>(R.id.subtitleTextView).text = item.description()
        view.findViewById<TextView>(R.id.amountTextView).text = AppUtil.formatCurrencyTwoDecimal(
                invoice.organization().fragments().organizationFragment().currency_symbol(), item.price()?.toFloat() ?: 0f)
        return view
    }
}
