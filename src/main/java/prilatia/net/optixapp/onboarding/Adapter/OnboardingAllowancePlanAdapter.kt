/*
 * Lists a mixed sequence of cells in a RecyclerView: text titles and descriptions, one slot for a
 * chips view supplied from outside, and tappable rows for plans (MemberPlanV2) and passes
 * (ProductItem). Each cell's kind picks one of three view types. filter rebuilds the visible list
 * from the full one passed in. Taps send the row's plan or pass to the listener.
 */
package prilatia.net.optixapp.onboarding.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.dataModels.MemberPlanV2
import prilatia.net.optixapp.products.model.ProductItem
import prilatia.net.optixapp.utilities.AppUtil

/**
 * The plans and passes on sale, under their titles; the chips row holds chipsContainer, and filter()
 * keeps the plans ("Plans"), the passes ("Passes") or all of them.
 */
class OnboardingAllowancePlanAdapter(val context: Context, private val allItems: ArrayList<CellItem>,
                                     private val chipsContainer: View?, val listener: AllowancePlanAdapterActionListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface AllowancePlanAdapterActionListener {
        fun onPlanClicked(plan: MemberPlanV2)
        fun onAllowanceClicked(allowance: ProductItem)
    }

    /**
     * kind is the view type. All title and description cells share the text layout, and plan and
     * pass cells share the row layout, so onBindViewHolder tells them apart by class rather than
     * by view type.
     */
    abstract class CellItem(val kind: Int)
    class CellCollectionDescriptionItem(val text: String) : CellItem(TEXT)
    class CellCollectionTitleItem(val text: String) : CellItem(TEXT)
    class CellSectionPlanTitleItem(val text: String) : CellItem(TEXT)
    class CellSectionAllowanceTitleItem(val text: String) : CellItem(TEXT)
    class CellChipsItem : CellItem(CHIPS)
    class CellPlanItem(val plan: MemberPlanV2) : CellItem(ROW)
    class CellAllowanceItem(val allowance: ProductItem) : CellItem(ROW)

    /**
     * The visible cells. allItems stays the full list, so each filter starts again from every
     * cell; for example, going from "Plans" back to all restores the passes.
     */
    private var items: List<CellItem> = allItems
    private val inflater = LayoutInflater.from(context)

    /**
     * Worked example: with cells [chips, plan title, plan A, pass title, pass B], "Plans" keeps
     * [chips, plan title, plan A] and "Passes" keeps [chips, pass title, pass B]. Any other id
     * shows all five. Collection title and description cells are never filtered out.
     */
    fun filter(chipId: String) {
        items = allItems.filter {
            when (chipId) {
                "Plans" -> it !is CellSectionAllowanceTitleItem && it !is CellAllowanceItem
                "Passes" -> it !is CellSectionPlanTitleItem && it !is CellPlanItem
                else -> true
            }
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].kind

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        TEXT -> object : RecyclerView.ViewHolder(inflater.inflate(R.layout.include_header_title, parent, false)) {}
        // The chips view is not inflated here; an empty frame is made, and chipsContainer is moved
        // into it when bound.
        CHIPS -> object : RecyclerView.ViewHolder(FrameLayout(context)) {}
        else -> object : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_item_allowance_plan, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        // A view can have only one parent, so binding the chips cell first detaches chipsContainer
        // from wherever it sits, such as a recycled frame. With a null chipsContainer the frame
        // stays empty.
        when (val item = items[position]) {
            is CellCollectionDescriptionItem -> view.findViewById<TextView>(R.id.titleTextView).text = item.text
            is CellCollectionTitleItem -> view.findViewById<TextView>(R.id.titleTextView).text = item.text
            is CellSectionPlanTitleItem -> view.findViewById<TextView>(R.id.titleTextView).text = item.text
            is CellSectionAllowanceTitleItem -> view.findViewById<TextView>(R.id.titleTextView).text = item.text
            is CellChipsItem -> chipsContainer?.let {
                (it.parent as? ViewGroup)?.removeView(it)
                (view as FrameLayout).addView(it)
            }
            is CellPlanItem -> {
                view.findViewById<TextView>(R.id.titleTextView).text = item.plan.name
                // Plans show no subtitle. The text is cleared because the row may be recycled from
                // a pass that showed a price.
                view.findViewById<TextView>(R.id.subtitleTextView).text = ""
                // The listener is set on every bind, replacing the one left by the row's previous
                // item.
                view.setOnClickListener { listener.onPlanClicked(item.plan) }
            }
            is CellAllowanceItem -> {
                view.findViewById<TextView>(R.id.titleTextView).text = item.allowance.name
                // The price uses the current venue's currency symbol, or an empty symbol when the
                // venue or its symbol is null, with the cost converted to Float.
                view.findViewById<TextView>(R.id.subtitleTextView).text =
                        AppUtil.formatCurrency(APIVenueService.venue?.currencySymbol ?: "", item.allowance.cost.toFloat())
                view.setOnClickListener { listener.onAllowanceClicked(item.allowance) }
            }
        }
    }

    companion object {
        private const val TEXT = 1
        private const val CHIPS = 2
        private const val ROW = 3
    }
}
