package prilatia.net.optixapp.bookings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.Schedulers;
import kotlin.Unit;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.StandIn;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.bookings.activity.BookingSchedulerActivity;
import prilatia.net.optixapp.bookings.model.ResourceAvailability;
import prilatia.net.optixapp.di.AppComponent;
import prilatia.net.optixapp.fragments.TimeSlotListAdapter;
import stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BookingSchedulerTest {
    private static final int DAY_OFFICE = 1007;
    private static StandInServer server;

    @BeforeClass
    public static void startServer() {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void theSchedulerShowsTheResourcesFreeTimeSlots() throws InterruptedException {
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
        PrilatiaApplication app = (PrilatiaApplication) RuntimeEnvironment.getApplication();
        new APIAuthService(app).login("ana.member@example.com", "loft-ana-2026").blockingGet();
        AppComponent component = PrilatiaApplication.appComponent(app);
        component.venueRepository().getFullVenueInfo(true).blockingFirst();
        ZoneId zone = ZoneId.of("America/New_York");
        long tomorrow = LocalDate.now(zone).plusDays(1).atStartOfDay(zone).toEpochSecond();
        Map<String, Object> morningTaken = new LinkedHashMap<>();
        morningTaken.put("organization_id", 15316);
        morningTaken.put("location_id", 102);
        morningTaken.put("resource_id", DAY_OFFICE);
        morningTaken.put("user_id", 2);
        morningTaken.put("account_id", 9002);
        morningTaken.put("start_timestamp", tomorrow + 10 * 3600);
        morningTaken.put("end_timestamp", tomorrow + 11 * 3600);
        morningTaken.put("status", "APPROVED");
        server.store().insert("bookings", morningTaken);
        // As a link to the resource plans it, for tomorrow.
        BookingsRepository bookings = component.bookingsRepository();
        ResourceAvailability office = ResourceAvailability.Companion.convertResourceToAvailability(
                component.venueRepository().getResourceFromServer(DAY_OFFICE).blockingFirst().get());
        int spec = bookings.getPlanner().editor(bookings.planResourceBooking((int) tomorrow)).edit(changes -> {
            changes.setSelectedResource(office);
            changes.setSelectedResourceType(office.getSelectedType());
            changes.setDurationInSeconds(3600);
            return Unit.INSTANCE;
        });

        RxAndroidPlugins.reset();
        BookingSchedulerActivity scheduler = Robolectric.buildActivity(BookingSchedulerActivity.class,
                BookingSchedulerActivity.getStartingIntent(app, spec)).setup().get();

        RecyclerView slots = scheduler.findViewById(R.id.listView);
        for (long end = System.currentTimeMillis() + 20_000; slots.getAdapter().getItemCount() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> names = ((TimeSlotListAdapter) slots.getAdapter()).getTimeSlots().stream()
                .map(ResourceAvailability.Times::getSlotName).collect(Collectors.toList());
        assertEquals(List.of("Afternoon"), names);
        assertEquals("1 time slot available", ((TextView) scheduler.findViewById(R.id.titleTextView)).getText().toString());
    }
}
