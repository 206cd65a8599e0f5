/*
 * Turns a list of invoice payment options into a RecyclerView list: a header, the stored options,
 * an "Add new payment method" row, then, if any exist, a second header with the checkout options,
 * and finally two spacer rows. constructTable sorts the options by type, decides which one is
 * selected, and rebuilds the flat items list that the adapter callbacks read by position. Options
 * of any type other than STORED or CHECKOUT never appear in the list. The selection and the
 * last-seen default are kept between calls. Tapping a row changes the selection, informs the
 * listener and calls constructTable again, so the radio buttons come from the rebuilt items.
 */
package prilatia.net.optixapp.payments.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.dataModels.PaymentMethodType
import prilatia.net.optixapp.fragment.InvoiceFragment
import prilatia.net.optixapp.fragment.InvoicePaymentOptionFragment
import prilatia.net.optixapp.type.InvoicePaymentOptionType
import prilatia.net.optixapp.utilities.AppUtil

class InvoicePaymentAdapter(
    context: Context,
    private val listener: InvoicePaymentAdapterListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Callbacks for the host: a tapped payment row passes its option, and the add row passes
     * nothing.
     */
    interface InvoicePaymentAdapterListener {
        fun onPaymentOptionTapped(option: InvoicePaymentOptionFragment)
        fun onAddPaymentMethodTapped()
    }

    /**
     * The last list given to constructTable, kept so a tap can rebuild the table without the host
     * passing it again.
     */
    private var paymentOptions: List<InvoiceFragment.Payment_option> = emptyList()
    private var items: ArrayList<CellItem>
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    // Selected payment method fragment
    private var selectedPaymentMethod: InvoicePaymentOptionFragment? = null
    /**
     * The default option seen on the previous constructTable call, compared with the new default
     * to detect that the default has changed.
     */
    private var defaultPaymentMethod: InvoicePaymentOptionFragment? = null

    init {
        items = arrayListOf()
    }

    /**
     * Can be called again with fresh data, and the selection survives if an equal option (per
     * isSamePaymentOption) is still present. Example: stored A (default) and checkout B, with
     * nothing selected yet. The loop selects A, the old default is null so nothing is overridden,
     * and the result is 8 items: section, A (checked), add, spacer, section, B, spacer, spacer.
     */
    fun constructTable(paymentOptions: List<InvoiceFragment.Payment_option>) {
        // Save
        this.paymentOptions = paymentOptions
        // Lists for stored and non-stored payment methods
        val storedPaymentMethods = ArrayList<InvoicePaymentOptionFragment>()
        val checkoutPaymentMethods = ArrayList<InvoicePaymentOptionFragment>()
        // If several options are flagged default, the last one in the list wins. Options that are
        // not listed, such as a STORED option with no stored_pm, can still become this value.
        var newDefaultPaymentMethod: InvoicePaymentOptionFragment? = null
        // Check if selected is still present
        selectedPaymentMethod?.let { selectedPm ->
            // If not, reset
            if (!paymentOptions.any { isSamePaymentOption(it.fragments().invoicePaymentOptionFragment(), selectedPm)}) {
                // The selection is cleared before the loop, so the default-selection logic below
                // can pick a new one.
                selectedPaymentMethod = null
            }
        }
        // Iterate through the payment options
        for (paymentOption in paymentOptions) {
            val paymentOptionFragment = paymentOption.fragments().invoicePaymentOptionFragment()
            // If it's the default payment method, save
            if (paymentOptionFragment.is_default()) {
                newDefaultPaymentMethod = paymentOptionFragment
            }
            // Add to list
            when (paymentOptionFragment.type()) {
                InvoicePaymentOptionType.STORED -> {
                    // Stored options without a stored_pm are skipped entirely: they are neither
                    // listed nor selectable by this loop.
                    if (paymentOptionFragment.stored_pm() != null) {
                        storedPaymentMethods.add(paymentOptionFragment)
                        // If there already is a selected payment method, don't select the default
                        if (selectedPaymentMethod == null) {
                            if (paymentOptionFragment.is_default()) {
                                selectedPaymentMethod = paymentOptionFragment
                            }
                        }
                    }
                }
                InvoicePaymentOptionType.CHECKOUT -> {
                    checkoutPaymentMethods.add(paymentOptionFragment)
                    // If there already is a selected payment method, don't select the default
                    if (selectedPaymentMethod == null) {
                        if (paymentOptionFragment.is_default()) {
                            selectedPaymentMethod = paymentOptionFragment
                        }
                    }
                }
                else -> {
                }
            }
        }
        // If the default payment method has changed (or can be initialized), always update selection
        val oldDefaultPaymentMethod = defaultPaymentMethod
        // The default overrides the user's choice only when both the old and the new default exist
        // and differ. On the first call the old default is null, so this branch never runs and the
        // selection comes from the loop or the fallback.
        if (newDefaultPaymentMethod != null &&
            oldDefaultPaymentMethod != null &&
            !isSamePaymentOption(newDefaultPaymentMethod, oldDefaultPaymentMethod)) {
            selectedPaymentMethod = newDefaultPaymentMethod
        }
        // Otherwise, still select in case nothing is so far selected
        else if (selectedPaymentMethod == null) {
            // Fallback when no default was selectable: the first stored option, otherwise the
            // first checkout option. If both lists are empty, the selection stays null.
            if (storedPaymentMethods.size > 0) {
                selectedPaymentMethod = storedPaymentMethods[0]
            }
            else if (checkoutPaymentMethods.size > 0) {
                selectedPaymentMethod = checkoutPaymentMethods[0]
            }
        }
        // Save
        this.defaultPaymentMethod = newDefaultPaymentMethod
        // Construct table
        val newItems = ArrayList<CellItem>()
        // Stored payment methods
        newItems.add(CellSection("Stored payment methods"))
        // Get stored payment options
        for (paymentOption in storedPaymentMethods) {
            // Each row's checked state is fixed here when the row is built, so changing the
            // selection requires another constructTable call.
            val selected = selectedPaymentMethod?.let {
                isSamePaymentOption(it, paymentOption)
            } ?: false
            newItems.add(CellPaymentOption(paymentOption, selected))
        }
        // Add new PM cell
        newItems.add(CellAddPaymentMethod("Add new payment method"))
        // The checkout header and its spacer are added only when checkout options exist, while the
        // stored header and the add row are always present, even with no stored options.
        if (checkoutPaymentMethods.size > 0) {
            newItems.add(CellSpacer())
            // Non-stored payment methods
            newItems.add(CellSection("Other payment methods"))
            // Get non-stored payment options
            for (paymentOption in checkoutPaymentMethods) {
                val selected = selectedPaymentMethod?.let {
                    isSamePaymentOption(it, paymentOption)
                } ?: false
                newItems.add(CellPaymentOption(paymentOption, selected))
            }
        }

        // End padding
        newItems.add(CellSpacer())
        newItems.add(CellSpacer())

        // Save table
        this.items = newItems
        // Replaces the whole list at once, since row positions can shift whenever the selection or
        // the options change.
        notifyDataSetChanged()
    }

    /**
     * Returns null when no option could be selected, for example when the list is empty.
     */
    fun getSelectedPaymentMethod(): InvoicePaymentOptionFragment? = selectedPaymentMethod

    /**
     * Two options match only if they have the same type and the same name. STORED options then
     * also need equal stored payment method ids, and CHECKOUT options equal URLs. A null id on
     * both sides counts as a match, and any other type is never equal.
     */
    private fun isSamePaymentOption(option1: InvoicePaymentOptionFragment, option2: InvoicePaymentOptionFragment): Boolean {
        // Check type
        if (option1.type() != option2.type()) {
            return false
        }
        // Check name
        if (option1.name() != option2.name()) {
            return false
        }
        // Check stored ID
        if (option1.type() == InvoicePaymentOptionType.STORED) {
            val pm1mId = option1.stored_pm()?.fragments()?.paymentMethodFragment()?.id()
            val pm2mId = option2.stored_pm()?.fragments()?.paymentMethodFragment()?.id()
            if (pm1mId == pm2mId) {
                return true
            }
        }
        // Check URL
        if (option1.type() == InvoicePaymentOptionType.CHECKOUT) {
            if (option1.name() == option2.name() && option1.url() == option2.url()) {
                return true
            }
        }
        // Fallback
        return false
    }

    /**
     * The enum's integer is what RecyclerView receives as the view type, and onCreateViewHolder
     * maps it back with fromInt.
     */
    override fun getItemViewType(position: Int): Int = items[position].type.type

    override fun getItemCount(): Int = items.size

    // Return the appropriate view holders
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (InvoicePaymentAdapterItemType.fromInt(viewType)) {
            InvoicePaymentAdapterItemType.CELL_SECTION -> {
                // Section rows hide their top border with INVISIBLE rather than GONE, so the space
                // it takes stays in the layout.
                val view = inflater.inflate(R.layout.list_section_w_title, parent, false)
                // Hide the top border
                view.findViewById<View>(R.id.sectionTopBorder).visibility = View.INVISIBLE
                ViewHolderSection(view)
            }
            InvoicePaymentAdapterItemType.CELL_PAYMENT_OPTION -> {
                val view = inflater.inflate(R.layout.list_item_payment_method, parent, false)
                val viewHolder = ViewHolderPaymentOption(view)
                // The radio button is made non-focusable so the whole row takes the tap, and the
                // checked state is only ever set in onBindViewHolder.
                viewHolder.radioButton.visibility = View.VISIBLE
                viewHolder.radioButton.isFocusable = false
                viewHolder
            }
            InvoicePaymentAdapterItemType.CELL_ADD_PAYMENT_METHOD -> {
                // The add row reuses the payment-method layout, with the two texts that hold the
                // masked number removed.
                val view = inflater.inflate(R.layout.list_item_payment_method, parent, false)
                val viewHolder = ViewHolderAddPaymentMethod(view)
                viewHolder.betweenTextView.visibility = View.GONE
                viewHolder.numberTextView.visibility = View.GONE
                viewHolder
            }
            InvoicePaymentAdapterItemType.SPACER -> {
                val view = inflater.inflate(R.layout.list_item_blank, parent, false)
                val viewHolder = ViewHolderSpacer(view)
                // Spacer rows get a fixed height of AppUtil.dpToPixel(8f).
                viewHolder.itemView.layoutParams = ViewGroup.LayoutParams(viewHolder.itemView.width, AppUtil.dpToPixel(8f))
                viewHolder
            }
        }
    }

    /**
     * Holders are recycled between rows of the same type, so every view whose state depends on the
     * option (visibility, text, checked, alert) is set on each branch, not only when it differs
     * from the layout default.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (items[position].type) {
            // Section
            InvoicePaymentAdapterItemType.CELL_SECTION -> {
                val viewHolder = holder as ViewHolderSection
                // Check cell type
                val cell = items[position] as CellSection
                viewHolder.textView.text = cell.text
            }
            // Payment options
            InvoicePaymentAdapterItemType.CELL_PAYMENT_OPTION -> {
                val viewHolder = holder as ViewHolderPaymentOption
                // Check cell type
                val cell = items[position] as CellPaymentOption
                // Icon
                when (cell.payment.type()) {
                    InvoicePaymentOptionType.STORED -> {
                        // A missing card_brand falls back to an empty string before
                        // PaymentMethodType.safeValueOf picks the icon.
                        viewHolder.iconImageView.setImageResource(PaymentMethodType.safeValueOf(cell.payment.stored_pm()?.fragments()?.paymentMethodFragment()?.card_brand() ?: "").imageResourceId)
                        // Show number between texts
                        viewHolder.betweenTextView.visibility = View.VISIBLE
                        // Made visible again because a recycled holder may come from a CHECKOUT
                        // row, which sets these views to GONE.
                        viewHolder.numberTextView.visibility = View.VISIBLE
                        // Brand
                        val storedPm = cell.payment.stored_pm()?.fragments()?.paymentMethodFragment()
                        // The sub-type string picks the label: "card" shows the last four digits,
                        // "bank_account" shows the display digits, and anything else shows only
                        // the brand. In every case card_brand takes precedence over the fallback
                        // label.
                        if (storedPm?.type() == "card") {
                            viewHolder.brandTextView.text = storedPm.card_brand() ?: "Card"
                            // Card number
                            val cardLastFourDigits = storedPm.card_last_four_digits()
                            if (cardLastFourDigits.isNullOrBlank()) {
                                // When no digits exist, the texts are blanked rather than hidden,
                                // so the row layout keeps the same views visible.
                                viewHolder.betweenTextView.text = ""
                                viewHolder.numberTextView.text = ""
                            }
                            else {
                                viewHolder.betweenTextView.text = " ending in "
                                viewHolder.numberTextView.text = cardLastFourDigits
                            }
                        }
                        else if (storedPm?.type() == "bank_account") {
                            viewHolder.brandTextView.text = storedPm.card_brand() ?: "Bank account"
                            // Account number
                            val displayDigits = storedPm.bank_account_display_digits()
                            if (displayDigits.isNullOrBlank()) {
                                viewHolder.betweenTextView.text = ""
                                viewHolder.numberTextView.text = ""
                            }
                            else {
                                viewHolder.betweenTextView.text = " with number "
                                viewHolder.numberTextView.text = displayDigits
                            }
                        }
                        else {
                            viewHolder.brandTextView.text = storedPm?.card_brand() ?: "Payment account"
                            viewHolder.betweenTextView.text = ""
                            viewHolder.numberTextView.text = ""
                        }
                    }
                    InvoicePaymentOptionType.CHECKOUT -> {
                        // For checkout options the icon is looked up by the option's name, and the
                        // name is also the only label shown.
                        viewHolder.iconImageView.setImageResource(PaymentMethodType.safeValueOf(cell.payment.name()).imageResourceId)
                        viewHolder.brandTextView.text = cell.payment.name()
                        viewHolder.betweenTextView.visibility = View.GONE
                        viewHolder.numberTextView.visibility = View.GONE
                    }
                    else -> {
                    }
                }
                // Default
                if (cell.payment.is_default()) {
                    viewHolder.defaultTextView.text = "Default payment method"
                    viewHolder.defaultTextView.visibility = View.VISIBLE
                } else {
                    viewHolder.defaultTextView.visibility = View.GONE
                }
                // Check
                viewHolder.radioButton.isChecked = cell.selected
                // Labels
                if (cell.payment.type() == InvoicePaymentOptionType.STORED && cell.payment.is_verified() != true) {
                    viewHolder.alertButton.visibility = View.VISIBLE
                    viewHolder.alertButton.text = "!"
                }
                else {
                    viewHolder.alertButton.visibility = View.GONE
                }
                // Listener
                viewHolder.itemView.setOnClickListener {
                    selectedPaymentMethod = cell.payment
                    listener.onPaymentOptionTapped(cell.payment)
                    constructTable(this.paymentOptions)
                }
            }
            // Add payment method
            InvoicePaymentAdapterItemType.CELL_ADD_PAYMENT_METHOD -> {
                val viewHolder = holder as ViewHolderAddPaymentMethod
                // Check cell type
                val cell = items[position] as CellAddPaymentMethod
                // The add row's icon and text come from the cell, and its tap only notifies the
                // host, with no selection change and no rebuild.
                viewHolder.iconImageView.setImageResource(R.drawable.asset_icon_add_new)
                viewHolder.brandTextView.text = cell.text
                // Listener
                viewHolder.itemView.setOnClickListener {
                    listener.onAddPaymentMethodTapped()
                }
            }
            // Spacers need no binding: their height was set when the holder was created.
            InvoicePaymentAdapterItemType.SPACER -> {

            }
        }
    }

    /**
     * The integer values are only the view-type ids handed to RecyclerView, and they must be
     * distinct for fromInt to map back correctly.
     */
    private enum class InvoicePaymentAdapterItemType(val type: Int) {
        CELL_SECTION(0x1),
        CELL_PAYMENT_OPTION(0x2),
        CELL_ADD_PAYMENT_METHOD(0x3),
        SPACER(0x4);

        companion object {
            /**
             * Throws NoSuchElementException for an integer that matches no entry, since first has
             * no default.
             */
            fun fromInt(value: Int) = values().first { it.type == value }
        }
    }

    private class ViewHolderSection(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.titleTextView)
    }

    /**
     * Holds the views of one payment row, found once when the holder is created and reused on each
     * bind.
     */
    private class ViewHolderPaymentOption(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconImageView: ImageView = itemView.findViewById(R.id.paymentImageView)
        val brandTextView: TextView = itemView.findViewById(R.id.paymentNameTextView)
        val betweenTextView: TextView = itemView.findViewById(R.id.paymentBetweenTextView)
        val numberTextView: TextView = itemView.findViewById(R.id.paymentIdTextView)
        val defaultTextView: TextView = itemView.findViewById(R.id.paymentDefaultTextView)
        val radioButton: RadioButton = itemView.findViewById(R.id.paymentRadioButton)
        val alertButton: TextView = itemView.findViewById(R.id.paymentAlertButton)
    }

    /**
     * Looks up only the views the add row uses, from the same layout as the payment rows.
     */
    private class ViewHolderAddPaymentMethod(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconImageView: ImageView = itemView.findViewById(R.id.paymentImageView)
        val brandTextView: TextView = itemView.findViewById(R.id.paymentNameTextView)
        val betweenTextView: TextView = itemView.findViewById(R.id.paymentBetweenTextView)
        val numberTextView: TextView = itemView.findViewById(R.id.paymentIdTextView)
    }

    private class ViewHolderSpacer(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Each cell type fixes its view type in its constructor, so a cell's class and its type always
     * agree, and the casts in onBindViewHolder rely on that.
     */
    private open class CellItem(val type: InvoicePaymentAdapterItemType)
    private class CellSection(val text: String) : CellItem(InvoicePaymentAdapterItemType.CELL_SECTION)
    private class CellPaymentOption(val payment: InvoicePaymentOptionFragment, val selected: Boolean) : CellItem(InvoicePaymentAdapterItemType.CELL_PAYMENT_OPTION)
    private class CellAddPaymentMethod(val text: String) : CellItem(InvoicePaymentAdapterItemType.CELL_ADD_PAYMENT_METHOD)
    private class CellSpacer : CellItem(InvoicePaymentAdapterItemType.SPACER)
}
