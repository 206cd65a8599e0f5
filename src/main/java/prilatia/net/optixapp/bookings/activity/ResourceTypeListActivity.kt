/*
 * Lists the names of the resource types its view model provides and passes a tapped type back to
 * the view model. The screen then opens the next step from the openScheduler and openNextActivity
 * calls it receives, and shows progress while the view model works.
 */
package prilatia.net.optixapp.bookings.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.bookings.model.ResourceType

/**
 * The resource types of a planned booking. A type whose bookings take any free resource goes
 * straight to the scheduler; any other opens the listing of its resources.
 */
class ResourceTypeListActivity : GenericActivity(), ResourceTypeListLifecycle.View {

    private lateinit var viewModel: ResourceTypeListLifecycle.ViewModel
    private lateinit var listView: ListView
    private lateinit var progressBar: View

    companion object {
        @JvmStatic
        fun getStartingIntent(context: Context, bookingSpecId: Int): Intent =
                Intent(context, ResourceTypeListActivity::class.java).putExtra("booking_spec_id", bookingSpecId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requireVenueInfo = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_resource_type_list)
        setupDefaultToolbar(R.string.resource_type_list_title)
        listView = findViewById(R.id.listView)
        progressBar = findViewById(R.id.progressBar)
        val component = appComponent
        viewModel = ResourceTypeListViewModel(intent, application as PrilatiaApplication, component.bookingsRepository(), component.venueRepository())
        // Attached after listView and progressBar are set, because the View calls use them.
        viewModel.onViewAttached(this)
    }

    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    override fun showRefreshing(refreshing: Boolean, fullScreen: Boolean) {
        progressBar.visibility = if (refreshing) View.VISIBLE else View.GONE
    }

    override fun showResourceTypesList(resourceTypes: List<ResourceType>) {
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, resourceTypes.map { it.name })
        // The listener indexes the same list the adapter was built from, so positions line up.
        listView.setOnItemClickListener { _, _, position, _ -> viewModel.setSelectedListType(resourceTypes[position]) }
    }

    override fun openScheduler(bookingSpecId: Int) {
        startActivity(BookingSchedulerActivity.getStartingIntent(this, bookingSpecId))
    }

    /**
     * Both branches keep the spec id; the non-specific branch goes back through the view model for
     * availability instead of opening a screen here.
     */
    override fun openNextActivity(bookingSpecId: Int, resourceType: ResourceType) {
        // hasNonspecificBookings can be null; comparing it with true treats null like false and
        // sends it to the resource listing.
        if (resourceType.hasNonspecificBookings == true) viewModel.getResourceAvailability(bookingSpecId, resourceType)
        else startActivity(RoomListingActivity.getStartingIntent(this, bookingSpecId, resourceType.resourceTypeId.toInt(), resourceType.name))
    }
}
