package prilatia.net.optixapp.homepage.model

/** One group of the homepage: a section from the server, or a group the app adds itself. */
abstract class Group
