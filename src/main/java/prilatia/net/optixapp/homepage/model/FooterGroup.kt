package prilatia.net.optixapp.homepage.model

/** The blank space below the last group. */
class FooterGroup : Group()
