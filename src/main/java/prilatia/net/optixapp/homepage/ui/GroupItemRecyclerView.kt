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

    /** Shows the items of the group, drawn by the delegate that the factory picks for it. */
    fun showGroup(group: Group, factory: DelegateFactory) {
        val delegate = factory.createAdapterDelegate(context, group)
        adapter = object : Adapter<ViewHolder>() {
            override fun getItemCount() = delegate.itemCount()

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = delegate.onCreateViewHolder(parent)

            override fun onBindViewHolder(holder: ViewHolder, position: Int) = delegate.onBindViewHolder(holder, position, emptyList())

            override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) =
                    delegate.onBindViewHolder(holder, position, payloads)
        }
    }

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
