/*
 * Turns a map of section titles to member plans into a flat RecyclerView list: an optional
 * "subscribe" row first, then, for each map entry, a title row followed by one row per plan. The
 * constructor flattens the map once into planItemList. getItemViewType hands each item's itemType
 * to onCreateViewHolder, which picks the layout, and onBindViewHolder fills the matching holder.
 * Plan rows show price, dates and access rows built by setUsageLayout and
 * createProgressMemberPlanItemView, each with a bar sized after layout. Taps go to
 * itemClickListener; a plan tap is forwarded only when orgId is -1 or the user administers the
 * plan's organization.
 */
package prilatia.net.optixapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.util.Date
import kotlin.math.min
import prilatia.net.optixapp.R
import prilatia.net.optixapp.Specialities
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.dataModels.Access
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/**
 * This is an adapter class for displaying a member's plans and the access each plan gives
 */
class MemberPlansAdapter(val context: Context, val planMap: HashMap<String, List<MemberPlan>>,
                         canBuyPlan: Boolean, val adminTeamList: List<Organization>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These values serve both as RecyclerView view types and as PlanItem.itemType;
     * onCreateViewHolder treats any value other than PLAN_SECTION or SALE_SECTION as a title row.
     */
    private val PLAN_SECTION = 1
    private val TITLE_SECTION = 2
    private val SALE_SECTION = 3
    private val inflater: LayoutInflater
    /**
     * Filled only in init, so later changes to planMap never reach the list shown.
     */
    private val planItemList = ArrayList<PlanItem>()

    //interaction
    var itemClickListener: PlanItemClickListener? = null

    /**
     * Rows are added in display order: the sale row first when canBuyPlan is true, then each
     * entry's title followed by its plans in list order. Section order follows HashMap iteration,
     * not insertion order. Example: canBuyPlan true and one key holding two plans gives four rows:
     * sale, title, plan, plan. A key with an empty list still produces a title row.
     */
    init{
        if(canBuyPlan){
            planItemList.add(PlanItem(SALE_SECTION, "Subscribe to a plan"))
        }

        for(entry in planMap.entries) {
            planItemList.add(PlanItem(TITLE_SECTION, entry.key))
            for(p in entry.value) {
                planItemList.add(PlanItem(PLAN_SECTION, entry.key, p))
            }
        }

        inflater = LayoutInflater.from(context)

    }

    /**
     * Marker interface with no members; PlanItemClickListener extends it.
     */
    interface PlanActionListener

    interface PlanItemClickListener: PlanActionListener{
        fun onPlanClicked(memberPlan: MemberPlan)
        fun onSaleClicked()
    }


    /**
     * viewType comes from getItemViewType, which returns the PlanItem's itemType for that
     * position.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if(viewType == PLAN_SECTION){
            val miniPlanView = inflater.inflate(R.layout.plan_list_item, parent, false)
            PlanHolder(miniPlanView)
        }else if (viewType == SALE_SECTION){
            val saleItemView = inflater.inflate(R.layout.plan_sale_item, parent, false)
            SaleHolder(saleItemView)
        }else{
            val titleView = inflater.inflate(R.layout.include_header_title, parent, false)
            TitleHolder(titleView)
        }

    }

    /**
     * Delegates to the payload overload with an empty list; the payloads are never read, so every
     * bind is a full bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        onBindViewHolder(holder, position, ArrayList())
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {

        val item = planItemList[position]
        // Falls back to an empty symbol when no venue is loaded; setUsageLayout repeats the same
        // lookup.
        val currency = APIVenueService.venue?.currencySymbol ?: ""

        // Each holder class matches exactly one of these independent checks.
        if(holder is TitleHolder){
            holder.titleTextView.text = item.headerTitle
        }

        if(holder is SaleHolder){
            holder.itemView.setOnClickListener {
                itemClickListener?.onSaleClicked()
            }
        }

        if(holder is PlanHolder){

            // A plan row without a plan returns early and keeps whatever a recycled view showed
            // before.
            val memberPlan = item.memberPlan ?: return

            // True if any listed team has the plan's orgId and admin equal to "1"; the loop does
            // not stop at the first match, so duplicate teams change nothing.
            var isAdmin = false
            for(team in adminTeamList){
                if(team.organizationId == memberPlan.orgId &&  team.admin == "1"){
                    isAdmin = true
                }
            }

            holder.planNameTextView.text = memberPlan.planNameShort

            // Reset on every bind because a recycled holder may still have these views GONE from a
            // non-admin organization plan.
            holder.planCostTextView.visibility = View.VISIBLE
            holder.planDateTextView.visibility = View.VISIBLE

            // orgId above -1 marks an organization plan, whose cost and dates only admins see; the
            // else branch handles every other plan without the admin check.
            if(memberPlan.orgId > -1){
                if(isAdmin) {
                    var planTotal = memberPlan.total
                    // When individualUsage is 1, the total is multiplied by the subscriber count.
                    // Example: total 20.0 with 3 subscribers gives planTotal 60.0.
                    if (memberPlan.individualUsage == 1) {
                        planTotal = memberPlan.total * memberPlan.subscriberArrayList.size
                    }
                    // The exact float comparison treats only a zero total as free. When the
                    // payment-methods-disabled speciality is on, the period text replaces "Free".
                    if (planTotal == 0.0f) {
                        if(Specialities.with(context).isSpecialityEnabled("speciality.payment_methods_disabled")) {
                            holder.planCostTextView.text = memberPlan.timePeriod()
                        }else{
                            holder.planCostTextView.text = "Free"
                        }
                    } else {
                        // One-off plans show the amount alone; recurring plans append "/" plus the
                        // short period.
                        if(memberPlan.isOneOffPlan){
                            holder.planCostTextView.text = AppUtil.formatCurrency(currency, planTotal)
                        }else {
                            holder.planCostTextView.text =
                                AppUtil.formatCurrency(currency, planTotal) +
                                        "/" + memberPlan.timePeriodShort()
                        }
                    }
                } else {
                    // Non-admins of an organization plan see no cost or dates; the date text is
                    // still set below, but stays hidden.
                    holder.planCostTextView.visibility = View.GONE
                    holder.planDateTextView.visibility = View.GONE
                }
            }else{
                // Same pricing rules as the admin branch, but always uses memberPlan.total with no
                // subscriber multiplication.
                if (memberPlan.total == 0.0f) {
                    if(Specialities.with(context).isSpecialityEnabled("speciality.payment_methods_disabled")) {
                        holder.planCostTextView.text = memberPlan.timePeriod()
                    }else{
                        holder.planCostTextView.text = "Free"
                    }
                } else {
                    if(memberPlan.isOneOffPlan){
                        holder.planCostTextView.text = AppUtil.formatCurrency(currency, memberPlan.total)
                    }else {
                        holder.planCostTextView.text =
                            AppUtil.formatCurrency(currency, memberPlan.total) +
                                    "/" + memberPlan.timePeriodShort()
                    }
                }
            }

            // Pending plans show the acceptance message in the overdue colour instead of dates.
            // Each branch sets the colour explicitly because holders are recycled.
            if(memberPlan.status != MemberPlan.MEMBERPLAN_PENDING) {
                holder.planDateTextView.setTextColor(ContextCompat.getColor(context, R.color.black_secondary))
                // An expiryDate above 0 counts as set and yields a "start - end" range; otherwise
                // only the start is described.
                if(memberPlan.expiryDate > 0){
                    holder.planDateTextView.text =
                        AppUtil.dateStringMMMD_YYYY_UTC(context, memberPlan.effectiveDate) +
                                " - " + AppUtil.dateStringMMMD_YYYY_UTC(context, memberPlan.expiryDate)
                }else {
                    val now = Date()
                    // effectiveDate is compared in epoch seconds: milliseconds from Date are
                    // divided by 1000 and truncated to Int. A future start shows "Starting",
                    // anything else "Since".
                    if(memberPlan.effectiveDate > (now.time/1000).toInt()) {
                        holder.planDateTextView.text =
                            "Starting " + AppUtil.dateStringMMMD_YYYY_UTC(
                                context,
                                memberPlan.effectiveDate
                            )

                    }else{
                        holder.planDateTextView.text =
                            "Since " + AppUtil.dateStringMMMD_YYYY_UTC(
                                context,
                                memberPlan.effectiveDate
                            )
                    }
                }
            }else{
                holder.planDateTextView.setTextColor(ContextCompat.getColor(context, R.color.invoice_overdue))
                holder.planDateTextView.text = context.getString(R.string.member_plans_requires_acceptance)
            }

            setUsageLayout(holder.planUsageLayout, holder.noAccessTextView, holder.bottomBorder, memberPlan)

            // The listener is replaced on every bind and captures this row's memberPlan and
            // isAdmin, so recycled views never fire for an earlier plan.
            holder.itemView.setOnClickListener {
                if(memberPlan.orgId == -1 || isAdmin){
                    itemClickListener?.onPlanClicked(memberPlan)
                }
            }
        }

    }

    override fun getItemCount(): Int {
        return planItemList.size
    }

    override fun getItemViewType(position: Int): Int {
        return planItemList[position].itemType
    }

    /**
     * The views are looked up once per holder rather than on every bind.
     */
    class PlanHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val planNameTextView: TextView = itemView.findViewById(R.id.planNameTextView)
        val planCostTextView: TextView = itemView.findViewById(R.id.planCostTextView)
        val planDateTextView: TextView = itemView.findViewById(R.id.planDateTextView)
        val planUsageLayout: LinearLayout = itemView.findViewById(R.id.usageLayout)
        val noAccessTextView: TextView = itemView.findViewById(R.id.noAccessTextView)
        val bottomBorder: View = itemView.findViewById(R.id.sectionBottomBorder)
    }

    class TitleHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
    }

    class SaleHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    /**
     * memberPlan stays null for title and sale rows; plan rows also keep their section key in
     * headerTitle.
     */
    class PlanItem(val itemType: Int, val headerTitle: String, var memberPlan: MemberPlan? = null)

    /**
     * Populates the usage layout with the access items of a plan
     */
    private fun setUsageLayout(planUsageLayout: LinearLayout,
                                       noAccessTextView: TextView,
                                       bottomBorder: View,
                                       memberPlan: MemberPlan){

        //remove any existing views
        planUsageLayout.removeAllViews()

        val currency = APIVenueService.venue?.currencySymbol ?: ""
        /**
         * Resets the layout to its with-access state, since a recycled row may still show the
         * no-access text.
         */
        planUsageLayout.visibility = View.VISIBLE
        noAccessTextView.visibility = View.GONE
        bottomBorder.visibility = View.GONE

        //plan has access items
        if (memberPlan.accessArrayList.size > 0) {
            for (i in 0 until memberPlan.accessArrayList.size) {
                val plan = memberPlan.accessArrayList[i]

                //verify not null;
                if(plan != null) {
                    // These defaults are used for a plan with no usages: the text describes the
                    // full credit, and 100 leaves the progress bar empty, because the bar width is
                    // 100 minus this value in percent.
                    var spaceCreditText = ""
                    var spaceChipPercentage = 100
                    //this is not unlimited
                    if (plan.credit > -1) {
                        spaceChipPercentage = (plan.credit / plan.credit * 100).toInt()

                        // CAD credit is formatted as a currency amount; any other unit is shown as
                        // a count followed by formattedUnit().
                        if(plan.unit == Access.CreditUnit.CAD){
                            AppUtil.formatCurrency(currency, plan.credit)
                            spaceCreditText = if ("" == memberPlan.period) {
                                AppUtil.formatCurrency(currency, plan.credit) + " used"
                            } else {
                                AppUtil.formatCurrency(currency, plan.credit) + " used"
                            }
                        }else{
                            spaceCreditText = if ("" == memberPlan.period) {
                                "0 of " + AppUtil.formatCurrency(plan.credit) + " " + plan.formattedUnit() + " used"
                            } else {
                                "0 of " + AppUtil.formatCurrency(plan.credit) + " " + plan.formattedUnit() + " used"

                            }
                        }

                    } else {
                        // A credit of -1 or below means unlimited;
                        // createProgressMemberPlanItemView hides the bar for any text containing
                        // "unlimited" in any case.
                        spaceCreditText = "Unlimited"
                    }

                    // Each non-null usage overwrites the text and percentage, so the last one
                    // wins. The period suffix is appended inside this loop, so an access item with
                    // no usages never gets it.
                    for (j in 0 until plan.usages.size) {
                        val usage = plan.usages[j]

                        //if usage has values use that instead

                        if(usage != null && plan.credit > -1) {
                            // Example: remaining 3 of credit 10.0 gives 30, so the filled bar
                            // spans 70% of the grey chip.
                            spaceChipPercentage = (usage.remaining / plan.credit * 100).toInt()

                            if(plan.unit == Access.CreditUnit.CAD){
                                spaceCreditText = if ("" == memberPlan.period) {
                                    AppUtil.formatCurrency(currency, usage.used.toFloat()) + " of " + AppUtil.formatCurrency(currency, plan.credit) + " used"
                                } else {

                                    AppUtil.formatCurrency(currency, usage.used.toFloat()) + " of " + AppUtil.formatCurrency(currency, plan.credit) + " used"
                                }
                            }else{
                                spaceCreditText = if ("" == memberPlan.period) {
                                    AppUtil.formatCurrency(usage.used.toFloat()) + " of " + AppUtil.formatCurrency(plan.credit) + " " + plan.formattedUnit() + " used"
                                } else {

                                    AppUtil.formatCurrency(usage.used.toFloat()) + " of " + AppUtil.formatCurrency(plan.credit) + " " + plan.formattedUnit() + " used"
                                }
                            }
                        }

                        // Only limited credit gets a period suffix; a plan that is both monthly
                        // and yearly would get both.
                        if(plan.credit > -1) {
                            if (memberPlan.isMonthlyPlan) {
                                spaceCreditText += " this month"
                            }
                            if (memberPlan.isYearlyPlan) {
                                spaceCreditText += " this year"
                            }
                        }
                    }

                    //only show access for any location or a known venue location
                    if (plan.locationId == -1 || VenueLocation.getVenueLocation(plan.locationId) != null) {
                        // A locationId of -1 means any location; other ids are shown only when
                        // VenueLocation knows them, so unknown locations are silently dropped.
                        planUsageLayout.addView(createProgressMemberPlanItemView(plan.getLocationName(), plan.name, spaceCreditText, spaceChipPercentage))
                    }
                }
            }
        } else {
            // An empty access list shows the no-access message and the bottom border in place of
            // usage rows.
            planUsageLayout.visibility = View.GONE
            noAccessTextView.visibility = View.VISIBLE
            bottomBorder.visibility = View.VISIBLE
        }
    }

    //global layout view size
    var chipLayoutMaxWidth = 0

    /**
     * Creates a [View] displaying credits and usage and progress in a plan
     */
    private fun createProgressMemberPlanItemView(locationText: String,
                                             spaceTypeText: String,
                                             rawUsageText: String,
                                             remainingPercentage: Int): View{
        // Inflated without a parent, so the root's XML layout params are not applied until addView
        // attaches the row.
        val rowView = inflater.inflate(R.layout.plan_list_item_usage, null)
        var usageText = rawUsageText
        // Lowercases the text and capitalises the first character; for example "UNLIMITED" becomes
        // "Unlimited". Text of two characters or fewer is left unchanged.
        if (usageText.length > 2) {
            val loweredText = usageText.lowercase()
            usageText = loweredText.substring(0, 1).uppercase() + loweredText.substring(1)
        }
        rowView.findTextView(R.id.creditTextView).text = usageText
        // With a location this gives, for example, "Desk in Lobby"; with an empty location only
        // the space type is shown.
        if (locationText.isNotEmpty()) {
            rowView.findTextView(R.id.usageLocationTextView).text = "$spaceTypeText in $locationText"
        } else {
            rowView.findTextView(R.id.usageLocationTextView).text = spaceTypeText
        }

        // The check runs on the recased text and ignores case, so "Unlimited" hides the whole chip
        // row.
        val chipUsageLayout: ViewGroup = rowView.findViewById(R.id.chipUsageLayout)
        //hide the progress layout if no limits exist
        if (usageText.contains("unlimited", true)) {
            chipUsageLayout.visibility = View.GONE
        }

        val greyChipView: View = rowView.findViewById(R.id.chip_view_gray)
        val progressView: View = rowView.findViewById(R.id.chip_view_progress)
        // The grey chip has no width until layout, so the bar is sized in a one-shot global layout
        // listener that removes itself. It also stores the width in the shared chipLayoutMaxWidth
        // for rows created later.
        greyChipView.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                chipLayoutMaxWidth = greyChipView.width
                // Width is (100 - remaining)% of the chip, capped at the chip width, with a 6dp
                // height. Example: remaining 30 and chip width 200px gives 140px.
                val lParams = RelativeLayout.LayoutParams(min((((100F - remainingPercentage) / 100F) * chipLayoutMaxWidth).toInt(), chipLayoutMaxWidth), AppUtil.dpToPixel(6F))
                progressView.setBackgroundResource(R.drawable.rounded_corner_layout_primary_filled)

                progressView.setLayoutParams(lParams)
                greyChipView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        // Rows created after the first layout reuse the stored width at once; the listener above
        // still resizes the bar once this row's own layout completes.
        if(chipLayoutMaxWidth > 0) {
            val lParams = RelativeLayout.LayoutParams(min((((100F - remainingPercentage) / 100F) * chipLayoutMaxWidth).toInt(), chipLayoutMaxWidth), AppUtil.dpToPixel(6F))
            progressView.setBackgroundResource(R.drawable.rounded_corner_layout_primary_filled)
            progressView.setLayoutParams(lParams)
        }

        return rowView
    }

}
