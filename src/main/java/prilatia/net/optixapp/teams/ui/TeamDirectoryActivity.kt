/*
 * Shows a searchable list of teams (organizations) and opens a team's profile when a row is
 * tapped. onCreate injects the repository and builds the view model, list and adapter. onResume
 * attaches the view model, which loads the teams and hands them back through showListOfTeamsList
 * to the adapter. onPause detaches it again. Typing in the toolbar search box narrows the
 * adapter's display list by a case-insensitive match on the team name. Blocked teams show a
 * placeholder title with no subtitle, member avatars or tap action.
 */
package prilatia.net.optixapp.teams.ui

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.teams.BlockedTeams
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.InitialAvatarImage
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.OptixViewUtils
import prilatia.net.optixapp.utilities.loadSquareAvatar

class TeamDirectoryActivity : GenericActivity(), TeamDirectoryLifeCycle.View {

    private var searchView: SearchView? = null
    private var searchItem: MenuItem? = null
    /**
     * Filled by the injection call in onCreate, which must run before the view model is built from
     * it; reading it earlier throws UninitializedPropertyAccessException.
     */
    @Inject lateinit var teamRepository: TeamRepository
    private lateinit var adapter: DirectoryListAdapter
    private lateinit var recyclerView: RecyclerView
    /**
     * Attached in onResume and detached in onPause, so the view only gets callbacks while the
     * screen is in the foreground.
     */
    private lateinit var viewModel: TeamDirectoryViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_team_directory)
        setupDefaultToolbar("Team directory")
        val appContext: Context = this@TeamDirectoryActivity
        // Must stay before the view model construction below, because teamRepository is lateinit.
        PrilatiaApplication.appComponent(appContext).inject(this@TeamDirectoryActivity)

        viewModel = TeamDirectoryViewModel(teamRepository)
        recyclerView = findViewById<View>(R.id.recyclerView) as RecyclerView
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(appContext)

        adapter = DirectoryListAdapter(appContext)
        recyclerView.adapter = adapter

    }

    override fun onResume() {
        super.onResume()
        // Attaching also starts loadTeams, so the directory is fetched again on every resume.
        viewModel.onViewAttached(this@TeamDirectoryActivity)
    }

    override fun onPause() {
        super.onPause()
        viewModel.onViewDetached()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.action_menu_search, menu)
        val searchMenuItem = menu.findItem(R.id.action_search)
        // The menu item's action view must be an appcompat SearchView, or this cast throws
        // ClassCastException.
        val searchView = MenuItemCompat.getActionView(searchMenuItem) as SearchView
        setupSearchView(searchMenuItem, searchView)
        return true
    }

    private fun setupSearchView(searchMenuItem: MenuItem, searchView: SearchView) {
        this@TeamDirectoryActivity.searchView = searchView
        searchItem = searchMenuItem
        OptixViewUtils.removeHorizontalLineFromSearchView(searchView)

        searchView.queryHint = "Search"
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit to SearchView's default handling, because filtering
            // already happens on each text change.
            override fun onQueryTextSubmit(s: String): Boolean {
                return false
            }

            // Every keystroke rebuilds the adapter's display list.
            override fun onQueryTextChange(newText: String): Boolean {
                filterResultsWithString(newText)
                return true
            }
        })

        MenuItemCompat.setOnActionExpandListener(searchMenuItem, object : MenuItemCompat.OnActionExpandListener {
            // Returning true from both callbacks lets the search item expand and collapse.
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                return true
            }
        })
    }

    /**
     * Called by the view model when a load succeeds; the adapter reapplies the current search text
     * to the new list.
     */
    override fun showListOfTeamsList(teams: List<Organization>) {
        adapter.setMembers(teams)
    }

    override fun showRefreshing(show: Boolean) {}

    override fun showErrorMessage(throwable: Throwable) {}

    fun filterResultsWithString(query: String) {
        adapter.setQueryString(query)
    }


    /**
     * Keeps the full team list and a filtered copy; positions, counts and bindings all use the
     * filtered copy.
     */
    private class DirectoryListAdapter(private val context: Context) : RecyclerView.Adapter<MembersViewHolder>() {

        /**
         * Full list as last passed to setMembers; never shown directly.
         */
        private val organizationList = mutableListOf<Organization>()
        private val displayOrganizationList = mutableListOf<Organization>()
        private val inflater = LayoutInflater.from(context)
        /**
         * Last search text, kept so that setMembers can filter fresh data the same way.
         */
        private var query = ""

        internal fun setQueryString(query: String) {
            this.query = query
            displayOrganizationList.clear()
            // A null-safe empty check plus a trimmed check: a query of only spaces shows every
            // team. A query of "  Acme " is lowered and trimmed to "acme", so "ACME Labs" matches.
            if (!TextUtils.isEmpty(query) && !"".equals(query.trim { it <= ' ' })) {
                val lowerQuery = query.toLowerCase()
                for (organization in organizationList) {
                    if (organization.name.toLowerCase().contains(lowerQuery.trim { it <= ' ' })) displayOrganizationList.add(organization)
                }
                notifyDataSetChanged()
            } else {
                displayOrganizationList.addAll(organizationList)
                notifyDataSetChanged()
            }

        }

        internal fun setMembers(members: List<Organization>) {
            organizationList.clear()
            organizationList.addAll(members)
            // Rebuilding the display list from the new data keeps an active filter in place after
            // a reload.
            setQueryString(query)
            notifyDataSetChanged()
        }

        internal fun getItemFromPosition(position: Int): Organization {
            // The position refers to the filtered list, not the full one.
            return displayOrganizationList[position]
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MembersViewHolder {
            val view = inflater.inflate(R.layout.list_item_logo_title_subtitle_avatar, parent, false)
            return MembersViewHolder(view)
        }

        override fun onBindViewHolder(holder: MembersViewHolder, position: Int) {
            val organization = displayOrganizationList[position]

            // Blocked teams are looked up by id and shown without their name, profile or logo.
            if (BlockedTeams.isBlocked(organization.organizationId)) {
                holder.titleTextView.text = "Blocked team"
                holder.subtitleTextView.visibility = View.GONE
                // Passes no logo URL, but still passes the id and name at a 56dp size converted to
                // pixels.
                holder.avatarImageView.loadSquareAvatar(
                    null,
                    AppUtil.dpToPixel(56f),
                    organization.organizationId,
                    organization.name, ""
                )
                // Rows are recycled, so member avatars and the click of a previous binding must be removed.
                holder.userListLayout.removeAllViews()
                holder.itemView.setOnClickListener(null)
            } else {
                holder.titleTextView.text = organization.name ?: ""
                holder.subtitleTextView.text = organization.profile ?: ""

                // The subtitle is made visible again on purpose: a recycled row may still be GONE
                // from a blocked or profile-less binding.
                if(organization.profile.isNullOrEmpty()){
                    holder.subtitleTextView.visibility = View.GONE
                }else{
                    holder.subtitleTextView.text = organization.profile ?: ""
                    holder.subtitleTextView.visibility = View.VISIBLE

                }
                holder.avatarImageView.loadSquareAvatar(
                    organization.logo ?: "",
                    AppUtil.dpToPixel(56f),
                    organization.organizationId,
                    organization.name, ""
                )
                // Clears the avatars of the row's previous binding so that member avatars don't
                // pile up in the recycled row.
                holder.userListLayout.removeAllViews()
                // A team with null members gets an empty avatar row.
                holder.userListLayout.addView(
                    InitialAvatarImage.getUserAvatarListLayout(
                        context,
                        organization.members ?: emptyList(),
                        0f,
                        32f,
                        6f,
                        0f
                    )
                )
                holder.itemView.setOnClickListener {
                    // The position is read at tap time because filtering can move the row.
                    // NO_POSITION means the holder no longer maps to an item, and then the tap is
                    // ignored.
                    if (holder.adapterPosition != RecyclerView.NO_POSITION) OptixNavUtils.Organizations.showTeamProfilePage(
                        context,
                        getItemFromPosition(holder.adapterPosition).organizationId
                    )
                }
            }
        }

        /**
         * Counts only teams that match the current query.
         */
        override fun getItemCount(): Int {
            return displayOrganizationList.size
        }

    }

    /**
     * Finds the row's views once when the row is inflated, so binding does no lookups.
     */
    class MembersViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarImageView: ImageView = itemView.findViewById<View>(R.id.logoImageView) as ImageView
        val titleTextView: TextView = itemView.findViewById<View>(R.id.nameTextView) as TextView
        val subtitleTextView: TextView = itemView.findViewById<View>(R.id.descTextView) as TextView
        val userListLayout: RelativeLayout = itemView.findViewById(R.id.userListLayout)
    }
}
