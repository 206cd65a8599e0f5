/*
 * Picks the adapter delegate that draws each group in a grouped recycler view and passes the
 * shared click listener to the delegates that accept one. Profile groups are split by their type
 * string into thumbnail, card and list layouts. Action, article, loading and footer groups are
 * chosen by class alone. Any other group class or profile type goes through invalidArg.
 */
package prilatia.net.optixapp.connect.ui

import android.content.Context
import prilatia.net.optixapp.homepage.model.ActionsGroup
import prilatia.net.optixapp.homepage.model.ArticlesGroup
import prilatia.net.optixapp.homepage.model.FooterGroup
import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.homepage.model.LoadingGroup
import prilatia.net.optixapp.homepage.model.ProfileGroup
import prilatia.net.optixapp.homepage.ui.GroupItemRecyclerView
import prilatia.net.optixapp.homepage.ui.adapters.GroupItemAdapter.ArticleGroupItemAdapterDelegate
import prilatia.net.optixapp.homepage.ui.adapters.GroupItemAdapter.FooterGroupItemAdapterDelegate
import prilatia.net.optixapp.homepage.ui.adapters.GroupItemAdapter.LoadingGroupItemAdapterDelegate
import prilatia.net.optixapp.utilities.invalidArg

/**
 * Each delegate gets the listener's value when it is created, so assigning a new listener later
 * only reaches delegates created after that.
 */
class ConnectAdapterDelegatesFactory (override var itemClickListener: GroupItemRecyclerView.GroupItemClickListener?) : GroupItemRecyclerView.DelegateFactory {

    override fun createAdapterDelegate(context: Context, group: Group): GroupItemRecyclerView.GroupAdapterDelegate {
        return when (group) {

            is ProfileGroup -> {
                // For example, a "profile-card" group gets the cards delegate, while a type such
                // as "profile-grid" falls to invalidArg. That message names the group's class, not
                // the unmatched type string.
                when (group.type) {
                    "profile-thumbnail" -> ProfileThumbnailsItemAdapterDelegate(context, group.items, itemClickListener)
                    "profile-card" -> ProfileCardsItemAdapterDelegate(context, group.items, itemClickListener)
                    "profile-list" -> ProfileListItemAdapterDelegate(context, group.items, itemClickListener)
                    else -> invalidArg("Unsupported group type of ${group::class.java}")
                }
            }
            is ActionsGroup -> CallToActionItemAdapterDelegate(context, group.items, itemClickListener)
            is ArticlesGroup -> ArticleGroupItemAdapterDelegate(context, group.items, itemClickListener)

            is LoadingGroup -> LoadingGroupItemAdapterDelegate(group.items)
            is FooterGroup -> FooterGroupItemAdapterDelegate()
            else -> invalidArg("Unsupported group type of ${group::class.java}")
        }
    }
}
