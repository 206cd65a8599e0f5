package prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter

/** What a homepage card shows: title, description and image, and where a tap leads. */
interface CardItemUIModel {
    val title: String
    val description: String?
    val image: String?
    val linkTarget: String?
}
