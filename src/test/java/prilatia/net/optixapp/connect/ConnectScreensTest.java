/*
 * Robolectric tests of the messaging, member directory and connect-tab screens, signed in as user
 * 1 against a fresh test server each test. Tests seed the server store directly, with messages
 * from user 2 to user 1 and a check-in of user 2, then open activities and assert on the texts
 * shown. Those texts are collected from every TextView in the view tree after forcing a layout.
 * Screens started by a tap are captured as intents with Screens.nextScreen and then built from
 * those intents, so each step checks the intent the app produced.
 */
package prilatia.net.optixapp.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static prilatia.net.optixapp.StandIn.await;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.reactivex.android.plugins.RxAndroidPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.StandIn;
import prilatia.net.optixapp.activities.HomeActivity;
import prilatia.net.optixapp.api.APIVenueService;
import prilatia.net.optixapp.connect.chat.ChatActivity;
import prilatia.net.optixapp.connect.chat.ConversationsActivity;
import prilatia.net.optixapp.connect.directory.MemberDirectoryActivity;
import prilatia.net.optixapp.connect.directory.PresenceFilterActivity;
import prilatia.net.optixapp.connect.directory.SkillsFilterActivity;
import prilatia.net.optixapp.dataModels.User;
import prilatia.net.optixapp.homepage.HomeScreenTest;
import prilatia.net.optixapp.login.Screens;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import stub.server.StandInServer;

/** Chat between Ana and Ben against the stand-in server, as Ana. */
@RunWith(RobolectricTestRunner.class)
public class ConnectScreensTest {
    private StandInServer server;
    private PrilatiaApplication app;

    @Before
    public void signIn() {
        // Other tests leave the main-thread scheduler replaced.
        RxAndroidPlugins.reset();
        // A fresh server per test means the messages and check-ins inserted here never carry over
        // into other tests.
        server = StandIn.start();
        app = (PrilatiaApplication) RuntimeEnvironment.getApplication();
        Screens.signIn("ana.member@example.com", "loft-ana-2026");
        // Blocks until the venue info has loaded, before the terms version is read from
        // APIVenueService.
        await(PrilatiaApplication.appComponent(app).venueRepository().getFullVenueInfo(true));
        PersistenceUtil.setAcceptedTermsAndConditionsVersion(app, APIVenueService.venue.termsVersion);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void anaReadsBensMessageAndAnswersHim() {
        // The inserted map is kept so the test can later poll its read flag as the server updates
        // it.
        Map<String, Object> fromBen = benWrites("Lunch at noon?");
        Activity list = Robolectric.buildActivity(ConversationsActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        await(() -> shownTexts(rows).contains("Ben Teammate"));
        // The conversation with user 2 is the only row, so it is child 0.
        rows.getChildAt(0).performClick();
        Activity chat = Robolectric.buildActivity(ChatActivity.class, Screens.nextScreen()).setup().get();
        await(() -> shownTexts(chat.findViewById(R.id.recyclerView)).contains("Lunch at noon?"));
        // Opening the chat must mark user 2's message as read on the server.
        await(() -> Boolean.TRUE.equals(fromBen.get("read")));

        ((EditText) chat.findViewById(R.id.messageEditText)).setText("Sure, see you there");
        chat.findViewById(R.id.sendButton).performClick();
        // find returns null until the message is stored, so await waits for the send to reach the
        // server; it must go from user 1 to user 2.
        Map<String, Object> sent = await(() -> server.store().find("messages", "message", "Sure, see you there"));
        assertEquals(1L, ((Number) sent.get("user_id")).longValue());
        assertEquals(2L, ((Number) sent.get("to_user_id")).longValue());
        await(() -> shownTexts(chat.findViewById(R.id.recyclerView))
                .equals(List.of("Lunch at noon?", "Sure, see you there")));
    }

    @Test
    public void conversationsListShowsBensLastMessageUnread() {
        benWrites("Lunch at noon?");
        Activity list = Robolectric.buildActivity(ConversationsActivity.class).setup().get();
        await(() -> shownTexts(list.findViewById(R.id.recyclerView))
                .equals(List.of("Ben Teammate", "Lunch at noon?", "1")));
    }

    @Test
    public void reportingBenFromHisProfileOpensAChatWithTheHost() {
        // User 2 built locally with an empty last field; the profile fills in the teams it loads.
        User ben = new User(2, "Ben", "Teammate", "ben.teammate@example.com", "");
        Activity profile = Robolectric.buildActivity(UserProfileViewActivity.class,
                UserProfileViewActivity.getStartingIntent(app, ben)).setup().get();
        await(() -> texts(profile.findViewById(R.id.teamsLayout)).contains("Blue Desk Studio"));
        RoboMenu menu = new RoboMenu(profile);
        // The options menu is built into a RoboMenu by hand, and its first item is the one
        // clicked.
        profile.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.getItem(0)).click();

        Intent toHost = Screens.nextScreen();
        // The report goes to user 3 as a chat, with the report text already typed into the message
        // box.
        assertEquals(3, toHost.getIntExtra("extra:member_user_id", 0));
        Activity chat = Robolectric.buildActivity(ChatActivity.class, toHost).setup().get();
        assertEquals("I would like to report a member:\n - Name: Ben Teammate\n - Reasons: ",
                ((EditText) chat.findViewById(R.id.messageEditText)).getText().toString());
        // The chat with user 3 loads its earlier greeting.
        await(() -> shownTexts(chat.findViewById(R.id.recyclerView)).contains("Hi Ana, how can I help you?"));
    }

    @Test
    public void pickingASkillListsOnlyTheMembersWhoHaveIt() {
        Activity skills = Robolectric.buildActivity(SkillsFilterActivity.class).setup().get();
        ViewGroup suggestions = skills.findViewById(R.id.suggestionsLayout);
        await(() -> texts(suggestions).contains("Marketing"));
        // The child index equals the text index only while each suggestion is one TextView, since
        // texts() descends into every child.
        suggestions.getChildAt(texts(suggestions).indexOf("Marketing")).performClick();
        await(() -> texts(skills.findViewById(R.id.membersLayout)).equals(List.of("Ben Teammate")));
        // The picked skill also appears as the only chip.
        assertEquals(List.of("Marketing"), texts(skills.findViewById(R.id.chipGroup)));
    }

    @Test
    public void whoIsHereListsOnlyTheMembersCheckedInAtTheTickedLocation() {
        // User 2 is checked in at location 101 with no checkout, so they count as present there.
        benChecksInDowntown();
        Activity directory = Robolectric.buildActivity(MemberDirectoryActivity.class).setup().get();
        await(() -> texts(directory.findViewById(R.id.membersLayout)).equals(List.of("Ana Member", "Ben Teammate")));
        Screens.textView(directory.findViewById(R.id.filtersLayout), "Who is here").performClick();

        Activity presence = Robolectric.buildActivity(PresenceFilterActivity.class, Screens.nextScreen()).setup().get();
        ViewGroup locations = presence.findViewById(R.id.filtersLayout);
        await(() -> texts(locations).equals(List.of("Loft Office Downtown", "Loft Office Riverside")));
        // The first location starts unticked, and with no location ticked both members are listed.
        assertFalse(((CheckBox) locations.getChildAt(0)).isChecked());
        await(() -> texts(presence.findViewById(R.id.membersLayout)).equals(List.of("Ana Member", "Ben Teammate")));
        // Ticking location 101 leaves only the member checked in there.
        locations.getChildAt(0).performClick();
        await(() -> texts(presence.findViewById(R.id.membersLayout)).equals(List.of("Ben Teammate")));
    }

    @Test
    public void theConnectTabShowsTheLocationsGroupsAndFollowsTheUnreadMessages() {
        benChecksInDowntown();
        HomeActivity home = HomeScreenTest.openHome();
        ((BottomNavigationView) home.findViewById(R.id.mainNavigation)).setSelectedItemId(7890400);
        View tab = home.findViewById(R.id.fragment_container);
        await(() -> shownTexts(tab).containsAll(List.of("Messages", "Ben Teammate", "Marketer", "Community breakfast",
                "Meet the other members on Fridays at 9am.", "Rooftop terrace opens")));

        ((View) Screens.textView(tab, "Marketer").getParent()).performClick();
        Intent profile = Screens.nextScreen();
        assertEquals(UserProfileViewActivity.class.getName(), profile.getComponent().getClassName());
        // The profile screen receives user 2 as a Parcelable under the "User" key.
        assertEquals(2, ((User) profile.getParcelableExtra("User")).getUserId());
        ((View) Screens.textView(tab, "Community breakfast").getParent()).performClick();
        // The news row opens its link as the intent's data.
        assertEquals("https://loftoffice.example/community/breakfast", Screens.nextScreen().getDataString());

        benWrites("Coffee?");
        // The tab asks for the count every 10 s.
        Screens.await(() -> Screens.textView(tab, "Messages (1)"));
    }

    private void benChecksInDowntown() {
        Map<String, Object> checkin = new LinkedHashMap<>();
        checkin.put("user_id", 2L);
        checkin.put("organization_id", 15316L);
        checkin.put("location_id", 101L);
        // Timestamps are epoch seconds, and a null checkout_timestamp leaves the check-in open.
        checkin.put("checkin_timestamp", System.currentTimeMillis() / 1000);
        checkin.put("checkout_timestamp", null);
        server.store().insert("checkins", checkin);
    }

    private Map<String, Object> benWrites(String text) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("organization_id", 15316L);
        message.put("user_id", 2L);
        message.put("to_user_id", 1L);
        message.put("message", text);
        message.put("timestamp", System.currentTimeMillis() / 1000);
        // Inserted as unread, so it raises the unread counts the screens show.
        message.put("read", false);
        return server.store().insert("messages", message);
    }

    /** The texts of the list's rows, once laid out as a frame would. */
    private static List<String> shownTexts(View list) {
        // The list is given an exact 1080 × 1920 pixel frame and laid out, so its rows are created
        // before their texts are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return texts(list);
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /**
     * Pre-order walk that adds a view's text before visiting its children. Subclasses of TextView,
     * such as EditText and CheckBox, are collected too, which is why location checkboxes show up
     * in texts().
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
