package prilatia.net.optixapp.homepage.model

/** One item of a homepage or connect group. */
abstract class GroupItem
