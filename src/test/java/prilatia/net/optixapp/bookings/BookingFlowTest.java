/*
 * Walks the booking screens in turn: the resource-type list, the room listing with its tomorrow
 * tab, filter and favourite marks, the scheduler and the confirmation. Each test builds activities
 * with Robolectric on data from the test server, clicks views, and checks the rows shown, the
 * intents started or the rows written to server.store(). Fields and helpers inherited from
 * BookingTestBase (bookings, tomorrow, book, confirmTomorrowAtTen, pickTime, laidOut) set up plans
 * and bookings, and Screens.await polls until a screen or the server has caught up. tomorrow is
 * used as a time in seconds: an offset such as 9 * 3600 marks 9:00 on that day.
 */
package prilatia.net.optixapp.bookings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.activities.HomeActivity;
import prilatia.net.optixapp.bookings.activity.BookingSchedulerActivity;
import prilatia.net.optixapp.bookings.activity.ResourceTypeListActivity;
import prilatia.net.optixapp.bookings.activity.RoomListingActivity;
import prilatia.net.optixapp.bookings.activity.comfirmation.ResourceBookingConfirmationActivity;
import prilatia.net.optixapp.bookings.filter.BookingFilterActivity;
import prilatia.net.optixapp.bookings.resource.ListViewListAdapter;
import prilatia.net.optixapp.bookings.resource.ResourceListingTabPagerAdapter;
import prilatia.net.optixapp.login.Screens;

/** The booking flow through its screens. */
@RunWith(RobolectricTestRunner.class)
public class BookingFlowTest extends BookingTestBase {
    /**
     * The meeting room that tests book out to leave only the other one free.
     */
    private static final int RIVER_STUDIO = 1003;

    @Test
    public void theTypeListShowsTheResourceTypesAndAPickedOneOpensItsListing() {
        // An empty list and tomorrow's time go into a planned type-list booking; the returned id
        // is what the screen's intent carries.
        int spec = bookings.planResourceTypeListBooking(new ArrayList<>(), (int) tomorrow);
        ResourceTypeListActivity types = Robolectric.buildActivity(ResourceTypeListActivity.class,
                ResourceTypeListActivity.getStartingIntent(app, spec)).setup().get();

        ListView list = types.findViewById(R.id.listView);
        // The adapter is set only after the types load, so the list is read once it exists.
        Screens.await(() -> list.getAdapter() != null);
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(list.getAdapter().getItem(i));
        assertEquals(List.of("Meeting room", "Hot desk", "Day office"), names);

        // Clicking the first row, Meeting room, must open the listing with resource type id 1.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent next = shadowOf(types).getNextStartedActivity();
        assertEquals(RoomListingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("resource_type_id", -1));
    }

    @Test
    public void tomorrowsTabListsTheMeetingRoomsThatAreFree() {
        // Booked from 9 * 3600 = 32400 to 17 * 3600 = 61200 seconds after tomorrow, the studio is
        // taken for the working day and drops out of tomorrow's free rooms.
        book(RIVER_STUDIO, tomorrow + 9 * 3600, tomorrow + 17 * 3600);
        RoomListingActivity listing = openMeetingRooms();

        assertEquals(List.of("Boathouse Room"), awaitTomorrowsRooms(listing, 1));
    }

    @Test
    public void theFilterNarrowsTheListing() {
        RoomListingActivity listing = openMeetingRooms();
        // Waiting for both rooms first means the single room seen later comes from the filter, not
        // from a list still loading.
        awaitTomorrowsRooms(listing, 2);

        listing.findViewById(R.id.filterButton).performClick();
        BookingFilterActivity filter = Robolectric.buildActivity(BookingFilterActivity.class,
                shadowOf(listing).getNextStartedActivity()).setup().get();
        Spinner capacity = filter.findViewById(R.id.capacitySpinner);
        Screens.await(() -> capacity.getAdapter() != null);
        // The index is taken from the capacities 1, 4 and 6 in that order, giving 2 for six
        // people.
        capacity.setSelection(List.of(1, 4, 6).indexOf(6));
        filter.findViewById(R.id.doneButton).performClick();

        assertEquals(List.of("Boathouse Room"), awaitTomorrowsRooms(listing, 1));
    }

    @Test
    public void confirmingBooksTheResourceOnTheServer() {
        ResourceBookingConfirmationActivity confirmation = confirmTomorrowAtTen(RIVER_STUDIO);

        confirmation.findViewById(R.id.doneButtonPrimary).performClick();

        // Resource ids are compared as strings, so the number type held in the row does not
        // matter.
        Map<String, Object> booking = Screens.await(() -> server.store().where("bookings", b -> String.valueOf(RIVER_STUDIO).equals(String.valueOf(b.get("resource_id"))))
                .stream().findFirst().orElse(null));
        // 10 * 3600 = 36000 seconds after tomorrow; the one-hour booking ends at 39600.
        assertEquals(tomorrow + 10 * 3600, ((Number) booking.get("start_timestamp")).longValue());
        assertEquals(tomorrow + 11 * 3600, ((Number) booking.get("end_timestamp")).longValue());
    }

    @Test
    public void aRefusedBookingIsShownOnTheConfirmationAndGoesNowhere() {
        ResourceBookingConfirmationActivity confirmation = confirmTomorrowAtTen(RIVER_STUDIO);
        // The studio is booked out only after the confirmation has opened, so the 10:00 slot it
        // shows is taken by the time it submits.
        book(RIVER_STUDIO, tomorrow + 9 * 3600, tomorrow + 17 * 3600);

        confirmation.findViewById(R.id.doneButtonPrimary).performClick();

        Screens.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Drains every recorded start: none of them may be home.
        for (Intent next; (next = shadowOf(confirmation).getNextStartedActivity()) != null; ) {
            assertNotEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        }
        assertFalse(confirmation.isFinishing());
    }

    @Test
    public void aTimePickedOnTheSchedulerGoesOnToTheConfirmation() {
        RoomListingActivity listing = openMeetingRooms();
        awaitTomorrowsRooms(listing, 2);
        RecyclerView rooms = tomorrowsList(listing);
        rooms.findViewHolderForAdapterPosition(0).itemView.performClick();
        BookingSchedulerActivity scheduler = Robolectric.buildActivity(BookingSchedulerActivity.class, Screens.nextScreen()).setup().get();

        // 2:00 PM is 14 * 3600 = 50400 seconds after tomorrow, and 2:00 to 3:30 PM is 90 * 60 =
        // 5400 seconds.
        pickTime(scheduler, "9:00 AM – 5:00 PM Free", "2:00 PM", "3:30 PM");
        scheduler.findViewById(R.id.bookButton).performClick();

        Intent confirmation = Screens.await(() -> shadowOf(scheduler).getNextStartedActivity());
        assertEquals(ResourceBookingConfirmationActivity.class.getName(), confirmation.getComponent().getClassName());
        // The planner spec is looked up by the id in the intent; -1 stands for a missing extra.
        BookingPlanner.BookingSpec spec = bookings.getPlanner().getSpec(confirmation.getIntExtra("booking_spec_id", -1));
        assertEquals(tomorrow + 14 * 3600, spec.getStartTimeInSeconds());
        assertEquals(Integer.valueOf(90 * 60), spec.getDurationInSeconds());
    }

    @Test
    public void theMarkOnARowMakesTheResourceAFavourite() {
        RoomListingActivity listing = openMeetingRooms();
        // The row is found by name, so the test does not rely on the order of rooms.
        int boathouse = awaitTomorrowsRooms(listing, 2).indexOf("Boathouse Room");
        View mark = tomorrowsList(listing).findViewHolderForAdapterPosition(boathouse).itemView.findViewById(R.id.favouriteButton);
        assertFalse(mark.isSelected());

        mark.performClick();

        // The mark is selected straight after the click, before anything is read from the server.
        assertTrue(mark.isSelected());
        // Exactly one favourite row for resource 1006 must reach the server.
        Screens.await(() -> server.store().where("favorite_resources", f -> "1006".equals(String.valueOf(f.get("resource_id")))).size() == 1);
    }

    @Test
    public void aDeskFreeForTheRestOfTheDayIsSearchedUntilMidnight() {
        // Location 101 is chosen before the type list opens, so the types come from that location.
        PrilatiaApplication.appComponent(app).venueRepository().selectVenueLocation(101);
        ResourceTypeListActivity types = Robolectric.buildActivity(ResourceTypeListActivity.class,
                ResourceTypeListActivity.getStartingIntent(app, bookings.planResourceTypeListBooking(new ArrayList<>(), (int) tomorrow))).setup().get();
        ListView list = types.findViewById(R.id.listView);
        Screens.await(() -> list.getAdapter() != null);

        // The second row goes straight to the scheduler, with no room listing in between.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        Intent scheduler = Screens.nextScreen();
        assertEquals(BookingSchedulerActivity.class.getName(), scheduler.getComponent().getClassName());
        // The planned end time must equal the value passed as tomorrow.
        assertEquals(Integer.valueOf((int) tomorrow), bookings.getPlanner().getSpec(scheduler.getIntExtra("booking_spec_id", -1)).getEndTimeInSeconds());
    }

    private RoomListingActivity openMeetingRooms() {
        // Opens the listing for type 1, titled Meeting room, on a resource booking planned for
        // tomorrow.
        return Robolectric.buildActivity(RoomListingActivity.class,
                RoomListingActivity.getStartingIntent(app, bookings.planResourceBooking((int) tomorrow), 1, "Meeting room")).setup().get();
    }

    /** The names in tomorrow's tab once it shows count rooms. */
    private List<String> awaitTomorrowsRooms(RoomListingActivity listing, int count) {
        // Returning null keeps await polling until the tab holds exactly count rows; names come
        // from each item's availability title.
        return Screens.await(() -> {
            RecyclerView list = tomorrowsList(listing);
            ListViewListAdapter adapter = (ListViewListAdapter) list.getAdapter();
            if (adapter == null || adapter.getItemCount() != count) return null;
            List<String> names = new ArrayList<>();
            for (int i = 0; i < count; i++) names.add(adapter.getItem(i).getAvailability().getTitle());
            return names;
        });
    }

    private static RecyclerView tomorrowsList(RoomListingActivity listing) {
        ViewPager pager = listing.findViewById(R.id.viewPager);
        // requireView throws until the tomorrow fragment's view exists; laidOut from the base
        // class prepares the list so its view holders can be found.
        return laidOut(((ResourceListingTabPagerAdapter) pager.getAdapter()).getFragmentAtPosition(ResourceListingTabPagerAdapter.TAB_TOMORROW)
                .requireView().findViewById(R.id.listView));
    }
}
