/*
 * Tests BookingsRepository directly against the test server provided by StandInTest. Each test
 * turns a one-hour search into an int spec id with searchHour, edits that same spec into a booking
 * plan with plan, and asks for availability with studioIn. The tests then check the server's store
 * for the created booking, the refusal of a duplicate, and a pass allowance spent and given back
 * on cancel.
 */
package prilatia.net.optixapp.bookings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.Schedulers;
import kotlin.Unit;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.StandInTest;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.bookings.model.BookingCosts;
import prilatia.net.optixapp.bookings.model.BookingPaymentMethod;
import prilatia.net.optixapp.bookings.model.ResourceAvailability;
import prilatia.net.optixapp.dataModels.BookingInfo;
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException;
import stub.server.Store;

@RunWith(RobolectricTestRunner.class)
public class BookingsRepositoryTest extends StandInTest {
    private static final int RIVER_STUDIO = 1003;
    private static final int RIVERSIDE = 102;
    private static final ZoneId ZONE = ZoneId.of("America/New_York");
    private BookingsRepository bookings;

    @Before
    public void signIn() {
        // Main-thread work runs inline so the blockingFirst calls in these tests finish on the
        // test thread; this class never resets the handler.
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
        PrilatiaApplication app = (PrilatiaApplication) RuntimeEnvironment.getApplication();
        new APIAuthService(app).login("ana.member@example.com", "loft-ana-2026").blockingGet();
        PrilatiaApplication.appComponent(app).venueRepository().getFullVenueInfo(true).blockingFirst();
        bookings = PrilatiaApplication.appComponent(app).bookingsRepository();
    }

    @Test
    public void aBookingTakesItsSlotUntilItIsCancelled() {
        // Epoch seconds of tomorrow at 10:00 in ZONE, as an int.
        int start = tomorrowAt(10);
        int hour = searchHour(start);
        ResourceAvailability studio = studioIn(hour);
        // Availability times are Dates in milliseconds. Multiplying by 1000L keeps the product a
        // long, since a value near 1.7e9 times 1000 would overflow an int.
        assertEquals(start * 1000L, studio.getTimes().getStart().getTime());

        // A null payment method is passed here, and the booking is created without one.
        BookingInfo booking = bookings.createBooking(plan(hour, studio, null)).blockingFirst();

        Map<String, Object> stored = server.store().byId("bookings", booking.getBookingId());
        assertTrue(Store.same(RIVER_STUDIO, stored.get("resource_id")));
        assertTrue(Store.same(start, stored.get("start_timestamp")));
        // Once booked, the studio is missing from that hour's availability, so studioIn returns
        // null.
        assertNull(studioIn(hour));
        assertTrue(bookings.cancelBooking(booking, false).blockingFirst());
        // Cancelling must return true and make the hour available again, with at least one time
        // listed.
        assertFalse(studioIn(hour).getAllTimes().isEmpty());
    }

    @Test
    public void aTakenSlotIsRefusedWithTheServersMessage() {
        int hour = searchHour(tomorrowAt(12));
        ResourceAvailability studio = studioIn(hour);
        // The first booking takes the noon hour. plan edits the same spec id again, so the second
        // attempt below asks for exactly the same hour.
        bookings.createBooking(plan(hour, studio, null)).blockingFirst();

        try {
            // A second identical booking has to fail; reaching fail() means the server accepted
            // it.
            bookings.createBooking(plan(hour, studio, null)).blockingFirst();
            fail();
        } catch (RuntimeException e) {
            // The test expects the thrown RuntimeException to have the repository's
            // ApiRequestException as its cause, carrying the server's message as its detail.
            assertEquals("River Studio is not free at this time.", ((ApiRequestException) e.getCause()).getDetail());
        }
    }

    @Test
    public void theBestPlanSpendsAPassDayAndCancellingGivesItBack() {
        int start = tomorrowAt(14);
        int hour = searchHour(start);
        // Validates 3600 seconds from start for the studio in organization 15316; the best member
        // plan it reports becomes the payment method below.
        BookingCosts costs = bookings.validateBooking("15316", List.of(RIVER_STUDIO), null, start, null, 3600, null, null, false, true)
                .blockingFirst();
        // The test keeps this store map and reads it again later without fetching it again, so it
        // relies on the server updating the same map in place.
        Map<String, Object> pass = server.store().byId("product_sales", 6001);
        double usedBefore = ((Number) pass.get("allowance_used")).doubleValue();

        BookingInfo booking = bookings.createBooking(plan(hour, studioIn(hour), BookingPaymentMethod.Companion.of(costs.getBestMemberPlan())))
                .blockingFirst();

        // Booking one hour through the plan raises allowance_used by exactly 1, checked with a
        // delta of 0.
        assertEquals(usedBefore + 1, ((Number) pass.get("allowance_used")).doubleValue(), 0);
        // The booking has no invoice_id, since it is paid through the plan.
        assertNull(server.store().byId("bookings", booking.getBookingId()).get("invoice_id"));
        bookings.cancelBooking(booking, false).blockingFirst();
        // Cancelling returns the used allowance to its value from before the booking.
        assertEquals(usedBefore, ((Number) pass.get("allowance_used")).doubleValue(), 0);
    }

    private static int tomorrowAt(int hour) {
        // The hour is taken in ZONE, so for example tomorrowAt(14) is 14:00 there, whatever the
        // machine's zone is.
        return (int) LocalDate.now(ZONE).plusDays(1).atTime(hour, 0).atZone(ZONE).toEpochSecond();
    }

    /** A spec searching the hour from start. */
    private int searchHour(int start) {
        // planResourceBooking creates a spec that starts at `start`, and the edit sets its end one
        // hour later. The spec's int id is returned.
        return bookings.getPlanner().editor(bookings.planResourceBooking(start)).edit(spec -> {
            spec.setEndTimeInSeconds(start + 3600);
            return Unit.INSTANCE;
        });
    }

    private int plan(int hour, ResourceAvailability resource, BookingPaymentMethod paymentMethod) {
        // Edits the search spec itself rather than a copy, so the returned id is the same spec,
        // now with a resource, a one-hour duration and a payment method.
        return bookings.getPlanner().editor(hour).edit(spec -> {
            spec.setSelectedResource(resource);
            spec.setDurationInSeconds(3600);
            spec.setPaymentMethod(paymentMethod);
            return Unit.INSTANCE;
        });
    }

    private ResourceAvailability studioIn(int spec) {
        // Picks the studio from the location's availability for the spec; the result is null when
        // the studio is not listed.
        return bookings.getResourceAvailability(RIVERSIDE, spec, true).blockingFirst().stream()
                .filter(r -> r.getResourceId() == RIVER_STUDIO).findFirst().orElse(null);
    }
}
