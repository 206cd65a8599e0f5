/*
 * Robolectric tests of the booking scheduler screen. Each test plans a resource booking through
 * the repository's planner, opens the scheduler with the planned spec id, and reads the free slots
 * or the day's time line that the screen shows. Bookings inserted into the server store beforehand
 * are what split the free time. The server, app, repository and `tomorrow` all come from the base
 * class's per-test setup, so every helper here runs after sign-in.
 */
package prilatia.net.optixapp.bookings;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import kotlin.Unit;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.bookings.activity.BookingSchedulerActivity;
import prilatia.net.optixapp.bookings.model.ResourceAvailability;
import prilatia.net.optixapp.fragments.TimeSlotListAdapter;
import prilatia.net.optixapp.login.Screens;

@RunWith(RobolectricTestRunner.class)
public class BookingSchedulerTest extends BookingTestBase {
    private static final int DAY_OFFICE = 1007;
    private static final int RIVER_STUDIO = 1003;

    @Test
    public void theSchedulerShowsTheResourcesFreeTimeSlots() {
        // `tomorrow` is the next midnight in ZONE in epoch seconds, so adding 10 * 3600 = 36000
        // gives 10:00 and 11 * 3600 gives 11:00 that day.
        book(DAY_OFFICE, tomorrow + 10 * 3600, tomorrow + 11 * 3600);
        // As a link to the resource plans it, for tomorrow.
        BookingSchedulerActivity scheduler = openScheduler(DAY_OFFICE, null).get();

        // slotNames only yields a list once the adapter has items, so this compares against the
        // loaded slots and never against an empty first frame.
        assertEquals(List.of("Afternoon"), slotNames(scheduler));
        assertEquals("1 time slot available", ((android.widget.TextView) scheduler.findViewById(R.id.titleTextView)).getText().toString());
    }

    @Test
    public void theTimeSlotsShowAgainOnceTheSchedulerIsRecreated() {
        // The controller is kept, not just the activity, because recreate() swaps in a new
        // activity instance that only the controller can return.
        ActivityController<BookingSchedulerActivity> scheduler = openScheduler(DAY_OFFICE, null);
        // The names are read before recreating, so the later comparison checks the rebuilt list
        // against what was shown first.
        List<String> shown = slotNames(scheduler.get());

        // Turned, say: the system builds the screen and its time slot list again.
        scheduler.recreate();

        // After recreate, scheduler.get() is the new activity, so this reads the rebuilt list and
        // not the destroyed one.
        assertEquals(shown, slotNames(scheduler.get()));
    }

    /**
     * Finds the slot list and waits for it to load, then maps each time slot of the adapter to its
     * slot name in adapter order.
     */
    private static List<String> slotNames(BookingSchedulerActivity scheduler) {
        RecyclerView slots = scheduler.findViewById(R.id.listView);
        // The supplier returns null while the adapter is empty, so the awaited value is only ever
        // a loaded list.
        return Screens.await(() -> slots.getAdapter().getItemCount() == 0 ? null
                : ((TimeSlotListAdapter) slots.getAdapter()).getTimeSlots().stream().map(ResourceAvailability.Times::getSlotName).collect(Collectors.toList()));
    }

    @Test
    public void theNextDayShowsThatDaysFreeAndBookedTimes() {
        // Midnight two days ahead in ZONE; the booking below takes 10:00 to 11:00 on that day, one
        // day after the first day the scheduler shows.
        long dayAfter = LocalDate.now(ZONE).plusDays(2).atStartOfDay(ZONE).toEpochSecond();
        book(RIVER_STUDIO, dayAfter + 10 * 3600, dayAfter + 11 * 3600);
        // As the listing's tomorrow tab plans it: its search ends with tomorrow.
        BookingSchedulerActivity scheduler = openScheduler(RIVER_STUDIO, (int) dayAfter).get();
        // The whole opening day, 9:00 to 17:00, is one free block because the inserted booking
        // lies on the following day.
        Screens.await(() -> timeLine(scheduler).equals(List.of("9:00 AM – 5:00 PM Free")));

        scheduler.findViewById(R.id.nextDayButton).performClick();

        // On the next day the booked hour sits between two free blocks, and its status shows the
        // booker's name instead of Free.
        Screens.await(() -> timeLine(scheduler).equals(List.of("9:00 AM – 10:00 AM Free", "10:00 AM – 11:00 AM Ben Teammate", "11:00 AM – 5:00 PM Free")));
    }

    /**
     * Fetches the resource from the server and converts it to an availability, then edits a plan
     * that starts at tomorrow's midnight. A null searchEnd gives a one-hour duration; otherwise
     * searchEnd becomes the end time. edit returns the spec id, which goes into the starting
     * intent, and setup() runs the activity through create, start and resume.
     */
    private ActivityController<BookingSchedulerActivity> openScheduler(int resourceId, Integer searchEnd) {
        ResourceAvailability resource = ResourceAvailability.Companion.convertResourceToAvailability(
                PrilatiaApplication.appComponent(app).venueRepository().getResourceFromServer(resourceId).blockingFirst().get());
        int spec = bookings.getPlanner().editor(bookings.planResourceBooking((int) tomorrow)).edit(changes -> {
            changes.setSelectedResource(resource);
            changes.setSelectedResourceType(resource.getSelectedType());
            if (searchEnd == null) changes.setDurationInSeconds(3600);
            else changes.setEndTimeInSeconds(searchEnd);
            // The edit lambda is a Kotlin function type returning Unit, so the Java lambda has to
            // return Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        return Robolectric.buildActivity(BookingSchedulerActivity.class, BookingSchedulerActivity.getStartingIntent(app, spec)).setup();
    }
}
