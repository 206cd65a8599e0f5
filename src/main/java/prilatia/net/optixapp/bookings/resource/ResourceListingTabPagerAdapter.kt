/*
 * Supplies a ViewPager with three fixed tabs, each a ResourceListingFragment for the same booking
 * spec and resource type, differing only by filter type. instantiateItem and destroyItem keep a
 * position-keyed SparseArray of live fragments, so getFragmentAtPosition works only for pages the
 * pager currently holds.
 */
package prilatia.net.optixapp.bookings.resource

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class ResourceListingTabPagerAdapter constructor(fm: FragmentManager?,
                                                 private val bookingSpecId: Int,
                                                 private val resourceTypeId: Int?)
    : FragmentPagerAdapter(fm!!) {

    private val registeredFragments = SparseArray<Fragment>();

    override fun getItem(position: Int): ResourceListingFragment {
        return when (position) {
            TAB_TODAY -> ResourceListingFragment.newInstance(bookingSpecId, ResourceListingFragment.FilterType.TODAY, resourceTypeId)
            TAB_TOMORROW -> ResourceListingFragment.newInstance(bookingSpecId, ResourceListingFragment.FilterType.TOMORROW, resourceTypeId)
            TAB_LATER -> ResourceListingFragment.newInstance(bookingSpecId, ResourceListingFragment.FilterType.DATE, resourceTypeId)
            else -> throw IllegalArgumentException("Unsupported number of items in view pager")
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // FragmentPagerAdapter may hand back an already existing fragment instead of calling
        // getItem, so the fragment is recorded here rather than in getItem.
        val fragment = super.instantiateItem(container, position) as Fragment
        registeredFragments.put(position, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        registeredFragments.remove(position)
        super.destroyItem(container, position, obj)
    }

    /**
     * Throws IllegalArgumentException if the page at that position is not currently instantiated,
     * for example a page the pager has already destroyed.
     */
    fun getFragmentAtPosition(position: Int): ResourceListingFragment {
        if (registeredFragments.get(position) == null) {
            throw IllegalArgumentException("Illegal position to get fragment from pager adapter on: " + position)
        }
        return registeredFragments.get(position) as ResourceListingFragment
    }

    override fun getPageTitle(position: Int): CharSequence = when (position) {
        TAB_TODAY -> "TODAY"
        TAB_TOMORROW -> "TOMORROW"
        TAB_LATER -> "DATE"
        else -> throw IllegalArgumentException("Unsupported number of items in view pager on: " + position)
    };

    /**
     * Must stay in line with the TAB constants, because getItem and getPageTitle throw for any
     * position outside 0 to 2.
     */
    override fun getCount(): Int = TABS_COUNT;

    companion object {
        const val TAB_TODAY = 0
        const val TAB_TOMORROW = 1
        const val TAB_LATER = 2
        const val TABS_COUNT = 3
    }
}
