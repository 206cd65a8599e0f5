/*
 * Runs the auth service and the user repository against the server's store: sign-in with a right
 * and a wrong password, and a check-in that needs status, then draft, then check-in, in that
 * order. The setUp hook makes main-thread results run on the test's thread, so blockingGet and
 * blockingFirst can wait for them.
 */
package prilatia.net.optixapp.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.Schedulers;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.StandInTest;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException;
import prilatia.net.optixapp.user.model.CheckIn;
import stub.server.Store;

@RunWith(RobolectricTestRunner.class)
public class UserTest extends StandInTest {
    private PrilatiaApplication app;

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
        assertTrue(PrilatiaApplication.appComponent(app).userRepository().isLoggedIn());
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheServersMessage() {
        try {
            new APIAuthService(app).login("ana.member@example.com", "wrong").blockingGet();
            // fail() throws an AssertionError, which the catch of RuntimeException does not take,
            // so a sign-in that succeeds fails the test.
            fail();
        } catch (RuntimeException e) {
            // blockingGet hands the error on wrapped in a RuntimeException; its cause is the
            // ApiRequestException whose detail carries the server's message.
            assertEquals("The e-mail or password is incorrect.", ((ApiRequestException) e.getCause()).getDetail());
        }
    }

    @Test
    public void checkingInAfterTheDraftUsesThePassAndShowsInTheStatus() {
        new APIAuthService(app).login("ben.teammate@example.com", "loft-ben-2026").blockingGet();
        UserRepository repository = PrilatiaApplication.appComponent(app).userRepository();

        CheckIn status = repository.checkInStatus(101).blockingFirst();
        // The draft from validating the status supplies the payment account that the check-in is
        // then made with.
        CheckIn draft = repository.checkInValidate(status).blockingGet();
        repository.checkIn(101, draft.getPaymentAccountId()).blockingFirst();

        // The status read before the check-in keeps its old value; only the fresh read that
        // follows shows the member checked in.
        assertFalse(status.getCheckedIn());
        assertTrue(repository.checkInStatus(101).blockingFirst().getCheckedIn());
        List<Map<String, Object>> checkins = server.store().where("checkins", c -> Store.same(c.get("user_id"), 2));
        assertEquals(1, checkins.size());
        // The one check-in row for user 2 carries account 9002, and sale 6004 records one use of
        // its allowance, the pass this check-in drew on.
        assertEquals("9002", Store.str(checkins.get(0).get("account_id")));
        assertEquals("1", Store.str(server.store().byId("product_sales", 6004).get("allowance_used")));
    }
}
