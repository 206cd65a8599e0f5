package prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter

/** An article card: the page at url, shown with its title, description and image. */
data class CardArticleItemUIModel(
        val url: String?,
        override val title: String,
        override val description: String?,
        override val image: String?,
        override val linkTarget: String?
) : CardItemUIModel
