/*
 * Tests the resource assignment list and its detail screen. The list test checks what the first
 * tab shows and hides, and that tapping a row starts the detail with the assignment as an extra.
 * It also checks that the second tab lists a different assignment. The detail test opens the first
 * assignment and checks its amounts and member. It then reports an issue through the menu, a list
 * dialog and the feedback screen, and reads the new issue row from the server store.
 */
package prilatia.net.optixapp.resourceAssignments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static prilatia.net.optixapp.plans.ListScreens.await;
import static prilatia.net.optixapp.plans.ListScreens.withText;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import io.reactivex.android.plugins.RxAndroidPlugins;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.StandIn;
import prilatia.net.optixapp.StandInTest;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.resourceAssignments.model.ResourceAssignmentShort;
import prilatia.net.optixapp.resourceAssignments.ui.ResourceAssignmentDetailActivity;
import prilatia.net.optixapp.resourceAssignments.ui.ResourceAssignmentsActivity;
import prilatia.net.optixapp.venue.feedback.ReportFeedbackSummaryActivity;
import stub.server.Store;

/** The member's own resource assignments, active and past, each opening its detail. */
@RunWith(RobolectricTestRunner.class)
public class ResourceAssignmentsTest extends StandInTest {
    private PrilatiaApplication app;

    @Before
    public void signIn() {
        // Clears scheduler handlers left by other tests before sign-in subscribes.
        RxAndroidPlugins.reset();
        app = (PrilatiaApplication) RuntimeEnvironment.getApplication();
        new APIAuthService(app).login("ana.member@example.com", "loft-ana-2026").blockingGet();
        StandIn.await(PrilatiaApplication.appComponent(app).venueRepository().getFullVenueInfo(true));
    }

    @Test
    public void activeAndPastTabsListTheMembersAssignments() {
        Activity screen = Robolectric.buildActivity(ResourceAssignmentsActivity.class, ResourceAssignmentsActivity.getStartingIntent(app)).setup().get();
        View root = screen.getWindow().getDecorView();
        // The row text is awaited because the list fills only after its request returns.
        View desk = await(() -> withText(root, "Window Desk 1"));
        assertNotNull(withText(root, "Mon, Wed, 9:00 AM - 5:00 PM"));
        // Neither of these entries may show while the first tab is selected.
        assertNull(withText(root, "River Studio"));
        assertNull(withText(root, "Window Desk 2"));

        ((View) desk.getParent().getParent()).performClick();
        // The click went to the text view's grandparent, the row; the detail intent is read back
        // rather than launched.
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(ResourceAssignmentDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The assignment travels as a serializable extra under this key, and its id must be the
        // tapped assignment's.
        assertEquals("12001", ((ResourceAssignmentShort) detail.getSerializableExtra("resource_assignment_item")).getId());

        TabLayout tabs = screen.findViewById(R.id.tabLayout);
        // Selecting the tab at index 1 swaps the list to that tab's assignments.
        tabs.getTabAt(1).select();
        await(() -> withText(root, "River Studio"));
        assertNull(withText(root, "Window Desk 1"));
    }

    @Test
    public void anAssignmentsDetailShowsItsTermsAndReportsAnIssueAboutItsResource() {
        Activity list = Robolectric.buildActivity(ResourceAssignmentsActivity.class, ResourceAssignmentsActivity.getStartingIntent(app)).setup().get();
        ((View) await(() -> withText(list.getWindow().getDecorView(), "Window Desk 1")).getParent().getParent()).performClick();
        Activity detail = Robolectric.buildActivity(ResourceAssignmentDetailActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        View root = detail.getWindow().getDecorView();
        // Waits for the first formatted amount, which means the detail has loaded.
        await(() -> withText(root, "$300.00"));
        assertNotNull(withText(root, "$100.00"));
        assertNotNull(withText(root, "Ana Member"));

        // Counting before reporting lets the check below ask for exactly one new issue.
        int reported = server.store().rows("issues").size();
        // The report item is clicked through the activity shadow, which opens a dialog listing
        // kinds of issue.
        shadowOf(detail).clickMenuItem(R.id.resource_assignment_detail_report_issue);
        ListView issues = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 is picked by passing the adapter's own view for that position to
        // performItemClick.
        issues.performItemClick(issues.getAdapter().getView(1, null, issues), 1, 1);
        // The feedback screen is built from the intent that the dialog choice started.
        Activity report = Robolectric.buildActivity(ReportFeedbackSummaryActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        RadioGroup options = report.findViewById(R.id.optionsRadioGroup);
        // The third option is checked by its generated id; it must be stored below as the
        // furniture category.
        options.check(options.getChildAt(2).getId());
        report.findViewById(R.id.reportButton).performClick();
        await(report::isFinishing);

        List<Map<String, Object>> rows = server.store().rows("issues");
        assertEquals(reported + 1, rows.size());
        Map<String, Object> issue = rows.get(rows.size() - 1);
        assertEquals("furniture", issue.get("category2"));
        // The resource and location ids are read through Store.str and compared as strings.
        assertEquals("1004", Store.str(issue.get("resource_id")));
        assertEquals("101", Store.str(issue.get("location_id")));
    }
}
