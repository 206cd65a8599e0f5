/*
 * Tests what the start screen does with incoming view links, how a member removed on the server is
 * logged out, how the messaging token reaches the server, and how presence at a location is
 * reported. The Config shadows let tests run pending jobs and answer token requests whenever they
 * choose. instrumentedPackages lets Robolectric shadow the location classes. Each test signs in,
 * marks onboarding done, and installs both hooks. openedFrom drives the start screen until it has
 * launched its next screen.
 */
package prilatia.net.optixapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prilatia.net.optixapp.login.Screens.await;
import static prilatia.net.optixapp.login.Screens.signIn;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import io.reactivex.android.plugins.RxAndroidPlugins;

import prilatia.net.optixapp.GooglePlayServices;
import prilatia.net.optixapp.Jobs;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.StandInTest;
import prilatia.net.optixapp.activities.HomeActivity;
import prilatia.net.optixapp.activities.MainActivity;
import prilatia.net.optixapp.activities.invoicing.InvoiceDetailActivity;
import prilatia.net.optixapp.activities.more.SettingsActivity;
import prilatia.net.optixapp.activities.plans.PlanListV2Activity;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.bookings.activity.MyBookingsActivity;
import prilatia.net.optixapp.connect.chat.ConversationsActivity;
import prilatia.net.optixapp.geolocation.geofence.GPSService;
import prilatia.net.optixapp.geolocation.service.ReportingService;
import prilatia.net.optixapp.login.LoginEmailActivity;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import stub.server.Store;

/** Links given to the start screen, the messaging token, and presence reporting with the geofence. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Jobs.class, GooglePlayServices.FusedLocation.class, GooglePlayServices.LocationSettings.class},
        instrumentedPackages = "com.google.android.gms.location")
public class LinksAndServicesTest extends StandInTest {

    @Before
    public void signedIn() {
        // Clears scheduler handlers left by other tests before signing in.
        RxAndroidPlugins.reset();
        signIn("ana.member@example.com", "loft-ana-2026");
        PersistenceUtil.setOnBoardingDone(RuntimeEnvironment.getApplication(), true);
        // Both hooks are installed after sign-in, before any screen is built.
        GooglePlayServices.install();
        Jobs.install();
    }

    /** The screen that the start screen opens, once its jobs have run. */
    private static Intent openedFrom(Intent start) {
        // The start screen is only set up; the screen it opens is learned from the recorded
        // started intent.
        Robolectric.buildActivity(MainActivity.class, start).setup();
        // Each poll runs the pending jobs and answers any token requests, then checks for a
        // started screen, which stays null until the start screen has opened one.
        return await(() -> {
            Jobs.runAll();
            GooglePlayServices.answerTokenRequests();
            return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        });
    }

    private static Intent link(String path) {
        // Paths go after a fixed link host; for example "/bookings" gives the bookings link.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://workspace.deeplink.example" + path));
    }

    @Test
    public void eMailLinksOpenTheirScreens() {
        // The invoice id from the path must arrive as an int extra; the -1 default would show that
        // the extra is missing.
        Intent invoice = openedFrom(link("/invoice/members/7001"));
        assertEquals(InvoiceDetailActivity.class.getName(), invoice.getComponent().getClassName());
        assertEquals(7001, invoice.getIntExtra("extra:id", -1));
        assertEquals(MyBookingsActivity.class.getName(), openedFrom(link("/bookings")).getComponent().getClassName());
        assertEquals(PlanListV2Activity.class.getName(), openedFrom(link("/reviewPlan")).getComponent().getClassName());
        assertEquals(ConversationsActivity.class.getName(), openedFrom(link("/messages")).getComponent().getClassName());
    }

    @Test
    public void aCheckInLinkRestartsTheAppToCheckInAtHome() {
        // The start screen restarts itself and stores a flag that asks for a check-in once home is
        // reached.
        Intent restart = openedFrom(link("/checkin/15316/101"));

        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(PersistenceUtil.getCheckInAfterLandingHome(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void anInvoiceLinkWithoutAnInvoiceRestartsTheApp() {
        // A path with nothing after invoice leads to a plain restart with no data attached.
        Intent restart = openedFrom(link("/invoice/"));

        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertNull(restart.getData());
    }

    @Test
    public void aMemberRemovedOnTheServerIsLoggedOutByTheNextStatusCheck() {
        // An intent without a link lands a signed-in member on home.
        Intent home = openedFrom(new Intent());
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        HomeActivity screen = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        // The member's row in the store is edited in place; the finally block sets it back to
        // ACTIVE even when an assertion fails.
        Map<String, Object> member = server.store().byId("members", 501);
        member.put("status", "REMOVED");
        try {
            // sync starts the status check, and running the jobs lets it finish and start the
            // login screen.
            MemberStatusCheckService.sync(screen);
            Intent login = await(() -> {
                Jobs.runAll();
                return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            });
            assertEquals(LoginEmailActivity.class.getName(), login.getComponent().getClassName());
            // An empty access token shows that the session was cleared.
            assertEquals("", APIAuthService.getAccessToken(screen));
        } finally {
            member.put("status", "ACTIVE");
        }
    }

    @Test
    public void theMessagingTokenReachesTheServerWithTheDevice() {
        openedFrom(new Intent());
        // The first open gets a token issued and stored on the device; the poll returns null while
        // the stored token is still empty.
        String token = await(() -> {
            Jobs.runAll();
            GooglePlayServices.answerTokenRequests();
            return PersistenceUtil.getFireBaseToken(RuntimeEnvironment.getApplication()).isEmpty() ? null
                    : PersistenceUtil.getFireBaseToken(RuntimeEnvironment.getApplication());
        });

        // The second open must send the stored token; the wait ends once exactly one device row
        // carries it for user 1.
        openedFrom(new Intent());
        await(() -> server.store().where("devices", d -> token.equals(d.get("push_notification_token"))
                && Store.same(d.get("user_id"), 1)).size() == 1);
    }

    @Test
    public void withTrackingOnThePresenceAtTheLocationIsReportedInSilentMode() {
        // Puts the device at fixed coordinates before anything asks for a location.
        GooglePlayServices.locateDevice(40.7129, -74.0061);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Granting notification policy access lets the app change the interruption filter, which
        // is checked below.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        Map<String, Object> member = server.store().byId("members", 501);
        // Tracking starts off on the server, so turning the switch on must write 1.
        member.put("anonymous_tracking", 0L);
        openedFrom(new Intent());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // Both switches share one id and are told apart by the cell that holds each of them.
        SwitchCompat tracking = ((ViewGroup) settings.findViewById(R.id.trackingCell)).findViewById(R.id.switchButton);
        await(() -> tracking.isShown());
        tracking.setChecked(true);
        // Waits for the server row to show tracking on before silent mode is turned on.
        await(() -> Store.same(member.get("anonymous_tracking"), 1));
        ((SwitchCompat) ((ViewGroup) settings.findViewById(R.id.silentModeCell)).findViewById(R.id.switchButton)).setChecked(true);

        // The geofence service that these switches start is only recorded, so the test runs one
        // start command on it itself.
        Intent geofence = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GPSService.class.getName(), geofence.getComponent().getClassName());
        Robolectric.buildService(GPSService.class, geofence).create().startCommand(0, 1);
        // Running the geofence service starts the reporting service, which is also recorded and
        // run by hand.
        Intent reporting = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(ReportingService.class.getName(), reporting.getComponent().getClassName());
        // Silent mode is in effect by now, with the interruption filter set to block all
        // interruptions.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.getCurrentInterruptionFilter());
        Robolectric.buildService(ReportingService.class, reporting).create().startCommand(0, 1);

        // Polls until the first presence report appears; exactly one must be written, for location
        // 101, with a device id.
        List<Map<String, Object>> reports = await(() -> {
            List<Map<String, Object>> rows = server.store().rows("presence_reports");
            return rows.isEmpty() ? null : rows;
        });
        assertEquals(1, reports.size());
        assertEquals(101L, ((Number) reports.get(0).get("location_id")).longValue());
        assertFalse(reports.get(0).get("device_id").toString().isEmpty());
    }
}
