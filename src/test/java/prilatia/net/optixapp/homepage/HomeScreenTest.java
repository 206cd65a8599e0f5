/*
 * Starts the app as a signed-in member who has finished onboarding, follows the start screen to
 * home, and checks the home tab's sections, the check-in card and where home's cards lead.
 * openHome is public so the feed and navigation tests can start from the same home screen. Some
 * tests change a row in the server's store to reach another case, then put the old value back in a
 * finally block. Check-ins are read straight from the store's checkins rows.
 */
package prilatia.net.optixapp.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static prilatia.net.optixapp.login.Screens.await;
import static prilatia.net.optixapp.login.Screens.nextDialog;
import static prilatia.net.optixapp.login.Screens.nextScreen;
import static prilatia.net.optixapp.login.Screens.signIn;
import static prilatia.net.optixapp.login.Screens.textView;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import io.reactivex.android.plugins.RxAndroidPlugins;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.StandInTest;
import prilatia.net.optixapp.activities.HomeActivity;
import prilatia.net.optixapp.activities.MainActivity;
import prilatia.net.optixapp.bookings.activity.RoomListingActivity;
import prilatia.net.optixapp.products.ui.ProductBuyActivity;
import prilatia.net.optixapp.products.ui.ProductsHomeActivity;
import prilatia.net.optixapp.utilities.PersistenceUtil;

/** The home screen that the start opens for a signed-in member, checking in from it, and what its cards open. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends StandInTest {

    @Before
    public void mainThread() {
        // Drops any RxAndroid scheduler handler left by an earlier test class, so main-thread work
        // goes back to the main looper.
        RxAndroidPlugins.reset();
    }

    /** The start, as the app is opened by a member who has finished onboarding, and the home it leads to. */
    public static HomeActivity openHome() {
        // Signing in and marking onboarding done both happen before the start screen is built, so
        // the start sends the member straight to home.
        signIn("ana.member@example.com", "loft-ana-2026");
        PersistenceUtil.setOnBoardingDone(RuntimeEnvironment.getApplication(), true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity's routing is checked on the intent it started. Home is then built from that
        // same intent, so any extras reach it.
        Intent home = nextScreen();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        return Robolectric.buildActivity(HomeActivity.class, home).setup().get();
    }

    private static Map<String, Object> activeCheckin() {
        // Returns the first checkins row of user 1 that has no checkout_timestamp, or null. A
        // checkout shows up here as that field being set.
        return server.store().rows("checkins").stream().filter(c -> ((Number) c.get("user_id")).intValue() == 1
                && c.get("checkout_timestamp") == null).findFirst().orElse(null);
    }

    @Test
    public void theHomeTabShowsTheLocationsSections() {
        HomeActivity home = openHome();
        View screen = home.getWindow().getDecorView();
        Menu tabs = ((BottomNavigationView) home.findViewById(R.id.mainNavigation)).getMenu();
        // The bar has five items, and each must carry an icon.
        assertEquals(5, tabs.size());
        for (int i = 0; i < tabs.size(); i++) assertNotNull(tabs.getItem(i).getIcon());

        for (String text : List.of("Check in", "Book a room", "Your bookings", "Design review", "Free today", "Passes",
                "10 Day Pass", "Memberships", "Hot Desk Monthly", "Shop", "What's on", "Rooftop terrace opens", "Good to know",
                "House rules", "Events")) {
            // Each title is awaited in turn, since the sections fill in as their data arrives.
            await(() -> textView(screen, text));
        }
    }

    @Test
    public void theCheckInCardChecksInAndOut() {
        HomeActivity home = openHome();
        View screen = home.getWindow().getDecorView();

        ((View) await(() -> textView(screen, "Check in")).getParent()).performClick();
        // Checking in asks for confirmation, and the positive button gives it.
        nextDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> textView(screen, "Checked in"));
        assertNotNull(activeCheckin());

        ((View) textView(screen, "Checked in").getParent()).performClick();
        // Checking out needs no dialog. The label flipping back marks the checkout as done, and no
        // open check-in may remain after it.
        await(() -> textView(screen, "Check in"));
        assertNull(activeCheckin());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void onPlanVersionOneTheCheckInCardChecksInWithNoAccountToName() {
        // Organization 15316's features_version map is changed in place, so home reads plan
        // version 1 when it loads. The finally block sets it back to 2 even when an assertion
        // fails.
        Map<String, Object> versions = (Map<String, Object>) server.store().byId("organizations", 15316).get("features_version");
        versions.put("plan_version", "1");
        try {
            View screen = openHome().getWindow().getDecorView();
            ((View) await(() -> textView(screen, "Check in")).getParent()).performClick();
            nextDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(() -> textView(screen, "Checked in"));
            assertNotNull(activeCheckin());
            ((View) textView(screen, "Checked in").getParent()).performClick();
            // This case waits on the store itself rather than on the label.
            await(() -> activeCheckin() == null);
        } finally {
            versions.put("plan_version", "2");
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theBookRoomActionOpensTheListingOfItsType() {
        // The link ends in a bare "&", which is no parameter.
        Map<String, Object> bookRoom = ((List<Map<String, Object>>) ((List<Map<String, Object>>) server.store()
                .byId("content_groups", 1).get("sections")).get(0).get("items")).get(1);
        // This is the second item of the first section of content group 1. put hands back the old
        // link, which the finally block writes back.
        Object link = bookRoom.put("link_target", bookRoom.get("link_target") + "&");
        try {
            View screen = openHome().getWindow().getDecorView();

            tap(screen, "Book a room");
            Intent rooms = nextScreen();
            assertEquals(RoomListingActivity.class.getName(), rooms.getComponent().getClassName());
            // The listing still gets type id 1 and its title, so the stray & breaks neither.
            assertEquals(1, rooms.getIntExtra("resource_type_id", 0));
            assertEquals("Meeting rooms", rooms.getStringExtra("title"));
        } finally {
            bookRoom.put("link_target", link);
        }
    }

    /** On a screen wide enough for all of home's actions. */
    @Test
    @Config(qualifiers = "w1280dp")
    public void theShopPassesAndArticlesOpenTheirScreens() {
        View screen = openHome().getWindow().getDecorView();

        // Each tap only records an intent, so home stays in place for the next one.
        tap(screen, "Shop");
        assertEquals(ProductsHomeActivity.class.getName(), nextScreen().getComponent().getClassName());

        tap(screen, "10 Day Pass");
        assertEquals(ProductBuyActivity.class.getName(), nextScreen().getComponent().getClassName());

        tap(screen, "Rooftop terrace opens");
        Intent article = nextScreen();
        // An article opens its URL through ACTION_VIEW rather than one of the app's screens.
        assertEquals(Intent.ACTION_VIEW, article.getAction());
        assertEquals("https://loftoffice.example/news/rooftop", article.getDataString());
    }

    /** Taps the card that shows the text. */
    private static void tap(View screen, String text) {
        // Climbs from the text to the first ancestor with a click listener, since the listener
        // sits on an enclosing view and not on the label. Some ancestor must have one.
        View view = await(() -> textView(screen, text));
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }
}
