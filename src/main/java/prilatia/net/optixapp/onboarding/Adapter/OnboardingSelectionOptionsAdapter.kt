package prilatia.net.optixapp.onboarding.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import prilatia.net.optixapp.R

/**
 * Shows list of single-selectable items to select with radio buttons, or multi-selectable items with checkboxes
 */
class OnboardingSelectionOptionsAdapter(fragment: Fragment, private val mOptionItemsList: List<SelectionOptionItem>, type : Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(fragment.context)
    /**
     * The fragment must implement ProfileOptionEvents, or this cast throws ClassCastException when
     * the adapter is constructed.
     */
    private val delegate  = fragment as ProfileOptionEvents
    val type = type

    var lastCheckedItem: RadioButton? = null

    // Current selected state of each option, updated as the user changes selections
    private val selectedStates = mOptionItemsList.map { it.selected }.toMutableList()

    // Option shown in the list together with its selected state
    class SelectionOptionItem(val title: String, val selected: Boolean)

    override fun getItemCount(): Int = mOptionItemsList.size

    override fun getItemViewType(position: Int): Int {
        // Every row shares the one view type given to the constructor, so a list never mixes radio
        // rows and checkbox rows.
        return type
    }

    /**
     * Returns the SelectionOptionItem at chosen position. If Index Out of Bounds exception is caught,
     * it simply returns null. Caller should then do Null Check
     */
    fun getItemAt(position: Int): Any? {
        try {
            return mOptionItemsList[position]
        } catch (outOfBounds: IndexOutOfBoundsException) {
            return null
        }
    }

    /**
     * Called when RecyclerView needs a new {@link RecyclerView.ViewHolder} of the given type to represent
     * an item
     *
     * This new ViewHolder should be constructed with a new View that can represent the items
     * of the given type. You can either create a new View manually or inflate it from an XML
     * layout file
     *
     * The new ViewHolder will be used to display items of the adapter using
     * {@link #onBindViewHolder(RecyclerView.ViewHolder, int, List)} . Since it will be re-used to display
     * different items in the data set, it is a good idea to cache references to sub views of
     * the View to avoid unneccessary {@link View#findViewById(int)} calls.
     *
     * @param parent The ViewGroup into which the new View will be added after it is bound to
     * an adapter position.
     * @param viewType The view type of the new View.
     *
     * @return A new ViewHolder that holds a View of the given view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The type must be SINGLE_SELECTION_ITEM or MULTI_SELECTION_ITEM. Any other value makes
        // the first row creation throw.
        return when (viewType) {
            SINGLE_SELECTION_ITEM -> SingleSelectionCellViewHolder(inflater.inflate(R.layout.onboarding_list_item_w_radio_title, parent, false))
            MULTI_SELECTION_ITEM -> MultiSelectionCellViewHolder(inflater.inflate(R.layout.onboarding_list_item_w_selection_title, parent, false))
            else -> throw IllegalArgumentException("Unknown item view type")
        }
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the {@link RecyclerView.ViewHolder#itemView} to reflect the item at
     * the given position.
     *
     * @param holder The ViewHolder which should be updated to represent the contents of the
     * item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = mOptionItemsList[holder.adapterPosition]
        val index = holder.adapterPosition
        if (holder is SingleSelectionCellViewHolder) {
            // Show the title and the selected state
            holder.titleTextView.text = item.title
            holder.radioButton.setOnCheckedChangeListener(null)
            holder.radioButton.isChecked = selectedStates[index]
            // Remembers which radio button is checked, so that checking a different one can
            // uncheck it.
            if (selectedStates[index]) lastCheckedItem = holder.radioButton
            else if (lastCheckedItem == holder.radioButton) lastCheckedItem = null

            // Tapping anywhere on the row acts as a tap on the radio button. A radio button that
            // is already checked stays checked on click, so its listener does not fire again.
            holder.itemView.setOnClickListener { holder.radioButton.performClick() }
            // The listener is replaced on every bind, so a recycled holder reports the item it
            // currently shows.
            holder.radioButton.setOnCheckedChangeListener { compoundButton, checked ->
                // An unchecked radio button has nothing to report
                if (!checked) return@setOnCheckedChangeListener
                for (i in selectedStates.indices) selectedStates[i] = i == index
                // Only one radio button stays checked: uncheck the previously checked one
                if (lastCheckedItem != null && compoundButton != lastCheckedItem) {
                    lastCheckedItem?.isChecked = false
                }
                lastCheckedItem = compoundButton as RadioButton
                delegate.onOptionItemClicked(item, true)
            }
        }

        if (holder is MultiSelectionCellViewHolder) {
            // Show the title and the selected state
            holder.titleTextView.text = item.title
            holder.checkBox.setOnCheckedChangeListener(null)
            holder.checkBox.isChecked = selectedStates[index]
            // Tapping anywhere on the row toggles the checkbox, which then reports through the
            // listener below.
            holder.itemView.setOnClickListener { holder.checkBox.performClick() }
            holder.checkBox.setOnCheckedChangeListener{ compoundButton, checked ->
                // When the check box gets checked / unchecked
                selectedStates[index] = checked
                delegate.onOptionItemClicked(item, checked)
            }
        }
    }

    /**
     * A ViewHolder describes an item view and metadata about its place within the RecyclerView
     */
    class SingleSelectionCellViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Initialize Views in ViewHolder
        val radioButton = itemView.findViewById<View>(R.id.radioButton) as RadioButton
        val titleTextView = itemView.findViewById<View>(R.id.titleTextView) as TextView
    }

    class MultiSelectionCellViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Initialize Views in ViewHolder
        val checkBox = itemView.findViewById<View>(R.id.checkBoxButton) as CheckBox
        val titleTextView = itemView.findViewById<View>(R.id.titleTextView) as TextView
    }

    /**
     * Implemented by the fragment passed to the constructor. It receives each selection change.
     */
    interface ProfileOptionEvents {
        fun onOptionItemClicked(item: SelectionOptionItem, selected: Boolean)
    }

    companion object {
        /**
         * These are the view type values accepted as the constructor's type argument.
         */
        val SINGLE_SELECTION_ITEM = 0
        val MULTI_SELECTION_ITEM = 1
    }
}
