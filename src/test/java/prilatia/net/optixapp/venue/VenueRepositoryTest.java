package prilatia.net.optixapp.venue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import prilatia.net.optixapp.Features;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.StandInTest;
import prilatia.net.optixapp.api.APIVenueService;
import prilatia.net.optixapp.utilities.AppUtil;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import prilatia.net.optixapp.venue.venueLocation.VenueLocation;

@RunWith(RobolectricTestRunner.class)
public class VenueRepositoryTest extends StandInTest {
    private PrilatiaApplication app;
    private VenueRepository venueRepository;

    @Before
    public void setUp() {
        // Without the trampoline, main-thread deliveries would be posted to the main looper. The
        // blocking calls below hold that same thread, so those deliveries could not run and the
        // calls would wait.
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
        app = (PrilatiaApplication) RuntimeEnvironment.getApplication();
        venueRepository = PrilatiaApplication.appComponent(app).venueRepository();
    }

    @Test
    public void fullVenueInfoLoadsTheOwnVenueAndKeepsWhatTheAppReadsLater() {
        List<VenueLocation> locations = venueRepository.getFullVenueInfo(true).blockingFirst();

        // The seed has exactly two locations, in the order 101 then 102.
        assertEquals(List.of(101, 102), locations.stream().map(l -> l.locationId).collect(Collectors.toList()));
        assertEquals("100 Main Street, Springfield", locations.get(0).fullAddress);
        assertEquals(15316, APIVenueService.venue.venueId);
        // With no earlier choice, the first listed location becomes the selected one.
        assertEquals(101, PersistenceUtil.getSelectedVenueLocationId(app));
        assertEquals(101, (int) venueRepository.getSelectedVenueLocation().blockingGet().locationId);
        // Timezones are kept for every loaded location, not only for the selected one.
        assertEquals("America/New_York", AppUtil.getVenueLocationTimezone(app, 102, false).getID());
        assertTrue(Features.with(app).hasFeature("feature.report_issues"));
    }

    @Test
    public void mobileAppCheckGivesTheServersMessage() {
        // Edits the seeded settings row in place, so the next request sees the new message.
        Map<String, Object> settings = server.store().rows("app_settings").get(0);
        settings.put("message", "The app will be down for maintenance tonight.");

        // Venue id 15316 is the seed venue whose id is checked in the first test.
        String message = venueRepository.mobileAppCheck(null, null, null, null, 15316).blockingFirst().getMessage();

        // Clears the message before the assertion, so a failing assertion still leaves the row
        // without it.
        settings.put("message", null);
        assertEquals("The app will be down for maintenance tonight.", message);
    }
}
