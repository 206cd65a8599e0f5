/*
 * Maps home screen canvas section items to canvas section models and skips items that have no
 * canvas.
 */
package prilatia.net.optixapp.homepage.data.sections

import prilatia.net.optixapp.HomeScreenQuery
import prilatia.net.optixapp.homepage.ui.adapters.canvas.CanvasSectionItem

fun List<HomeScreenQuery.Item4>.toCanvasItems(): MutableList<CanvasSectionItem> {
    val list = mutableListOf<CanvasSectionItem>()
    this.map { item ->

        item.canvas()?.let {
            // An unset native_loading defaults to false, and an unset include_context_variables
            // defaults to true.
            CanvasSectionItem(
                it.url(),
                it.personal_token(),
                it.native_loading() ?: false,
                it.include_context_variables() ?: true

            )
        }
    }.let {
        list.addAll(it.filterNotNull())
        return list
    }
}
