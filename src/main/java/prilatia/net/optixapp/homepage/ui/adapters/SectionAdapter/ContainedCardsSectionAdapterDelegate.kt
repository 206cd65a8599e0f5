/*
 * Supplies the card group of a GroupItemRecyclerView section: it reports the item count, picks a
 * layout from that count, inflates a view holder, and binds each item by position. Binding fills
 * the title, description and image. It then derives a price from pass or plan template data,
 * splits the price into a large whole-unit text and a small fractional text, and sends taps to the
 * optional listener.
 */
package prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import prilatia.net.optixapp.HomeScreenQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.homepage.ui.GroupItemRecyclerView
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.findImageView
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.utilities.loadUrlCenterCrop

class ContainedCardsSectionAdapterDelegate (private val items: List<CardItemUIModel>, val clickListener: GroupItemRecyclerView.OnGroupItemClickListener<CardItemUIModel>?): GroupItemRecyclerView.GroupAdapterDelegate() {

    open class ContainedCardViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findImageView(R.id.imageView)
        val titleTextView: TextView = itemView.findTextView(R.id.titleTextView)
        val detailTextView: TextView = itemView.findTextView(R.id.descTextView)
        val bottomTitle28spTextView: TextView = itemView.findTextView(R.id.bottomTitle28spTextView)
        val bottomTitle16spTextView: TextView = itemView.findTextView(R.id.bottomTitle16spTextView)
        val bottomDescriptionTextView: TextView = itemView.findTextView(R.id.bottomDescriptionTextView)
        val buttonTextView: TextView = itemView.findTextView(R.id.buttonTextView)


        fun bind(item: CardItemUIModel, clickListener: GroupItemRecyclerView.OnGroupItemClickListener<CardItemUIModel>?) {
            titleTextView.text = item.title
            detailTextView.text = item.description

            imageView.loadUrlCenterCrop(item.image)

            // Falls back to no symbol when no venue is loaded.
            val currencySymbol = APIVenueService.venue?.currencySymbol ?: ""
            var price: Double? = null
            buttonTextView.text = "Details"

            // Pass cards take their first listed price. A pass with no prices, or a card of any
            // other type, leaves price null and so shows "Free".
            if (item is ContainedCardPassItemUIModel && item.pass.fragments().productFragment().prices().size > 0) {
                price = item.pass.fragments().productFragment().prices()[0].fragments().priceFragment().price()

                // Visibility is set on every bind because holders are recycled: pass cards hide
                // the frequency text that plan cards show.
                bottomDescriptionTextView.visibility = View.GONE
                buttonTextView.text = "Details"
            }

            else if (item is ContainedCardPlanTemplateItemUIModel) {
                price = item.planTemplate.fragments().planTemplateFragment().price()

                bottomDescriptionTextView.visibility = View.VISIBLE
                bottomDescriptionTextView.text = AppUtil.frequencyTermsLong(item.planTemplate.fragments().planTemplateFragment().price_frequency())

                // The button reads "Free trial" only when trial days are set and positive; null or
                // zero keeps "Details".
                if (item.planTemplate.fragments().planTemplateFragment().free_trial_days() != null && item.planTemplate.fragments().planTemplateFragment().free_trial_days()!! > 0) {
                    buttonTextView.text = "Free trial"
                }
                else {
                    buttonTextView.text = "Details"
                }
            }

            // Missing, zero or negative prices all display "Free" and hide the bottom description.
            if (price != null && price > 0) {
                // whole part in the large text, fractional part in the small one
                bottomTitle28spTextView.text = AppUtil.removeAllTrailingZeros(AppUtil.formatCurrency(currencySymbol, Math.floor(price).toFloat()).toString())

                // rem(1) gives the fractional part, e.g. 12.99 gives about 0.99 and 12.0 gives
                // 0.0, which leaves the small text empty.
                val decimal = price.rem(1)

                if (decimal == 0.0) {
                    bottomTitle16spTextView.text = ""
                }
                else {
                    // The ".##" pattern drops the leading zero and rounds to two places with a US
                    // dot, so 0.9900000000000002 formats as ".99" and 0.5 as ".5".
                    val df = DecimalFormat(".##", DecimalFormatSymbols(Locale.US))
                    bottomTitle16spTextView.text = df.format(decimal)
                }
            }
            else {
                bottomTitle28spTextView.text = "Free"
                bottomTitle16spTextView.text = ""

                bottomDescriptionTextView.visibility = View.GONE
            }

            // The listener is reassigned on every bind so a recycled view reports its current
            // item; with a null listener, taps do nothing.
            itemView.setOnClickListener {
                if (clickListener != null) {
                    clickListener.onItemClicked(item)
                }
            }
        }
    }

    override fun itemCount(): Int {
        return items.count()
    }

    /**
     * A section with exactly one card uses the full-size layout; any other count uses the regular
     * card layout.
     */
    private fun getLayoutId(): Int {
        if (itemCount() == 1) {
            return R.layout.list_item_homepage_contained_card_full_size
        }

        return R.layout.list_item_homepage_contained_card
    }

    // ---------------------------------------------------------------------------------------------
    // Adapter
    // ---------------------------------------------------------------------------------------------

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {

        // inflate item layout
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(getLayoutId(), parent, false)
        return ContainedCardViewHolder(view)
    }

    /**
     * The cast relies on holders coming from onCreateViewHolder above; payloads are ignored, so
     * every call does a full bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int, payloads: List<Any>) {
        (holder as ContainedCardViewHolder).bind(items[position], clickListener)
    }


    /**
     * Pass card whose product's first price is shown.
     */
    data class ContainedCardPassItemUIModel(
        val pass: HomeScreenQuery.Product,
        override val title: String,
        override val description: String?,
        override val image: String?,
        override val linkTarget: String?
    ) : CardItemUIModel

    /**
     * Plan card whose template supplies the price, the frequency text and the trial days that pick
     * the button label.
     */
    data class ContainedCardPlanTemplateItemUIModel(
        val planTemplate: HomeScreenQuery.Plan_template,
        override val title: String,
        override val description: String?,
        override val image: String?,
        override val linkTarget: String?
    ) : CardItemUIModel


}
