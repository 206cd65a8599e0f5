/*
 * Builds a flat RecyclerView list of allowance balances from account wallet query results, using
 * three row kinds: an optional sale row, a header for each wallet, and one row for each access in
 * that wallet. The constructor flattens the wallets into PlanItem entries once. getItemViewType
 * reads each entry's itemType, onCreateViewHolder uses it to pick a holder, and binding then fills
 * the header text, wires the sale click to itemClickListener, or builds the usage rows for an
 * access from inflated child views. Nothing in this class changes the list after construction.
 */
package prilatia.net.optixapp.plans.allowance

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import prilatia.net.optixapp.AccountWalletsQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.fragment.AccountAvailableWalletAccessFragment
import prilatia.net.optixapp.fragment.UserFragment
import prilatia.net.optixapp.type.UnitType
import prilatia.net.optixapp.type.WalletType
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.utilities.loadSquareAvatar

class AllowanceWalletsAdapter(val context: Context, val allowances: List<AccountWalletsQuery.AccountWallet>, publicAllowanceExists : Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Row type codes returned by getItemViewType; onCreateViewHolder treats any code other than
     * PLAN_SECTION or SALE_SECTION as a header.
     */
    private val PLAN_SECTION = 1
    private val TITLE_SECTION = 2
    private val SALE_SECTION = 3
    /**
     * Rows in display order, filled once in init; its size is the item count and its indices are
     * the adapter positions.
     */
    private val planItemList: MutableList<PlanItem>
    private val inflater: LayoutInflater

    // Click listener
    var itemClickListener: AllowanceItemClickListener? = null

    // PlanItem class
    class PlanItem(val itemType: Int, val headerTitle: String, var access: AccountAvailableWalletAccessFragment?, var type: WalletType?,
                            var image: String?, var walletName: String)

    /**
     * Row for one wallet access: the access name plus a layout that setUsageLayout clears and
     * refills on every bind.
     */
    class PlanHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val planNameTextView = itemView.findViewById<TextView>(R.id.titleTextView)
        val planUsageLayout = itemView.findViewById<LinearLayout>(R.id.usageLayout)
    }

    class TitleHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView = itemView.findViewById<TextView>(R.id.titleTextView)
    }

    /**
     * Has no views of its own; binding only attaches a click listener to the whole row.
     */
    class SaleHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    init {
        planItemList = ArrayList()
        /**
         * Added before any wallet rows, so the sale row sits at position 0 when
         * publicAllowanceExists is true.
         */
        if (publicAllowanceExists) {
            planItemList.add(PlanItem(SALE_SECTION, "Subscribe to allowance", null, null, null, ""))
        }
        for (wallet in allowances) {
            val w = wallet.fragments().accountWalletFragment()
            // A USER wallet's header reads "Personal" and any other type uses the wallet name. For
            // example, a sale row, a user wallet with 2 accesses and a team wallet with 1 access
            // give 1 + (1 + 2) + (1 + 1) = 6 rows.
            if (w.type() == WalletType.USER) {
                planItemList.add(PlanItem(TITLE_SECTION, "Personal", null, w.type(), w. image(), w.name()))
            } else {
                planItemList.add(PlanItem(TITLE_SECTION, w.name(), null, w.type(), w.image(), w.name()))
            }
            for (walletAccess in w.accesses()) {
                val accessFragment = walletAccess.fragments().accountAvailableWalletAccessFragment()
                // Each access row copies the wallet's type, image and name, so setUsageLayout can
                // build the team row from the PlanItem alone.
                planItemList.add(PlanItem(PLAN_SECTION, "", accessFragment, w.type(), w.image(), w.name()))
            }
        }
        /**
         * Used by onCreateViewHolder and both child view builders.
         */
        inflater = LayoutInflater.from(context)

    }

    override fun getItemCount(): Int {
        return planItemList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder?
        if (viewType == PLAN_SECTION) {
            holder = PlanHolder(inflater.inflate(R.layout.allowance_list_item, parent, false))
        }
        else if (viewType == SALE_SECTION) {
            holder = SaleHolder(inflater.inflate(R.layout.allowance_sale_item, parent, false))
        }
        else {
            holder = TitleHolder(inflater.inflate(R.layout.include_header_title, parent, false))
        }
        return holder
    }

    override fun getItemViewType(position: Int): Int {
        return planItemList[position].itemType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Delegates with an empty payload list; the payload overload ignores payloads and always
        // rebinds the whole row.
        onBindViewHolder(holder, position, ArrayList())
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>) {
        val item = planItemList[position]
        if(holder is TitleHolder) {
            // For example, a user wallet header shows "Personal balance".
            holder.titleTextView.text = item.headerTitle + " balance"
        }
        if(holder is SaleHolder) {
            // Replaces the listener on each bind. itemClickListener is read when the click
            // happens, so the listener can be assigned after the rows are bound.
            holder.itemView.setOnClickListener {
                itemClickListener?.onSaleClicked()
            }
        }
        if(holder is PlanHolder) {
            setUsageLayout(holder.planNameTextView, holder.planUsageLayout, item)
        }
    }

    private fun setUsageLayout(planNameTextView: TextView, planUsageLayout: LinearLayout, planItem: PlanItem) {
        // A recycled holder still has the previous access's child rows, so they are removed before
        // any are added again.
        planUsageLayout.removeAllViews()
        planUsageLayout.visibility = View.VISIBLE
        val access = planItem.access
        if(access != null) {
            planNameTextView.text = access.access_template().fragments().accessTemplateFragment().name()
            for (allowanceEntry in access.allowances()) {
                var credit: String
                val allowance = allowanceEntry.fragments().accountAvailableAllowanceFragment()
                // credit starts as the available amount passed through
                // AppUtil.removeAllTrailingZeros. The singular checks below compare that text to
                // "1", and type defaults to the unit name.
                credit = AppUtil.removeAllTrailingZeros(allowance.available().toString())
                var type = allowance.unit().fragments().priceUnitFragment().name()
                // CURRENCY with a symbol replaces credit with formatted currency and blanks type;
                // without a symbol, the number and unit name stay. HOURS and USES use the singular
                // string only when credit is exactly "1". CUSTOM keeps the name for "1" and uses
                // name_plural otherwise. Any other unit type keeps the unit name.
                when(allowance.unit().fragments().priceUnitFragment().type()) {
                    UnitType.CURRENCY -> {
                        val currencySymbol = allowance.unit().fragments().priceUnitFragment().currency_symbol()
                        if (currencySymbol != null) {
                            credit = AppUtil.formatCurrency(currencySymbol, allowance.available().toFloat())
                            type = ""
                        }
                    }
                    UnitType.HOURS -> {
                        if (credit == "1") {
                            type = context.getString(R.string.unit_hr)
                        } else {
                            type = context.getString(R.string.unit_hrs)
                        }
                    }
                    UnitType.USES -> {
                        if (credit == "1") {
                            type = context.getString(R.string.unit_use)
                        } else {
                            type = context.getString(R.string.unit_uses)
                        }
                    }
                    UnitType.CUSTOM -> {
                        if (credit != "1") {
                            type = allowance.unit().fragments().priceUnitFragment().name_plural()
                        }
                    }
                    else -> {
                    }
                }
                planUsageLayout.addView(createAllowanceItemView(credit, type, true))
            }
            // The "Unlimited" row is appended after all the finite allowance rows.
            if(access.unlimited_allowance()) {
                planUsageLayout.addView(createAllowanceItemView("Unlimited", "", true))
            }
            // Shown only for a nonzero discount. Its top border depends only on whether the access
            // has allowance entries, not on whether an "Unlimited" row came before it.
            if (access.discount_pct() != 0.0) {
                val discount_pct = AppUtil.removeAllTrailingZeros(access.discount_pct().toString())
                var text = String.format(context.getString(R.string.discountPercent), discount_pct)
                var type = context.getString(R.string.unit_discount)
                val showBorder: Boolean?
                showBorder = access.allowances().isNotEmpty()
                planUsageLayout.addView(createAllowanceItemView(text, type, showBorder))
            }
            // Team wallets get one more row saying who may use the access: the whole team, shown
            // with the wallet image, or the usage user, shown with their large image.
            if(planItem.type == WalletType.TEAM) {
                if(access.access_usage_user() == null) {
                    planUsageLayout.addView(createUserItemView(planItem.image ?: "", "For the whole team", null, planItem.walletName, true))
                } else {
                    val usageUser = access.access_usage_user()?.fragments()?.userFragment()
                    if(usageUser == null) {
                        // With no user fragment, the user row is skipped; this is the method's
                        // last step, so the rows already added stay.
                        return
                    }
                    val userImage = usageUser.image().fragments().imageSetFragment().large()
                    val text = "For " + usageUser.fullname()
                    planUsageLayout.addView(createUserItemView(userImage ?: "", text, usageUser, planItem.walletName, true))
                }
            }
        }
    }

    private fun createAllowanceItemView(usageText: String, typeText: String, showBorder: Boolean): View {
        // Inflated without a parent; the caller adds the returned view to planUsageLayout.
        val itemLayout = inflater.inflate(R.layout.allowance_list_item_access, null)
        itemLayout.findTextView(R.id.creditTextView).text = usageText
        itemLayout.findTextView(R.id.typeTextView).text = typeText
        if (showBorder) {
            itemLayout.findViewById<View>(R.id.sectionTopBorder).visibility = View.VISIBLE
        } else {
            itemLayout.findViewById<View>(R.id.sectionTopBorder).visibility = View.INVISIBLE
        }
        return itemLayout
    }

    private fun createUserItemView(imageUrl: String, userText: String, user: UserFragment?, walletName: String, showBorder: Boolean): View {
        val itemLayout = inflater.inflate(R.layout.allowance_list_item_user, null)
        val avatarImageView = itemLayout.findViewById<ImageView>(R.id.avatarImageView)
        val imageCardView = itemLayout.findViewById<CardView>(R.id.imageCardView)
        // The 24dp card height, converted to pixels, is passed as the avatar size.
        val imageCardHeight = AppUtil.dpToPixel(24f)
        // A wallet image gets a 4dp corner radius and a user image gets 12dp. The avatar call gets
        // the wallet name when there is no user, otherwise the user's name and surname.
        if(user == null) {
            imageCardView.radius = AppUtil.dpToPixelFloat(4f)
        } else {
            imageCardView.radius = AppUtil.dpToPixelFloat(12f)
        }
        if(user == null) {
            avatarImageView.loadSquareAvatar(imageUrl, imageCardHeight, 0, walletName, null, "")
        } else {
            avatarImageView.loadSquareAvatar(imageUrl, imageCardHeight, 0, user.name(), user.surname(), "")
        }
        itemLayout.findTextView(R.id.userTextView).text = userText
        if (showBorder) {
            itemLayout.findViewById<View>(R.id.sectionTopBorder).visibility = View.VISIBLE
        } else {
            itemLayout.findViewById<View>(R.id.sectionTopBorder).visibility = View.INVISIBLE
        }
        return itemLayout
    }

    /**
     * Implemented by the host to react when the sale row is tapped.
     */
    interface AllowanceItemClickListener {
        fun onSaleClicked()
    }

}
