/*
 * Hosts the homepage tab. HomepageViewModel loads the groups and calls back through
 * HomepageLifecycle.View, and each showHomepageGroups rebuilds a column of views from scratch: a
 * location header, then for each group an optional section header and a GroupItemRecyclerView. The
 * view model is attached in onStart and detached in onStop. Taps from every kind of item reach the
 * click listeners held as fields, through one HomepageItemsDelegateFactory built per
 * showHomepageGroups call. Most taps go back to the view model, which then calls navigation
 * methods here such as openBookingScheduler. The last shown groups are kept so that a check-in
 * update can be written into them without a reload.
 */
package prilatia.net.optixapp.homepage.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import javax.inject.Inject
import prilatia.net.optixapp.CanvasInfoQuery
import prilatia.net.optixapp.Features
import prilatia.net.optixapp.FeaturesVersion
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.activity.BookingSchedulerActivity
import prilatia.net.optixapp.bookings.activity.ResourceTypeListActivity
import prilatia.net.optixapp.bookings.activity.RoomListingActivity
import prilatia.net.optixapp.canvas.data.CanvasMemoryCache
import prilatia.net.optixapp.dataModels.AccountContract
import prilatia.net.optixapp.dataModels.MemberPlanV2
import prilatia.net.optixapp.fragments.MainNavigationFragment
import prilatia.net.optixapp.homepage.model.ActionItem
import prilatia.net.optixapp.homepage.model.ArticleItem
import prilatia.net.optixapp.homepage.model.BookingItem
import prilatia.net.optixapp.homepage.model.FooterGroup
import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.homepage.model.GroupItem
import prilatia.net.optixapp.homepage.model.LoadingGroup
import prilatia.net.optixapp.homepage.model.WorkspaceItem
import prilatia.net.optixapp.homepage.model.sections.ActionsSection
import prilatia.net.optixapp.homepage.model.sections.BookingSection
import prilatia.net.optixapp.homepage.model.sections.ListSection
import prilatia.net.optixapp.homepage.model.sections.PassesSection
import prilatia.net.optixapp.homepage.model.sections.PlanTemplatesSection
import prilatia.net.optixapp.homepage.model.sections.Section
import prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter.CardArticleItemUIModel
import prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter.CardProductItemUIModel
import prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter.ContainedCardsSectionAdapterDelegate.ContainedCardPassItemUIModel
import prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter.ContainedCardsSectionAdapterDelegate.ContainedCardPlanTemplateItemUIModel
import prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter.HomepageListItemUIModel
import prilatia.net.optixapp.homepage.ui.adapters.action.ActionItemUIModel
import prilatia.net.optixapp.plans.AccountListBottomFragment
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.products.model.ProductItem
import prilatia.net.optixapp.products.ui.ProductsHomeActivity
import prilatia.net.optixapp.type.ProductType
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.user.model.CheckIn
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/** The homepage tab: the location's sections, one below the other, with pull to refresh. */
class HomepageFragment : MainNavigationFragment(), HomepageLifecycle.View {

    /**
     * Set by the inject call in onCreate, as are the other injected fields; the view model is
     * built from them right after.
     */
    @Inject lateinit var venueRepo: VenueRepository

    @Inject lateinit var userRepo: UserRepository

    @Inject lateinit var bookingRepo: BookingsRepository

    @Inject lateinit var productsRepo: ProductsRepository

    /**
     * Handed to the delegate factory on each rebuild for drawing canvas sections.
     */
    @Inject lateinit var canvasMemoryCache: CanvasMemoryCache

    private lateinit var viewModel: HomepageViewModel
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var groupsLayout: LinearLayout
    /**
     * The groups last shown; while empty, before the first load, a check-in update only redraws
     * and changes no item.
     */
    private var groups: List<Group> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must run before the view model is built, since the view model takes the
        // injected repositories.
        PrilatiaApplication.appComponent(activity).inject(this)
        // Kept for the fragment's life, so a flow in progress (preventRefresh) outlives the view.
        viewModel = HomepageViewModel(venueRepo, bookingRepo, userRepo, productsRepo, requireActivity(), false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_homepage, container, false)
        swipeRefreshLayout = root.findViewById(R.id.refreshLayout)
        // A pull asks for groups without forcing loading; the spinner is cleared by showError or
        // showFullScreenRefresh(false).
        swipeRefreshLayout.setOnRefreshListener { refreshContent(false) }
        groupsLayout = root.findViewById(R.id.groupsLayout)
        return root
    }

    override fun onStart() {
        super.onStart()
        viewModel.onViewAttached(this)
    }

    override fun onStop() {
        super.onStop()
        viewModel.onViewDetached()
    }

    override fun getNavigationId(): Int = 7890100

    override fun getPageTitleResId(): Int = R.string.main_navigation_item_home_title

    override fun getNavigationIconResId(): Int = R.drawable.ic_tab_home

    /**
     * forceLoading passes straight to the view model; the pull-to-refresh listener uses false.
     */
    override fun refreshContent(forceLoading: Boolean) {
        viewModel.getHomepageGroups(forceLoading)
    }

    /** Each group under its section's title and description, then the footer. */
    override fun showHomepageGroups(groups: List<Group>) {
        // Stored before drawing, so showCheckInStatus later updates the very item objects bound to
        // the lists.
        this.groups = groups
        val context = groupsLayout.context
        // The selected location id is read now, so delegates see a location change only on the
        // next rebuild.
        val factory = HomepageItemsDelegateFactory(onGroupItemClicked, onActionClicked, onArticleClicked, onListItemClicked,
                onProductCollectionClicked, onWorkspaceClicked, onBookingClicked, onPassClicked, onPlanTemplateClicked,
                canvasMemoryCache, requireActivity(), PersistenceUtil.getSelectedVenueLocationId(context))
        // Views from a previous load are dropped, so repeated calls never stack groups.
        groupsLayout.removeAllViews()
        groupsLayout.addView(locationHeader())
        // FooterGroup is added last for the blank space below the final group; it is not a
        // Section, so it never gets a header.
        for (group in groups + FooterGroup()) {
            // A header is drawn when at least one of title, description or link text is set; e.g.
            // a section with only a link text gets a header with empty title and description. The
            // pinned flag is not used here.
            if (group is Section<*> && (group.title != null || group.description != null || group.linkText != null)) {
                val header = layoutInflater.inflate(R.layout.list_item_homepage_section_header, groupsLayout, false)
                header.findViewById<TextView>(R.id.titleTextView).text = group.title
                header.findViewById<TextView>(R.id.descTextView).text = group.description
                val link = header.findViewById<TextView>(R.id.linkTextView)
                link.text = group.linkText
                link.setOnClickListener { openSectionLink(group) }
                groupsLayout.addView(header)
            }
            // One list per group, so each group scrolls on its own.
            val items = GroupItemRecyclerView(context)
            // Lists and placeholders run down the screen; the other sections' cards run across it.
            val orientation = if (group is ListSection || group is LoadingGroup) LinearLayoutManager.VERTICAL else LinearLayoutManager.HORIZONTAL
            items.layoutManager = LinearLayoutManager(context, orientation, false)
            items.showGroup(group, factory)
            groupsLayout.addView(items)
        }
    }

    override fun showError(e: Throwable) {
        // Ends a pull refresh before the message is shown.
        swipeRefreshLayout.isRefreshing = false
        Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
    }

    /** The view model asks for no canvas on the homepage; canvases come inside canvas sections. */
    override fun showCanvas(canvas: CanvasInfoQuery.AppCanvase) {
    }

    override fun showFullScreenRefresh(refreshing: Boolean) {
        // The loading screen and the spinner reset below both sit behind a GenericActivity host;
        // with any other host the call does nothing.
        val host = activity as? GenericActivity ?: return
        if (refreshing) {
            host.showLoadingScreen()
        } else {
            swipeRefreshLayout.isRefreshing = false
            host.hideLoadingScreen(false)
        }
    }

    override fun showCheckInStatus(status: CheckIn, animate: Boolean) {
        // E.g. two action sections holding one CheckIn item each: both items get the new status.
        groups.filterIsInstance<ActionsSection>().flatMap { it.items }
                .filterIsInstance<ActionItemUIModel.CheckIn>().forEach { it.checkIn = status }
        // Every group list is redrawn in full, since the list holding the check-in card is not
        // tracked; headers fail the cast and are skipped.
        for (i in 0 until groupsLayout.childCount) {
            (groupsLayout.getChildAt(i) as? GroupItemRecyclerView)?.adapter?.notifyDataSetChanged()
        }
    }

    override fun showCheckInError(e: Throwable?) {
        val host = activity as? GenericActivity ?: return
        // A null error is replaced by a new IllegalStateException, so showErrorMessage always
        // receives a throwable.
        host.showErrorMessage(e ?: IllegalStateException(), getString(R.string.home_check_in_failed))
    }

    /** What checking in will do: checked in on the member's OK, or, with no account to pay where one is needed, only told. */
    override fun showCheckInValidation(status: CheckIn) {
        val accountId = status.paymentAccountId
        // A null or blank check-in message falls back to the default title.
        val dialog = AlertDialog.Builder(requireContext())
                .setTitle(status.checkInMessage?.takeIf { it.isNotBlank() } ?: getString(R.string.home_check_in_title))
        // Plan version 1 checks in over REST, which takes no account.
        val planVersion1 = FeaturesVersion.with(requireContext()).getFeatureVersion(FeaturesVersion.PLAN_VERSION) == "1"
        // E.g. no account with plan version "2": only the no-payment-account message and OK, with
        // no check-in. With version "1", the confirm dialog is shown even with no account.
        if (accountId.isNullOrBlank() && !planVersion1) {
            dialog.setMessage(getString(R.string.home_check_in_no_payment_account))
                    .setPositiveButton(android.R.string.ok, null)
        } else {
            dialog.setMessage(status.message)
                    .setPositiveButton(R.string.action_group_item_adapter_check_in) { _, _ -> viewModel.proceedCheckIn(accountId ?: "") }
                    .setNegativeButton(android.R.string.cancel, null)
        }
        dialog.show()
    }

    override fun openBookingScheduler(bookingSpecId: Int) {
        startActivity(BookingSchedulerActivity.getStartingIntent(requireContext(), bookingSpecId))
    }

    override fun openSpacesListing(bookingSpecId: Int, resourceTypeList: ArrayList<String>) {
        startActivity(ResourceTypeListActivity.getStartingIntent(requireContext(), bookingSpecId))
    }

    override fun openResourceList(bookingSpecId: Int, resourceTypeId: Int, title: String) {
        startActivity(RoomListingActivity.getStartingIntent(requireContext(), bookingSpecId, resourceTypeId, title))
    }

    override fun openProductsHome() {
        startActivity(ProductsHomeActivity.getStartingIntent(requireContext()))
    }

    override fun openProductCollection(collectionId: String, collectionType: ProductType, collectionName: String,
                                       collectionDetail: String, collectionImageUrl: String?) {
        OptixNavUtils.Products.openProductsCollectionHome(requireContext(), collectionId, collectionType, collectionName,
                collectionDetail, collectionImageUrl)
    }

    override fun requireAccountSelectionForPlanTemplate(accounts: ArrayList<AccountContract>, planTemplate: MemberPlanV2) {
        // Lets the member pick the account that buys this plan template.
        AccountListBottomFragment.newInstance(accounts, planTemplate).show(parentFragmentManager, "accounts")
    }

    override fun requireAccountSelectionForPlanTemplates(accounts: ArrayList<AccountContract>) {
        AccountListBottomFragment.newInstance(accounts, false, "").show(parentFragmentManager, "accounts")
    }

    override fun openVenueProfile(venueLocation: VenueLocation) {
        OptixNavUtils.Venue.showVenueLocationProfile(requireContext(), venueLocation.locationId)
    }

    /**
     * Action cards: a "products" target opens products home, any other non-null target goes to
     * bookResource, and a null target does nothing. A canvas action gets a query string of its
     * app's client id and identification.
     */
    private val onActionClicked = object : GroupItemRecyclerView.OnGroupItemClickListener<ActionItemUIModel> {
        override fun onItemClicked(item: ActionItemUIModel) {
            when (item) {
                is ActionItemUIModel.CheckIn -> viewModel.toggleCheckIn()
                is ActionItemUIModel.Action -> if (item.linkTarget == "products") viewModel.openProductsHome()
                        else item.linkTarget?.let { viewModel.bookResource(it) }
                is ActionItemUIModel.CanvasAction -> viewModel.openCanvasLink(
                        "?client_id=${item.appCanvas.app().client_id()}&identification=${item.appCanvas.identification()}")
                ActionItemUIModel.Blank -> Unit
            }
        }
    }

    /** Taps on the items of action and article groups: an action by its type, an article opens its page. */
    private val onGroupItemClicked = object : GroupItemRecyclerView.GroupItemClickListener {
        // Items of any other type are ignored. Any action type besides "check-in" and "products",
        // including "blank", books its link target when it has one.
        override fun onGroupItemClicked(item: GroupItem) {
            when (item) {
                is ArticleItem -> openPage(item.url)
                is ActionItem -> when (item.type) {
                    "check-in" -> viewModel.toggleCheckIn()
                    "products" -> viewModel.openProductsHome()
                    else -> item.linkTarget?.let { viewModel.bookResource(it) }
                }
            }
        }
    }

    private val onArticleClicked = object : GroupItemRecyclerView.OnGroupItemClickListener<CardArticleItemUIModel> {
        override fun onItemClicked(item: CardArticleItemUIModel) = openPage(item.url)
    }

    private val onListItemClicked = object : GroupItemRecyclerView.OnGroupItemClickListener<HomepageListItemUIModel> {
        override fun onItemClicked(item: HomepageListItemUIModel) = openPage(item.url)
    }

    private val onProductCollectionClicked = object : GroupItemRecyclerView.OnGroupItemClickListener<CardProductItemUIModel> {
        // An absent description is passed as empty text.
        override fun onItemClicked(item: CardProductItemUIModel) =
                openProductCollection(item.id, item.type, item.name, item.description ?: "", item.imageUrl)
    }

    private val onWorkspaceClicked = object : GroupItemRecyclerView.OnGroupItemClickListener<WorkspaceItem> {
        override fun onItemClicked(item: WorkspaceItem) = viewModel.prepareBookingScheduler(item)
    }

    private val onBookingClicked = object : GroupItemRecyclerView.OnGroupItemClickListener<BookingItem> {
        override fun onItemClicked(item: BookingItem) = OptixNavUtils.Bookings.showBooking(requireContext(), item.booking, false)
    }

    private val onPassClicked = object : GroupItemRecyclerView.OnGroupItemClickListener<ContainedCardPassItemUIModel> {
        // The pass's query fragment is turned into a ProductItem before the view model sees it.
        override fun onItemClicked(item: ContainedCardPassItemUIModel) =
                viewModel.openPass(ProductItem.fromQueryProductFragment(item.pass.fragments().productFragment()))
    }

    private val onPlanTemplateClicked = object : GroupItemRecyclerView.OnGroupItemClickListener<ContainedCardPlanTemplateItemUIModel> {
        override fun onItemClicked(item: ContainedCardPlanTemplateItemUIModel) =
                viewModel.openPlanTemplate(MemberPlanV2(item.planTemplate.fragments().planTemplateFragment()))
    }

    /** The selected location, which opens its profile, directions to it, and the host's message action where the venue lets members contact the host. */
    private fun locationHeader(): View {
        // Inflated against groupsLayout only for its layout params; showHomepageGroups adds it.
        val header = layoutInflater.inflate(R.layout.list_item_homepage_location_header, groupsLayout, false)
        // With no selected location, the name is empty and the message action is hidden.
        val location = VenueLocation.getSelectedVenueLocation(requireContext())
        val name = header.findViewById<TextView>(R.id.locationTextView)
        name.text = location?.name
        name.setOnClickListener { viewModel.showSelectedVenueLocation() }
        header.findViewById<View>(R.id.directionsTextView).setOnClickListener { viewModel.showLocationDirection() }
        val message = header.findViewById<View>(R.id.messageHostTextView)
        // Shown only when the location has a host and the contact-admin feature is on; the
        // listener is set either way, but a hidden view takes no taps.
        message.visibility = if (location?.host != null && Features.with(requireContext()).hasFeature("feature.enable_contact_admin")) View.VISIBLE else View.GONE
        message.setOnClickListener { viewModel.messageHost() }
        return header
    }

    /** A section's link: the bookings' to My bookings, the passes' and plan templates' to buying them, the others' to their target as an action's. */
    private fun openSectionLink(section: Section<*>) {
        // The fallback matches the action card rule: "products" opens products home, any other
        // target goes to bookResource, and a null target does nothing.
        when (section) {
            is BookingSection -> OptixNavUtils.Bookings.showMyBookings(requireContext())
            is PassesSection -> viewModel.openPasses()
            is PlanTemplatesSection -> viewModel.openPlanTemplates()
            else -> section.linkTarget?.let { if (it == "products") viewModel.openProductsHome() else viewModel.bookResource(it) }
        }
    }

    private fun openPage(url: String?) {
        // A null url is ignored; otherwise the url is handed to whatever app views it.
        if (url != null) startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
