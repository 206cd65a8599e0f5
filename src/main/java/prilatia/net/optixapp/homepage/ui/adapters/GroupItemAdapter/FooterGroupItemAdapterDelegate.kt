/*
 * Supplies exactly one row built from the footer layout, whatever data the page holds. Binding
 * does nothing, so the row shows only the layout's own static content. The class is open, so
 * subclasses can change the layout or count.
 */
package prilatia.net.optixapp.homepage.ui.adapters.GroupItemAdapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import prilatia.net.optixapp.R
import prilatia.net.optixapp.homepage.ui.GroupItemRecyclerView

/**
 * This is a dumb adapter delegate specifically for the blankspace at the bottom.
 */
open class FooterGroupItemAdapterDelegate : GroupItemRecyclerView.GroupAdapterDelegate() {

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return FooterViewHolder(inflater.inflate(R.layout.list_item_homepage_footer, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int, payloads: List<Any>) {
        // Nothing to bind to footer
    }

    /**
     * Fixed at one, so the footer row is present even when every other group is empty.
     */
    override fun itemCount(): Int {
        return 1
    }

    class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
