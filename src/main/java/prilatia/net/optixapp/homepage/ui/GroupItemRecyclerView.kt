package prilatia.net.optixapp.homepage.ui

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.homepage.model.GroupItem

/**
 * A list of the items of one homepage group, each kind of group drawn by its own
 * [GroupAdapterDelegate].
 */
class GroupItemRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        RecyclerView(context, attrs) {

    /** Makes and binds the rows of one group. */
    abstract class GroupAdapterDelegate {
        abstract fun itemCount(): Int
        abstract fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder
        abstract fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int, payloads: List<Any>)
    }

    /** Chooses the delegate for each group. */
    interface DelegateFactory {
        var itemClickListener: GroupItemClickListener?
        fun createAdapterDelegate(context: Context, group: Group): GroupAdapterDelegate
    }

    interface GroupItemClickListener {
        fun onGroupItemClicked(item: GroupItem)
    }

    interface OnGroupItemClickListener<in T> {
        fun onItemClicked(item: T)
    }
}
