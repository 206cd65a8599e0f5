package prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter

import prilatia.net.optixapp.type.ProductType

/** A product collection card. */
data class CardProductItemUIModel(
        val id: String,
        val type: ProductType,
        val imageUrl: String?,
        val name: String,
        val description: String?,
        val linkTarget: String
)
