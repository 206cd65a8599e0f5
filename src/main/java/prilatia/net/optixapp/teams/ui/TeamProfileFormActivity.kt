/*
 * Fills the form from the team the view model reads in initState, and keeps the specialties in a
 * list of its own that the chip search screen replaces. The typed fields and that list reach the
 * view model only when save is tapped, while a new logo goes to it as soon as one is picked.
 * Whatever the view model holds as the team is returned as the result when the screen closes.
 */
package prilatia.net.optixapp.teams.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.google.android.material.chip.ChipGroup
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil

/** The team's profile as a form: industry, about, website, twitter, headquarter, specialties and logo. Hands the team back when left. */
class TeamProfileFormActivity : GenericActivity(), TeamProfileFormLifecycle.View {

    private lateinit var viewModel: TeamProfileFormViewModel
    /**
     * This starts as a copy of the team's specialties and is replaced, not merged, by each result
     * from the chip search.
     */
    private lateinit var specialties: ArrayList<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_team_profile_form)
        setupDefaultToolbar(R.string.Teams_profile_form_title)
        viewModel = TeamProfileFormViewModel(PrilatiaApplication.instance(this), appComponent.teamRepository())
        viewModel.initState(intent)
        viewModel.onViewAttached(this)
        // initState must have set a team, or this throws.
        val team = viewModel.getTeam()!!
        specialties = ArrayList(team.specialties ?: emptyList())
        text(R.id.industryEditText).setText(team.industry)
        text(R.id.aboutEditText).setText(team.profile)
        text(R.id.websiteEditText).setText(team.website)
        text(R.id.twitterEditText).setText(team.twitter)
        text(R.id.headquarterEditText).setText(team.headquarter)
        showSpecialties()
        findViewById<View>(R.id.editSpecialtiesButton).setOnClickListener {
            startActivityForResult(FlexSearchActivity.getStartingIntent(this, specialties, FlexSearchActivity.TYPE_TEAM_SPECIALTIES),
                    SPECIALTIES_REQUEST)
        }
        findViewById<View>(R.id.changeLogoButton).setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), LOGO_REQUEST)
        }
        findViewById<View>(R.id.saveButton).setOnClickListener {
            // The arguments go in the order specialties, industry, website, twitter, about,
            // headquarter, which is not the order of the fields on screen.
            viewModel.updateProfileDetail(specialties, text(R.id.industryEditText).text.toString(), text(R.id.websiteEditText).text.toString(),
                    text(R.id.twitterEditText).text.toString(), text(R.id.aboutEditText).text.toString(),
                    text(R.id.headquarterEditText).text.toString())
        }
    }

    private fun text(id: Int): EditText = findViewById(id)

    private fun showSpecialties() {
        findViewById<ChipGroup>(R.id.specialtiesChipGroup).showChips(specialties)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, or one with no data, changes nothing.
        if (resultCode != Activity.RESULT_OK || data == null) return
        if (requestCode == SPECIALTIES_REQUEST) {
            // A result without the "current_chips" extra keeps the list as it was.
            specialties = data.getStringArrayListExtra("current_chips") ?: return
            showSpecialties()
        } else if (requestCode == LOGO_REQUEST) {
            data.data?.let { viewModel.setTeamLogo(it) }
        }
    }

    override fun finish() {
        // The result is always RESULT_OK, even when nothing was saved. It carries the view model's
        // team, which the detail screen uses to replace its own copy and redraw.
        setResult(Activity.RESULT_OK, Intent().putExtra("team", viewModel.getTeam()))
        super.finish()
    }

    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    override fun showRefreshing(showRefresh: Boolean, isColorChange: Boolean) {
        if (showRefresh) showLoadingScreen(false) else hideLoadingScreen(false)
    }

    override fun showError(code: Int, message: String, detail: String) {
        ApiErrorDialogUtil(this, code, message, detail)
    }

    companion object {
        /**
         * These are the request codes for the two screens started from here.
         */
        private const val SPECIALTIES_REQUEST = 51
        private const val LOGO_REQUEST = 52

        @JvmStatic
        fun getStartingIntent(context: Context, team: Organization): Intent =
                Intent(context, TeamProfileFormActivity::class.java).putExtra("team", team)
    }
}
