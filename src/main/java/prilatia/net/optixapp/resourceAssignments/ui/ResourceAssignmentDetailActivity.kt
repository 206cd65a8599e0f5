/*
 * Shows the details of one resource assignment, starting from the short ResourceAssignmentShort
 * record passed in the launch intent by getStartingIntent. onCreate injects the repositories,
 * builds the view model from that record and attaches itself as the view. The view model then
 * calls back through showRefreshing, showError and assignmentLoaded. Each time the screen starts,
 * it reloads the detail and redraws every row from the view model. The menu items for contacting
 * the admin or reporting an issue act only once the view model holds a loaded assignment, and
 * onDestroy detaches the view begun in onCreate.
 */
package prilatia.net.optixapp.resourceAssignments.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import java.util.HashMap

import javax.inject.Inject

import kotlin.jvm.JvmStatic

import prilatia.net.optixapp.Features
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.bookings.activity.ResourceDetailsActivity
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.resourceAssignments.ResourceAssignmentsRepository
import prilatia.net.optixapp.resourceAssignments.model.ResourceAssignment
import prilatia.net.optixapp.resourceAssignments.model.ResourceAssignmentShort
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

class ResourceAssignmentDetailActivity : GenericActivity(), ResourceAssignmentDetailActivityLifecycle.View {

    @Inject
    lateinit var app: PrilatiaApplication

    @Inject
    lateinit var assignmentsRepository: ResourceAssignmentsRepository

    @Inject
    lateinit var venueRepo: VenueRepository

    /**
     * Created in onCreate and read by every later callback and menu handler, so none of them may
     * run before onCreate has built it.
     */
    private lateinit var viewModel: ResourceAssignmentDetailActivityViewModel

    companion object {
        /**
         * Intent extra key for the serializable ResourceAssignmentShort. onCreate reads it back
         * with getSerializableExtra and a non-null cast, so this activity must be started with the
         * extra set, normally through getStartingIntent.
         */
        val EXTRA_RESOURCE_ASSIGNMENT_ITEM = "resource_assignment_item"
        @JvmStatic
        fun getStartingIntent(context: Context, resourceAssignmentItem: ResourceAssignmentShort): Intent {
            return Intent(context, ResourceAssignmentDetailActivity::class.java).apply {
                putExtra(EXTRA_RESOURCE_ASSIGNMENT_ITEM, resourceAssignmentItem)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_resource_assignment_detail)

        // Fills the lateinit repositories; it must come before the view model is built on the next
        // lines, since the view model receives them.
        getAppComponent().inject(this)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
            it.setDisplayShowTitleEnabled(false)
        }
        setupDefaultToolbar("")

        AmplitudeAnalytics.trackEvent(this, "Resource Assignment Detail")

        val ras: ResourceAssignmentShort = intent.getSerializableExtra(EXTRA_RESOURCE_ASSIGNMENT_ITEM) as ResourceAssignmentShort

        viewModel = ResourceAssignmentDetailActivityViewModel(
            this, ras, assignmentsRepository, venueRepo
        )
        // Registers this activity as the receiver of the view model's callbacks; paired with
        // onViewDetached in onDestroy.
        viewModel.onViewAttached(this)


        val pager: ViewPager = findViewById(R.id.mainImageViewPager)
        val tl: TabLayout = findViewById(R.id.tabDots)
        // The dot indicator only makes sense with several images: 3 URLs shows it, while 1 or 0
        // URLs hides it.
        if (ras.resImgUrls.size > 1) {
            tl.visibility = View.VISIBLE
        } else {
            tl.visibility = View.GONE
        }

        val adapter = ResourceDetailsActivity.ImageAdapter(this, ras.resImgUrls)
        pager.adapter = adapter
        // Creates one dot per pager page, and the true flag rebuilds the dots if the adapter's
        // data changes.
        tl.setupWithViewPager(pager, true)
    }


    override fun onDestroy() {
        super.onDestroy()

        // Ends the attachment made in onCreate.
        viewModel.onViewDetached()
    }

    override fun onStart() {
        super.onStart()

        AmplitudeAnalytics.trackEvent(this, "Resource Assignment Detail - Appear")

        // Runs on every start, so coming back from chat or the issue screen loads the detail
        // again.
        viewModel.loadAssignmentDetail()
        // Draws the screen at once from whatever the view model holds now; assignmentLoaded draws
        // it again when the load result arrives.
        populate(null)
    }

    /**
     * Each menu resource is inflated on its own feature check, so the menu can show both items,
     * one of them or neither.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (hasFeature("feature.enable_contact_admin"))
            menuInflater.inflate(R.menu.action_menu_resource_assignment_detail_contact_admin, menu)
        if (Features.with(this).hasFeature("feature.report_issues"))
            menuInflater.inflate(R.menu.action_menu_resource_assignment_detail_report_issue, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            // If no assignment is loaded yet, or no venue location is found for the resource's
            // locationId, nothing happens, yet the click is still reported as handled.
            R.id.resource_assignment_detail_contact_admin -> {
                viewModel.assignment?.run {
                    VenueLocation.getVenueLocation(resource.locationId)?.run {
                        val analyticsMap = HashMap<String, String>()
                        // With no host, the user gets a toast and analytics records the string
                        // "null" as hostId. Otherwise a chat opens with the host's id, formatted
                        // full name and round image.
                        if (host == null) {
                            analyticsMap["hostId"] = "null"
                            Toast.makeText(
                                this@ResourceAssignmentDetailActivity,
                                getString(R.string.message_no_host),
                                Toast.LENGTH_LONG
                            )
                                .show()
                        } else {
                            analyticsMap["hostId"] = host.userId.toString()
                            OptixNavUtils.Connect.openChat(
                                this@ResourceAssignmentDetailActivity,
                                host.userId,
                                AppUtil.formatUserName(host.name, host.surname),
                                host.roundImage
                            )
                        }
                        // Sent in both branches, with the hostId that the branch recorded.
                        AmplitudeAnalytics.trackEvent(
                            this@ResourceAssignmentDetailActivity,
                            "Resource Assignment Detail - Contact admin", analyticsMap
                        )
                    }
                }
                return true
            }
            R.id.resource_assignment_detail_report_issue -> {
                // Opens issue selection for the assignment resource's location and wsId, and
                // tracks the event only when an assignment is loaded.
                viewModel.assignment?.run {
                    AmplitudeAnalytics.trackEvent(this@ResourceAssignmentDetailActivity, "Resource Assignment Detail - Report issue")
                    OptixNavUtils.ReportIssue.selectIssue(
                        this@ResourceAssignmentDetailActivity, resource.locationId,
                        resource.wsId
                    )
                }
                return true
            }
        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * The progress bar is looked up on each call, so the layout must contain
     * list_item_progress_bar.
     */
    override fun showRefreshing(refreshing: Boolean) {
        val progressBar = findViewById<View>(R.id.list_item_progress_bar)
        if (refreshing) {
            progressBar.visibility = View.VISIBLE
        } else {
            progressBar.visibility = View.GONE
        }
    }

    override fun showError(t: Throwable, fallbackMessage: String?) {
        val isPaging = (viewModel == viewModel)
        val hasItems = t is ApiRequestException
        if (isPaging || hasItems) {
            showErrorMessage(t, fallbackMessage ?: "")
        }
    }

    /**
     * Callback from the view model once the full assignment has been fetched; it redraws every
     * row.
     */
    override fun assignmentLoaded(assignment: ResourceAssignment) {
        populate(assignment)
    }

    /**
     * Every row is an included layout that reuses the child ids titleTextView and
     * subtitleTextView, so each lookup starts from its own row view to get the right pair. The
     * view model receives the row itself too, along with the two text views, and fills them from
     * its current state.
     */
    private fun populate(assignment: ResourceAssignment?) {
        findViewById<TextView>(R.id.titleView).let {
            it.text = viewModel.resourceTitle()
        }
        findViewById<TextView>(R.id.statusTextView).let {
            viewModel.setStatusChip(it)
        }
        findViewById<View>(R.id.assignment_assigned_to_row).let { row ->
            row.findViewById<TextView>(R.id.titleTextView).let { title ->
                row.findViewById<TextView>(R.id.subtitleTextView).let { subtitle ->
                    viewModel.setAssignedToRow(row, title, subtitle)
                }
            }
        }
        findViewById<View>(R.id.assignment_dates_row).let { row ->
            row.findViewById<TextView>(R.id.titleTextView).let { title ->
                row.findViewById<TextView>(R.id.subtitleTextView).let { subtitle ->
                    viewModel.setDatesRow(row, title, subtitle)
                }
            }
        }
        findViewById<View>(R.id.assignment_restrictions_row).let { row ->
            row.findViewById<TextView>(R.id.titleTextView).let { title ->
                row.findViewById<TextView>(R.id.subtitleTextView).let { subtitle ->
                    viewModel.setRestrictionsRow(row, title, subtitle)
                }
            }
        }
        findViewById<View>(R.id.assignment_location_row).let { row ->
            row.findViewById<TextView>(R.id.titleTextView).let { title ->
                row.findViewById<TextView>(R.id.subtitleTextView).let { subtitle ->
                    viewModel.setLocationRow(row, title, subtitle)
                }
            }
        }
        // The cost section has only a title, so only the row and its title view are passed on.
        findViewById<View>(R.id.assignment_cost_section).let { row ->
            row.findViewById<TextView>(R.id.titleTextView).let { title_view ->
                viewModel.setCostSectionTitle(row, title_view)
            }
        }
        findViewById<View>(R.id.assignment_payment_row).let { row ->
            row.findViewById<TextView>(R.id.titleTextView).let { title ->
                row.findViewById<TextView>(R.id.subtitleTextView).let { subtitle ->
                    viewModel.setPaymentRow(row, title, subtitle)
                }
            }
        }
        findViewById<View>(R.id.assignment_deposit_row).let { row ->
            row.findViewById<TextView>(R.id.titleTextView).let { title ->
                row.findViewById<TextView>(R.id.subtitleTextView).let { subtitle ->
                    viewModel.setDepositRow(row, title, subtitle)
                }
            }
        }
        // The payer row comes last and follows the same row, title and subtitle pattern as the
        // rows above.
        findViewById<View>(R.id.assignment_payer_row).let { row ->
            row.findViewById<TextView>(R.id.titleTextView).let { title ->
                row.findViewById<TextView>(R.id.subtitleTextView).let { subtitle ->
                    viewModel.setPayerRow(row, title, subtitle)
                }
            }
        }
    }
}
