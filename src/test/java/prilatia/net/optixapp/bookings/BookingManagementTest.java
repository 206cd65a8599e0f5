/*
 * Follows bookings after they are made: the month list, cancelling and answering from the detail,
 * extending, editing and rescheduling. It also covers the extras on the confirmation screen:
 * repetition rules, invitee search across members, e-mail guests and device contacts, and the
 * resource details card. Each test builds activities with Robolectric against the shared test
 * server and moves results between screens by hand with receiveResult, because separately built
 * activities do not pass results to one another by themselves. Outcomes are checked by polling
 * server.store() or the views with Screens.await. DeviceContacts serves a small contacts provider
 * for the contact search test.
 */
package prilatia.net.optixapp.bookings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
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

import prilatia.net.optixapp.R;
import prilatia.net.optixapp.adapters.MyBookingsAdapter;
import prilatia.net.optixapp.bookings.active.ExtendBookingDialogFragment;
import prilatia.net.optixapp.bookings.activity.BookingDetailActivity;
import prilatia.net.optixapp.bookings.activity.BookingEditActivity;
import prilatia.net.optixapp.bookings.activity.BookingInviteesActivity;
import prilatia.net.optixapp.bookings.activity.BookingSchedulerActivity;
import prilatia.net.optixapp.bookings.activity.MyBookingsActivity;
import prilatia.net.optixapp.bookings.activity.RecurrenceCustomActivity;
import prilatia.net.optixapp.bookings.activity.RecurrenceSelectionActivity;
import prilatia.net.optixapp.bookings.activity.ResourceDetailsActivity;
import prilatia.net.optixapp.bookings.activity.comfirmation.ResourceBookingConfirmationActivity;
import prilatia.net.optixapp.bookings.activity.comfirmation.SearchInviteesActivity;
import prilatia.net.optixapp.bookings.model.BookingRecurrence;
import prilatia.net.optixapp.bookings.model.RecurrenceFrequency;
import prilatia.net.optixapp.dataModels.BookingInfo;
import prilatia.net.optixapp.dataModels.Participant;
import prilatia.net.optixapp.login.Screens;

/** Ana's bookings after they are made: listed, opened, answered, changed, extended; and the extras of the confirmation. */
@RunWith(RobolectricTestRunner.class)
public class BookingManagementTest extends BookingTestBase {
    /**
     * The room that tests expect to seat six and to list two amenities.
     */
    private static final int BOATHOUSE_ROOM = 1006;

    @Test
    public void myBookingsListsTheMonthsBookingsByDay() {
        MyBookingsActivity screen = Robolectric.buildActivity(MyBookingsActivity.class, MyBookingsActivity.getStartingIntent(app)).setup().get();
        LocalDate now = LocalDate.now();
        // Clicks forward as many months as lie between now and the fifth month of the year in the
        // code: year difference times 12 plus month difference, so from month 3 two years before
        // it makes 2 * 12 + 5 - 3 = 26 clicks; a start already past that month makes no clicks.
        for (int i = (2033 - now.getYear()) * 12 + 5 - now.getMonthValue(); i > 0; i--) screen.findViewById(R.id.my_bookings_next).performClick();

        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Returns null while the adapter is missing or empty; each section row is recorded as
        // "day" and each booking row by its resource name.
        List<String> rows = Screens.await(() -> {
            MyBookingsAdapter adapter = (MyBookingsAdapter) list.getAdapter();
            if (adapter == null || adapter.getItemCount() == 0) return null;
            List<String> shown = new ArrayList<>();
            for (MyBookingsAdapter.Item item : adapter.getItems()) shown.add(item instanceof MyBookingsAdapter.SectionItem ? "day"
                    : ((MyBookingsAdapter.BookingItem) item).getBooking().resource().fragments().resourceFragment().name());
            return shown;
        });
        // Two days, each with one booking.
        assertEquals(List.of("day", "Board Room", "day", "Boathouse Room"), rows);
    }

    @Test
    public void theDetailCancelsTheBookingOnTheServer() {
        BookingDetailActivity detail = openDetail(7001);

        detail.findViewById(R.id.booking_detail_cancel).performClick();

        // Passes only once the server row reads CANCELLED and the detail is closing; the ternary
        // yields null until then.
        Screens.await(() -> "CANCELLED".equals(server.store().byId("bookings", 7001).get("status")) && detail.isFinishing() ? true : null);
    }

    @Test
    public void anAnsweredInvitationReachesTheServer() {
        BookingDetailActivity detail = openDetail(7005);
        // For booking 7005 the screen shows the invitation controls and hides the owner's.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.booking_detail_invitation_layout).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.booking_detail_owner_layout).getVisibility());
        detail.findViewById(R.id.booking_detail_invitees).performClick();
        Intent invitees = shadowOf(detail).getNextStartedActivity();
        assertEquals(BookingInviteesActivity.class.getName(), invitees.getComponent().getClassName());
        // The invitees screen receives the participants list in its intent, here a single entry.
        assertEquals(1, invitees.getParcelableArrayListExtra(BookingInviteesActivity.PARTICIPANTS).size());

        detail.findViewById(R.id.booking_detail_accept).performClick();

        // Accepting must set user 1's entry in the stored invitee list to ATTENDING.
        Screens.await(() -> "ATTENDING".equals(inviteeStatus(7005, 1)) ? true : null);
    }

    @Test
    public void extendingByThirtyMinutesMovesTheEndOnTheServer() {
        // Milliseconds to seconds, then truncated to a whole minute: 125 seconds becomes 120.
        long now = System.currentTimeMillis() / 1000 / 60 * 60;
        Map<String, Object> booking = new LinkedHashMap<>();
        booking.put("organization_id", 15316);
        booking.put("location_id", 101);
        booking.put("resource_id", 1002);
        booking.put("user_id", 1);
        booking.put("account_id", 9001);
        // The booking runs from half an hour ago to half an hour ahead, so it is in progress and
        // can be extended.
        booking.put("start_timestamp", now - 1800);
        booking.put("end_timestamp", now + 1800);
        booking.put("status", "APPROVED");
        booking.put("invitees", new ArrayList<>());
        // insert hands back the stored row with booking_id filled in.
        int id = ((Number) server.store().insert("bookings", booking).get("booking_id")).intValue();
        BookingDetailActivity detail = openDetail(id);

        detail.findViewById(R.id.booking_detail_extend).performClick();
        // The dialog fragment, its view, the list and its adapter each appear only in time, so
        // every step may give null and the poll keeps going.
        ListView options = Screens.await(() -> {
            ExtendBookingDialogFragment dialog = (ExtendBookingDialogFragment) detail.getSupportFragmentManager().findFragmentByTag("extend_booking");
            ListView list = dialog == null || dialog.getView() == null ? null : dialog.getView().findViewById(R.id.extend_booking_options);
            return list != null && list.getAdapter() != null ? list : null;
        });
        assertEquals(3, options.getAdapter().getCount());
        // The second of the three options must add 30 minutes: the end moves from now + 1800 to
        // now + 3600.
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);

        Screens.await(() -> ((Number) server.store().byId("bookings", id).get("end_timestamp")).longValue() == now + 3600 ? true : null);
        // The half hour added is paid as validation priced it: a use of Ana's day pass.
        assertEquals(4, ((Number) server.store().byId("product_sales", 6001).get("allowance_used")).intValue());
    }

    @Test
    public void aDailyRepetitionMakesRepeatedBookings() {
        ResourceBookingConfirmationActivity confirmation = confirmTomorrowAtTen(BOATHOUSE_ROOM);

        confirmation.findViewById(R.id.booking_confirmation_recurring_row).performClick();
        ShadowActivity.IntentForResult next = shadowOf(confirmation).getNextStartedActivityForResult();
        RecurrenceSelectionActivity repetition = Robolectric.buildActivity(RecurrenceSelectionActivity.class, next.intent).setup().get();
        repetition.findViewById(R.id.recurrence_selection_every_day).performClick();
        // The selection's result counts only once it carries validated set to true.
        Intent result = Screens.await(() -> {
            Intent data = shadowOf(repetition).getResultIntent();
            return data != null && data.getBooleanExtra("validated", false) ? data : null;
        });
        // The result is fed back by hand, matched to the intent that started the selection.
        shadowOf(confirmation).receiveResult(next.intent, Activity.RESULT_OK, result);
        confirmation.findViewById(R.id.doneButtonPrimary).performClick();

        // More than one Boathouse booking from tomorrow on means the repetition produced extra
        // bookings.
        Screens.await(() -> server.store().where("bookings", b -> String.valueOf(BOATHOUSE_ROOM).equals(String.valueOf(b.get("resource_id")))
                && ((Number) b.get("start_timestamp")).longValue() >= tomorrow).size() > 1 ? true : null);
    }

    @Test
    public void theCustomRuleOpenedWithAMonthDayKeepsIt() {
        ResourceBookingConfirmationActivity confirmation = confirmTomorrowAtTen(BOATHOUSE_ROOM);
        confirmation.findViewById(R.id.booking_confirmation_recurring_row).performClick();
        Intent selection = shadowOf(confirmation).getNextStartedActivityForResult().intent;
        // The rule made before: monthly, on tomorrow's day of the month.
        List<Integer> day = List.of(LocalDate.now(ZONE).plusDays(1).getDayOfMonth());
        BookingRecurrence monthly = new BookingRecurrence("", RecurrenceFrequency.MONTHLY, 1, null, null, day, null, "");
        // The rule goes into a copy of the intent the confirmation started, so the selection opens
        // with it.
        RecurrenceSelectionActivity repetition = Robolectric.buildActivity(RecurrenceSelectionActivity.class,
                new Intent(selection).putExtra("recurrence", monthly)).setup().get();

        repetition.findViewById(R.id.recurrence_selection_custom).performClick();
        RecurrenceCustomActivity custom = Robolectric.buildActivity(RecurrenceCustomActivity.class,
                shadowOf(repetition).getNextStartedActivityForResult().intent).setup().get();

        TextView conflicts = custom.findViewById(R.id.recurrence_selection_conflict).findViewById(R.id.titleTextView);
        // The conflict line must be filled and past Loading... before the screen is read.
        Screens.await(() -> conflicts.getText().length() > 0 && !"Loading...".contentEquals(conflicts.getText()) ? true : null);
        // The month-day option must show its extra icon.
        assertEquals(View.VISIBLE, custom.findViewById(R.id.recurrence_day_based_month_selection).findViewById(R.id.extra_icon).getVisibility());
        Intent result = shadowOf(custom).getResultIntent();
        // If the screen has set a result, it must keep the same month days.
        assertTrue(result == null || day.equals(((BookingRecurrence) result.getParcelableExtra("recurrence")).getByMonthDay()));
    }

    @Test
    public void inviteesAddedInTheSearchAreOnTheBooking() {
        ResourceBookingConfirmationActivity confirmation = confirmTomorrowAtTen(BOATHOUSE_ROOM);

        confirmation.findViewById(R.id.booking_confirmation_invitees_row).performClick();
        ShadowActivity.IntentForResult next = shadowOf(confirmation).getNextStartedActivityForResult();
        SearchInviteesActivity search = Robolectric.buildActivity(SearchInviteesActivity.class, next.intent).setup().get();
        EditText input = search.findViewById(R.id.input_invitee_name);
        ListView suggestions = search.findViewById(R.id.activity_add_invitees_suggestions_list);
        // A member and a guest, by the e-mail typed.
        for (String name : new String[]{"Ben", "ops@riverside.example"}) {
            input.setText(name);
            // Suggestions load after typing, so each round waits for at least one before picking
            // the first.
            Screens.await(() -> suggestions.getAdapter().getCount() > 0 ? true : null);
            suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        }
        // The done action ends the search, and its result intent is then handed back to the
        // confirmation.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(confirmation).receiveResult(next.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        confirmation.findViewById(R.id.doneButtonPrimary).performClick();

        // Invitee lists are matched on their toString form, where each map shows as key=value, so
        // user_id=2 and the typed e-mail must both appear.
        Map<String, Object> booking = Screens.await(() -> server.store().where("bookings", b -> String.valueOf(BOATHOUSE_ROOM).equals(String.valueOf(b.get("resource_id")))
                && ((Number) b.get("start_timestamp")).longValue() == tomorrow + 10 * 3600).stream()
                .filter(b -> b.get("invitees").toString().contains("user_id=2") && b.get("invitees").toString().contains("email=ops@riverside.example"))
                .findFirst().orElse(null));
        BookingDetailActivity detail = openDetail(((Number) booking.get("booking_id")).intValue());
        detail.findViewById(R.id.booking_detail_invitees).performClick();
        List<Participant> invitees = shadowOf(detail).getNextStartedActivity().getParcelableArrayListExtra(BookingInviteesActivity.PARTICIPANTS);
        // Opening the saved booking again shows the guest came back from the server by e-mail.
        assertTrue(invitees.stream().anyMatch(invitee -> "ops@riverside.example".equals(invitee.email)));
    }

    @Test
    public void theResourceCardOpensItsDetailsWithCapacityAndAmenities() {
        ResourceBookingConfirmationActivity confirmation = confirmTomorrowAtTen(BOATHOUSE_ROOM);

        ((ViewPager) confirmation.findViewById(R.id.workspaceViewPager)).getChildAt(0).performClick();
        ResourceDetailsActivity details = Robolectric.buildActivity(ResourceDetailsActivity.class,
                shadowOf(confirmation).getNextStartedActivity()).setup().get();

        ViewGroup amenities = details.findViewById(R.id.resource_details_amenities).findViewById(R.id.viewGroup);
        // Waits for exactly two amenity views before comparing them.
        Screens.await(() -> amenities.getChildCount() == 2 ? true : null);
        // Video and whiteboard: each icon its own colour.
        assertNotEquals(((GradientDrawable) amenities.getChildAt(0).getBackground()).getColor().getDefaultColor(),
                ((GradientDrawable) amenities.getChildAt(1).getBackground()).getColor().getDefaultColor());
        TextView capacity = details.findViewById(R.id.resource_details_capacity).findViewById(R.id.subtitleTextView);
        assertEquals("6 people", capacity.getText().toString());
    }

    @Test
    public void reschedulingFromTheEditSavesTheNewTimeAndTheDetailShowsIt() {
        // One hour tomorrow, 13 * 3600 = 46800 to 50400 seconds; the test then sets the owner, the
        // account and one pending invitee on the row that book returned.
        Map<String, Object> booking = book(BOATHOUSE_ROOM, tomorrow + 13 * 3600, tomorrow + 14 * 3600);
        booking.put("user_id", 1);
        booking.put("account_id", 9001);
        booking.put("invitees", new ArrayList<>(List.of(new LinkedHashMap<>(Map.of("user_id", 2, "status", "PENDING")))));
        int id = ((Number) booking.get("booking_id")).intValue();
        BookingDetailActivity detail = openDetail(id);
        detail.findViewById(R.id.booking_detail_edit).performClick();
        ShadowActivity.IntentForResult editing = shadowOf(detail).getNextStartedActivityForResult();
        BookingEditActivity edit = Robolectric.buildActivity(BookingEditActivity.class, editing.intent).setup().get();
        ListView invitees = edit.findViewById(R.id.booking_edit_invitees_list);
        // Removes the only invitee, so the save should leave an empty list.
        invitees.getAdapter().getView(0, null, invitees).findViewById(R.id.removeButton).performClick();
        ((TextView) edit.findViewById(R.id.booking_edit_notes)).setText("Bring the plans.");

        edit.findViewById(R.id.booking_edit_time).performClick();
        // The scheduler start is recorded in time, so it is polled for.
        ShadowActivity.IntentForResult scheduling = Screens.await(() -> shadowOf(edit).getNextStartedActivityForResult());
        BookingSchedulerActivity scheduler = Robolectric.buildActivity(BookingSchedulerActivity.class, scheduling.intent).setup().get();
        // It opens on the booking's own times, and the whole day can be picked from: earlier the same day here.
        assertEquals("1:00 PM – 2:00 PM", ((TextView) scheduler.findViewById(R.id.selectedTimeTextView)).getText().toString());
        // 12:30 to 1:30 PM is 12 * 3600 + 1800 = 45000 to 48600 seconds after tomorrow.
        pickTime(scheduler, "9:00 AM – 5:00 PM Free", "12:30 PM", "1:30 PM");
        scheduler.findViewById(R.id.bookButton).performClick();
        // The result intent is read only after the scheduler is finishing, once its result has
        // been set.
        Screens.await(scheduler::isFinishing);
        shadowOf(edit).receiveResult(scheduling.intent, Activity.RESULT_OK, shadowOf(scheduler).getResultIntent());
        edit.findViewById(R.id.booking_edit_save).performClick();

        // Passes once the new start is stored and the edit screen is closing.
        Screens.await(() -> ((Number) server.store().byId("bookings", id).get("start_timestamp")).longValue() == tomorrow + 12 * 3600 + 1800 && edit.isFinishing());
        assertEquals(tomorrow + 13 * 3600 + 1800, ((Number) server.store().byId("bookings", id).get("end_timestamp")).longValue());
        assertEquals(List.of(), server.store().byId("bookings", id).get("invitees"));
        // Handing the edit's result to the detail must refresh its shown time.
        shadowOf(detail).receiveResult(editing.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        Screens.await(() -> ((TextView) detail.findViewById(R.id.booking_detail_time)).getText().toString().contains("12:30 PM"));
        detail.findViewById(R.id.booking_detail_edit).performClick();
        // The notes saved must be shown again when the edit is reopened from the detail.
        BookingEditActivity again = Robolectric.buildActivity(BookingEditActivity.class, shadowOf(detail).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("Bring the plans.", ((TextView) again.findViewById(R.id.booking_edit_notes)).getText().toString());
    }

    @Test
    public void theInviteeSearchFindsADeviceContactByName() {
        // Registers DeviceContacts under the contacts authority, so contacts queries in this test
        // reach it.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ResourceBookingConfirmationActivity confirmation = confirmTomorrowAtTen(BOATHOUSE_ROOM);
        confirmation.findViewById(R.id.booking_confirmation_invitees_row).performClick();
        SearchInviteesActivity search = Robolectric.buildActivity(SearchInviteesActivity.class,
                shadowOf(confirmation).getNextStartedActivityForResult().intent).setup().get();
        SwipeRefreshLayout searching = search.findViewById(R.id.refreshLayout);

        // The first dialog the search shows must be accepted before it searches.
        Screens.nextDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The refresh spinner must stop before typing, so the name search is not lost in a load
        // still running.
        Screens.await(() -> !searching.isRefreshing());
        ((EditText) search.findViewById(R.id.input_invitee_name)).setText("Cara");

        ListView suggestions = search.findViewById(R.id.activity_add_invitees_suggestions_list);
        Screens.await(() -> suggestions.getAdapter().getCount() > 0);
        assertEquals("Cara Contact", ((TextView) suggestions.getAdapter().getView(0, null, suggestions).findViewById(R.id.titleTextView)).getText().toString());
    }

    /** The device's contacts: Cara, whose first data row is her mobile number. */
    public static class DeviceContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Filter queries return contact id 7 when the lowercased last path segment is part of
            // "cara contact": Cara matches, Ben gives an empty cursor, and an empty segment also
            // matches.
            if (uri.getPath().startsWith("/contacts/filter/")) {
                MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.PHOTO_URI});
                if ("cara contact".contains(uri.getLastPathSegment().toLowerCase())) contacts.addRow(new Object[]{7, null});
                return contacts;
            }
            // Every e-mail query returns the same single address, whatever contact it names.
            if (uri.getPath().startsWith("/data/emails")) {
                MatrixCursor emails = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.DATA});
                emails.addRow(new Object[]{"cara@example.com"});
                return emails;
            }
            // Any other query gets data rows; when the selection names MIMETYPE only the row whose
            // type equals args[1] is kept, otherwise both rows. selection must not be null here,
            // and args needs at least two entries when it names MIMETYPE.
            MatrixCursor rows = new MatrixCursor(new String[]{ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3});
            for (String[] row : new String[][]{{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "2", null},
                    {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Cara", "Contact"}}) {
                if (!selection.contains(ContactsContract.Data.MIMETYPE) || row[0].equals(args[1])) rows.addRow(row);
            }
            return rows;
        }

        @Override
        public boolean onCreate() {
            // True marks the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // None of the write or type calls is used: they change nothing and report no type, no
            // uri or zero rows.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private BookingDetailActivity openDetail(int bookingId) {
        // The booking is loaded through the booking service, blocking the test thread, and the
        // detail is then started with the loaded info.
        BookingInfo info = bookings.getBooking(bookingId).blockingGet();
        return Robolectric.buildActivity(BookingDetailActivity.class, BookingDetailActivity.getStartingIntent(app, info, false)).setup().get();
    }

    private String inviteeStatus(int bookingId, int userId) {
        // Scans the stored booking's invitees; user ids are compared as strings, so the number
        // type held does not matter.
        for (Object invitee : (List<?>) server.store().byId("bookings", bookingId).get("invitees")) {
            Map<?, ?> row = (Map<?, ?>) invitee;
            // String.valueOf turns a missing status into "null".
            if (String.valueOf(userId).equals(String.valueOf(row.get("user_id")))) return String.valueOf(row.get("status"));
        }
        // Null means the user is not among the invitees.
        return null;
    }
}
