/*
 * Wires the picker. The injected repositories go into a view model created here, which loads venue
 * info and reports back through the View methods. The map fragment is reused when the container
 * already holds one and is otherwise added at once, so it exists before it is told which location
 * to show first. Locations reach both the map and a plain list. A choice from either goes to the
 * view model, whose locationSelected callback stores it and opens home with a cleared back stack.
 */
package prilatia.net.optixapp.venue.venueLocation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.venue.VenueRepository

/**
 * The location picker: the venue's locations (or the network's) on a map with a card each, or as
 * a list. Picking one moves the app to it and opens home there.
 */
class VenueLocationSelectionActivity : GenericActivity(), VenueLocationSelectionLifecycle.View {

    @Inject
    lateinit var app: PrilatiaApplication
    @Inject
    lateinit var authManager: AuthManager
    @Inject
    lateinit var userRepository: UserRepository
    @Inject
    lateinit var venueRepository: VenueRepository

    private lateinit var viewModel: VenueLocationSelectionLifecycle.ViewModel
    private lateinit var mapFragment: VenueLocationSelectionMapFragment
    private lateinit var listView: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the value is in place while the base class's onCreate runs.
        requireVenueInfo = true
        super.onCreate(savedInstanceState)
        PrilatiaApplication.appComponent(this).inject(this)
        setContentView(R.layout.activity_venue_location_selection)
        hideActionAndtitleBar()
        listView = findViewById(R.id.locationListView)

        mapFragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as VenueLocationSelectionMapFragment?
            ?: VenueLocationSelectionMapFragment().also {
                // commitNow rather than commit, so the fragment is attached before
                // showLocationOnStart is called below.
                supportFragmentManager.beginTransaction().add(R.id.fragmentContainer, it).commitNow()
            }
        // -1 when the intent carries no id; see getStartingIntent.
        mapFragment.showLocationOnStart(intent.getIntExtra(LOCATION_ID, -1))

        // Built here rather than injected, and again on every onCreate, so loading starts over
        // after the activity is recreated.
        viewModel = VenueLocationSelectionViewModel(app, venueRepository, userRepository, authManager)
        viewModel.onViewAttached(this)
        viewModel.getVenueInfo()
    }

    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    /** Shows the locations as a list instead of the map, or the map again. */
    fun switchingFragment() {
        // Works from the list's visibility: a shown list is hidden and the map container shown,
        // and the other way round.
        val showList = listView.visibility != View.VISIBLE
        listView.visibility = if (showList) View.VISIBLE else View.GONE
        findViewById<View>(R.id.fragmentContainer).visibility = if (showList) View.GONE else View.VISIBLE
    }

    /** The user picked the location on its card or in the list. */
    fun selectedVenueLocation(venueId: Int, locationId: Int) {
        viewModel.selectedVenueLocation(venueId, locationId)
    }

    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        if (refreshing) showLoadingScreen(animation) else hideLoadingScreen(animation)
    }

    override fun showVenueLocationsList(items: ArrayList<VenueLocationSelectionViewModel.NetworkItem>) {
        mapFragment.showVenueLocations(items)
        // Flattens every network item's locations into one list, so a list position maps straight
        // to a location. With items of 2 and 3 locations, position 3 is the second item's second
        // location.
        val locations = items.flatMap { it.venueLocations }
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            locations.map { "${it.name}\n${it.fullAddress}" })
        listView.setOnItemClickListener { _, _, position, _ ->
            selectedVenueLocation(locations[position].venueId, locations[position].locationId)
        }
    }

    override fun locationSelected(venueId: Int, locationId: Int) {
        // Only locationId is stored; venueId goes unused here.
        venueRepository.selectVenueLocation(locationId)
        OptixNavUtils.navigateToHomeAndClearStack(this)
    }

    override fun showError(code: Int, message: String, detail: String) {
        mapFragment.showError(code, message, detail)
    }

    companion object {
        private const val LOCATION_ID = "location_id"

        /** The picker, with the location's card brought up first when locationId is above zero. */
        @JvmStatic
        @JvmOverloads
        fun getStartingIntent(context: Context, locationId: Int = -1): Intent =
            Intent(context, VenueLocationSelectionActivity::class.java).putExtra(LOCATION_ID, locationId)
    }
}
