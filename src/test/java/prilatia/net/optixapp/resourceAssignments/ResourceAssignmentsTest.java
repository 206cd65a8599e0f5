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

import com.google.android.material.tabs.TabLayout;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.reactivex.android.plugins.RxAndroidPlugins;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.StandIn;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.resourceAssignments.model.ResourceAssignmentShort;
import prilatia.net.optixapp.resourceAssignments.ui.ResourceAssignmentsActivity;
import stub.server.StandInServer;

/** The member's own resource assignments, active and past, each opening its detail. */
@RunWith(RobolectricTestRunner.class)
public class ResourceAssignmentsTest {
    private static StandInServer server;
    private PrilatiaApplication app;

    @BeforeClass
    public static void startServer() {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void signIn() {
        RxAndroidPlugins.reset();
        app = (PrilatiaApplication) RuntimeEnvironment.getApplication();
        new APIAuthService(app).login("ana.member@example.com", "loft-ana-2026").blockingGet();
        StandIn.await(PrilatiaApplication.appComponent(app).venueRepository().getFullVenueInfo(true));
    }

    @Test
    public void activeAndPastTabsListTheMembersAssignments() {
        Activity screen = Robolectric.buildActivity(ResourceAssignmentsActivity.class, ResourceAssignmentsActivity.getStartingIntent(app)).setup().get();
        View root = screen.getWindow().getDecorView();
        View desk = await(() -> withText(root, "Window Desk 1"));
        assertNotNull(withText(root, "Mon, Wed, 9:00 AM - 5:00 PM"));
        assertNull(withText(root, "River Studio"));
        assertNull(withText(root, "Window Desk 2"));

        ((View) desk.getParent().getParent()).performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals("prilatia.net.optixapp.resourceAssignments.ui.ResourceAssignmentDetailActivity", detail.getComponent().getClassName());
        assertEquals("12001", ((ResourceAssignmentShort) detail.getSerializableExtra("resource_assignment_item")).getId());

        TabLayout tabs = screen.findViewById(R.id.tabLayout);
        tabs.getTabAt(1).select();
        await(() -> withText(root, "River Studio"));
        assertNull(withText(root, "Window Desk 1"));
    }
}
