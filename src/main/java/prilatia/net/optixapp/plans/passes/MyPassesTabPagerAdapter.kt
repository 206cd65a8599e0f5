/*
 * Builds a two-page pager, with Active at position 0 and Expired at position 1. Each page is a
 * MyPassesFragment made through newInstance, so its mode lives in the arguments. instantiateItem
 * and destroyItem keep registeredFragments in step with the pages that are currently instantiated,
 * keyed by position.
 */
package prilatia.net.optixapp.plans.passes

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Page view adapter for the active and expired passes tabs
 */
class MyPassesTabPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    /**
     * Holds an entry for a position only between instantiateItem and destroyItem for that
     * position.
     */
    private val registeredFragments = SparseArray<Fragment>()

    /**
     * Any position other than 0 or 1 throws, and this agrees with getCount of 2.
     */
    override fun getItem(position: Int): Fragment =
        when(position) {
            0 -> MyPassesFragment.newInstance(MyPassesFragment.MyPassesMode.Active)
            1 -> MyPassesFragment.newInstance(MyPassesFragment.MyPassesMode.Expired)
            else -> throw IllegalArgumentException("Unsupported number of items in view pager")
        }

    override fun getCount(): Int = 2

    override fun getPageTitle(position: Int): CharSequence? =
        when(position) {
            0 -> "Active"
            1 -> "Expired"
            else -> throw IllegalArgumentException("Unsupported number of items in view pager")
        }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // super may hand back a fragment that the manager already holds rather than a new one from
        // getItem, so both kinds are registered.
        val fragment = super.instantiateItem(container, position) as Fragment
        registeredFragments.put(position, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Removed before super destroys the page, so no entry outlives its page.
        registeredFragments.remove(position)
        super.destroyItem(container, position, `object`)
    }
}
