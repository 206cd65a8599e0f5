/*
 * Builds the tab's view in onCreateView. rows() yields a list of Row values, each holding a title
 * string, an icon drawable and an action. Each row is inflated as a settings_link_cell and
 * appended to rowsLayout in list order. Actions either start an activity through one shared lambda
 * or hand the context to OptixNavUtils, and the logout row shows the host activity's logout
 * dialog. Feature and speciality checks are read when the view is built, while the plan version is
 * read on each tap of its row.
 */
package prilatia.net.optixapp.activities.more

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import prilatia.net.optixapp.Features
import prilatia.net.optixapp.FeaturesVersion
import prilatia.net.optixapp.R
import prilatia.net.optixapp.Specialities
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.activities.plans.PlanActivity
import prilatia.net.optixapp.activities.plans.PlanListV2Activity
import prilatia.net.optixapp.connect.chat.ConversationsActivity
import prilatia.net.optixapp.connect.directory.MemberDirectoryActivity
import prilatia.net.optixapp.fragments.MainNavigationFragment
import prilatia.net.optixapp.login.showLogoutDialog
import prilatia.net.optixapp.payments.ui.MainPaymentMethodsActivity
import prilatia.net.optixapp.plans.passes.MyPassesActivity
import prilatia.net.optixapp.resourceAssignments.ui.ResourceAssignmentsActivity
import prilatia.net.optixapp.teams.ui.TeamDirectoryActivity
import prilatia.net.optixapp.teams.ui.TeamOverviewActivity
import prilatia.net.optixapp.user.ui.MyProfileActivity
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.findImageView
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.venue.feedback.WorkspaceSelectorActivity

/**
 * The main navigation's "more" tab: a row for each of the member's other screens, switching the
 * organisation and logging out. Rows that the venue's features or specialities turn off are left out.
 */
class MoreFragment : MainNavigationFragment() {

    /**
     * Title and icon are resource ids; open runs on every tap of the row's cell.
     */
    private class Row(@StringRes val title: Int, @DrawableRes val icon: Int, val open: () -> Unit)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        /**
         * Not attached to the container here; the fragment's caller attaches the returned root.
         */
        val root = inflater.inflate(R.layout.fragment_more, container, false)
        val rowsLayout = root.findViewById<LinearLayout>(R.id.rowsLayout)
        for (row in rows()) {
            // Inflated with rowsLayout as parent so it gets matching layout params, but not
            // attached; addView below appends one cell per row.
            val cell = inflater.inflate(R.layout.settings_link_cell, rowsLayout, false)
            cell.findTextView(R.id.titleTextView).setText(row.title)
            // The icon goes in as the image view's background, not as its image source.
            cell.findImageView(R.id.iconImageView).setBackgroundResource(row.icon)
            // Each listener captures its own row, so a tap runs that row's action.
            cell.setOnClickListener { row.open() }
            rowsLayout.addView(cell)
        }
        return root
    }

    private fun rows(): List<Row> {
        // requireContext throws if the fragment is not attached; this private method is called
        // only from onCreateView, when it is.
        val context = requireContext()
        // Shared by the rows that start an activity from an intent; the other rows navigate
        // through OptixNavUtils or the logout dialog.
        val open = { intent: Intent -> startActivity(intent) }
        // takeUnless drops the payment-methods row while the payment_methods_disabled speciality
        // is on. takeIf keeps the report-issue row only while feature.report_issues is on.
        // listOfNotNull removes the resulting nulls, so the other rows keep their order with no
        // gap. The logout row casts the host activity to GenericActivity and throws if it is not
        // one.
        return listOfNotNull(
                Row(R.string.my_profile_title, R.drawable.ic_more_profile) { open(MyProfileActivity.getStartingIntent(context)) },
                Row(R.string.more_settings, R.drawable.ic_more_settings) { open(SettingsActivity.getStartingIntent(context)) },
                Row(R.string.activityMyBookings_title, R.drawable.ic_more_bookings) { OptixNavUtils.Bookings.showMyBookings(context) },
                Row(R.string.member_plans_title, R.drawable.ic_more_plans) {
                    // The member's plans of the organisation's plan version, as the e-mail link opens them.
                    val planV2 = FeaturesVersion.with(context).getFeatureVersion("features_version.plan_version") != "1"
                    // Any value other than "1" picks plan version 2: e.g. "2" opens
                    // PlanListV2Activity, while "1" opens PlanActivity.
                    open(if (planV2) PlanListV2Activity.getStartingIntent(context) else PlanActivity.getStartingIntent(context))
                },
                Row(R.string.more_passes, R.drawable.ic_more_passes) { open(MyPassesActivity.getStartingIntent(context)) },
                Row(R.string.allowance_wallets_title, R.drawable.ic_more_allowances) { OptixNavUtils.Organizations.showAllowanceWallets(context) },
                Row(R.string.invoices_title, R.drawable.ic_more_invoices) { OptixNavUtils.Payments.showInvoices(context) },
                Row(R.string.more_payment_methods, R.drawable.ic_more_payment_methods) { open(MainPaymentMethodsActivity.getStartingIntent(context)) }
                        .takeUnless { Specialities.with(context).isSpecialityEnabled("speciality.payment_methods_disabled") },
                Row(R.string.resource_assignments_title, R.drawable.ic_more_assignments) { open(ResourceAssignmentsActivity.getStartingIntent(context)) },
                Row(R.string.Teams_overview_title, R.drawable.ic_more_teams) { open(TeamOverviewActivity.getStartingIntent(context)) },
                Row(R.string.more_team_directory, R.drawable.ic_more_team_directory) { open(Intent(context, TeamDirectoryActivity::class.java)) },
                Row(R.string.more_member_directory, R.drawable.ic_more_member_directory) { open(MemberDirectoryActivity.getStartingIntent(context)) },
                Row(R.string.Chat_conversations_title, R.drawable.ic_more_conversations) { open(Intent(context, ConversationsActivity::class.java)) },
                // The issue is about the selected location (no override) and no resource in it.
                Row(R.string.more_report_issue, R.drawable.ic_more_report_issue) {
                    OptixNavUtils.ReportIssue.selectIssue(context, -1, WorkspaceSelectorActivity.DEFAULT_SELECTED_WORKSPACE)
                }
                        .takeIf { Features.with(context).hasFeature("feature.report_issues") },
                Row(R.string.more_switch_organization, R.drawable.ic_more_switch_organization) { OptixNavUtils.Login.showUserVenueList(context) },
                Row(R.string.VenueListActivity_logout_title, R.drawable.ic_more_log_out) { (requireActivity() as GenericActivity).showLogoutDialog() })
    }

    override fun getNavigationId(): Int = 7890500

    override fun getPageTitleResId(): Int = R.string.main_navigation_item_more_title

    override fun getNavigationIconResId(): Int = R.drawable.ic_tab_more

    /** The rows are read from the stored venue settings when the tab opens; there is nothing to load. */
    override fun refreshContent(forceLoading: Boolean) {
    }
}
