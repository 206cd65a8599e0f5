package prilatia.net.optixapp.homepage.model

/** A placeholder row while the homepage loads. */
class LoadingItem : GroupItem()

/** A group of placeholder rows, shown until the real groups arrive. */
class LoadingGroup(val items: List<LoadingItem>) : Group()
