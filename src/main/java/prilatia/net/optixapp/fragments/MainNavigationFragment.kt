package prilatia.net.optixapp.fragments

import androidx.fragment.app.Fragment

/** A tab of the home screen's main navigation: its menu id, title and icon, and a reload of its content. */
abstract class MainNavigationFragment : Fragment() {

    abstract fun getNavigationId(): Int

    abstract fun getPageTitleResId(): Int

    abstract fun getNavigationIconResId(): Int

    /** Loads the tab's content again; forceLoading shows its loading state first. */
    abstract fun refreshContent(forceLoading: Boolean)
}
