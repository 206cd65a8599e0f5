/*
 * Tests the team repository against a server that is started and stopped for each test, without
 * the StandInTest base. setUp signs in and runs main-thread work on the calling thread, so the
 * blocking calls can complete. tearDown undoes that and stops the server. One test reads the
 * user's teams with their admin and members. The other creates a team, then checks the stored row,
 * the team's member list and the refreshed team list.
 */
package prilatia.net.optixapp.teams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.Schedulers;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.StandIn;
import prilatia.net.optixapp.dataModels.User;
import prilatia.net.optixapp.teams.model.Organization;
import stub.server.StandInServer;

/** The user's teams, through the TeamRepository that the component builds, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TeamRepositoryTest {
    private StandInServer server;
    private TeamRepository teams;

    @Before
    public void setUp() {
        server = StandIn.start();
        // Anything scheduled on the main thread runs on the calling thread instead, so
        // blockingFirst isn't left waiting on a looper.
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
        PrilatiaApplication app = (PrilatiaApplication) RuntimeEnvironment.getApplication();
        StandIn.signIn(server, app, "ana.member@example.com");
        // The repository is taken from the component after sign-in.
        teams = PrilatiaApplication.appComponent(app).teamRepository();
    }

    @After
    public void tearDown() {
        // Resetting keeps the trampoline handler from leaking into other test classes.
        RxAndroidPlugins.reset();
        server.stop();
    }

    @Test
    public void theUsersTeamsLoadFromTheServer() {
        List<Organization> loaded = teams.getUserOrganizations(false, true).blockingFirst();

        assertEquals(List.of("Blue Desk Studio"), loaded.stream().map(t -> t.name).collect(Collectors.toList()));
        // The admin is held as a user id string.
        assertEquals("1", loaded.get(0).admin);
        assertEquals(List.of("Ana", "Ben"), loaded.get(0).members.stream().map(User::getFirstname).collect(Collectors.toList()));
    }

    @Test
    public void creatingATeamStoresItWithTheUserAsAdmin() {
        // The new team is created with the signed-in user passed by id alone.
        Organization created = teams.addTeam("Green Room", new User(1)).blockingFirst();

        // The created team's id looks up its stored row directly.
        Map<String, Object> stored = server.store().byId("teams", created.organizationId);
        assertEquals("Green Room", stored.get("name"));
        List<User> members = teams.getTeamMember(created.organizationId).blockingFirst();
        assertEquals(1, members.size());
        assertEquals(1, members.get(0).getUserId());
        assertTrue(members.get(0).getTeamAdmin());
        // The refreshed list must hold the existing team and then the new one.
        assertEquals(List.of("Blue Desk Studio", "Green Room"), teams.getUserOrganizations(true, true).blockingFirst()
                .stream().map(t -> t.name).collect(Collectors.toList()));
    }
}
