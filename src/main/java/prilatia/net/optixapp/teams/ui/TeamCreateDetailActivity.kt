/*
 * Works in two steps on one button, tracked by added. The first tap sends the typed name and asks
 * the view model to create the team. Once teamAdded is called, the name field is locked and the
 * button moves on to the members screen. Undo in the snackbar deletes the team and returns to the
 * first step.
 */
package prilatia.net.optixapp.teams.ui

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.google.android.material.snackbar.Snackbar
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil

/**
 * Names a new team and creates it; once created, the team can be undone (deleted) from the
 * snackbar, or its members added next.
 */
class TeamCreateDetailActivity : GenericActivity(), TeamCreateDetailLifecycle.View {

    private lateinit var viewModel: TeamCreateDetailViewModel
    private lateinit var nameEditText: EditText
    private lateinit var createButton: Button
    private var added = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_team_create_detail)
        setupDefaultToolbar(R.string.Teams_create_title)
        viewModel = TeamCreateDetailViewModel(PrilatiaApplication.instance(this), appComponent.teamRepository())
        viewModel.onViewAttached(this)
        nameEditText = findViewById(R.id.teamNameEditText)
        createButton = findViewById(R.id.teamCreateButton)
        createButton.setOnClickListener {
            // The team has been created, so this moves on in create mode with no members, and
            // finish() takes this screen off the back stack.
            if (added) {
                startActivity(TeamAddUserActivity.getStartingIntent(this, viewModel.team, TeamAddUserActivity.TYPE_CREATE, arrayListOf()))
                finish()
            } else {
                // The name is set first, so createTeam runs with the text typed at the time of the
                // tap.
                viewModel.setTeamName(nameEditText.text.toString())
                viewModel.createTeam()
            }
        }
    }

    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    override fun teamAdded() {
        showAdded(true)
        // LENGTH_INDEFINITE keeps the undo offer on screen until the user acts on it or it is
        // dismissed.
        Snackbar.make(createButton, getString(R.string.Teams_created, viewModel.team.name), Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.Teams_undo) {
                    viewModel.deleteTeam()
                    // The screen returns to the first step right away, without waiting for the
                    // deletion to finish.
                    showAdded(false)
                }
                .show()
    }

    private fun showAdded(added: Boolean) {
        this.added = added
        nameEditText.isEnabled = !added
        createButton.setText(if (added) R.string.Teams_add_members else R.string.Teams_create)
    }

    override fun showRefreshing(showRefresh: Boolean, isColorChange: Boolean) {
        if (showRefresh) showLoadingScreen(false) else hideLoadingScreen(false)
    }

    override fun showError(code: Int, message: String, detail: String) {
        ApiErrorDialogUtil(this, code, message, detail)
    }
}
