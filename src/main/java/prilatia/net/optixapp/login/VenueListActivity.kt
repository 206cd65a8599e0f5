/*
 * Shows the venues a user can pick during login and sends the pick either straight to the next
 * login step or first through a custom-terms screen. The view model is built in onCreate, attached
 * to this activity in onResume and detached in onPause, and the overridden View callbacks below
 * update the list, the loading overlay and the navigation. selectedVenue is the one piece of state
 * shared across screens: the click listener sets it before opening custom terms, and
 * onActivityResult reads it when that screen returns. Back handling depends on login state, a
 * persisted switching-venue id and whether the venue repository is a network.
 */
package prilatia.net.optixapp.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import javax.inject.Inject
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.activities.more.CustomTermsActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.login.model.LoginUserStatus
import prilatia.net.optixapp.login.model.VenueListItem
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.services.SyncManager
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Dialogs
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.rx.DelayedSwipeRefresh
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.widgets.DoneButtonLayout

class VenueListActivity : LoginFlowActivity(), VenueSelectorLifecycle.View {

    @Inject
    lateinit var userRepository: UserRepository

    @Inject
    lateinit var venueRepository: VenueRepository

    @Inject
    lateinit var paymentRepository: PaymentRepository

    @Inject
    lateinit var plansRepository: PlansRepository

    @Inject
    lateinit var productsRepository: ProductsRepository

    @Inject
    lateinit var app: PrilatiaApplication

    @Inject
    lateinit var authManager: AuthManager

    /**
     * Set only on the custom-terms path so onActivityResult can continue with the same venue once
     * the terms screen returns OK; stays null otherwise.
     */
    private var selectedVenue: VenueListItem? = null

    lateinit var viewModel: VenueSelectorLifecycle.ViewModel

    lateinit var swipeToRefresh: DelayedSwipeRefresh

    lateinit var recyclerView: RecyclerView
    lateinit var nextButton: DoneButtonLayout

    /**
     * Turns the tapped row into a venue through its adapter position; a null item is ignored, and
     * the first matching case below decides where the user goes.
     */
    private val itemClickListener = View.OnClickListener {
        val itemPosition = recyclerView.getChildAdapterPosition(it)
        val adapter = recyclerView.adapter as VenueListAdapter
        val venue = adapter.getItemFromPosition(itemPosition)
        if (venue != null) {
            when {
                venue.requestedTimestamp > 0.0 -> // subscription pending for verification
                    viewModel.openNextActivity(venue.venueId)

                (venue.customTerms == null || AppUtil.isNull(venue.customTerms)) &&
                        (venue.membership == null || venue.membership.requireCustomTerms != 1) ->
                    // no custom terms
                    viewModel.openNextActivity(venue.venueId)

                else -> { // custom terms
                    // Reached when the venue has no pending request and either has custom terms or
                    // has a membership with requireCustomTerms == 1; for example, customTerms null
                    // with requireCustomTerms 1 still lands here.
                    selectedVenue = venue
                    OptixNavUtils.Misc.openCustomTerms(this, venue.venueId)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Injection must run before any injected lateinit field is read (authManager is read a few
        // lines down), or those reads throw UninitializedPropertyAccessException.
        appComponent.inject(this)

        setContentView(R.layout.activity_venue_list)

        setAllowTermsAndConditionsCheck(false)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        supportActionBar!!.setDisplayShowHomeEnabled(false)
        toolbar.setTitle(R.string.VenueListActivity_title)

        // setup logout button
        if (authManager.isLoggedIn) {
            val logoutButtton = findViewById<Button>(R.id.logoutButton)
            logoutButtton.visibility = Button.VISIBLE
            logoutButtton.setOnClickListener { showLogoutDialog() }
        }

        // setup view model
        viewModel = VenueSelectorViewModel(app, venueRepository, userRepository, paymentRepository, plansRepository, productsRepository, authManager)
        // Reads the launch intent into the view model before onResume attaches this view and
        // starts loading.
        viewModel.initState(intent)

        // setup recycler view
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)

        nextButton = findViewById(R.id.nextButton)
        nextButton.setPrimaryButtonClickListener {
            OptixNavUtils.Login.showVenueSelectorOnboarding(this, false)
        }

        // The onboarding button is shown only in container mode.
        if (venueRepository.isOptixContainer) {
            nextButton.visibility = DoneButtonLayout.VISIBLE
        } else {
            nextButton.visibility = DoneButtonLayout.GONE
        }

        // set adapter
        val adapter = VenueListAdapter(this, itemClickListener)
        // The adapter is set once here; showVenues and the click listener cast
        // recyclerView.adapter back to VenueListAdapter, so swapping in another type would throw
        // ClassCastException.
        recyclerView.adapter = adapter

        // setup refresh
        val refreshView = findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        refreshView.setOnRefreshListener { refreshVenues() }
        // showRefreshing drives this wrapper rather than the SwipeRefreshLayout directly.
        swipeToRefresh = DelayedSwipeRefresh.from(refreshView, 200, 800)
    }

    /**
     * Each resume reattaches the view and reloads, so the list is fetched again after returning
     * from any other screen.
     */
    override fun onResume() {
        super.onResume()
        viewModel.onViewAttached(this)
        refreshVenues()
    }

    override fun onPause() {
        super.onPause()
        viewModel.onViewDetached()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            if (item.itemId == android.R.id.home) {
                onBackPressed()
                true
            } else super.onOptionsItemSelected(item)

    /**
     * Cancel leaves the user on the list; confirming continues into the persisted switching venue
     * instead of choosing a new one.
     */
    private fun showPreviousActivityDialog(previousVenueId: Int) {
        val dialog = Dialogs.DialogCreator(this)
        dialog.alert(getString(R.string.VenueListActivity_next_activity_title),
                getString(R.string.VenueListActivity_next_activity_description))
        dialog.withCancel { _, _ ->
            // do nothing
        }
        dialog.withPositive(getString(R.string.VenueListActivity_next_activity_ok)) { _, _ ->
            viewModel.openNextActivity(previousVenueId)
        }
        dialog.show()
    }

    /**
     * Order matters: logged-out users get the default back; a pending switch to another venue asks
     * first; otherwise, while a full venue is loading, back does nothing, and a network venue asks
     * to log out. Example: switching id 12 with current venue 7 shows the dialog for 12, while
     * switching id -1 falls through.
     */
    override fun onBackPressed() {
        if (!userRepository.isLoggedIn) {
            super.onBackPressed()
            return  // passthrough if not logged in
        }
        val switchingVenueId = PersistenceUtil.getSwitchingVenueId(this)
        if (switchingVenueId > -1 && switchingVenueId != venueRepository.venueId) {
            showPreviousActivityDialog(switchingVenueId)
        } else if (!viewModel.isLoadingFullVenue) {
            if (venueRepository.isNetwork) {
                showLogoutDialog()
            } else {
                super.onBackPressed()
            }
        }
    }

    // region methods

    override fun showRefreshing(refreshing: Boolean) {
        swipeToRefresh.setRefreshing(refreshing)
    }

    override fun showVenues(venues: List<VenueListItem>) {
        showRefreshing(false)
        // separate out non-subscribed venues
        val sectionHeaderShown = booleanArrayOf(false)
        val venuesWithHeader = ArrayList<VenueListItem>()
        for (venue in venues) {
            if (venue.requestedTimestamp > 0.0 && !sectionHeaderShown[0]) {
                venuesWithHeader.add(VenueListItem(true)) // section header
                sectionHeaderShown[0] = true
            }
            venuesWithHeader.add(venue)
        }
        // update adapter
        val adapter = recyclerView.adapter as VenueListAdapter
        adapter.setVenues(venuesWithHeader)
    }

    private fun refreshVenues() {
        // A network that is not a container loads through loadVenueNetwork(false); every other
        // case uses loadVenues.
        if (venueRepository.isNetwork && !venueRepository.isOptixContainer) {
            viewModel.loadVenueNetwork(false)
        } else {
            viewModel.loadVenues()
        }
    }

    override fun showNextActivity(loginUserStatus: LoginUserStatus) {
        // The session goes on in the organization picked, as its member: what each session
        // brings up to date with the server (the agreement to its custom terms among it) is
        // brought up to date there.
        SyncManager.syncAllNow(this)
        // The cached email and the current login flag are handed to the shared login flow, which
        // picks the next screen from loginUserStatus.
        val email = APIAuthService.getCachedEmailAddress(this)
        super.showNextLoginFlow(loginUserStatus, email, null, authManager.isLoggedIn, true)
    }

    override fun getOnBoardingExtraAssets() {
        viewModel.getOnBoardingExtraAssets()
    }

    override fun loginWithSocial() {
        viewModel.loginWithSocial()
    }

    override fun showOnBoardingResult(onBoardingAssets: OnBoardingAssets) {
        showFullRefreshing(false, false)
        // Resetting to -1 stops onBackPressed from offering the switch-back dialog, since it only
        // triggers for ids above -1.
        PersistenceUtil.setSwitchingVenueId(this, -1)
        OptixNavUtils.OnBoarding.nextOnBoardingPage(this, 0, onBoardingAssets)
    }

    override fun showFullRefreshing(refreshing: Boolean, animation: Boolean) {
        if (refreshing) {
            showLoadingScreen(animation)
        } else {
            hideLoadingScreen(animation)
        }
    }

    /**
     * The overlay is hidden even while paused, but the toast, shown as "message. detail", appears
     * only when the activity is resumed.
     */
    override fun showError(code: Int, message: String, detail: String) {
        showFullRefreshing(false, false)
        if (!isActivityResumed) return
        Toast.makeText(this, "$message. $detail", Toast.LENGTH_LONG).show()
    }

    // endregion

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // reattach the view before handling the result
        viewModel.onViewAttached(this)
        // Only an OK result from the custom-terms screen continues, and only when a venue was
        // remembered by the click listener.
        if (resultCode == Activity.RESULT_OK
                && requestCode == CustomTermsActivity.CUSTOM_TERMS_RESULT
                && selectedVenue != null) {
            viewModel.openNextActivity(selectedVenue!!.venueId)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}

/** Asks the signed-in user to confirm logging out, then logs out. */
fun GenericActivity.showLogoutDialog() {
    // Works from any GenericActivity; the confirmation text has the cached email formatted into
    // it, and only the positive button calls logout().
    val dialog = Dialogs.DialogCreator(this)
    dialog.alert(getString(R.string.VenueListActivity_logout_title),
            String.format(getString(R.string.VenueListActivity_logout_description),
                    APIAuthService.getCachedEmailAddress(this)))
    dialog.withCancel { _, _ ->
        // do nothing
    }
    dialog.withPositive(getString(R.string.VenueListActivity_logout_ok)) { _, _ ->
        logout()
    }
    dialog.show()
}
