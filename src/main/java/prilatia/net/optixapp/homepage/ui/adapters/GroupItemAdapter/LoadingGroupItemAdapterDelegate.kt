/*
 * Supplies GroupItemRecyclerView with one placeholder view per LoadingItem; the items are only
 * counted, and binding does nothing, so each view shows as inflated.
 */
package prilatia.net.optixapp.homepage.ui.adapters.GroupItemAdapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.homepage.model.LoadingItem
import prilatia.net.optixapp.homepage.ui.GroupItemRecyclerView

/** Grey placeholder rows, one per loading item, shown while the groups load. */
class LoadingGroupItemAdapterDelegate(private val items: List<LoadingItem>) : GroupItemRecyclerView.GroupAdapterDelegate() {

    override fun itemCount(): Int = items.size

    /**
     * An anonymous holder suffices, since no child view is looked up later.
     */
    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_homepage_loading, parent, false)) {}

    /** Placeholders carry no data. */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int, payloads: List<Any>) {
    }
}
