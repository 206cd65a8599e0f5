/*
 * Shared per-test setup for booking tests. signIn starts a fresh test server, signs a member in,
 * loads the venue, records the terms as accepted, selects location 102, and keeps the bookings
 * repository and tomorrow's midnight for subclasses. The helpers plan a one-hour booking and open
 * its confirmation, insert another user's approved bookings straight into the server store, and
 * read or tap the scheduler's time line after forcing layout. stopServer ends each test's server.
 */
package prilatia.net.optixapp.bookings;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.Schedulers;
import kotlin.Unit;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.StandIn;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.api.APIVenueService;
import prilatia.net.optixapp.bookings.activity.BookingSchedulerActivity;
import prilatia.net.optixapp.bookings.activity.comfirmation.ResourceBookingConfirmationActivity;
import prilatia.net.optixapp.bookings.model.ResourceAvailability;
import prilatia.net.optixapp.di.AppComponent;
import prilatia.net.optixapp.login.Screens;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import stub.server.StandInServer;

/** Ana signed in at the seed's riverside location (open every day 9:00 to 17:00), with the stand-in server running. */
abstract class BookingTestBase {
    /**
     * Day boundaries and hour offsets are computed in this fixed zone, so `tomorrow + 10 * 3600`
     * is 10:00 in this zone whatever the machine's default zone is.
     */
    static final ZoneId ZONE = ZoneId.of("America/New_York");
    StandInServer server;
    PrilatiaApplication app;
    BookingsRepository bookings;
    /**
     * Epoch seconds of the next midnight in ZONE, set in signIn. Subclasses cast it to int for the
     * planner.
     */
    long tomorrow;

    @Before
    public void signIn() {
        server = StandIn.start();
        // During setup, main-thread work runs inline on the trampoline, so the blocking calls
        // below complete without a running looper.
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
        app = (PrilatiaApplication) RuntimeEnvironment.getApplication();
        new APIAuthService(app).login("ana.member@example.com", "loft-ana-2026").blockingGet();
        AppComponent component = PrilatiaApplication.appComponent(app);
        // Venue info is loaded before the terms version is read from APIVenueService and before a
        // location is selected.
        component.venueRepository().getFullVenueInfo(true).blockingFirst();
        // The member has accepted the venue's terms, as the start records it.
        PersistenceUtil.setAcceptedTermsAndConditionsVersion(app, APIVenueService.venue.termsVersion);
        // Location 102 matches the location_id that book() writes, so the inserted bookings fall
        // in the selected location.
        component.venueRepository().selectVenueLocation(102);
        bookings = component.bookingsRepository();
        tomorrow = LocalDate.now(ZONE).plusDays(1).atStartOfDay(ZONE).toEpochSecond();
        // The handler is reset only after every blocking setup call, so the screens opened by
        // tests schedule main-thread work normally again.
        RxAndroidPlugins.reset();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The confirmation of the resource tomorrow 10:00 to 11:00, once validated. */
    ResourceBookingConfirmationActivity confirmTomorrowAtTen(int resourceId) {
        // Fetches the resource from the server, then plans it from tomorrow at 10:00 for 3600
        // seconds, so the confirmation covers 10:00 to 11:00.
        ResourceAvailability resource = ResourceAvailability.Companion.convertResourceToAvailability(
                PrilatiaApplication.appComponent(app).venueRepository().getResourceFromServer(resourceId).blockingFirst().get());
        int spec = bookings.getPlanner().editor(bookings.planResourceBooking((int) tomorrow + 10 * 3600)).edit(changes -> {
            changes.setSelectedResource(resource);
            changes.setSelectedResourceType(resource.getSelectedType());
            changes.setDurationInSeconds(3600);
            return Unit.INSTANCE;
        });
        ResourceBookingConfirmationActivity confirmation = Robolectric.buildActivity(ResourceBookingConfirmationActivity.class,
                new Intent(app, ResourceBookingConfirmationActivity.class).putExtra("booking_spec_id", spec)).setup().get();

        TextView total = confirmation.findViewById(R.id.doneButtonDescription);
        // Returns only once the done button's description begins with "Allowance usage", so
        // callers see the screen after it has shown its validated costs.
        Screens.await(() -> total.getText().toString().startsWith("Allowance usage"));
        return confirmation;
    }

    /** Ben's booking of the resource, straight in the server's store. */
    Map<String, Object> book(int resourceId, long start, long end) {
        // A LinkedHashMap keeps the fields in insertion order. start and end are epoch seconds,
        // and the booking is inserted as APPROVED for user 2 at location 102.
        Map<String, Object> booking = new LinkedHashMap<>();
        booking.put("organization_id", 15316);
        booking.put("location_id", 102);
        booking.put("resource_id", resourceId);
        booking.put("user_id", 2);
        booking.put("account_id", 9002);
        booking.put("start_timestamp", start);
        booking.put("end_timestamp", end);
        booking.put("status", "APPROVED");
        // Returns what the store's insert returns, so a test can keep the stored booking's map.
        return server.store().insert("bookings", booking);
    }

    /** The scheduler's time line as shown: each block's times and whether it is free. */
    static List<String> timeLine(BookingSchedulerActivity scheduler) {
        // Only the rows attached after laying out within 1080 × 1920 pixels are counted, so rows
        // beyond that height would be missing from the result.
        RecyclerView list = laidOut(scheduler.findViewById(R.id.timeLineList));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row becomes the time text, one space, then the status text, for example "9:00
            // AM – 10:00 AM Free".
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.timeTextView)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.statusTextView)).getText());
        }
        return rows;
    }

    /** Picks on the time line the free block that holds the times, then its start and its end, as a member taps them. */
    static void pickTime(BookingSchedulerActivity scheduler, String block, String start, String end) {
        RecyclerView list = laidOut(scheduler.findViewById(R.id.timeLineList));
        // Waits until the block's text appears, then clicks the child at that index. This works
        // because timeLine builds its rows from the same children in the same order.
        list.getChildAt(Screens.await(() -> timeLine(scheduler).indexOf(block) < 0 ? null : timeLine(scheduler).indexOf(block))).performClick();
        // Two dialogs follow in turn, the first for the start time and the second for the end
        // time, and each is answered before the next one is taken.
        for (String time : new String[]{start, end}) {
            AlertDialog times = Screens.nextDialog();
            List<String> items = new ArrayList<>();
            // The dialog's items are read as strings so the wanted time can be found by its
            // displayed text.
            for (int i = 0; i < times.getListView().getAdapter().getCount(); i++) items.add(String.valueOf(times.getListView().getAdapter().getItem(i)));
            times.getListView().performItemClick(null, items.indexOf(time), items.indexOf(time));
        }
    }

    /**
     * Measures at exactly 1080 × 1920 pixels and then lays out at that size. The list needs both
     * steps to create and place its child rows, since no window frame drives layout in these
     * tests.
     */
    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }
}
