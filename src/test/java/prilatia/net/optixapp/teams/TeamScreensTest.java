/*
 * Tests the team screens under Robolectric against a server started per test and stopped after it.
 * Clicks drive the screens; each screen a click starts is taken from the recorded next intent and
 * built by hand, and results are fed back through activity shadows. Checks read the server store's
 * teams, members, people and accounts rows. Helpers read row texts from layouts, find a row by its
 * text, pick items in the latest dialog, and lay lists out. manageMembers keeps the members
 * screen's intent in a static field so that the detail screen can receive that screen's result
 * later.
 */
package prilatia.net.optixapp.teams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prilatia.net.optixapp.StandIn.await;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.chip.ChipGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.StandIn;
import prilatia.net.optixapp.bookings.activity.comfirmation.SearchInviteesActivity;
import prilatia.net.optixapp.bookings.activity.comfirmation.contacts.ContactItem;
import prilatia.net.optixapp.bookings.activity.comfirmation.contacts.ContactItemType;
import prilatia.net.optixapp.dataModels.User;
import prilatia.net.optixapp.login.Screens;
import prilatia.net.optixapp.teams.model.Organization;
import prilatia.net.optixapp.teams.ui.FlexSearchActivity;
import prilatia.net.optixapp.teams.ui.TeamAddUserActivity;
import prilatia.net.optixapp.teams.ui.TeamCreateDetailActivity;
import prilatia.net.optixapp.teams.ui.TeamDirectoryActivity;
import prilatia.net.optixapp.teams.ui.TeamOverviewActivity;
import prilatia.net.optixapp.teams.ui.TeamOverviewDetailActivity;
import prilatia.net.optixapp.teams.ui.TeamProfileActivity;
import prilatia.net.optixapp.teams.ui.TeamProfileFormActivity;
import stub.server.StandInServer;
import stub.server.Store;

/** The team screens as Ana, admin of Blue Desk Studio (Ben is its member), uses them against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TeamScreensTest {
    /**
     * Static and written only by manageMembers, so it holds just the latest members intent; one
     * test passes it back to the detail screen.
     */
    private static Intent lastMembersIntent;
    private StandInServer server;
    private PrilatiaApplication app;

    @Before
    public void signIn() {
        // A fresh server for each test, which stopServer stops afterwards.
        server = StandIn.start();
        app = (PrilatiaApplication) RuntimeEnvironment.getApplication();
        Screens.signIn("ana.member@example.com", "loft-ana-2026");
        // Venue info is loaded before any team screen opens.
        await(PrilatiaApplication.appComponent(app).venueRepository().getFullVenueInfo(true));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void teamCreatedThenUndoneThenCreatedShowsInMyTeams() {
        Activity overview = Robolectric.buildActivity(TeamOverviewActivity.class, TeamOverviewActivity.getStartingIntent(app)).setup().get();
        // The overview has loaded once the existing team is listed.
        await(() -> rowTexts(overview.findViewById(R.id.teamListLayout)).contains("Blue Desk Studio"));
        overview.findViewById(R.id.team_create_button).performClick();
        // Screens.nextScreen supplies the intent that the create button started.
        Activity create = Robolectric.buildActivity(TeamCreateDetailActivity.class, Screens.nextScreen()).setup().get();

        ((EditText) create.findViewById(R.id.teamNameEditText)).setText("Green Room");
        create.findViewById(R.id.teamCreateButton).performClick();
        // The stored team must exist before its undo is tried.
        await(() -> server.store().find("teams", "name", "Green Room"));
        // The snackbar's action undoes the creation, after which the stored team must be gone.
        await(() -> (View) create.findViewById(com.google.android.material.R.id.snackbar_action)).performClick();
        await(() -> server.store().find("teams", "name", "Green Room") == null);

        // Creating again after the undo must store the team once more.
        create.findViewById(R.id.teamCreateButton).performClick();
        await(() -> server.store().find("teams", "name", "Green Room"));
        // A new overview, built without an intent, must list the team from the second create.
        Activity again = Robolectric.buildActivity(TeamOverviewActivity.class).setup().get();
        await(() -> rowTexts(again.findViewById(R.id.teamListLayout)).contains("Green Room"));
    }

    @Test
    public void directoryFiltersTeamsAndOpensTheirPublicProfile() {
        TeamDirectoryActivity directory = Robolectric.buildActivity(TeamDirectoryActivity.class).setup().get();
        RecyclerView list = directory.findViewById(R.id.recyclerView);
        // Exactly one team is listed before any filter.
        await(() -> laidOut(list).getChildCount() == 1);
        directory.filterResultsWithString("zzz");
        // Filtering is called directly, and a term with no match empties the list.
        assertEquals(0, laidOut(list).getChildCount());
        // Surrounding spaces and a change of case still match the existing team, and its single
        // row is tapped.
        directory.filterResultsWithString(" BLUE ");
        laidOut(list).getChildAt(0).performClick();

        Activity profile = Robolectric.buildActivity(TeamProfileActivity.class, Screens.nextScreen()).setup().get();
        await(() -> "Blue Desk Studio".contentEquals(((TextView) profile.findViewById(R.id.nameTextView)).getText()));
        assertEquals("https://bluedesk.example", ((TextView) profile.findViewById(R.id.websiteTextView)).getText().toString());
        // Both members' rows show, in this order.
        assertEquals(List.of("Ana Member", "Ben Teammate"), rowTexts(profile.findViewById(R.id.membersLayout)));
    }

    @Test
    public void adminEditsListsAndDeletesATeam() {
        // A team is made for this test alone, so deleting it leaves the existing team untouched.
        Organization team = await(PrilatiaApplication.appComponent(app).teamRepository().addTeam("Temp Team", new User(1)));
        Activity detail = Robolectric.buildActivity(TeamOverviewDetailActivity.class,
                TeamOverviewDetailActivity.getStartingIntent(app, team)).setup().get();
        // The creator shows among the members, marked as admin.
        await(() -> rowTexts(detail.findViewById(R.id.membersLayout)).contains("Ana Member (admin)"));
        // The stored map is polled below for the changes each screen action makes.
        Map<String, Object> stored = server.store().byId("teams", team.organizationId);

        // Turning the directory switch on must set list_on_directory to true on the server.
        detail.findViewById(R.id.directorySwitch).performClick();
        await(() -> Boolean.TRUE.equals(stored.get("list_on_directory")));
        detail.findViewById(R.id.websiteTextView).performClick();
        // Tapping the website opens a dialog whose custom view holds the text field as its first
        // child.
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) edit.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("https://temp.example");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "https://temp.example".equals(stored.get("website")));

        // Deleting asks for confirmation; the positive button confirms it and closes the detail.
        detail.findViewById(R.id.deleteTeamButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(detail::isFinishing);
        assertNull(server.store().byId("teams", team.organizationId));
        // Its account goes with it, and the next team gets a number of its own.
        assertTrue(server.store().where("accounts", a -> Store.same(a.get("team_id"), team.organizationId)).isEmpty());
        Organization next = await(PrilatiaApplication.appComponent(app).teamRepository().addTeam("Next Team", new User(1)));
        assertTrue(next.organizationId > team.organizationId);
    }

    @Test
    public void adminRemovesBenThenAddsHimBackAsAdmin() {
        Activity detail = Robolectric.buildActivity(TeamOverviewDetailActivity.class,
                TeamOverviewDetailActivity.getStartingIntent(app, blueDesk())).setup().get();
        // Waits until the second member shows among the team's members.
        await(() -> rowTexts(detail.findViewById(R.id.membersLayout)).contains("Ben Teammate"));

        Activity members = manageMembers(detail);
        // Tapping the member's row opens an options dialog; item 1 removes the member, and saving
        // closes the screen.
        rowOf(members.findViewById(R.id.participantsLayout), "Ben Teammate").performClick();
        clickItem(1);
        members.findViewById(R.id.saveButton).performClick();
        await(members::isFinishing);
        // The removed member's team ids must no longer hold the team.
        assertFalse(teamIdsOfBen().contains(801L));

        // The members screen's result is handed to the detail by hand through the intent that
        // manageMembers kept, which makes the detail refresh its list.
        shadowOf(detail).receiveResult(lastMembersIntent, Activity.RESULT_OK, null);
        await(() -> !rowTexts(detail.findViewById(R.id.membersLayout)).contains("Ben Teammate"));
        members = manageMembers(detail);
        // Add people starts the invitee search, which is checked by class name.
        members.findViewById(R.id.addPeopleButton).performClick();
        Intent search = shadowOf(members).getNextStartedActivity();
        assertEquals("prilatia.net.optixapp.bookings.activity.comfirmation.SearchInviteesActivity", search.getComponent().getClassName());
        // The search result is faked with one contact, user id 2, which saving then adds to the
        // team.
        shadowOf(members).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("SELECTED_CONTACTS",
                new ContactItem[]{new ContactItem(2, null, "Ben", "Teammate", "ben.teammate@example.com", null, ContactItemType.PRILATIA_CONTACTS)}));
        members.findViewById(R.id.saveButton).performClick();
        await(members::isFinishing);
        assertTrue(teamIdsOfBen().contains(801L));

        members = manageMembers(detail);
        // The lambda needs an effectively final variable, so members is copied.
        Activity screen = members;
        await(() -> rowOf(screen.findViewById(R.id.participantsLayout), "Ben Teammate")).performClick();
        // Item 0 of the options makes the member an admin, which is checked on the people row for
        // that member and team.
        clickItem(0);
        members.findViewById(R.id.saveButton).performClick();
        await(members::isFinishing);
        assertEquals(true, server.store().where("people", p -> Objects.equals(((Number) p.get("member_id")).longValue(), 502L)
                && Objects.equals(((Number) p.get("team_id")).longValue(), 801L)).get(0).get("is_admin"));
    }

    @Test
    public void afterNotNowTheMemberSearchSuggestsBenAndTakesThePick() {
        Activity detail = Robolectric.buildActivity(TeamOverviewDetailActivity.class,
                TeamOverviewDetailActivity.getStartingIntent(app, blueDesk())).setup().get();
        Activity members = manageMembers(detail);
        members.findViewById(R.id.addPeopleButton).performClick();
        // The invitee search is built from the intent that the add button started.
        Activity search = Robolectric.buildActivity(SearchInviteesActivity.class, shadowOf(members).getNextStartedActivity()).setup().get();
        SwipeRefreshLayout searching = search.findViewById(R.id.refreshLayout);

        // The search opens with a dialog; its negative button declines, after which the search
        // finishes refreshing.
        Screens.nextDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(() -> !searching.isRefreshing());
        EditText input = search.findViewById(R.id.input_invitee_name);
        input.setText("Ben");
        ListView suggestions = search.findViewById(R.id.activity_add_invitees_suggestions_list);
        // Typing a name fills the suggestions, and the first one is picked.
        await(() -> suggestions.getAdapter().getCount() > 0);
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        await(() -> !searching.isRefreshing());
        // Pressing done on the keyboard ends the search with the picked contacts as its result.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);

        ContactItem[] picked = (ContactItem[]) shadowOf(search).getResultIntent().getParcelableArrayExtra("SELECTED_CONTACTS");
        assertEquals(2, picked[0].getUserId());
    }

    @Test
    public void profileFormSavesFieldsSpecialtiesAndLogo() throws IOException {
        Activity form = Robolectric.buildActivity(TeamProfileFormActivity.class,
                TeamProfileFormActivity.getStartingIntent(app, blueDesk())).setup().get();
        ((EditText) form.findViewById(R.id.industryEditText)).setText("  Branding ");
        // The specialties button starts a search, whose result is faked with two chips.
        form.findViewById(R.id.editSpecialtiesButton).performClick();
        Intent search = shadowOf(form).getNextStartedActivity();
        ArrayList<String> chips = new ArrayList<>(List.of("Branding", "Motion"));
        shadowOf(form).receiveResult(search, Activity.RESULT_OK, new Intent().putStringArrayListExtra("current_chips", chips));
        // Saving must store the industry with its spaces trimmed and the chips as the list of
        // specialties.
        form.findViewById(R.id.saveButton).performClick();
        Map<String, Object> stored = server.store().byId("teams", 801);
        await(() -> "Branding".equals(stored.get("industry")) && chips.equals(stored.get("specialties")));

        // A real 8 by 8 JPEG is written to a temporary file so that the form can read and encode
        // it.
        File picked = File.createTempFile("logo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        form.findViewById(R.id.changeLogoButton).performClick();
        // The picker's result carries the file's URI.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The logo must be stored as a base64 JPEG data URI, and the temporary file must be
        // deleted afterwards.
        await(() -> String.valueOf(stored.get("logo")).startsWith("data:image/jpeg;base64,"));
        await(() -> !picked.exists());
    }

    @Test
    public void anUnreadableLogoShowsAnErrorAndFreesTheScreen() {
        Activity form = Robolectric.buildActivity(TeamProfileFormActivity.class,
                TeamProfileFormActivity.getStartingIntent(app, blueDesk())).setup().get();
        // A file that doesn't exist makes reading the logo fail.
        File missing = new File("/nonexistent/logo.jpg");
        form.findViewById(R.id.changeLogoButton).performClick();
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(missing)));

        await(ShadowDialog::getLatestDialog);
        // After the error, the content view must hold a single child, so nothing laid over the
        // form stays behind.
        assertEquals(1, ((ViewGroup) form.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void specialtySearchSuggestsTheVenuesSpecialtiesAndAddsTheOnePicked() {
        // The search starts with one chip already chosen.
        Activity search = Robolectric.buildActivity(FlexSearchActivity.class, FlexSearchActivity.getStartingIntent(app,
                new ArrayList<>(List.of("Branding")), FlexSearchActivity.TYPE_TEAM_SPECIALTIES)).setup().get();
        ((EditText) search.findViewById(R.id.searchEditText)).setText("inter");
        LinearLayout suggestions = search.findViewById(R.id.suggestionsLayout);
        // The suggestions list the typed text first, then the matching specialty.
        await(() -> rowTexts(suggestions).equals(List.of("inter", "Interface design")));
        // Picking the second suggestion adds a chip, making two in all.
        suggestions.getChildAt(1).performClick();
        assertEquals(2, ((ChipGroup) search.findViewById(R.id.chipGroup)).getChildCount());

        // Finishing sets the result, which holds the chips in order.
        search.finish();
        assertEquals(List.of("Branding", "Interface design"), shadowOf(search).getResultIntent().getStringArrayListExtra("current_chips"));
    }

    private Organization blueDesk() {
        // The user's first team as the repository returns it, used by the tests that open the
        // existing team.
        return await(PrilatiaApplication.appComponent(app).teamRepository().getUserOrganizations(false, true)).get(0);
    }

    /** The members screen as the detail opens it; once it is done, its result goes back to the detail. */
    private static Activity manageMembers(Activity detail) {
        detail.findViewById(R.id.manageMembersButton).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        // The intent is kept so that a test can later deliver the members screen's result to the
        // detail.
        lastMembersIntent = intent;
        return Robolectric.buildActivity(TeamAddUserActivity.class, intent).setup().get();
    }

    private List<Object> teamIdsOfBen() {
        List<Object> ids = new ArrayList<>();
        // Each stored id may be any Number type, so each is turned into a long before the contains
        // checks.
        for (Object id : (List<?>) server.store().byId("members", 502).get("team_ids")) ids.add(((Number) id).longValue());
        return ids;
    }

    private static void clickItem(int position) {
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // performItemClick with a null view still reaches the dialog's item listener with that
        // position.
        options.getListView().performItemClick(null, position, position);
    }

    private static List<String> rowTexts(ViewGroup rows) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Each row must be a TextView or hold one with the name id; any other row would throw.
            TextView name = row instanceof TextView ? (TextView) row : row.findViewById(R.id.nameTextView);
            texts.add(name.getText().toString());
        }
        return texts;
    }

    private static View rowOf(ViewGroup rows, String text) {
        int index = rowTexts(rows).indexOf(text);
        // Null when no row has exactly that text.
        return index < 0 ? null : rows.getChildAt(index);
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // Exact specs of 1080 by 1920 give the list a fixed size, so it creates its row views for
        // counting and clicking.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }
}
