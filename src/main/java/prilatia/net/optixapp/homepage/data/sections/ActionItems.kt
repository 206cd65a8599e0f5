/*
 * Turns home screen content-group items into the models shown in the actions section, keeping
 * input order. Each item's type picks the model: a check-in, a generic action whose icons come
 * from the two private drawable maps, or a canvas action resolved against the supplied canvas list
 * with the link parser. Any other type is dropped.
 */
package prilatia.net.optixapp.homepage.data.sections

import prilatia.net.optixapp.CanvasInfoQuery
import prilatia.net.optixapp.HomeScreenQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.canvas.data.androidClientIdAndIdentificationParser
import prilatia.net.optixapp.canvas.data.findAppCanvas
import prilatia.net.optixapp.homepage.ui.adapters.action.ActionItemUIModel
import prilatia.net.optixapp.type.ContentGroupItemActionTypes as ActionTypes
import prilatia.net.optixapp.utilities.asHttpUrl

/**
 * Small icons by action type. Types with no entry here, such as the resource list types, fall back
 * to 0 in toActionsList; largeIconsMap is looked up the same way.
 */
private val iconsMap: Map<ActionTypes, Int> =
    mapOf(
        ActionTypes.BOOK_ROOM to R.drawable.ic_rooms,
        ActionTypes.BOOK_DESK to R.drawable.ic_desks,
        ActionTypes.PRODUCTS to R.drawable.ic_products)

private val largeIconsMap: Map<ActionTypes, Int> =
    mapOf(
        ActionTypes.BOOK_ROOM to R.drawable.ic_rooms_large,
        ActionTypes.BOOK_DESK to R.drawable.ic_desks_large,
        ActionTypes.PRODUCTS to R.drawable.ic_products_large)

fun List<HomeScreenQuery.Item>.toActionsList(
    canvases: List<CanvasInfoQuery.AppCanvase?>,
    linkParser: (String) -> Pair<String, String>? = String::androidClientIdAndIdentificationParser
): MutableList<ActionItemUIModel> {
    val list = mutableListOf<ActionItemUIModel>()
    // mapNotNull drops the null from the else branch and from canvas items with no matching
    // canvas, so the result can be shorter than the input.
    mapNotNull { item ->
        when (item.type()) {
            ActionTypes.CHECK_IN -> ActionItemUIModel.CheckIn()
            ActionTypes.BOOK_ROOM, ActionTypes.BOOK_DESK -> {
                ActionItemUIModel.Action(
                    title = item.title() ?: "",
                    linkTarget = item.link_target(),
                    icon = iconsMap[item.type()] ?: 0,
                    largeIcon = largeIconsMap[item.type()] ?: 0,
                    image = item.image() ?: ""
                )
            }
            // Resource list types have no entry in either icon map, so icon and largeIcon both
            // become 0.
            ActionTypes.RESOURCE_LIST, ActionTypes.RESOURCE_TYPE_LIST -> {
                ActionItemUIModel.Action(
                    title = item.title() ?: "",
                    linkTarget = item.link_target(),
                    icon = iconsMap[item.type()] ?: 0,
                    largeIcon = largeIconsMap[item.type()] ?: 0,
                    image = item.image() ?: ""
                )
            }
            // Items whose link matches no known canvas are skipped
            ActionTypes.CANVAS -> {
                // A missing link is still looked up, as an empty string. Null canvases are removed
                // before matching.
                val link = item.link_target() ?: ""
                canvases.filterNotNull().findAppCanvas(link, linkParser)?.let { appCanvas ->
                    ActionItemUIModel.CanvasAction(
                        appCanvas,
                        image = item.image().asHttpUrl()
                    )
                }
            }
            // Product actions never carry an image, even when the item has one.
            ActionTypes.PRODUCTS -> {
                ActionItemUIModel.Action(
                    title = item.title() ?: "",
                    linkTarget = item.link_target(),
                    icon = iconsMap[item.type()] ?: 0,
                    largeIcon = largeIconsMap[item.type()] ?: 0,
                    image = ""
                )
            }
            else -> null
        }
    }.let {
        // Results are copied into a new mutable list that the caller owns.
        list.addAll(it)
        return list
    }
}
