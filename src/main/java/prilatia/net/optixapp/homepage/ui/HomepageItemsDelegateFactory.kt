/*
 * Chooses, for each homepage Group, the adapter delegate that draws it. It hands that delegate the
 * group's items plus whatever else the delegate needs from the factory: one of the click
 * listeners, the canvas cache, the activity or the location id. All of these are fixed at
 * construction except itemClickListener, which comes from GroupItemRecyclerView.DelegateFactory
 * and can be reassigned. createAdapterDelegate keeps no record of the groups it maps, so each call
 * builds a new delegate, even for a group it has seen before.
 */
package prilatia.net.optixapp.homepage.ui

import android.app.Activity
import android.content.Context

import prilatia.net.optixapp.canvas.data.CanvasMemoryCache
import prilatia.net.optixapp.homepage.model.ActionsGroup
import prilatia.net.optixapp.homepage.model.ArticlesGroup
import prilatia.net.optixapp.homepage.model.BookingItem
import prilatia.net.optixapp.homepage.model.FooterGroup
import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.homepage.model.LoadingGroup
import prilatia.net.optixapp.homepage.model.WorkspaceItem
import prilatia.net.optixapp.homepage.model.sections.ActionsSection
import prilatia.net.optixapp.homepage.model.sections.ArticlesSection
import prilatia.net.optixapp.homepage.model.sections.AvailabilitySection
import prilatia.net.optixapp.homepage.model.sections.BookingSection
import prilatia.net.optixapp.homepage.model.sections.CanvasSection
import prilatia.net.optixapp.homepage.model.sections.ListSection
import prilatia.net.optixapp.homepage.model.sections.PassesSection
import prilatia.net.optixapp.homepage.model.sections.PlanTemplatesSection
import prilatia.net.optixapp.homepage.model.sections.ProductsSection
import prilatia.net.optixapp.homepage.ui.GroupItemRecyclerView.GroupAdapterDelegate
import prilatia.net.optixapp.homepage.ui.adapters.GroupItemAdapter.ActionGroupItemAdapterDelegate
import prilatia.net.optixapp.homepage.ui.adapters.GroupItemAdapter.ArticleGroupItemAdapterDelegate
import prilatia.net.optixapp.homepage.ui.adapters.GroupItemAdapter.BookingGroupItemAdapterDelegate
import prilatia.net.optixapp.homepage.ui.adapters.GroupItemAdapter.FooterGroupItemAdapterDelegate
import prilatia.net.optixapp.homepage.ui.adapters.GroupItemAdapter.LoadingGroupItemAdapterDelegate
import prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter.AvailabilitySectionAdapterDelegate
import prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter.CardArticleItemUIModel
import prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter.CardItemUIModel
import prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter.CardProductItemUIModel
import prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter.CardsSectionAdapterDelegate
import prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter.ContainedCardsSectionAdapterDelegate
import prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter.ContainedCardsSectionAdapterDelegate.ContainedCardPassItemUIModel
import prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter.ContainedCardsSectionAdapterDelegate.ContainedCardPlanTemplateItemUIModel
import prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter.HomepageListItemUIModel
import prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter.HomepageListSectionAdapterDelegate
import prilatia.net.optixapp.homepage.ui.adapters.action.ActionItemUIModel
import prilatia.net.optixapp.homepage.ui.adapters.action.ActionSectionAdapterDelegate
import prilatia.net.optixapp.homepage.ui.adapters.canvas.CanvasSectionAdapterDelegate
import prilatia.net.optixapp.utilities.invalidArg

/**
 * Builds delegates to control each [Group] sub-view item
 */
class HomepageItemsDelegateFactory(
        override var itemClickListener: GroupItemRecyclerView.GroupItemClickListener?,
        private var onActionItemsClickDelegate: GroupItemRecyclerView.OnGroupItemClickListener<ActionItemUIModel>,
        private var onArticleItemClickListener: GroupItemRecyclerView.OnGroupItemClickListener<CardArticleItemUIModel>,
        private var onListItemClickListener: GroupItemRecyclerView.OnGroupItemClickListener<HomepageListItemUIModel>,
        private var onProductsCollectionItemClickListener: GroupItemRecyclerView.OnGroupItemClickListener<CardProductItemUIModel>,
        private var onResourceClickListener: GroupItemRecyclerView.OnGroupItemClickListener<WorkspaceItem>,
        private var onBookingClickListener: GroupItemRecyclerView.OnGroupItemClickListener<BookingItem>,
        private var onPassItemClickListeneer: GroupItemRecyclerView.OnGroupItemClickListener<ContainedCardPassItemUIModel>,
        private var onPlanTemplateItemClickListener: GroupItemRecyclerView.OnGroupItemClickListener<ContainedCardPlanTemplateItemUIModel>,
        private val canvasMemoryCache: CanvasMemoryCache,
        private val activity: Activity,
        private val locationId: Int) : GroupItemRecyclerView.DelegateFactory {

    /**
     * Dispatches on the runtime type of group, checking the branches top to bottom, so the first
     * matching branch wins; if a group class ever extends another listed class, its branch must
     * come first. Any type not listed falls through to invalidArg, so a new Group subtype needs a
     * branch here before it can be shown.
     */
    override fun createAdapterDelegate(context: Context, group: Group): GroupAdapterDelegate {
        // Each delegate is typed to its own item model. The listener casts below are not checked
        // at runtime, so each listener's item type must match the type of group.items. The
        // compiler will not catch a mismatch here.
        @Suppress("UNCHECKED_CAST")
        return when {

            // Action sections use onActionItemsClickDelegate, a typed listener separate from the
            // itemClickListener that ActionsGroup uses.
            group is ActionsSection ->
                ActionSectionAdapterDelegate(group.items, onActionItemsClickDelegate)

            // Articles and products share CardsSectionAdapterDelegate; only the listener passed in
            // tells the two kinds of tap apart.
            group is ArticlesSection ->
                CardsSectionAdapterDelegate(group.items, onArticleItemClickListener)

            // This is the only section delegate that receives the context.
            group is ListSection ->
                HomepageListSectionAdapterDelegate(group.items, context, onListItemClickListener)

            group is ProductsSection ->
                CardsSectionAdapterDelegate(group.items, onProductsCollectionItemClickListener)

            // Taps on availability items reach onResourceClickListener as WorkspaceItem values.
            group is AvailabilitySection ->
                AvailabilitySectionAdapterDelegate(group.items, onResourceClickListener)

            // Gets the whole group as well as its items, plus the shared canvas cache and
            // locationId; no click listener is passed.
            group is CanvasSection ->
                CanvasSectionAdapterDelegate(group, group.items, canvasMemoryCache, locationId)

            // Takes the activity rather than the context argument, so it is bound to the activity
            // given at construction.
            group is BookingSection ->
                BookingGroupItemAdapterDelegate(activity, group.items, onBookingClickListener)

            // Passes and plan templates share ContainedCardsSectionAdapterDelegate, which takes a
            // listener of CardItemUIModel, so each specific listener is cast up to that type.
            group is PassesSection ->
                ContainedCardsSectionAdapterDelegate(group.items, onPassItemClickListeneer as GroupItemRecyclerView.OnGroupItemClickListener<CardItemUIModel>)

            group is PlanTemplatesSection ->
                ContainedCardsSectionAdapterDelegate(group.items, onPlanTemplateItemClickListener as GroupItemRecyclerView.OnGroupItemClickListener<CardItemUIModel>)

            // Gets only its items and no listener from the factory.
            group is LoadingGroup ->
                LoadingGroupItemAdapterDelegate(group.items)

            // Groups of action and article items report taps to the factory's item click listener.
            group is ActionsGroup ->
                ActionGroupItemAdapterDelegate(context, group.items, itemClickListener)

            // Each delegate gets the listener value current at its creation, so reassigning
            // itemClickListener later reaches only delegates created afterwards; a null value is
            // passed through as is.
            group is ArticlesGroup ->
                ArticleGroupItemAdapterDelegate(context, group.items, itemClickListener)

            // Takes no items and no listener.
            group is FooterGroup ->
                FooterGroupItemAdapterDelegate()

            else -> invalidArg("Unsupported group type of ${group::class.java}")
        }
    }

}
