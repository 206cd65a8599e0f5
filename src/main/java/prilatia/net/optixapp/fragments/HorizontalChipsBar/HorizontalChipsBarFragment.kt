/*
 * Shows chips in a horizontal RecyclerView built in onCreateView. setData replaces its adapter. A
 * tap comes back through chipSelected and is passed to the listener as the position and the state
 * the chip would toggle to. The chip itself changes only when someone calls setSelected.
 */
package prilatia.net.optixapp.fragments.HorizontalChipsBar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** A row of chips that scrolls sideways; a tapped chip is reported to the listener, which selects it. */
class HorizontalChipsBarFragment : Fragment(), HorizontalChipsBarAdapter.HorizontalChipsBarActionListener {

    /**
     * setData uses only title and selected; the id is not passed to the adapter.
     */
    class ChipItemData(private val id: String, val title: String, val selected: Boolean) {
        fun getId(): String = id
    }

    interface HorizontalChipsBarFragmentListener {
        fun horizontalChipsBarValueChanged(position: Int, selected: Boolean)
    }

    private var listener: HorizontalChipsBarFragmentListener? = null
    private lateinit var recyclerView: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        recyclerView = RecyclerView(requireContext())
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        return recyclerView
    }

    fun setListener(listener: HorizontalChipsBarFragmentListener) {
        this.listener = listener
    }

    /**
     * Needs the view created first, since recyclerView is lateinit. Each call builds a new
     * adapter.
     */
    fun setData(chips: ArrayList<ChipItemData>) {
        val items = chips.map { HorizontalChipsBarAdapter.ChipItem(HorizontalChipsBarAdapter.ChipItemType.NORMAL, it.title, it.selected) }
        recyclerView.adapter = HorizontalChipsBarAdapter(requireContext(), ArrayList(items), this)
    }

    /** Marks the chip at position; with exclusive, every other chip is unmarked. */
    fun setSelected(selected: Boolean, position: Int, exclusive: Boolean, refresh: Boolean) {
        // Before setData there is no adapter, and the call does nothing.
        val adapter = recyclerView.adapter as? HorizontalChipsBarAdapter ?: return
        if (exclusive) adapter.items.indices.forEach { adapter.setSelected(it, false) }
        adapter.setSelected(position, selected)
        // Without refresh, the caller must notify the adapter itself.
        if (refresh) adapter.notifyDataSetChanged()
    }

    override fun chipSelected(adapterInstance: HorizontalChipsBarAdapter, position: Int) {
        // Reports the opposite of the chip's current state: tapping an unselected chip sends
        // (position, true).
        listener?.horizontalChipsBarValueChanged(position, !adapterInstance.items[position].selected)
    }
}
