/*
 * Opens home, switches to the more tab, and checks that its rows start the member's screens and
 * that rows the venue turns off are gone. It also checks that logging out clears the stored token,
 * and that home's header and section links open their targets. A click only records the intent it
 * starts, so each check reads the next intent with nextScreen, in the order the clicks were made.
 * Store rows changed for a test are put back in finally.
 */
package prilatia.net.optixapp.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prilatia.net.optixapp.login.Screens.await;
import static prilatia.net.optixapp.login.Screens.nextDialog;
import static prilatia.net.optixapp.login.Screens.nextScreen;
import static prilatia.net.optixapp.login.Screens.textView;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import io.reactivex.android.plugins.RxAndroidPlugins;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.StandInTest;
import prilatia.net.optixapp.activities.HomeActivity;
import prilatia.net.optixapp.activities.invoicing.InvoiceListActivity;
import prilatia.net.optixapp.activities.more.SettingsActivity;
import prilatia.net.optixapp.activities.plans.PlanListV2Activity;
import prilatia.net.optixapp.bookings.activity.MyBookingsActivity;
import prilatia.net.optixapp.connect.chat.ChatActivity;
import prilatia.net.optixapp.connect.chat.ConversationsActivity;
import prilatia.net.optixapp.connect.directory.MemberDirectoryActivity;
import prilatia.net.optixapp.login.LoginEmailActivity;
import prilatia.net.optixapp.login.VenueListActivity;
import prilatia.net.optixapp.payments.ui.MainPaymentMethodsActivity;
import prilatia.net.optixapp.plans.allowance.AllowanceWalletsActivity;
import prilatia.net.optixapp.plans.passes.MyPassesActivity;
import prilatia.net.optixapp.resourceAssignments.ui.ResourceAssignmentsActivity;
import prilatia.net.optixapp.teams.ui.TeamDirectoryActivity;
import prilatia.net.optixapp.teams.ui.TeamOverviewActivity;
import prilatia.net.optixapp.user.ui.MyProfileActivity;
import prilatia.net.optixapp.venue.feedback.ReportFeedbackSummaryActivity;
import prilatia.net.optixapp.venue.venueLocation.VenueLocationProfileActivity;

/** The main navigation's more tab, logging out from it, and the links of home's header and sections. */
@RunWith(RobolectricTestRunner.class)
public class MainNavigationTest extends StandInTest {

    @Before
    public void mainThread() {
        // Clears any main-thread scheduler handler another test class set on RxAndroid.
        RxAndroidPlugins.reset();
    }

    private static View openMoreTab() {
        View screen = HomeScreenTest.openHome().getWindow().getDecorView();
        // Clicks the navigation item's view, found by its id inside the window, to open the more
        // tab.
        screen.findViewById(7890500).performClick();
        return screen;
    }

    /** The row (its whole cell) with that title. */
    private static View row(View screen, String title) {
        // Two levels up from the title is the cell that takes the click.
        return (View) await(() -> textView(screen, title)).getParent().getParent();
    }

    private static void assertOpens(Class<?> screen) {
        // Takes the next recorded intent and compares its target class with the expected screen.
        assertEquals(screen.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void theMoreTabsRowsOpenTheMembersScreens() {
        View screen = openMoreTab();
        // Each title is paired with the screen its row opens; rows are clicked and intents read in
        // this order.
        Object[][] rows = {{"My profile", MyProfileActivity.class}, {"Settings", SettingsActivity.class},
                {"My bookings", MyBookingsActivity.class}, {"My plans", PlanListV2Activity.class}, {"My passes", MyPassesActivity.class},
                {"Allowance", AllowanceWalletsActivity.class}, {"Invoices", InvoiceListActivity.class},
                {"Payment methods", MainPaymentMethodsActivity.class}, {"Assigned resources", ResourceAssignmentsActivity.class},
                {"My teams", TeamOverviewActivity.class}, {"Team directory", TeamDirectoryActivity.class},
                {"Member directory", MemberDirectoryActivity.class}, {"Messages", ConversationsActivity.class},
                {"Switch organization", VenueListActivity.class}};
        for (Object[] entry : rows) {
            // The tab stays on screen because the click only records an intent, so the next row is
            // found on the same view.
            row(screen, (String) entry[0]).performClick();
            assertOpens((Class<?>) entry[1]);
        }
        row(screen, "Report an issue").performClick();
        // Clicks the dialog's item at position 1; that position reaches the summary screen as its
        // extra.
        nextDialog().getListView().performItemClick(null, 1, 1);
        Intent report = nextScreen();
        assertEquals(ReportFeedbackSummaryActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(1, report.getIntExtra("extra:picker_issue_position", -1));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void rowsThatTheVenueTurnsOffAreHidden() {
        // The first organization row is edited in place before home opens, turning off issue
        // reports and payment methods.
        Map<String, Object> organization = server.store().rows("organizations").get(0);
        ((Map<String, Object>) organization.get("features")).put("report_issues", false);
        ((Map<String, Object>) organization.get("specialities")).put("payment_methods_disabled", true);
        try {
            View screen = openMoreTab();
            // Waits for a row that stays shown, so the missing rows are checked after the list is
            // built and not merely before it is drawn.
            await(() -> textView(screen, "Invoices"));
            assertNull(textView(screen, "Report an issue"));
            assertNull(textView(screen, "Payment methods"));
        } finally {
            ((Map<String, Object>) organization.get("features")).put("report_issues", true);
            ((Map<String, Object>) organization.get("specialities")).put("payment_methods_disabled", false);
        }
    }

    @Test
    public void logOutFromTheMoreTabOpensTheLoginWithTheSessionCleared() {
        View screen = openMoreTab();
        row(screen, "Log out").performClick();
        // Logging out asks for confirmation first.
        nextDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertOpens(LoginEmailActivity.class);
        // The access token is read from the app's preferences file by its key; null means the
        // session was cleared.
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE)
                .getString("auth_accessToken", null));
    }

    @Test
    public void homesLinksOpenMyBookingsTheLocationDirectionsAndTheHostChat() {
        HomeActivity home = HomeScreenTest.openHome();
        View screen = home.getWindow().getDecorView();

        ((View) await(() -> textView(screen, "Your bookings")).getParent()).findViewById(R.id.linkTextView).performClick();
        // The link view beside the Your bookings title starts MyBookingsActivity.
        assertOpens(MyBookingsActivity.class);

        await(() -> textView(screen, "Loft Office Downtown")).performClick();
        Intent profile = nextScreen();
        assertEquals(VenueLocationProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The location's name opens its profile, with the location's id as an extra.
        assertEquals(101, profile.getIntExtra("location_id", -1));

        textView(screen, "Directions").performClick();
        // Directions builds a geo URI whose query starts with the URL-encoded location name and a
        // comma; only that start is checked.
        assertTrue(nextScreen().getDataString().startsWith("geo:0,0?q=Loft%20Office%20Downtown%2C%20"));

        textView(screen, "Message the host").performClick();
        Intent chat = nextScreen();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // Message the host opens a chat whose member extra holds user 3, not user 1, the signed-in
        // member.
        assertEquals(3, chat.getIntExtra("extra:member_user_id", -1));
    }
}
