/*
 * Keeps no member list of its own. Each time it draws, it reads the view model's hosts, added and
 * new participants, sends them to the invitee search, and hands the search's result back to the
 * view model. Rows show the hosts first and then the added members, and only the added members
 * open the admin and remove options. Saving goes through addParticipantsToTeam, and
 * moveToNextActivity then either opens the new team or returns to the caller.
 */
package prilatia.net.optixapp.teams.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.bookings.activity.comfirmation.SearchInviteesActivity
import prilatia.net.optixapp.bookings.activity.comfirmation.contacts.ContactItem
import prilatia.net.optixapp.dataModels.Participant
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil

/**
 * The members of a team being created (TYPE_CREATE) or edited (TYPE_EDIT): people are added through
 * the invitee search (SearchInviteesActivity, opened by class name as it is not in the build), a
 * member tapped is made admin, no longer admin, or removed; saving sends the changes.
 */
class TeamAddUserActivity : GenericActivity(), TeamAddUserLifecycle.View {

    private lateinit var viewModel: TeamAddUserViewModel
    private lateinit var participantsLayout: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_team_add_user)
        setupDefaultToolbar(R.string.Teams_members_title)
        viewModel = TeamAddUserViewModel(PrilatiaApplication.instance(this), appComponent.teamRepository())
        viewModel.initState(intent)
        viewModel.onViewAttached(this)
        participantsLayout = findViewById(R.id.participantsLayout)
        findViewById<View>(R.id.addPeopleButton).setOnClickListener { openInviteeSearch() }
        findViewById<View>(R.id.saveButton).setOnClickListener { viewModel.addParticipantsToTeam() }
        setParticipantsList()
        // Only edit mode fetches the team's current members. A team being created starts from
        // whatever the view model set up in initState.
        if (viewModel.activityType == TYPE_EDIT) viewModel.getTeamMember()
    }

    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    private fun openInviteeSearch() {
        // Everyone already in the team is excluded from the search, except the people picked on
        // this screen, who go in as the selection so they can still be changed there. For example,
        // with host A, added B and C, and C new, A and B are excluded and C is selected.
        val members = viewModel.hostParticipants + viewModel.addedParticipants.filter { it !in viewModel.newParticipants }
        startActivityForResult(Intent(this, SearchInviteesActivity::class.java)
                .putExtra("SELECTED_CONTACTS", viewModel.newParticipants.map { contact(it) }.toTypedArray())
                .putExtra("EXCLUDE_CONTACTS", members.map { contact(it) }.toTypedArray()), INVITEES_REQUEST)
    }

    private fun contact(participant: Participant) =
            ContactItem(participant.userId, participant.imagePath, participant.firstname, participant.lastname, participant.email)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled search, or one that returns no data, leaves the lists as they were.
        if (requestCode == INVITEES_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            viewModel.returnedFromInviteeSelection(data)
            setParticipantsList()
        }
    }

    override fun setParticipantsList() {
        // hosts is the number of leading rows that belong to hosts. With 2 hosts and 3 added
        // members, taps on rows 0 and 1 do nothing and taps on rows 2 to 4 open the options.
        val hosts = viewModel.hostParticipants.size
        val participants = viewModel.hostParticipants + viewModel.addedParticipants
        participantsLayout.showRows(participants.map { memberText(it.firstname, it.lastname, it.email, it.teamAdmin) }) {
            if (it >= hosts) showMemberOptions(participants[it])
        }
    }

    private fun showMemberOptions(participant: Participant) {
        // The participant is stored first because setAdmin and removeMemberFromParticipantsList
        // take no participant and act on the selected one.
        viewModel.setSelectedParticipant(participant)
        AlertDialog.Builder(this)
                .setItems(arrayOf(getString(if (participant.teamAdmin) R.string.Teams_revoke_admin else R.string.Teams_make_admin),
                        getString(R.string.Teams_remove_member))) { _, which ->
                    if (which == 0) viewModel.setAdmin(!participant.teamAdmin) else viewModel.removeMemberFromParticipantsList()
                    // The list is redrawn after either choice (item 0 toggles admin, item 1
                    // removes), because each row shows the admin flag.
                    setParticipantsList()
                }
                .show()
    }

    override fun moveToNextActivity() {
        // In create mode the new team opens in its detail screen, and getTeam() must not be null
        // here or this throws. In edit mode RESULT_OK tells the caller to reload, as
        // TeamOverviewDetailActivity does for MEMBERS_REQUEST.
        if (viewModel.activityType == TYPE_CREATE) {
            startActivity(TeamOverviewDetailActivity.getStartingIntent(this, viewModel.getTeam()!!))
        } else {
            setResult(Activity.RESULT_OK)
        }
        finish()
    }

    override fun showRefreshing(showRefresh: Boolean, isColorChange: Boolean) {
        if (showRefresh) showLoadingScreen(false) else hideLoadingScreen(false)
    }

    override fun showError(code: Int, message: String, detail: String) {
        ApiErrorDialogUtil(this, code, message, detail)
    }

    companion object {
        const val TYPE_CREATE = 0
        const val TYPE_EDIT = 1
        private const val INVITEES_REQUEST = 31

        @JvmStatic
        fun getStartingIntent(context: Context, team: Organization, type: Int, members: ArrayList<User>): Intent =
                Intent(context, TeamAddUserActivity::class.java)
                        .putExtra("team", team).putExtra("type", type).putParcelableArrayListExtra("members", members)
    }
}

