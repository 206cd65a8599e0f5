/*
 * Feeds a RecyclerView with chip views built from a list of ChipItem, drawing each chip as
 * selected or outlined according to its flag. Taps are passed to the listener with this adapter
 * and the tapped position, and the listener can then change flags through setSelected.
 */
package prilatia.net.optixapp.fragments.HorizontalChipsBar

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.widgets.ChipView

class HorizontalChipsBarAdapter(val context: Context,
                                var items: ArrayList<ChipItem>,
                                val listener: HorizontalChipsBarAdapter.HorizontalChipsBarActionListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    enum class ChipItemType(val type: Int){
        NORMAL(1)
    }

    class ChipItem (val type: ChipItemType, val title: String, var selected: Boolean){}

    private val inflater = LayoutInflater.from(context)

    private class ViewHolderChipItem(itemView: ChipView) : RecyclerView.ViewHolder(itemView) {
        var chipView: ChipView = itemView
    }

    interface HorizontalChipsBarActionListener {
        fun chipSelected(adapterInstance: HorizontalChipsBarAdapter, position: Int)
    }

    /**
     * Changes only the stored flag and ignores positions at or past the end of the list. The
     * chip's style changes the next time that position is bound.
     */
    fun setSelected(position: Int, selected: Boolean){
        if (position < items.size)
        items[position].selected = selected
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].type.type
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // Every view type gets the same ChipView with an empty title, because the title and style
        // are set in onBindViewHolder.
        val chipItem = ChipView(context,"")
        chipItem.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        return ViewHolderChipItem(chipItem)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when(items[position].type){
            ChipItemType.NORMAL -> {
                (holder as ViewHolderChipItem).let {
                    val chipItem = items[position]

                    if (chipItem.selected) it.chipView.setChip(chipItem.title, ChipView.ChipType.CHIP_TYPE_NORMAL, ChipView.Companion.ChipStyle.SELECTED)
                    else it.chipView.setChip(chipItem.title, ChipView.ChipType.CHIP_TYPE_NORMAL, ChipView.Companion.ChipStyle.OUTLINED)

                    // The click listener is replaced on each bind, so the position it reports is
                    // the one this holder was last bound to.
                    holder.itemView.setOnClickListener {
                        listener.chipSelected(this, position)
                    }
                }

            }
        }
    }
}
