/*
 * Builds the passes screen: a tab strip bound to a view pager whose pages come from
 * MyPassesTabPagerAdapter, under a toolbar titled Passes, and logs a screen event to Amplitude on
 * each creation.
 */
package prilatia.net.optixapp.plans.passes

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics

class MyPassesActivity : GenericActivity() {

    private var adapter: MyPassesTabPagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_passes)

        val tabLayout = findViewById<View>(R.id.tabLayout) as TabLayout
        val viewPager = findViewById<View>(R.id.pager) as ViewPager

        // The adapter must be on the pager before setupWithViewPager so the tabs come from its
        // pages.
        adapter = MyPassesTabPagerAdapter(supportFragmentManager)
        viewPager.adapter = adapter

        tabLayout.setupWithViewPager(viewPager)

        setupDefaultToolbar("Passes")

        // Track my passes screen (Amplitude)
        AmplitudeAnalytics.trackEvent(this, "My Passes Screen")
    }

    companion object {
        /**
         * The intent carries no extras.
         */
        fun getStartingIntent(context: Context): Intent {
            return Intent(context, MyPassesActivity::class.java)
        }
    }
}
