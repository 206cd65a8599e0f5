package prilatia.net.optixapp.homepage.ui.adapters.canvas

/** A canvas shown inline in a homepage canvas section. */
data class CanvasSectionItem(
        val url: String,
        val personalToken: String?,
        val nativeLoading: Boolean,
        val includeContextVariables: Boolean
)
