/*
 * Shows one team and, for its admins, wires every editing action. The team itself always comes
 * from the view model and is read fresh through the team property. The screen first draws the team
 * passed in the intent, then asks for the full detail and the members, and redraws whenever the
 * loading indicator goes away. Edits happen either here in dialogs or in other screens started for
 * a result, and onActivityResult hands each result to the view model by request code. Non-admins
 * see the same profile without the admin layout and with no listeners set.
 */
package prilatia.net.optixapp.teams.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.chip.ChipGroup
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.payments.ui.MainPaymentMethodsActivity
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.teams.model.TeamMembership
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.loadSquareAvatar

/**
 * One of the user's teams: its profile, specialties and members. Its admins also edit each field,
 * the logo, the specialties and the members, list the team in the directory or not, see whether
 * it has a payment method (the payment methods screen, not in the build, is opened by class
 * name) and delete the team.
 */
class TeamOverviewDetailActivity : GenericActivity(), TeamOverviewDetailLifecycle.View {

    private lateinit var viewModel: TeamOverviewDetailViewModel
    private lateinit var directorySwitch: SwitchCompat
    private lateinit var membersLayout: LinearLayout
    /**
     * Pairs each profile TextView with its field type, so one list both wires the edit dialogs and
     * fills in the texts.
     */
    private val fields = listOf(R.id.nameTextView to NAME, R.id.profileTextView to PROFILE, R.id.websiteTextView to WEBSITE,
            R.id.twitterTextView to TWITTER, R.id.industryTextView to INDUSTRY, R.id.headquarterTextView to HEADQUARTER)

    /**
     * This is read from the view model on each use, so edits made there show at the next redraw.
     * It throws if no team has been set, so initState must run before it is used.
     */
    private val team: Organization get() = viewModel.getTeam()!!
    /**
     * Only the exact string "1" counts as admin; "0", any other text and null do not.
     */
    private val isAdmin: Boolean get() = team.admin == "1"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_team_overview_detail)
        val component = appComponent
        viewModel = TeamOverviewDetailViewModel(PrilatiaApplication.instance(this), component.teamRepository(), component.paymentRepository())
        // initState runs before the team is read for the toolbar title.
        viewModel.initState(intent)
        viewModel.onViewAttached(this)
        setupDefaultToolbar(team.name)
        directorySwitch = findViewById(R.id.directorySwitch)
        membersLayout = findViewById(R.id.membersLayout)
        findViewById<View>(R.id.adminLayout).visibility = if (isAdmin) View.VISIBLE else View.GONE
        if (isAdmin) {
            fields.forEach { (id, type) -> findViewById<View>(id).setOnClickListener { editField(type) } }
            // This is a click listener, not a change listener, so setting isChecked in
            // setPrivacyDetails does not send an update.
            directorySwitch.setOnClickListener { viewModel.updateTeamMembership(directorySwitch.isChecked) }
            findViewById<View>(R.id.changeLogoButton).setOnClickListener {
                startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), LOGO_REQUEST)
            }
            findViewById<View>(R.id.editSpecialtiesButton).setOnClickListener {
                // This passes a copy of the specialties, or an empty list when the team has none.
                startActivityForResult(FlexSearchActivity.getStartingIntent(this, ArrayList(team.specialties ?: emptyList()),
                        FlexSearchActivity.TYPE_TEAM_SPECIALTIES), SPECIALTIES_REQUEST)
            }
            findViewById<View>(R.id.editProfileButton).setOnClickListener {
                startActivityForResult(TeamProfileFormActivity.getStartingIntent(this, team), PROFILE_REQUEST)
            }
            findViewById<View>(R.id.manageMembersButton).setOnClickListener {
                startActivityForResult(TeamAddUserActivity.getStartingIntent(this, team, TeamAddUserActivity.TYPE_EDIT,
                        viewModel.getMembers()), MEMBERS_REQUEST)
            }
            findViewById<View>(R.id.paymentMethodTextView).setOnClickListener {
                startActivity(MainPaymentMethodsActivity.getStartingIntent(this, team))
            }
            // Deletion runs only from the dialog's positive button, and teamDeleted then closes
            // the screen.
            findViewById<View>(R.id.deleteTeamButton).setOnClickListener {
                AlertDialog.Builder(this).setMessage(getString(R.string.Teams_delete_confirm, team.name))
                        .setPositiveButton(R.string.Teams_delete) { _, _ -> viewModel.deleteTeam() }
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
            }
            viewModel.getCardsForOrganization()
        }
        // The team from the intent is drawn at once, before the detail and member requests return.
        updateTeamDetails()
        viewModel.getTeamDetail()
        viewModel.getTeamMember()
    }

    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A screen that was cancelled changes nothing, whatever the request was.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            // A pick with no data or no URI is ignored.
            LOGO_REQUEST -> data?.data?.let { viewModel.setTeamLogo(it) }
            SPECIALTIES_REQUEST -> data?.getStringArrayListExtra("current_chips")?.let { viewModel.updateSpecialty(it) }
            // The profile form hands back the whole team, which replaces the view model's copy
            // before the redraw.
            PROFILE_REQUEST -> data?.getParcelableExtra<Organization>("team")?.let {
                viewModel.setTeam(it)
                updateTeamDetails()
            }
            // The members screen returns no data, so the list is simply fetched again.
            MEMBERS_REQUEST -> viewModel.getTeamMember()
        }
    }

    /**
     * The dialog starts with the field's current value and saves the trimmed text under that
     * field's type, so " Design " is sent as "Design".
     */
    private fun editField(type: Int) {
        val input = EditText(this)
        input.setText(fieldValue(type))
        AlertDialog.Builder(this)
                .setView(input)
                .setPositiveButton(R.string.Teams_save) { _, _ -> viewModel.updateProfileDetail(input.text.toString().trim(), type) }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }

    /**
     * Any type that is not one of the first five falls through to headquarter.
     */
    private fun fieldValue(type: Int): String? = when (type) {
        NAME -> team.name
        PROFILE -> team.profile
        WEBSITE -> team.website
        TWITTER -> team.twitter
        INDUSTRY -> team.industry
        else -> team.headquarter
    }

    override fun updateTeamDetails() {
        supportActionBar?.title = team.name
        findViewById<ImageView>(R.id.logoImageView)
                .loadSquareAvatar(team.logo, AppUtil.dpToPixel(72f), team.organizationId, team.name, "")
        fields.forEach { (id, type) -> findViewById<TextView>(id).text = fieldValue(type) }
        buildFieldFlexLayout(team)
    }

    override fun buildFieldFlexLayout(team: Organization) {
        findViewById<ChipGroup>(R.id.specialtiesChipGroup).showChips(team.specialties)
    }

    override fun setPaymentMethod(cardDetail: PaymentMethod?) {
        findViewById<TextView>(R.id.paymentMethodTextView)
                .setText(if (cardDetail == null) R.string.Teams_no_payment_method else R.string.Teams_payment_method_on_file)
    }

    override fun setUserList() {
        // Each row shows the admin flag from that member's teamAdmin value.
        membersLayout.showRows(viewModel.getMembers().map { memberText(it.firstname, it.lastname, it.email, it.teamAdmin) })
    }

    override fun teamDeleted() {
        finish()
    }

    override fun setPrivacyDetails(teamMembership: TeamMembership) {
        directorySwitch.isChecked = teamMembership.listOnDirectory
    }

    override fun showError(action: Int, errorType: String, message: String) {
        ApiErrorDialogUtil(this, action, errorType, message)
    }

    override fun showRefreshing(showRefresh: Boolean, isColorChange: Boolean) {
        if (showRefresh) {
            showLoadingScreen(false)
        } else {
            hideLoadingScreen(false)
            // The team may have changed while loading, so it is redrawn once the indicator hides.
            updateTeamDetails()
        }
    }

    companion object {
        /**
         * These field types are passed to updateProfileDetail and are separate from the request
         * codes 41 to 44.
         */
        private const val NAME = 7
        private const val WEBSITE = 8
        private const val TWITTER = 9
        private const val PROFILE = 10
        private const val INDUSTRY = 11
        private const val HEADQUARTER = 12
        private const val LOGO_REQUEST = 41
        private const val SPECIALTIES_REQUEST = 42
        private const val PROFILE_REQUEST = 43
        private const val MEMBERS_REQUEST = 44

        @JvmStatic
        fun getStartingIntent(context: Context, team: Organization): Intent =
                Intent(context, TeamOverviewDetailActivity::class.java).putExtra("team", team)
    }
}
