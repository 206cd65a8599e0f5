/*
 * Shows another team's profile read-only. It reuses the layout of the team detail screen and fills
 * only its profile, specialties and member views. The view model is built from the team id in the
 * intent and is attached only between onResume and onPause. It hands back the team through
 * showTeamProfile, or a failure through showError.
 */
package prilatia.net.optixapp.teams.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.chip.ChipGroup
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.loadSquareAvatar

/** A team's public profile, as the directory opens it; reloaded each time the screen comes back. */
class TeamProfileActivity : GenericActivity(), TeamProfileLifecycle.View {

    private lateinit var viewModel: TeamProfileViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_team_overview_detail)
        // The title starts empty and is set to the team's name once the profile arrives.
        setupDefaultToolbar("")
        // A missing team id reads as 0.
        viewModel = TeamProfileViewModel(appComponent.userRepository(), intent.getIntExtra(EXTRA_TEAM_ID, 0))
    }

    override fun onResume() {
        super.onResume()
        viewModel.onViewAttached(this)
    }

    override fun onPause() {
        super.onPause()
        viewModel.onViewDetached()
    }

    override fun showTeamProfile(team: Organization) {
        supportActionBar?.title = team.name
        findViewById<ImageView>(R.id.logoImageView)
                .loadSquareAvatar(team.logo, AppUtil.dpToPixel(72f), team.organizationId, team.name, "")
        findViewById<TextView>(R.id.nameTextView).text = team.name
        findViewById<TextView>(R.id.profileTextView).text = team.profile
        findViewById<TextView>(R.id.websiteTextView).text = team.website
        findViewById<TextView>(R.id.twitterTextView).text = team.twitter
        findViewById<TextView>(R.id.industryTextView).text = team.industry
        findViewById<TextView>(R.id.headquarterTextView).text = team.headquarter
        findViewById<ChipGroup>(R.id.specialtiesChipGroup).showChips(team.specialties)
        findViewById<LinearLayout>(R.id.membersLayout)
                .showRows(team.members.orEmpty().map { memberText(it.firstname, it.lastname, it.email, false) })
    }

    override fun showError(throwable: Throwable) {
        // The throwable is shown together with this screen's own error text.
        showErrorMessage(throwable, getString(R.string.Teams_profile_error))
    }

    companion object {
        private const val EXTRA_TEAM_ID = "team_id"

        @JvmStatic
        fun getStartingIntent(context: Context, teamId: Int): Intent =
                Intent(context, TeamProfileActivity::class.java).putExtra(EXTRA_TEAM_ID, teamId)
    }
}
