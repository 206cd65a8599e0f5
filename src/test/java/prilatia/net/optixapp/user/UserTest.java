package prilatia.net.optixapp.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.Schedulers;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.StandIn;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException;
import prilatia.net.optixapp.user.model.CheckIn;
import stub.server.StandInServer;
import stub.server.Store;

@RunWith(RobolectricTestRunner.class)
public class UserTest {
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
    public void setUp() {
        // Results that the app hands to the main thread arrive on the test's thread.
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
        app = (PrilatiaApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void signingInStoresTheTokenAndTheUser() {
        new APIAuthService(app).login("ana.member@example.com", "loft-ana-2026").blockingGet();

        String token = APIAuthService.getAccessToken(app);
        assertEquals("ana.member@example.com", server.store().userForToken(token).get("email"));
        assertEquals(501, APIAuthService.getAuthenticatedUser(app).getMemberId());
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheServersMessage() {
        try {
            new APIAuthService(app).login("ana.member@example.com", "wrong").blockingGet();
            fail();
        } catch (RuntimeException e) {
            assertEquals("The e-mail or password is incorrect.", ((ApiRequestException) e.getCause()).getDetail());
        }
    }
}
