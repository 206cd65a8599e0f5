/*
 * Converts each home screen card section's item list into its UI model list, with one mapper per
 * section type. Every mapper builds a new mutable list and keeps input order, and missing titles
 * become empty strings. The product collection, pass and plan template mappers set a fixed
 * linkTarget instead of reading one from the item.
 */
package prilatia.net.optixapp.homepage.data.sections

import prilatia.net.optixapp.HomeScreenQuery
import prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter.CardArticleItemUIModel
import prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter.CardProductItemUIModel
import prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter.ContainedCardsSectionAdapterDelegate.ContainedCardPassItemUIModel
import prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter.ContainedCardsSectionAdapterDelegate.ContainedCardPlanTemplateItemUIModel
import prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter.HomepageListItemUIModel

fun List<HomeScreenQuery.Item1>.toArticlesList(): MutableList<CardArticleItemUIModel> {
    val list = mutableListOf<CardArticleItemUIModel>()
    // The lambda never returns null, so every article item is kept.
    mapNotNull {
        CardArticleItemUIModel(
            url = it.url(),
            title = it.title() ?: "",
            description = it.description(),
            image=it.image(),
            linkTarget = it.link_target()
        )
    }.let {
        list.addAll(it)
        return list
    }
}

fun List<HomeScreenQuery.Item5>.toProductsCollectionsList(): MutableList<CardProductItemUIModel> {
    val list = mutableListOf<CardProductItemUIModel>()
    mapNotNull {
        // Items without a product_collection are the only ones dropped here.
        it.product_collection()?.let {
            CardProductItemUIModel(
                id = it.product_collection_id(),
                type=it.type(),
                imageUrl = it.image()?.url(),
                name=it.name(),
                description=it.description(),
                linkTarget="products/collection"
            )
        }
    }.let {
        list.addAll(it)
        return list
    }
}

fun List<HomeScreenQuery.Item6>.toItemList(): MutableList<HomepageListItemUIModel> {
    val list = mutableListOf<HomepageListItemUIModel>()
    // As with articles, no item is filtered out.
    mapNotNull {
        HomepageListItemUIModel(
            url = it.url(),
            title = it.title() ?: "",
            description = it.description(),
            image=it.image(),
            linkTarget = it.link_target()
        )
    }.let {
        list.addAll(it)
        return list
    }
}


fun List<HomeScreenQuery.Item7>.toPassesList(): MutableList<ContainedCardPassItemUIModel> {
    val list = mutableListOf<ContainedCardPassItemUIModel>()
    mapNotNull {
        // Each item must have a product, because the !! throws NullPointerException for a missing
        // one and aborts the whole conversion. Description and image are read from the product
        // fragment and stay null if any link in that chain is null.
        ContainedCardPassItemUIModel(
            pass = it.product()!!,
            title = it.title() ?: "",
            description = it.product()?.fragments()?.productFragment()?.description(),
            image=it.product()?.fragments()?.productFragment()?.image()?.fragments()?.imageFragment()?.url(),
            linkTarget = "pass"
        )
    }.let {
        list.addAll(it)
        return list
    }
}

fun List<HomeScreenQuery.Item8>.toPlanTemplatesList(): MutableList<ContainedCardPlanTemplateItemUIModel> {
    val list = mutableListOf<ContainedCardPlanTemplateItemUIModel>()
    mapNotNull {
        // The same precondition as in toPassesList applies here to plan_template.
        ContainedCardPlanTemplateItemUIModel(
            planTemplate = it.plan_template()!!,
            title = it.title() ?: "",
            description = it.plan_template()?.fragments()?.planTemplateFragment()?.description(),
            image=it.plan_template()?.fragments()?.planTemplateFragment()?.image()?.fragments()?.imageFragment()?.url(),
            linkTarget = "planTemplate"
        )
    }.let {
        list.addAll(it)
        return list
    }
}
