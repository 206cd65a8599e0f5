/*
 * Shows one member's profile and lets the user message or report them. The view model is built in
 * onCreate from the launching intent, which carries the User put there by getStartingIntent,
 * together with the user and venue repositories. On every resume the view is attached and the
 * profile is requested again; on pause it is detached. Results come back through
 * updateUserDetailListView, which redraws the name, avatar and team rows. The message button and
 * the report menu item pass the view model's user data on to the chat screen and to reportUser.
 */
package prilatia.net.optixapp.connect

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import prilatia.net.optixapp.GetUserProfileQuery
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.loadSquareAvatar

/** A member's profile: name, picture and teams; message them or report them to the host. */
class UserProfileViewActivity : GenericActivity(), UserProfileViewLifeCycle.View {

    private lateinit var viewModel: UserProfileViewViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile_view)
        // The view model must exist before the toolbar is set up, because the toolbar title is
        // taken from its user name.
        viewModel = UserProfileViewViewModel(PrilatiaApplication.instance(this), intent, appComponent.userRepository(),
                appComponent.venueRepository())
        // This first title comes from the user passed in the intent; updateUserDetailListView sets
        // it again after the profile loads.
        setupDefaultToolbar(viewModel.getUserName())
        findViewById<View>(R.id.messageButton).setOnClickListener {
            OptixNavUtils.Connect.openChat(this, viewModel.getUserId(), viewModel.getUserName(), viewModel.getProfileImage(), false)
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.onViewAttached(this)
        // The view is attached first, so it is set on the view model before the load begins.
        viewModel.loadProfileInfo()
    }

    override fun onPause() {
        super.onPause()
        viewModel.onViewDetached()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(R.string.Chat_report_member).setOnMenuItemClickListener {
            viewModel.reportUser(this)
            true
        }
        // Returning true lets the menu with the report item be shown.
        return true
    }

    override fun finishWithError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        finish()
    }

    override fun showRefreshing(refreshing: Boolean, isOnline: Boolean) {
        findViewById<View>(R.id.progressBar).visibility = if (refreshing) View.VISIBLE else View.GONE
    }

    override fun updateUserDetailListView(userProfile: GetUserProfileQuery.UserProfile?, teams: List<Organization>?) {
        // The name comes from the view model, not from userProfile, so the title, the name text
        // and the chat button all use the same name.
        val name = viewModel.getUserName()
        supportActionBar?.title = name
        findViewById<TextView>(R.id.nameTextView).text = name
        // The avatar is 96dp square. The name and surname come from the loaded profile and are
        // null when userProfile is null.
        findViewById<ImageView>(R.id.avatarImageView).loadSquareAvatar(viewModel.getProfileImage(), AppUtil.dpToPixel(96f),
                viewModel.getUserId(), userProfile?.name(), userProfile?.surname())
        val teamsLayout = findViewById<LinearLayout>(R.id.teamsLayout)
        // Each resume loads the profile again, so old team rows are removed first; without this,
        // rows would pile up on each return.
        teamsLayout.removeAllViews()
        // A null team list leaves the section empty.
        teams.orEmpty().forEach { team -> teamsLayout.addView(TextView(this).apply { text = team.name }) }
    }

    /**
     * Only the message is shown; the code and the detail are not displayed.
     */
    override fun showError(code: Int, message: String, detail: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    companion object {
        /**
         * The User travels as the "User" extra, and the view model receives the whole intent.
         */
        @JvmStatic
        fun getStartingIntent(context: Context, user: User): Intent =
                Intent(context, UserProfileViewActivity::class.java).putExtra("User", user)
    }
}
