/*
 * Turns a list of pass sales into the rows of a RecyclerView: an optional buy-pass row, then for
 * each distinct account a section header followed by that account's passes. The init block builds
 * the flat itemList once from the constructor arguments. getItemViewType reports each row's
 * ItemType code, onCreateViewHolder maps that code back to a holder class, and onBindViewHolder
 * fills the holder and routes clicks to the optional itemClickListener. The activePasses flag
 * changes the status label, the allowance link and whether expiration rows appear.
 */
package prilatia.net.optixapp.plans.passes

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.dataModels.Account
import prilatia.net.optixapp.products.model.ProductSale
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.findTextView

class MyPassesAdapter(val context: Context, val passesList: List<ProductSale>,
                      canBuyPasses: Boolean, val activePasses: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The int codes are what getItemViewType returns and onCreateViewHolder decodes, so each must
     * be unique; fromInt throws NoSuchElementException for a code no constant has.
     */
    enum class ItemType private constructor(val type: Int) {
        BUY_PASS(1),
        ACCOUNT_SECTION(2),
        PASS_ITEM(3);

        companion object {

            fun fromInt(value: Int): ItemType {
                return ItemType.values().first { it.type == value }
            }
        }
    }

    /**
     * One row of the flat list: headerTitle is the text used by section headers, and pass is set
     * only for PASS_ITEM rows.
     */
    class PassItem
    {
        val itemType: ItemType
        val headerTitle: String
        var pass: ProductSale? = null

        constructor(itemType: ItemType, headerTitle : String, pass: ProductSale? = null)
        {
            this.itemType = itemType
            this.headerTitle = headerTitle
            this.pass = pass
        }
    }

    /**
     * Callbacks fired from the click listeners that onBindViewHolder attaches to each row.
     */
    interface MyPassesItemClickListener {
        fun buyPassPressed()
        fun viewAllowancesPressed()
        fun passPressed(pass: ProductSale)
    }

    /**
     * While this is null, taps do nothing, because every call goes through a safe call.
     */
    var itemClickListener : MyPassesItemClickListener? = null
    /**
     * Row positions index straight into this list; it is filled only in init, so later changes to
     * passesList do not show up in the rows.
     */
    private val itemList = ArrayList<PassItem>()
    private var accountList = ArrayList<Account>()
    private val inflater : LayoutInflater

    init {
        inflater = LayoutInflater.from(context)
        // The buy row appears only when buying is allowed and at least one pass exists, so an
        // empty passesList yields zero rows.
        if (canBuyPasses && passesList.isNotEmpty())
        {
            itemList.add(PassItem(ItemType.BUY_PASS, context.getString(R.string.my_passes_buy_a_pass_title)))
        }

        // Find unique account references and add them to the list.
        for (pass in passesList)
        {
            // Deduplication relies on Account equality through contains, while grouping below
            // matches on accountId.
            if (pass.account !== null && !accountList.contains(pass.account))
            {
                accountList.add(pass.account)
            }
        }
        // Groups are ordered by account type; sortedBy is stable, so accounts of the same type
        // keep their first-seen order.
        accountList = ArrayList(accountList.sortedBy { it.type })

        // Add pass items under their associated accounts.
        for (acc in accountList)
        {
            // Add header for this account
            if (acc.type == Account.AccountType.MEMBER)
            {
                // Member accounts get a localized personal label instead of the account name.
                itemList.add(PassItem(ItemType.ACCOUNT_SECTION, context.getString(R.string.PaymentMethods_personal_payment_method)))
            }
            else
            {
                itemList.add(PassItem(ItemType.ACCOUNT_SECTION, acc.name))
            }

            // Every pass is scanned once per account, so passes for one account at list positions
            // 0 and 2 end up next to each other under that account's header.
            for (pass in passesList)
            {
                if (acc.accountId == pass.account.accountId)
                {
                    itemList.add(PassItem(ItemType.PASS_ITEM, pass.product.name, pass))
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        val v: View
        // Decodes the code produced by getItemViewType back into the enum to choose a layout and
        // holder.
        val itype = ItemType.fromInt(viewType)
        when (itype) {
            MyPassesAdapter.ItemType.BUY_PASS -> {
                v = inflater.inflate(R.layout.my_passes_buy_pass_item, parent, false)
                viewHolder = BuyPassHolder(v)
            }
            MyPassesAdapter.ItemType.ACCOUNT_SECTION -> {
                v = inflater.inflate(R.layout.my_passes_account_section_item, parent, false)
                viewHolder = AccountSectionHolder(v)
            }
            MyPassesAdapter.ItemType.PASS_ITEM -> {
                v = inflater.inflate(R.layout.my_passes_pass_item, parent, false)
                viewHolder = PassHolder(v)
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Delegates with an empty payload list; the three-argument version ignores payloads and
        // always does a full bind.
        onBindViewHolder(holder, position, ArrayList())
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>) {
        val passItem = itemList[position]
        if (holder is MyPassesAdapter.BuyPassHolder)
        {
            // The listener is set on every bind, which replaces any listener left on a recycled
            // view.
            holder.itemView.setOnClickListener {
                itemClickListener?.buyPassPressed()
            }
        }
        else if (holder is MyPassesAdapter.AccountSectionHolder)
        {
            // For example, a headerTitle of "Acme" shows as "Acme passes".
            holder.titleTextView.text = String.format("%s passes", passItem.headerTitle)

            // Only active passes get the "See allowance" link; for inactive ones the detail text
            // is cleared.
            if (activePasses) {
                holder.detailTextView.text = "See allowance"
                holder.detailTextView.setOnClickListener {
                    itemClickListener?.viewAllowancesPressed()
                }
            }
            else {
                holder.detailTextView.text = ""
            }
        }
        else if (holder is MyPassesAdapter.PassHolder)
        {
            val pass = passItem.pass
            // init always gives PASS_ITEM rows a pass, so this check only guards rows built some
            // other way.
            if (pass != null)
            {
                holder.nameTextView.text = pass.product.name
                setPassContentLayout(holder.layout, pass)
                holder.itemView.setOnClickListener { itemClickListener?.passPressed(pass) }
            }
        }
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    class BuyPassHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }

    /**
     * Looks up both text views once, so binds do not repeat the view lookups.
     */
    class AccountSectionHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView
        val detailTextView: TextView

        init {
            titleTextView = itemView.findViewById(R.id.titleTextView) as TextView
            detailTextView = itemView.findViewById(R.id.detailTextView) as TextView
        }
    }

    /**
     * The pass name lives in the layout's titleTextView, and detail lines are added into
     * detailsLayout.
     */
    class PassHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameTextView: TextView
        val layout: LinearLayout

        init {
            nameTextView = itemView.findViewById(R.id.titleTextView) as TextView
            layout = itemView.findViewById(R.id.detailsLayout) as LinearLayout
        }
    }

    override fun getItemViewType(position: Int): Int {
        return itemList[position].itemType.type
    }

    /**
     * Rebuilds the detail lines in this order: status, "Usable by" for team accounts, price,
     * quantity, purchase date if known, and expiration for active passes. removeAllViews runs
     * first because holders are recycled, and without it the lines would pile up on each bind.
     */
    private fun setPassContentLayout(layout: LinearLayout, pass: ProductSale)
    {
        layout.removeAllViews()

        // With no venue loaded, prices are formatted without a currency symbol.
        val currencySymbol = APIVenueService.venue?.currencySymbol ?: ""
        layout.visibility = View.VISIBLE
        layout.addView(createTitleStatusItemView())
        if (pass.account.type == Account.AccountType.TEAM) {
            // There are three cases: a user with a full name shows that name, a user without one
            // shows "Team member", and no user shows "Whole team".
            if (pass.accessUsageUser?.fullname != null) {
                layout.addView(createTitleDetailItemView("Usable by", pass.accessUsageUser!!.fullname!!))
            }
            else if (pass.accessUsageUser != null) {
                layout.addView(createTitleDetailItemView("Usable by", "Team member"))
            }
            else {
                layout.addView(createTitleDetailItemView("Usable by", "Whole team"))
            }
        }
        // Only an exact float zero counts as free; any other cost is formatted through AppUtil.
        val price = if (pass.unitCost == 0.0f) "Free" else AppUtil.formatCurrency(currencySymbol, pass.unitCost)
        val priceView = createTitleDetailItemView("Price", price)
        layout.addView(priceView)
        // toInt truncates the quantity, so 2.0 shows as "2".
        var item = createTitleDetailItemView("Quantity", pass.quantity.toInt().toString())
        layout.addView(item)

        if (pass.createdTimestamp != null) {
            // Date.time is in milliseconds and is divided by 1000 to get the seconds that
            // dateStringMMMD_YYYY takes.
            val datePurchased = AppUtil.dateStringMMMD_YYYY(context, (pass.createdTimestamp!!.time / 1000).toInt())
            item = createTitleDetailItemView("Purchased", datePurchased)
            layout.addView(item)
        }

        if (activePasses) {
            if (pass.expirationTimestamp == null) {
                item = createTitleDetailItemView("Expiration", "Never expires")
                layout.addView(item)
            } else {
                val expirationDate = AppUtil.dateStringMMMD_YYYY(context, (pass.expirationTimestamp!!.time / 1000).toInt())
                item = createTitleDetailItemView("Expiration", expirationDate)
                layout.addView(item)
            }
        }

        // item always refers to the last detail row added (quantity, purchase date or expiration),
        // so only that row's bottom border is hidden.
        item.findViewById<View>(R.id.sectionBottomBorder).visibility = View.INVISIBLE
    }

    /**
     * Builds the status row; the badge background is tinted with SRC_ATOP, either a highlight
     * color for active or grey for expired, along with matching text colors.
     */
    private fun createTitleStatusItemView(): View {
        val view = inflater.inflate(R.layout.plan_v2_list_item_usage_status, null)

        val titleTextView = findTextView(view, R.id.titleTextView)
        val subtitleTextView = findTextView(view, R.id.subtitleTextView)

        titleTextView.text = "Status"

        if (activePasses) {
            subtitleTextView.text = "Active"
            subtitleTextView.background.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(context, R.color.scheduler_area_selected), PorterDuff.Mode.SRC_ATOP))
            subtitleTextView.setTextColor(ContextCompat.getColor(context, R.color.white))
        }
        else {
            subtitleTextView.text = "Expired"
            subtitleTextView.background.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(context, R.color.grey_filler), PorterDuff.Mode.SRC_ATOP))
            subtitleTextView.setTextColor(ContextCompat.getColor(context, R.color.quantum_grey700))
        }

        return view
    }

    /**
     * Builds a generic label/value row for the detail list; it is inflated without a parent, and
     * the caller adds it to the layout.
     */
    private fun createTitleDetailItemView(titleText: String, subTitleText: String): View {
        val view = inflater.inflate(R.layout.plan_v2_list_item_usage, null)

        val titleTextView = findTextView(view, R.id.titleTextView)
        val subtitleTextView = findTextView(view, R.id.subtitleTextView)

        titleTextView.text = titleText
        subtitleTextView.text = subTitleText

        return view
    }
}
