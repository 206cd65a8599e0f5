/*
 * Lists the user's teams as rows built by hand into a LinearLayout. Each row shows a logo, the
 * name and a member count, and opens that team's detail on tap. The view model is attached only
 * while the screen is resumed and is asked for the teams on every resume, so changes made in the
 * detail screens show up on return. The create-team intro is a fragment placed in its own
 * container.
 */
package prilatia.net.optixapp.teams.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.loadSquareAvatar

/** The user's teams (reloaded on every resume), each opening its detail, and the intro to creating a team. */
class TeamOverviewActivity : GenericActivity(), TeamOverviewLifecycle.View {

    private lateinit var viewModel: TeamOverviewViewModel
    private lateinit var teamListLayout: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_team_overview)
        setupDefaultToolbar(R.string.Teams_overview_title)
        viewModel = TeamOverviewViewModel(PrilatiaApplication.instance(this), appComponent.teamRepository())
        teamListLayout = findViewById(R.id.teamListLayout)
        // The fragment is added only on first creation, because after a recreation the fragment
        // manager restores the one already there.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.teamCreateContainer, TeamCreateFragment.newInstance()).commit()
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.onViewAttached(this)
        viewModel.getUserOrganizations()
    }

    override fun onPause() {
        super.onPause()
        viewModel.onViewDetached()
    }

    override fun showOrganizations(organizations: ArrayList<Organization>) {
        // Old rows are cleared first, since this runs after every reload and would otherwise stack
        // a second copy of the list.
        teamListLayout.removeAllViews()
        for (team in organizations) {
            // The row is inflated without being attached, then added once by addView.
            val row = layoutInflater.inflate(R.layout.list_item_logo_title_subtitle_avatar, teamListLayout, false)
            row.findViewById<ImageView>(R.id.logoImageView)
                    .loadSquareAvatar(team.logo, AppUtil.dpToPixel(56f), team.organizationId, team.name, "")
            row.findViewById<TextView>(R.id.nameTextView).text = team.name
            row.findViewById<TextView>(R.id.descTextView).text =
                    resources.getQuantityString(R.plurals.Teams_members, team.memberSize, team.memberSize)
            row.setOnClickListener { startActivity(TeamOverviewDetailActivity.getStartingIntent(this, team)) }
            teamListLayout.addView(row)
        }
    }

    override fun showRefreshing(showRefresh: Boolean, isColorChange: Boolean) {
        if (showRefresh) showLoadingScreen(false) else hideLoadingScreen(false)
    }

    override fun showError(code: Int, message: String, detail: String) {
        ApiErrorDialogUtil(this, code, message, detail)
    }

    companion object {
        @JvmStatic
        fun getStartingIntent(context: Context): Intent = Intent(context, TeamOverviewActivity::class.java)
    }
}
