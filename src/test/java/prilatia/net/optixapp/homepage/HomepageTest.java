/*
 * Checks the homepage model that the venue repository builds for a signed-in member, with no
 * screen involved, and how a free time already under way is worded. The repository's observables
 * are blocked on directly from the test thread. For that, the main-thread scheduler is replaced
 * first, and the venue info is loaded before the homepage is read.
 */
package prilatia.net.optixapp.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.Schedulers;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.StandIn;
import prilatia.net.optixapp.StandInTest;
import prilatia.net.optixapp.bookings.model.ResourceAvailability;
import prilatia.net.optixapp.homepage.model.Group;
import prilatia.net.optixapp.homepage.model.sections.ActionsSection;
import prilatia.net.optixapp.homepage.model.sections.AvailabilitySection;
import prilatia.net.optixapp.homepage.model.sections.BookingSection;
import prilatia.net.optixapp.homepage.model.sections.PassesSection;
import prilatia.net.optixapp.homepage.model.sections.PlanTemplatesSection;
import prilatia.net.optixapp.homepage.ui.adapters.action.ActionItemUIModel;
import prilatia.net.optixapp.venue.VenueRepository;

@RunWith(RobolectricTestRunner.class)
public class HomepageTest extends StandInTest {

    @Test
    public void homeScreenShowsTheConfiguredSectionsFilledForTheMember() {
        // The trampoline runs main-thread work at once on the calling thread, so the blocking
        // calls below need not wait on a looper this same thread is blocked in. It is left in
        // place after this test; the other classes reset RxAndroid before each of theirs.
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
        PrilatiaApplication app = (PrilatiaApplication) RuntimeEnvironment.getApplication();
        StandIn.signIn(server, app, "ana.member@example.com");
        VenueRepository venueRepository = PrilatiaApplication.appComponent(app).venueRepository();
        // Venue info is fetched and waited for before the homepage is asked for, because the
        // homepage is read for the selected location.
        venueRepository.getFullVenueInfo(true).blockingFirst();

        List<Group> groups = venueRepository.getHomepageForSelectedVenueLocation().blockingFirst();

        // Sections come back in the configured order, and the casts below rely on these positions.
        assertEquals(List.of("ActionsSection", "BookingSection", "AvailabilitySection", "PassesSection", "PlanTemplatesSection",
                        "ProductsSection", "ArticlesSection", "ListSection", "CanvasSection"),
                groups.stream().map(g -> g.getClass().getSimpleName()).collect(Collectors.toList()));
        List<ActionItemUIModel> actions = ((ActionsSection) groups.get(0)).getItems();
        assertTrue(actions.get(0) instanceof ActionItemUIModel.CheckIn);
        // The fourth action is a canvas action whose canvas is identified as events.
        assertEquals("events", ((ActionItemUIModel.CanvasAction) actions.get(3)).getAppCanvas().identification());
        assertEquals(List.of("Design review", "Team planning"), ((BookingSection) groups.get(1)).getItems().stream()
                .map(item -> item.getBooking().getBookingTitle()).collect(Collectors.toList()));
        assertTrue(((AvailabilitySection) groups.get(2)).getItems().stream()
                .anyMatch(item -> "Hot Desk Area".equals(item.getWorkspace().getTitle())));
        assertEquals("10 Day Pass", ((PassesSection) groups.get(3)).getItems().get(0).getTitle());
        assertEquals(List.of("Hot Desk Monthly", "Dedicated Desk Yearly", "Community"), ((PlanTemplatesSection) groups.get(4)).getItems()
                .stream().map(item -> item.getTitle()).collect(Collectors.toList()));
    }

    @Test
    public void aFreeTimeUnderWayShowsTheTimeLeftInIt() {
        long now = System.currentTimeMillis();
        // The free time started an hour ago and ends 1,830,000 ms from now, which is 30.5 minutes.
        // The extra half minute keeps the whole minutes left at 30 while the clock moves on before
        // the string is built, so the text reads 30m.
        ResourceAvailability.Times times = new ResourceAvailability.Times(new Date(now - 3_600_000), new Date(now + 1_830_000), null, null, null);
        assertEquals("Available for 30m", times.getAvailableString(RuntimeEnvironment.getApplication()));
    }
}
