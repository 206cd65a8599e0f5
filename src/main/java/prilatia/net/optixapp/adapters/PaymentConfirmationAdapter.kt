/*
 * Builds a flat list of typed rows for a payment confirmation screen and shows them in a
 * RecyclerView. The init block turns the optional plan or pass and each invoice into rows: a
 * due-date header, one row per line item, and a totals row. getItemViewType reads each row's enum
 * int. onCreateViewHolder inflates the layout for that int, and onBindViewHolder casts both the
 * holder and the row to the matching classes before filling them. The list is built once and never
 * changed afterwards, so the item count and positions stay fixed.
 */
package prilatia.net.optixapp.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TableRow
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import prilatia.net.optixapp.R
import prilatia.net.optixapp.UserSignupDraftQuery
import prilatia.net.optixapp.activities.plans.PlanDetailV2Activity
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.dataModels.MemberPlanV2
import prilatia.net.optixapp.fragment.TaxSummaryItemFragment
import prilatia.net.optixapp.products.model.ProductItem
import prilatia.net.optixapp.products.ui.ProductBuyActivity
import prilatia.net.optixapp.type.TaxMode
import prilatia.net.optixapp.utilities.AppUtil

class PaymentConfirmationAdapter(val activity:Activity, val plan: MemberPlanV2?, val allowance: ProductItem?, val invoices: List<UserSignupDraftQuery.Invoice>, val onboarding:Boolean): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(activity)
    /**
     * Ordered rows for the list. Each entry's type must match its class, because onBindViewHolder
     * casts the row based on that type.
     */
    private val invoicesAdapter = ArrayList<Item>()

        /**
         * Example: onboarding with a plan and one invoice of two items gives five rows: PlanItem,
         * SectionItem, InvoiceItem, InvoiceItem, TotalItem. When not onboarding, no plan or pass
         * rows are added.
         */
        init {
            if (onboarding){
                if (plan != null) {
                    invoicesAdapter.add(PlanItem(plan.name))
                }
                if(allowance != null){
                    // If both plan and allowance are set, two PlanItem rows are added, and both
                    // get the "Selected plan" title because binding checks plan first.
                    invoicesAdapter.add(PlanItem(allowance.name)) }
            }
            for(invoice in invoices) {
                // The header reads "Due today" when the due timestamp falls on today; otherwise it
                // shows "Due " plus the formatted date.
                val dateStr = if (AppUtil.isToday(activity,invoice.invoice_due_timestamp())) "Due today" else "Due " + AppUtil.dateStringDDDDMMMMDD(activity,invoice.invoice_due_timestamp())
                invoicesAdapter.add(SectionItem(dateStr))
                val items = invoice.items()
                for(item in items) {
                    val titleStr = item.name()
                    val subtitleStr = item.description()
                    val priceFlt = item.price().toFloat()
                    invoicesAdapter.add(InvoiceItem(titleStr,subtitleStr,priceFlt))
                }
                // A null tax_summary leaves this list empty, which later hides the subtotal and
                // tax rows in the totals view.
                val taxSummaryList = ArrayList<TaxSummaryItemFragment>()
                val taxSummaryItems = invoice.tax_summary()
                if (taxSummaryItems != null) {
                    for (taxSummary in taxSummaryItems) {
                        val taxSummaryItem = taxSummary.fragments().taxSummaryItemFragment()
                        taxSummaryList.add(taxSummaryItem)
                    }
                }
                val subtotalFlt = invoice.subtotal().toFloat()
                val totalFlt = invoice.total().toFloat()
                invoicesAdapter.add(TotalItem(subtotalFlt,taxSummaryList,totalFlt))
            }
        }


    override fun getItemViewType(position: Int): Int {
        // Returns the enum's int, which onCreateViewHolder compares against the same ints.
        return invoicesAdapter[position].type.type
    }

    override fun getItemCount(): Int {
        return invoicesAdapter.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return when(viewType){
            PaymentInvoiceAdapterItemType.SECTION.type-> {
                val view = inflater.inflate(R.layout.list_section_w_bold_title_line, parent, false)
                SectionViewHolder(view) }
            PaymentInvoiceAdapterItemType.CELL_INVOICE.type-> {
                val view = inflater.inflate(R.layout.list_item_w_title_subtitle_amount, parent, false)
                 InvoiceViewHolder(view) }
            PaymentInvoiceAdapterItemType.CELL_PLAN.type-> {
                val view = inflater.inflate(R.layout.list_item_plan_detail, parent, false)
                PlanViewHolder(view) }
            else->{
                val view = inflater.inflate(R.layout.invoice_footer_layout_v2, parent, false)
                TotalViewHolder(view) }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Uses the venue's currency symbol, or a literal dollar sign when the venue or its symbol
        // is null.
        val perClassAsStr = APIVenueService.venue?.currencySymbol ?: "\$"

        when(invoicesAdapter[position].type){

            PaymentInvoiceAdapterItemType.SECTION->{
                holder as SectionViewHolder
                val item = invoicesAdapter[position] as SectionItem
                holder.titleTextView.text = item.title
                holder.itemView.isClickable = false

            }

            PaymentInvoiceAdapterItemType.CELL_INVOICE->{
                holder as InvoiceViewHolder
                val item = invoicesAdapter[position] as InvoiceItem
                holder.titleTextView.text = item.name
                // Visibility is set in both branches because holders are reused, so a hidden
                // subtitle from an earlier row would otherwise stay hidden.
                if (item.description.isEmpty()){
                    holder.subtitleTextView.visibility = View.GONE
                }
                else {
                    holder.subtitleTextView.visibility = View.VISIBLE
                    holder.subtitleTextView.text = item.description
                }
                holder.amountTextView.text = AppUtil.formatCurrencyTwoDecimal(perClassAsStr, item.price)
                holder.sectionBottomBorder.visibility = View.VISIBLE
            }
            PaymentInvoiceAdapterItemType.CELL_TOTAL->{
                holder as TotalViewHolder
                val item = invoicesAdapter[position] as TotalItem
                holder.subtotalTextView.text = AppUtil.formatCurrencyTwoDecimal(perClassAsStr, item.subtotal2)
                // The subtotal and tax rows appear only when at least one tax summary exists;
                // otherwise the footer shows just the total.
                holder.subtotalRow.visibility = if (item.taxSummary.isEmpty()) View.GONE else View.VISIBLE
                holder.taxRow.visibility = if (item.taxSummary.isNotEmpty()) View.VISIBLE else View.GONE
                var taxValueForText = 0.0
                // With exactly one summary, the title names the rate and the taxed amount, using
                // "Includes tax" for INCLUSIVE mode and "Tax" otherwise. A null rate or amount
                // becomes 0, and "%%" prints a literal percent sign.
                if (item.taxSummary.size == 1){
                    val taxSummary = item.taxSummary[0]
                    val taxRateAsStr = AppUtil.removeAllTrailingZeros((taxSummary.tax_rate() ?: 0).toString())
                    val totalAmountAsStr = AppUtil.formatCurrency(perClassAsStr, (taxSummary.total_amount() ?: 0).toFloat())
                    if (taxSummary.tax_mode() == TaxMode.INCLUSIVE)
                        holder.taxTitleTextView.text = String.format("Includes tax (%s%% on %s)", taxRateAsStr, totalAmountAsStr)
                    else
                        holder.taxTitleTextView.text = String.format("Tax (%s%% on %s)", taxRateAsStr, totalAmountAsStr)

                    taxValueForText = taxSummary.total_tax()?:0.0
                }

                else {

                    holder.taxTitleTextView.text = "Tax"

                    for (taxSummary in item.taxSummary){
                        taxValueForText += taxSummary.total_tax()?:0.0
                    }

                }

                holder.taxTextView.text = AppUtil.formatCurrencyTwoDecimal(perClassAsStr, taxValueForText.toFloat())

                holder.totalTextView.text = AppUtil.formatCurrencyTwoDecimal(perClassAsStr, item.total2)
            }

            PaymentInvoiceAdapterItemType.CELL_PLAN->{
                holder as PlanViewHolder
                val item = invoicesAdapter[position] as PlanItem

                // The plan is checked before the allowance, so a plan always wins the "Selected
                // plan" label.
                if(plan!=null)
                    holder.titleTextView.text = "Selected plan"
                else if (allowance!=null)
                    holder.titleTextView.text = "Selected pass"
                holder.subTitleTextView.text = item.title

                // The listener is replaced on every bind. It opens plan details for a result with
                // request code 5761, or the product buy screen for a pass.
                holder.detailTextView.setOnClickListener {
                    if(plan!=null) {
                        val intent = PlanDetailV2Activity.getStartingIntent(activity.baseContext, plan, false, false, "")
                        activity.startActivityForResult(intent, 5761)
                    }
                    else if (allowance!=null){
                        activity.startActivity(ProductBuyActivity.getStartingIntent(activity, allowance, "", null, false, true))
                    }
                }
            }
        }

    }


    //ViewHolders

    private class InvoiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each holder looks up its views once when created, so binding does not search the view
         * tree again.
         */
        val titleTextView: TextView = itemView.findViewById<View>(R.id.titleTextView) as TextView
        val subtitleTextView: TextView = itemView.findViewById<View>(R.id.subtitleTextView) as TextView
        val amountTextView: TextView = itemView.findViewById<View>(R.id.amountTextView) as TextView
        val sectionBottomBorder: View = itemView.findViewById<View>(R.id.sectionBottomBorder) as View
    }

    private class TotalViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val subtotalTextView: TextView = itemView.findViewById<View>(R.id.subtotalTextView) as TextView
        val subtotalRow:TableRow = itemView.findViewById(R.id.subtotalRow)
        val taxTitleTextView: TextView = itemView.findViewById(R.id.taxTitleTextView)
        val taxRow:TableRow = itemView.findViewById(R.id.taxRow)
        val taxTextView: TextView = itemView.findViewById<View>(R.id.taxTextView) as TextView
        val totalTextView: TextView = itemView.findViewById<View>(R.id.totalTextView) as TextView
    }


    private class PlanViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById<View>(R.id.titleTextView) as TextView
        val subTitleTextView: TextView = itemView.findViewById<View>(R.id.subTitleTextView) as TextView
        val detailTextView: TextView = itemView.findViewById<View>(R.id.detailTextView) as TextView
    }

    private class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById<View>(R.id.titleTextView) as TextView
    }

    //Item

    open class Item(val type:PaymentInvoiceAdapterItemType){}


    /**
     * Each row class fixes its type through the Item constructor, which keeps getItemViewType and
     * the casts in onBindViewHolder in agreement.
     */
    class SectionItem(val title:String):Item(PaymentInvoiceAdapterItemType.SECTION){
    }

   class InvoiceItem(val name:String,val description:String, val price:Float):Item(PaymentInvoiceAdapterItemType.CELL_INVOICE){}

    /**
     * The subtotal and total are invoice values converted to Float; taxSummary may be empty.
     */
    class TotalItem(val subtotal2:Float,val taxSummary:List<TaxSummaryItemFragment>,val total2:Float):Item(PaymentInvoiceAdapterItemType.CELL_TOTAL){
    }

    class PlanItem(val title: String): Item(PaymentInvoiceAdapterItemType.CELL_PLAN){
    }

    /**
     * The ints serve as RecyclerView view type ids and must stay distinct, since
     * onCreateViewHolder picks the layout by them.
     */
    enum class PaymentInvoiceAdapterItemType(val type:Int){
        SECTION(1),CELL_INVOICE(2),CELL_TOTAL(3),CELL_PLAN(4)
    }

}
