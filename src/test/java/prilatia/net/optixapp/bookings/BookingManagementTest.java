package prilatia.net.optixapp.bookings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.adapters.MyBookingsAdapter;
import prilatia.net.optixapp.bookings.active.ExtendBookingDialogFragment;
import prilatia.net.optixapp.bookings.activity.BookingDetailActivity;
import prilatia.net.optixapp.bookings.activity.BookingEditActivity;
import prilatia.net.optixapp.bookings.activity.BookingInviteesActivity;
import prilatia.net.optixapp.bookings.activity.MyBookingsActivity;
import prilatia.net.optixapp.bookings.activity.RecurrenceSelectionActivity;
import prilatia.net.optixapp.bookings.activity.ResourceDetailsActivity;
import prilatia.net.optixapp.bookings.activity.comfirmation.ResourceBookingConfirmationActivity;
import prilatia.net.optixapp.bookings.activity.comfirmation.SearchInviteesActivity;
import prilatia.net.optixapp.dataModels.BookingInfo;
import prilatia.net.optixapp.login.Screens;

/** Ana's bookings after they are made: listed, opened, answered, changed, extended; and the extras of the confirmation. */
@RunWith(RobolectricTestRunner.class)
public class BookingManagementTest extends BookingTestBase {
    private static final int BOATHOUSE_ROOM = 1006;

    @Test
    public void myBookingsListsTheMonthsBookingsByDay() {
        MyBookingsActivity screen = Robolectric.buildActivity(MyBookingsActivity.class, MyBookingsActivity.getStartingIntent(app)).setup().get();
        LocalDate now = LocalDate.now();
        for (int i = (2033 - now.getYear()) * 12 + 5 - now.getMonthValue(); i > 0; i--) screen.findViewById(R.id.my_bookings_next).performClick();

        RecyclerView list = screen.findViewById(R.id.recyclerView);
        List<String> rows = Screens.await(() -> {
            MyBookingsAdapter adapter = (MyBookingsAdapter) list.getAdapter();
            if (adapter == null || adapter.getItemCount() == 0) return null;
            List<String> shown = new ArrayList<>();
            for (MyBookingsAdapter.Item item : adapter.getItems()) shown.add(item instanceof MyBookingsAdapter.SectionItem ? "day"
                    : ((MyBookingsAdapter.BookingItem) item).getBooking().resource().fragments().resourceFragment().name());
            return shown;
        });
        assertEquals(List.of("day", "Board Room", "day", "Boathouse Room"), rows);
    }

    @Test
    public void theDetailCancelsTheBookingOnTheServer() {
        BookingDetailActivity detail = openDetail(7001);

        detail.findViewById(R.id.booking_detail_cancel).performClick();

        Screens.await(() -> "CANCELLED".equals(server.store().byId("bookings", 7001).get("status")) && detail.isFinishing() ? true : null);
    }

    @Test
    public void anAnsweredInvitationReachesTheServer() {
        BookingDetailActivity detail = openDetail(7005);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.booking_detail_invitation_layout).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.booking_detail_owner_layout).getVisibility());
        detail.findViewById(R.id.booking_detail_invitees).performClick();
        Intent invitees = shadowOf(detail).getNextStartedActivity();
        assertEquals(BookingInviteesActivity.class.getName(), invitees.getComponent().getClassName());
        assertEquals(1, invitees.getParcelableArrayListExtra(BookingInviteesActivity.PARTICIPANTS).size());

        detail.findViewById(R.id.booking_detail_accept).performClick();

        Screens.await(() -> "ATTENDING".equals(inviteeStatus(7005, 1)) ? true : null);
    }

    @Test
    public void editingMovesTheBookingOnTheServer() {
        BookingInfo info = bookings.getBooking(7001).blockingGet();
        BookingEditActivity edit = Robolectric.buildActivity(BookingEditActivity.class,
                BookingEditActivity.getStartingIntent(app, info, false)).setup().get();

        edit.findViewById(R.id.booking_edit_time).performClick();
        ShadowActivity.IntentForResult scheduler = Screens.await(() -> shadowOf(edit).getNextStartedActivityForResult());
        int moved = bookings.getPlanner().editor(scheduler.intent.getIntExtra("booking_spec_id", -1)).edit(changes -> {
            changes.setStartTimeInSeconds(info.getCheckinTime() + 3600);
            changes.setEndTimeInSeconds(info.getCheckoutTime() + 3600);
            return Unit.INSTANCE;
        });
        shadowOf(edit).receiveResult(scheduler.intent, Activity.RESULT_OK, new Intent().putExtra("booking_spec_id", moved));
        edit.findViewById(R.id.booking_edit_save).performClick();

        Screens.await(() -> ((Number) server.store().byId("bookings", 7001).get("start_timestamp")).longValue() == info.getCheckinTime() + 3600
                && edit.isFinishing() ? true : null);
        assertEquals(info.getCheckoutTime() + 3600L, ((Number) server.store().byId("bookings", 7001).get("end_timestamp")).longValue());
    }

    @Test
    public void extendingByThirtyMinutesMovesTheEndOnTheServer() {
        long now = System.currentTimeMillis() / 1000 / 60 * 60;
        Map<String, Object> booking = new LinkedHashMap<>();
        booking.put("organization_id", 15316);
        booking.put("location_id", 101);
        booking.put("resource_id", 1002);
        booking.put("user_id", 1);
        booking.put("account_id", 9001);
        booking.put("start_timestamp", now - 1800);
        booking.put("end_timestamp", now + 1800);
        booking.put("status", "APPROVED");
        booking.put("invitees", new ArrayList<>());
        int id = ((Number) server.store().insert("bookings", booking).get("booking_id")).intValue();
        BookingDetailActivity detail = openDetail(id);

        detail.findViewById(R.id.booking_detail_extend).performClick();
        ListView options = Screens.await(() -> {
            ExtendBookingDialogFragment dialog = (ExtendBookingDialogFragment) detail.getSupportFragmentManager().findFragmentByTag("extend_booking");
            ListView list = dialog == null || dialog.getView() == null ? null : dialog.getView().findViewById(R.id.extend_booking_options);
            return list != null && list.getAdapter() != null ? list : null;
        });
        assertEquals(3, options.getAdapter().getCount());
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);

        Screens.await(() -> ((Number) server.store().byId("bookings", id).get("end_timestamp")).longValue() == now + 3600 ? true : null);
    }

    @Test
    public void aDailyRepetitionMakesRepeatedBookings() {
        ResourceBookingConfirmationActivity confirmation = confirmTomorrowAtTen(BOATHOUSE_ROOM);

        confirmation.findViewById(R.id.booking_confirmation_recurring_row).performClick();
        ShadowActivity.IntentForResult next = shadowOf(confirmation).getNextStartedActivityForResult();
        RecurrenceSelectionActivity repetition = Robolectric.buildActivity(RecurrenceSelectionActivity.class, next.intent).setup().get();
        repetition.findViewById(R.id.recurrence_selection_every_day).performClick();
        Intent result = Screens.await(() -> {
            Intent data = shadowOf(repetition).getResultIntent();
            return data != null && data.getBooleanExtra("validated", false) ? data : null;
        });
        shadowOf(confirmation).receiveResult(next.intent, Activity.RESULT_OK, result);
        confirmation.findViewById(R.id.doneButtonPrimary).performClick();

        Screens.await(() -> server.store().where("bookings", b -> String.valueOf(BOATHOUSE_ROOM).equals(String.valueOf(b.get("resource_id")))
                && ((Number) b.get("start_timestamp")).longValue() >= tomorrow).size() > 1 ? true : null);
    }

    @Test
    public void inviteesAddedInTheSearchAreOnTheBooking() {
        ResourceBookingConfirmationActivity confirmation = confirmTomorrowAtTen(BOATHOUSE_ROOM);

        confirmation.findViewById(R.id.booking_confirmation_invitees_row).performClick();
        ShadowActivity.IntentForResult next = shadowOf(confirmation).getNextStartedActivityForResult();
        SearchInviteesActivity search = Robolectric.buildActivity(SearchInviteesActivity.class, next.intent).setup().get();
        EditText input = search.findViewById(R.id.input_invitee_name);
        input.setText("Ben");
        ListView suggestions = search.findViewById(R.id.activity_add_invitees_suggestions_list);
        Screens.await(() -> suggestions.getAdapter().getCount() > 0 ? true : null);
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(confirmation).receiveResult(next.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        confirmation.findViewById(R.id.doneButtonPrimary).performClick();

        Screens.await(() -> server.store().where("bookings", b -> String.valueOf(BOATHOUSE_ROOM).equals(String.valueOf(b.get("resource_id")))
                && ((Number) b.get("start_timestamp")).longValue() == tomorrow + 10 * 3600).stream()
                .anyMatch(b -> b.get("invitees").toString().contains("user_id=2")) ? true : null);
    }

    @Test
    public void theResourceCardOpensItsDetailsWithCapacityAndAmenities() {
        ResourceBookingConfirmationActivity confirmation = confirmTomorrowAtTen(BOATHOUSE_ROOM);

        ((ViewPager) confirmation.findViewById(R.id.workspaceViewPager)).getChildAt(0).performClick();
        ResourceDetailsActivity details = Robolectric.buildActivity(ResourceDetailsActivity.class,
                shadowOf(confirmation).getNextStartedActivity()).setup().get();

        ViewGroup amenities = details.findViewById(R.id.resource_details_amenities).findViewById(R.id.viewGroup);
        Screens.await(() -> amenities.getChildCount() == 2 ? true : null);
        TextView capacity = details.findViewById(R.id.resource_details_capacity).findViewById(R.id.subtitleTextView);
        assertEquals("6 people", capacity.getText().toString());
    }

    private BookingDetailActivity openDetail(int bookingId) {
        BookingInfo info = bookings.getBooking(bookingId).blockingGet();
        return Robolectric.buildActivity(BookingDetailActivity.class, BookingDetailActivity.getStartingIntent(app, info, false)).setup().get();
    }

    private String inviteeStatus(int bookingId, int userId) {
        for (Object invitee : (List<?>) server.store().byId("bookings", bookingId).get("invitees")) {
            Map<?, ?> row = (Map<?, ?>) invitee;
            if (String.valueOf(userId).equals(String.valueOf(row.get("user_id")))) return String.valueOf(row.get("status"));
        }
        return null;
    }
}
