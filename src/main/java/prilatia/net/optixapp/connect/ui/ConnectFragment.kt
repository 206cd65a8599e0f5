/*
 * Builds the connect tab and keeps it current while the tab is started. On start, refreshContent
 * shows placeholders if nothing is drawn yet. It then redraws from the cached groups of the
 * selected location, followed by the fetched ones. It also starts polling the unread count that
 * labels the messages button. Every subscription sits in one CompositeDisposable cleared on stop.
 * Pull-to-refresh reruns the same refresh without placeholders, and taps on drawn items return
 * through onGroupItemClicked.
 */
package prilatia.net.optixapp.connect.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.connect.UserProfileViewActivity
import prilatia.net.optixapp.connect.chat.ConversationsActivity
import prilatia.net.optixapp.connect.data.ConnectRepository
import prilatia.net.optixapp.connect.directory.MemberDirectoryActivity
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.fragments.MainNavigationFragment
import prilatia.net.optixapp.homepage.model.ActionItem
import prilatia.net.optixapp.homepage.model.ArticleItem
import prilatia.net.optixapp.homepage.model.FooterGroup
import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.homepage.model.GroupItem
import prilatia.net.optixapp.homepage.model.LoadingGroup
import prilatia.net.optixapp.homepage.model.LoadingItem
import prilatia.net.optixapp.homepage.model.ProfileGroup
import prilatia.net.optixapp.homepage.model.ProfileItem
import prilatia.net.optixapp.homepage.ui.GroupItemRecyclerView
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

/**
 * The connect tab: the location's groups (members, calls to action, articles), drawn through
 * ConnectAdapterDelegatesFactory, below the ways to the messages, with their unread count, and
 * to the member directory.
 */
class ConnectFragment : MainNavigationFragment(), GroupItemRecyclerView.GroupItemClickListener {

    private lateinit var connectRepository: ConnectRepository
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var groupsLayout: LinearLayout
    private lateinit var messagesButton: Button
    private val disposable = CompositeDisposable()
    /**
     * Kept apart from the other subscriptions so that a new refresh can drop the previous poll
     * before it starts another.
     */
    private var unreadPolling: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Taken in onCreate, before onCreateView and onStart use it.
        connectRepository = PrilatiaApplication.appComponent(this).connectRepository()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_connect, container, false)
        swipeRefreshLayout = root.findViewById(R.id.refreshLayout)
        // false keeps the current groups on screen while the swipe spinner shows.
        swipeRefreshLayout.setOnRefreshListener { refreshContent(false) }
        groupsLayout = root.findViewById(R.id.groupsLayout)
        messagesButton = root.findViewById(R.id.messagesButton)
        messagesButton.setOnClickListener { startActivity(Intent(context, ConversationsActivity::class.java)) }
        root.findViewById<View>(R.id.directoryButton).setOnClickListener {
            startActivity(MemberDirectoryActivity.getStartingIntent(requireContext()))
        }
        return root
    }

    override fun onStart() {
        super.onStart()
        // Placeholders appear only when the layout has no children; a later start keeps the old
        // groups until new ones arrive.
        refreshContent(groupsLayout.childCount == 0)
    }

    override fun onStop() {
        super.onStop()
        // Stops both the content load and the poll. unreadPolling still points at the disposed
        // poll, which the next refresh removes.
        disposable.clear()
    }

    override fun getNavigationId(): Int = 7890400

    override fun getPageTitleResId(): Int = R.string.main_navigation_item_connect_title

    override fun getNavigationIconResId(): Int = R.drawable.ic_tab_connect

    /** The location's groups, those kept from the last visit first, and the unread count, polled every 10 s. */
    override fun refreshContent(forceLoading: Boolean) {
        // One vertical group of three placeholder items, shown until the first real groups replace
        // it.
        if (forceLoading) showGroups(listOf(LoadingGroup(List(3) { LoadingItem() })))
        val locationId = PersistenceUtil.getSelectedVenueLocationId(requireContext())
        // concatWith subscribes to the server fetch only after the cached source completes, so
        // cached groups show first and are then replaced. An error from either source ends the
        // whole chain.
        disposable.add(connectRepository.getCachedConnectContent(locationId).concatWith(connectRepository.getConnectContent(locationId))
                .withDefaultThreading()
                .subscribe({ showGroups(it) }, {
                    // Stops the swipe spinner on failure, since showGroups, which normally stops
                    // it, is not reached.
                    swipeRefreshLayout.isRefreshing = false
                    Toast.makeText(context, it.message, Toast.LENGTH_LONG).show()
                }))
        // Removing a disposable from a CompositeDisposable also disposes it, so repeated refreshes
        // never leave two polls running.
        unreadPolling?.let { disposable.remove(it) }
        // Ticks at once, then every 10 s. Ticks that arrive while a count request is still running
        // are dropped, and concatMap runs the requests one at a time. A failed request becomes
        // empty, so polling goes on. A count of 0 shows the plain title, and any higher count
        // shows the unread text.
        unreadPolling = Flowable.interval(0, 10, TimeUnit.SECONDS).onBackpressureDrop()
                .concatMap { connectRepository.refreshUnreadMessageCount().onErrorResumeNext(Flowable.empty()) }
                .withDefaultThreading()
                .subscribe { unread ->
                    messagesButton.text = if (unread > 0) getString(R.string.Connect_messages_unread, unread) else getString(R.string.Chat_conversations_title)
                }
        // The !! holds because the assignment just above set it.
        disposable.add(unreadPolling!!)
    }

    /** Each group in a list of its own, then the footer; member lists and placeholders run down the screen, the rest across. */
    private fun showGroups(groups: List<Group>) {
        // Any emission, placeholders included, ends the swipe refresh indicator.
        swipeRefreshLayout.isRefreshing = false
        // One factory serves every group, so item clicks from every list reach this fragment.
        val factory = ConnectAdapterDelegatesFactory(this)
        groupsLayout.removeAllViews()
        // The footer is appended even when groups is empty.
        for (group in groups + FooterGroup()) {
            val items = GroupItemRecyclerView(groupsLayout.context)
            // Example: a ProfileGroup of type "profile-list" scrolls vertically, while a
            // ProfileGroup of any other type, or a group that is not a ProfileGroup or
            // LoadingGroup, scrolls horizontally.
            val vertical = group is LoadingGroup || (group is ProfileGroup && group.type == "profile-list")
            items.layoutManager = LinearLayoutManager(context, if (vertical) LinearLayoutManager.VERTICAL else LinearLayoutManager.HORIZONTAL, false)
            items.showGroup(group, factory)
            groupsLayout.addView(items)
        }
    }

    /** A member opens their profile; a call to action and an article open their page. */
    override fun onGroupItemClicked(item: GroupItem) {
        // Other item kinds do nothing, as does an action or article whose link is null. A missing
        // name, surname or image becomes an empty string in the User passed on.
        when (item) {
            is ProfileItem -> startActivity(UserProfileViewActivity.getStartingIntent(requireContext(),
                    User(item.userId, item.name ?: "", item.surname ?: "", "", item.image ?: "")))
            is ActionItem -> item.linkTarget?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
            is ArticleItem -> item.url?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        }
    }
}
