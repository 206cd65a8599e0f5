/*
 * Lets the user tick locations in a multiple-choice ListView. The presenter is built from the
 * starting intent, which may carry already selected ids. Once attached in onStart, the presenter
 * pushes rows through showLocationItems, which remembers them and checks the selected ones. Done
 * maps the checked row positions back to location ids and returns them as the result.
 */
package prilatia.net.optixapp.feed.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.venue.VenueRepository

/** Picks locations of the organisation; hands the ticked ones back as "selected_location_ids". */
class LocationSelectionActivity : GenericActivity(), LocationSelectionLifecycle.View {

    @Inject lateinit var venueRepository: VenueRepository

    private lateinit var presenter: LocationSelectionPresenter
    private lateinit var listView: ListView
    /**
     * Kept in step with the ListView rows: row i shows items[i]. The Done button relies on this to
     * turn checked positions into ids.
     */
    private var items: List<LocationSelectionLifecycle.VenueLocationItem> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PrilatiaApplication.appComponent(this).inject(this)
        setContentView(R.layout.activity_location_selection)
        setupDefaultToolbar(getString(R.string.feed_locations_title))
        presenter = LocationSelectionPresenter(intent, venueRepository)
        listView = findViewById(R.id.locationsListView)
        // Multiple-choice mode is what makes isItemChecked track each row independently.
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        findViewById<android.view.View>(R.id.doneButton).setOnClickListener {
            // For example, items with ids 3, 5 and 9 with rows 0 and 2 checked give [3, 9].
            // Pressed before any items arrive, it returns an empty list.
            val ids = items.filterIndexed { index, _ -> listView.isItemChecked(index) }.mapTo(ArrayList()) { it.locationId }
            setResult(Activity.RESULT_OK, Intent().putIntegerArrayListExtra(SELECTED_LOCATION_IDS, ids))
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        presenter.onViewAttached(this)
    }

    override fun onStop() {
        super.onStop()
        presenter.onViewDetached()
    }

    override fun showLocationItems(items: List<LocationSelectionLifecycle.VenueLocationItem>) {
        this.items = items
        // Each call replaces the adapter and then restores the checks from each item's selected
        // flag.
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, items.map { it.name })
        items.forEachIndexed { index, item -> listView.setItemChecked(index, item.selected) }
    }

    override fun showError(error: Throwable) {
        Toast.makeText(this, ApiRequestException.genericErrorMessage(error).detail, Toast.LENGTH_LONG).show()
    }

    companion object {
        /**
         * The same key carries the preselected ids in and the chosen ids out.
         */
        const val SELECTED_LOCATION_IDS = "selected_location_ids"

        fun getStartingIntent(context: Context, selectedLocationIds: IntArray?): Intent =
            Intent(context, LocationSelectionActivity::class.java)
                .putIntegerArrayListExtra(SELECTED_LOCATION_IDS, selectedLocationIds?.toCollection(ArrayList()))
    }
}
