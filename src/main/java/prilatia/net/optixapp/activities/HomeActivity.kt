package prilatia.net.optixapp.activities

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.Menu
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.more.MoreFragment
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.canvas.ui.CanvasTabFragment
import prilatia.net.optixapp.canvas.ui.openCanvasDeepLink
import prilatia.net.optixapp.connect.ui.ConnectFragment
import prilatia.net.optixapp.feed.ui.FeedFragment
import prilatia.net.optixapp.fragments.MainNavigationFragment
import prilatia.net.optixapp.geolocation.geofence.LocationUtils
import prilatia.net.optixapp.homepage.ui.HomepageFragment
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.venue.venueLocation.VenueLocation
import prilatia.net.optixapp.venue.venueLocation.WrongLocationBottomFragment
import prilatia.net.optixapp.user.survey.NPSActivityDelegate

/**
 * The app's home: the screen that login ends on, titled with the organisation's name, with the
 * main navigation's tabs below.
 */
class HomeActivity : PaymentFlowActivity() {

    private var locationCheck: Disposable? = null
    private var canvasCheck: Disposable? = null

    /**
     * The tabs of the main navigation, in menu order; the connect tab when the venue has the connect feature, the
     * canvas tab when it has a tab-bar canvas.
     */
    private val tabs: List<MainNavigationFragment> by lazy {
        listOfNotNull(HomepageFragment(), FeedFragment(), ConnectFragment().takeIf { hasFeature("feature.connect") },
                CanvasTabFragment.instance(null).takeIf { PrilatiaApplication.appComponent(this).venueRepository().hasTabCanvas },
                MoreFragment())
    }

    /** Shows the organisation's survey question, if it has one for the member. */
    private val npsDelegate = NPSActivityDelegate()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        setupDefaultToolbar(APIVenueService.venue?.name ?: getString(R.string.app_name))
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        val navigation = findViewById<BottomNavigationView>(R.id.mainNavigation)
        tabs.forEach { navigation.menu.add(Menu.NONE, it.getNavigationId(), Menu.NONE, it.getPageTitleResId()).setIcon(it.getNavigationIconResId()) }
        navigation.setOnNavigationItemSelectedListener { item ->
            showTab(tabs.first { it.getNavigationId() == item.itemId })
            true
        }
        // Tapping the open tab again reloads it.
        navigation.setOnNavigationItemReselectedListener {
            (supportFragmentManager.findFragmentById(R.id.fragment_container) as? MainNavigationFragment)?.refreshContent(true)
        }
        // A restored activity gets its open tab back from the fragment manager.
        if (savedInstanceState == null) showTab(tabs.first())
        npsDelegate.onAttach(this)
        if (PersistenceUtil.shouldCheckWrongLocationRequirement(this)) offerLocationOfDevice()
        // The canvases load with the venue only for a signed-in member: after a sign-in they load
        // here, and the tabs are built again once one of them is the tab canvas.
        val venueRepository = PrilatiaApplication.appComponent(this).venueRepository()
        if (!venueRepository.hasTabCanvas) canvasCheck = venueRepository.getFullVenueInfo(false).firstElement()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ if (venueRepository.hasTabCanvas) recreate() }, {})
    }

    override fun onDestroy() {
        npsDelegate.onDetach()
        locationCheck?.dispose()
        canvasCheck?.dispose()
        super.onDestroy()
    }

    /**
     * Moves the app to the location of the organisation: the start screen runs again there (it
     * selects both from its extras and loads the organisation's data), closing the open screens
     * when clearTask.
     */
    fun switchVenueLocation(venueId: Int, locationId: Int, clearTask: Boolean) {
        val intent = Intent(this, MainActivity::class.java)
            .putExtra("deeplink_switching_venue_id", venueId)
            .putExtra("deeplink_switching_location_id", locationId)
        if (clearTask) intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /** Where a deep link of the canvas tab's page leads. */
    fun deepLinkTo(command: String, parameters: Map<String, String?>) = openCanvasDeepLink(command, parameters)

    /**
     * When the device is at another of the organisation's locations than the selected one, the
     * wrong-location sheet offers to switch to it (at most every 12 hours once declined).
     */
    private fun offerLocationOfDevice() {
        val component = PrilatiaApplication.appComponent(this)
        val venueRepository = component.venueRepository()
        locationCheck = component.measurementsStorage().getLastKnownLocation()
            .flatMapMaybe { device -> Maybe.fromCallable<Location> { device.get() } }
            .flatMap { device ->
                venueRepository.getLocations(false).firstElement()
                    .flatMap { locations -> Maybe.fromCallable<VenueLocation> { LocationUtils.withinAnyVenueRange(device, locations) } }
            }
            .filter { it.locationId != PersistenceUtil.getSelectedVenueLocationId(this) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ WrongLocationBottomFragment.newInstance(it).show(supportFragmentManager, "wrongLocation") }, {})
    }

    private fun showTab(tab: MainNavigationFragment) {
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, tab).commit()
    }
}
