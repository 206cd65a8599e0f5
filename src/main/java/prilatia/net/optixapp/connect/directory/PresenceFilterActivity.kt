/*
 * Lists directory members narrowed to the locations the user ticks, driven by a
 * PresenceFilterViewModel built from the intent extras and the connect and venue repositories. On
 * resume the activity attaches itself as the view and asks for the venue's locations, which come
 * back through showLocationItems. Each tick change shows loading and asks for the members of the
 * ticked locations. The answer arrives through showListOfMembers or showErrorMessage. The detach
 * on pause pairs with the attach on resume.
 */
package prilatia.net.optixapp.connect.directory

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.feed.ui.LocationSelectionLifecycle

/** The member directory narrowed to the members present at the ticked locations. */
class PresenceFilterActivity : GenericActivity(), PresenceFilterLifeCycle.View {

    private lateinit var viewModel: PresenceFilterViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_directory)
        setupDefaultToolbar(R.string.Connect_presence_title)
        // Built once in onCreate; it must exist before onResume attaches to it.
        viewModel = PresenceFilterViewModel(intent.extras, appComponent.connectRepository(), appComponent.venueRepository())
    }

    override fun onResume() {
        super.onResume()
        // The view is attached before the locations are requested, so their answer has a view to
        // reach.
        viewModel.onViewAttached(this)
        viewModel.getVenueLocations()
    }

    override fun onPause() {
        super.onPause()
        viewModel.onViewDetached()
    }

    override fun showLoading() {
        findViewById<View>(R.id.progressBar).visibility = View.VISIBLE
        // Clears the old list so stale members don't stay beside the spinner.
        findViewById<LinearLayout>(R.id.membersLayout).removeAllViews()
    }

    override fun showListOfMembers(members: ArrayList<Member>) {
        findViewById<View>(R.id.progressBar).visibility = View.GONE
        findViewById<LinearLayout>(R.id.membersLayout).showMembers(members)
    }

    override fun showErrorMessage(throwable: Throwable) {
        findViewById<View>(R.id.progressBar).visibility = View.GONE
        showErrorMessage(throwable, getString(R.string.Connect_directory_error))
    }

    /** A box per location; ticking or unticking one lists the members present at the ticked ones. */
    override fun showLocationItems(items: List<LocationSelectionLifecycle.VenueLocationItem>) {
        val layout = findViewById<LinearLayout>(R.id.filtersLayout)
        layout.removeAllViews()
        // boxes keeps the order of items, so index i in each list refers to the same location.
        val boxes = items.map { item -> CheckBox(this).apply { text = item.name; isChecked = item.selected } }
        boxes.forEach { box ->
            box.setOnCheckedChangeListener { _, _ ->
                showLoading()
                // Example: for items at locations 4, 7 and 9, with the first and last ticked, this
                // calls loadMembers([4, 9]); unticking every box passes an empty list.
                viewModel.loadMembers(items.filterIndexed { index, _ -> boxes[index].isChecked }.map { it.locationId })
            }
            layout.addView(box)
        }
    }
}
