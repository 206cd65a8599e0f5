/*
 * Holds one homepage list entry: its title, plus an optional link, description and image.
 */
package prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter

data class HomepageListItemUIModel(
    val url: String?,
    val title: String,
    val description: String?,
    var image: String?,
    val linkTarget: String?
)
