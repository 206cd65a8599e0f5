/*
 * Defines the homepage sections: each is a Group carrying the server-configured title,
 * description, link and pin flag, plus a list of items already shaped for the adapter that draws
 * it. Apart from CanvasSection's height, the subclasses differ only in item type. That lets
 * callers choose behaviour with `is` checks: HomepageFragment lays out ListSection vertically,
 * gives BookingSection, PassesSection and PlanTemplatesSection their own link handling, and writes
 * check-in status into ActionsSection items. Because sections extend Group, they sit in the same
 * list as LoadingGroup and FooterGroup.
 */
package prilatia.net.optixapp.homepage.model.sections

import prilatia.net.optixapp.homepage.model.BookingItem
import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.homepage.model.WorkspaceItem
import prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter.CardArticleItemUIModel
import prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter.CardProductItemUIModel
import prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter.ContainedCardsSectionAdapterDelegate.ContainedCardPassItemUIModel
import prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter.ContainedCardsSectionAdapterDelegate.ContainedCardPlanTemplateItemUIModel
import prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter.HomepageListItemUIModel
import prilatia.net.optixapp.homepage.ui.adapters.action.ActionItemUIModel
import prilatia.net.optixapp.homepage.ui.adapters.canvas.CanvasSectionItem

/** A homepage section as the server configures it: heading, optional link, pin flag and items. */
abstract class Section<T>(
        val title: String?,
        val description: String?,
        val linkTarget: String?,
        val linkText: String?,
        val pinned: Boolean,
        val items: List<T>
) : Group()

/**
 * Action cards; HomepageFragment writes a new check-in status into the CheckIn items of these
 * sections in place, then redraws.
 */
class ActionsSection(title: String?, description: String?, linkTarget: String?, linkText: String?, pinned: Boolean, items: List<ActionItemUIModel>)
    : Section<ActionItemUIModel>(title, description, linkTarget, linkText, pinned, items)

/**
 * Article cards; a tap opens the item's url, and a null url does nothing.
 */
class ArticlesSection(title: String?, description: String?, linkTarget: String?, linkText: String?, pinned: Boolean, items: List<CardArticleItemUIModel>)
    : Section<CardArticleItemUIModel>(title, description, linkTarget, linkText, pinned, items)

/**
 * The only section that HomepageFragment lays out vertically; a tap on an item opens its url.
 */
class ListSection(title: String?, description: String?, linkTarget: String?, linkText: String?, pinned: Boolean, items: List<HomepageListItemUIModel>)
    : Section<HomepageListItemUIModel>(title, description, linkTarget, linkText, pinned, items)

/**
 * Product collection cards; a tap opens the collection, and an absent description is passed on as
 * empty text.
 */
class ProductsSection(title: String?, description: String?, linkTarget: String?, linkText: String?, pinned: Boolean, items: List<CardProductItemUIModel>)
    : Section<CardProductItemUIModel>(title, description, linkTarget, linkText, pinned, items)

/**
 * Resource tiles drawn by AvailabilitySectionAdapterDelegate; a tap hands the WorkspaceItem to the
 * view model to prepare the booking scheduler.
 */
class AvailabilitySection(title: String?, description: String?, linkTarget: String?, linkText: String?, pinned: Boolean, items: List<WorkspaceItem>)
    : Section<WorkspaceItem>(title, description, linkTarget, linkText, pinned, items)

/**
 * The member's bookings; the section link always opens My bookings, whatever linkTarget holds.
 */
class BookingSection(title: String?, description: String?, linkTarget: String?, linkText: String?, pinned: Boolean, items: List<BookingItem>)
    : Section<BookingItem>(title, description, linkTarget, linkText, pinned, items)

/** The height (dp) is the space the section gives each canvas. */
class CanvasSection(title: String?, description: String?, linkTarget: String?, linkText: String?, pinned: Boolean, val height: Int, items: List<CanvasSectionItem>)
    : Section<CanvasSectionItem>(title, description, linkTarget, linkText, pinned, items)

/**
 * Pass cards; the section link opens passes through the view model and ignores linkTarget.
 */
class PassesSection(title: String?, description: String?, linkTarget: String?, linkText: String?, pinned: Boolean, items: List<ContainedCardPassItemUIModel>)
    : Section<ContainedCardPassItemUIModel>(title, description, linkTarget, linkText, pinned, items)

/**
 * Plan template cards; the section link opens plan templates through the view model and ignores
 * linkTarget.
 */
class PlanTemplatesSection(title: String?, description: String?, linkTarget: String?, linkText: String?, pinned: Boolean, items: List<ContainedCardPlanTemplateItemUIModel>)
    : Section<ContainedCardPlanTemplateItemUIModel>(title, description, linkTarget, linkText, pinned, items)
