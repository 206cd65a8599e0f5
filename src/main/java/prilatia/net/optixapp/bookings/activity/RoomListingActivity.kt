/*
 * Builds tabs from a pager adapter given the spec and resource type ids, titles the toolbar with
 * the type's name and opens the booking filter for the same spec. It keeps no state of its own;
 * everything it passes on comes from the starting intent.
 */
package prilatia.net.optixapp.bookings.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.bookings.filter.BookingFilterActivity
import prilatia.net.optixapp.bookings.resource.ResourceListingTabPagerAdapter

/** The resource listing of a planned booking: today, tomorrow and a picked date, one tab each, and its filter. */
class RoomListingActivity : GenericActivity() {

    companion object {
        /** Set on the home screen's intent after a booking, so that the listing's filter starts over. */
        const val RESET_ROOM_LISTING_FILTER_ON_RESUME_INTENT_NAME = "reset_room_listing_filter_on_resume"

        @JvmStatic
        fun getStartingIntent(context: Context, bookingSpecId: Int, resourceTypeId: Int, title: String): Intent =
                Intent(context, RoomListingActivity::class.java).putExtra("booking_spec_id", bookingSpecId)
                        .putExtra("resource_type_id", resourceTypeId).putExtra("title", title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requireVenueInfo = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room_listing)
        // Falls back to the generic list title when no title was passed.
        setupDefaultToolbar(intent.getStringExtra("title") ?: getString(R.string.resource_type_list_title))
        // -1 stands for a missing extra, here and for the resource type id below; the pager
        // adapter gets both as they are.
        val bookingSpecId = intent.getIntExtra("booking_spec_id", -1)
        val pager = findViewById<ViewPager>(R.id.viewPager)
        pager.adapter = ResourceListingTabPagerAdapter(supportFragmentManager, bookingSpecId, intent.getIntExtra("resource_type_id", -1))
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(pager)
        findViewById<View>(R.id.filterButton).setOnClickListener {
            // The filter screen works on the same spec id as the tabs.
            startActivity(BookingFilterActivity.getStartingIntent(this, bookingSpecId))
        }
    }
}
