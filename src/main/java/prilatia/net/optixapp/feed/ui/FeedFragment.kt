/*
 * Shows the feed in a RecyclerView, with FeedFragmentViewModel doing the loading. The view model
 * is attached in onStart and detached in onStop, and between those calls it drives this view's
 * show, add and delete callbacks. The fragment keeps one list of FeedItem rows in its adapter and
 * edits it in place. The scroll listener reads that list to decide when to ask for the next page.
 * Swiping down reloads from the start, and so does a successful return from the create-post
 * screen. On stop, the post rows are handed back to the view model to be cached.
 */
package prilatia.net.optixapp.feed.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.feed.FeedFragmentLifecycle
import prilatia.net.optixapp.feed.FeedFragmentViewModel
import prilatia.net.optixapp.feed.FeedRepository
import prilatia.net.optixapp.feed.getFeedItemHeight
import prilatia.net.optixapp.feed.getFeedItemWidth
import prilatia.net.optixapp.feed.model.CreatePostFeedItem
import prilatia.net.optixapp.feed.model.FeedItem
import prilatia.net.optixapp.feed.model.FooterFeedItem
import prilatia.net.optixapp.feed.model.LoadingFeedItem
import prilatia.net.optixapp.feed.model.MessageFeedItem
import prilatia.net.optixapp.feed.setFeedPhotoImage
import prilatia.net.optixapp.fragments.MainNavigationFragment
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.loadUrlCenterCrop
import prilatia.net.optixapp.venue.VenueRepository

/** The feed tab: the selected location's posts, newest first, paged as the list scrolls. */
class FeedFragment : MainNavigationFragment(), FeedFragmentLifecycle.View {

    @Inject lateinit var venueRepo: VenueRepository

    @Inject lateinit var userRepo: UserRepository

    @Inject lateinit var feedRepo: FeedRepository

    private lateinit var viewModel: FeedFragmentViewModel
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var scrollListener: EndlessRecyclerViewScrollListener
    /**
     * Created with the fragment rather than with its view, so its items outlive a recreated view.
     * Every change to items must be followed by a notify call.
     */
    private val adapter = FeedAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the next line, because the view model takes the lateinit repositories
        // that this injects.
        PrilatiaApplication.appComponent(activity).inject(this)
        viewModel = FeedFragmentViewModel(venueRepo, userRepo, feedRepo, PrilatiaApplication.instance(requireContext()), false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_feed, container, false)
        root.findViewById<TextView>(R.id.venueNameToolbarTextView).text = APIVenueService.venue?.name
        swipeRefreshLayout = root.findViewById(R.id.refreshLayout)
        // A pull to refresh goes through refreshContent(false), which reloads the feed from offset
        // 0.
        swipeRefreshLayout.setOnRefreshListener { refreshContent(false) }
        recyclerView = root.findViewById(R.id.feedRecyclerView)
        layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        // The page number the listener passes in is not used: the next page is asked for relative
        // to the last post shown.
        scrollListener = object : EndlessRecyclerViewScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // A footer means the last page came back empty: there is nothing more to ask for.
                // With no post shown yet (placeholder rows) there is nothing to page from.
                val lastPost = adapter.items.lastOrNull { it is MessageFeedItem } ?: return
                // Each accepted request is followed by addFeedItems, which grows the list and lets
                // the listener ask again.
                if (adapter.items.lastOrNull() !is FooterFeedItem) viewModel.loadMoreFeedItems(lastPost)
            }
        }
        recyclerView.addOnScrollListener(scrollListener)
        root.findViewById<FeedAppBarLayout>(R.id.feedAppBarLayout).attachRecyclerView(recyclerView)
        return root
    }

    override fun onStart() {
        super.onStart()
        viewModel.onViewAttached(this)
    }

    override fun onStop() {
        super.onStop()
        // Only real posts are cached, not the create-post, loading or footer rows, and they are
        // saved before the view model lets go of the view.
        viewModel.saveCachedFeed(adapter.items.filterIsInstance<MessageFeedItem>())
        viewModel.onViewDetached()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A post created on the other screen shows up only after this reload.
        if (requestCode == REQUEST_CREATE_POST && resultCode == Activity.RESULT_OK) refreshContent(false)
    }

    override fun getNavigationId(): Int = 7890200

    override fun getPageTitleResId(): Int = R.string.main_navigation_item_feed_title

    override fun getNavigationIconResId(): Int = R.drawable.ic_tab_feed

    override fun refreshContent(forceLoading: Boolean) {
        // With forceLoading the view model first puts up its loading state. Otherwise the feed is
        // reloaded straight from offset 0.
        if (forceLoading) viewModel.showLoadingFeeds() else viewModel.refreshFeed(0)
    }

    override fun getCurrentFeedPosition(): Int = layoutManager.findFirstVisibleItemPosition()

    /**
     * True when the create-post row's index lies within the visible range. For example, a row at 0
     * with rows 0..4 on screen gives true, and once rows 3..8 are on screen it gives false.
     */
    override fun checkIfPostFeedIsVisible(): Boolean =
        adapter.items.indexOfFirst { it is CreatePostFeedItem } in
                layoutManager.findFirstVisibleItemPosition()..layoutManager.findLastVisibleItemPosition()

    override fun showLoadingFeedItems(items: List<FeedItem>) {
        // Unlike showFeedItems, this leaves the scroll listener's state alone. While only
        // placeholder rows are shown, onLoadMore finds no post and asks for nothing.
        adapter.show(items)
    }

    override fun showFullScreenRefresh(show: Boolean) {
        swipeRefreshLayout.isRefreshing = show
    }

    override fun showFeedItems(items: List<FeedItem>, animate: Boolean) {
        // A fresh list starts paging over from its first page. Without the reset, the listener
        // would wait for the list to grow past its old size.
        scrollListener.resetState()
        adapter.show(items)
    }

    override fun showError(error: Throwable) {
        Toast.makeText(context, ApiRequestException.genericErrorMessage(error).detail, Toast.LENGTH_LONG).show()
    }

    override fun addFeedItems(items: List<FeedItem>) {
        // New rows are appended after the current ones. For example, 10 rows plus 5 new ones are
        // inserted at 10..14, which lets the scroll listener see the count grow.
        val start = adapter.items.size
        adapter.items.addAll(items)
        adapter.notifyItemRangeInserted(start, items.size)
    }

    override fun onPostDeleted(position: Int) {
        // Position must be the row's current adapter index; the like and delete handlers take it
        // from holder.adapterPosition when the button is clicked.
        adapter.items.removeAt(position)
        adapter.notifyItemRemoved(position)
    }

    private inner class FeedAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val items = ArrayList<FeedItem>()

        fun show(newItems: List<FeedItem>) {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = items.size

        /**
         * The view type is the row's layout resource id, so onCreateViewHolder can inflate
         * viewType directly. Any item that is not one of the first three types gets the footer
         * layout.
         */
        override fun getItemViewType(position: Int): Int = when (items[position]) {
            is CreatePostFeedItem -> R.layout.list_item_feed_create_post
            is MessageFeedItem -> R.layout.list_item_feed_message
            is LoadingFeedItem -> R.layout.list_item_homepage_loading
            else -> R.layout.list_item_homepage_footer
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val view = holder.itemView
            // Loading and footer rows have nothing to bind.
            when (val item = items[position]) {
                is CreatePostFeedItem -> {
                    view.findViewById<ImageView>(R.id.avatarImageView).loadUrlCenterCrop(item.imageUrl)
                    view.setOnClickListener {
                        // Started from the fragment, so the result comes back to this fragment's
                        // onActivityResult with REQUEST_CREATE_POST.
                        startActivityForResult(Intent(context, CreatePostActivity::class.java), REQUEST_CREATE_POST)
                    }
                }
                is MessageFeedItem -> bindMessage(holder, view, item)
            }
        }

        private fun bindMessage(holder: RecyclerView.ViewHolder, view: View, item: MessageFeedItem) {
            val avatar = view.findViewById<ImageView>(R.id.avatarImageView)
            // A bitmap already held by the item takes precedence over loading avatarUrl.
            item.avatarBitmap?.let { avatar.setImageBitmap(it) } ?: avatar.loadUrlCenterCrop(item.avatarUrl)
            view.findViewById<TextView>(R.id.authorTextView).text = item.authorName
            view.findViewById<TextView>(R.id.messageTextView).text = item.message
            val photo = view.findViewById<ImageView>(R.id.photoImageView)
            // The photo view is hidden when there is no image URL. Otherwise the item's bitmap is
            // used if present, or the URL is loaded at the feed width and the height derived from
            // it.
            photo.visibility = if (item.imageUrl == null) View.GONE else View.VISIBLE
            val width = getFeedItemWidth(view.context)
            item.imageBitmap?.let { photo.setImageBitmap(it) }
                    ?: photo.setFeedPhotoImage(view.context, item.imageUrl, width, getFeedItemHeight(width))
            val like = view.findViewById<TextView>(R.id.likeButton)
            like.text = getString(if (item.liked) R.string.feed_liked else R.string.feed_like, item.likes)
            like.isActivated = item.liked
            like.setOnClickListener {
                // The position is read at click time rather than bind time, because rows can shift
                // after inserts or deletions. While the row is being removed it is NO_POSITION,
                // and the click is ignored.
                val at = holder.adapterPosition
                if (at == RecyclerView.NO_POSITION) return@setOnClickListener
                // The request uses the state before the tap. The item is then flipped and rebound
                // without waiting for the server: an unliked post with 4 likes becomes liked with
                // 5.
                if (item.liked) viewModel.unlikeFeed(at, item.postId) else viewModel.likeFeed(at, item.postId)
                item.liked = !item.liked
                item.likes += if (item.liked) 1 else -1
                notifyItemChanged(at)
            }
            // Only the author may delete a post.
            val delete = view.findViewById<View>(R.id.deleteButton)
            // The button shows only when the post's userId equals the signed-in user id.
            delete.visibility = if (item.userId == APIAuthService.getUserId(view.context)) View.VISIBLE else View.GONE
            delete.setOnClickListener { if (holder.adapterPosition != RecyclerView.NO_POSITION) viewModel.deletePost(holder.adapterPosition, item) }
        }
    }

    companion object {
        /**
         * Matched in onActivityResult to recognise the create-post screen's result.
         */
        private const val REQUEST_CREATE_POST = 7301
    }
}
