/*
 * Tests of the app's web canvases. The canvas tab loads a server page whose URL carries the
 * member's token and location. The test fetches that page's HTML, extracts the JSON command of
 * each button, and posts the commands to the page's JavaScript bridge as the page would, checking
 * each screen the app then starts through nextScreen. Further tests cover a home action that opens
 * a canvas, a modal canvas that sets its action link and closes on request, and the tab's empty
 * state with a retry.
 */
package prilatia.net.optixapp.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prilatia.net.optixapp.login.Screens.await;
import static prilatia.net.optixapp.login.Screens.nextScreen;
import static prilatia.net.optixapp.login.Screens.textView;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.android.plugins.RxAndroidPlugins;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.StandInTest;
import prilatia.net.optixapp.activities.HomeActivity;
import prilatia.net.optixapp.activities.invoicing.InvoiceDetailActivity;
import prilatia.net.optixapp.canvas.ui.CanvasWebViewActivity;
import prilatia.net.optixapp.homepage.HomeScreenTest;
import prilatia.net.optixapp.venue.venueLocation.VenueLocationSelectionActivity;

/** The canvas tab, its page's commands to the app, a modal canvas and home's canvas link. */
@RunWith(RobolectricTestRunner.class)
public class CanvasTest extends StandInTest {
    /**
     * Group 1 captures the JSON object passed to send( ) in a button attribute, up to the `'>`
     * that ends the attribute. Group 2 captures the button label, up to the next `<`. The lazy .*?
     * stops at the first matching close, so `send({"command":"close"})'>Close<` yields
     * `{"command":"close"}`, and buttons on one line stay apart.
     */
    private static final Pattern COMMAND = Pattern.compile("send\\((\\{.*?\\})\\)'>([^<]*)<");

    @Before
    public void mainThread() {
        // Main-thread Rx work goes back to the default scheduler here, so screen updates arrive
        // through the looper that await waits on.
        RxAndroidPlugins.reset();
    }

    @Test
    public void theCanvasTabShowsTheMembersPageWhoseCommandsTheAppRuns() throws Exception {
        HomeActivity home = HomeScreenTest.openHome();
        ((BottomNavigationView) home.findViewById(R.id.mainNavigation)).setSelectedItemId(7890300);
        // The WebView is searched for inside the fragment container because it sits somewhere in
        // the tab's view tree and appears only after the tab loads.
        WebView page = await(() -> webView(home.findViewById(R.id.fragment_container)));
        String url = await(() -> shadowOf(page).getLastLoadedUrl());
        String token = String.valueOf(server.store().find("canvas_tokens", "user_id", 1).get("token"));
        // The page URL must carry user 1's token taken from the store and location_id 101.
        assertEquals(server.url() + "api/canvas/perks?token=" + token + "&location_id=101", url);
        // The commands come back in the page's button order, so indexes 0 to 3 pick particular
        // buttons.
        List<String> commands = commands(url, "Hello Ana, at Loft Office Downtown");

        post(page, commands.get(0));
        Intent browser = nextScreen();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The first command opens the location's website in a browser, using the website stored
        // for location 101.
        assertEquals(server.store().byId("locations", 101).get("website"), browser.getDataString());

        post(page, commands.get(1));
        assertEquals(CanvasWebViewActivity.class.getName(), nextScreen().getComponent().getClassName());

        post(page, commands.get(2));
        Intent invoice = nextScreen();
        assertEquals(InvoiceDetailActivity.class.getName(), invoice.getComponent().getClassName());
        // The third command opens invoice 4002 through the invoice screen's id extra.
        assertEquals(4002, invoice.getIntExtra(InvoiceDetailActivity.EXTRA_ID, 0));

        post(page, commands.get(3));
        Intent map = nextScreen();
        assertEquals(VenueLocationSelectionActivity.class.getName(), map.getComponent().getClassName());
        // The fourth command opens the location screen for location 101.
        assertEquals(101, map.getIntExtra("location_id", 0));
    }

    /** On a screen wide enough for all of home's actions. */
    @Test
    @Config(qualifiers = "w1280dp")
    public void homesCanvasesOpenModalCanvasesThatSetTheirActionLinkAndCloseWhenThePageAsks() throws Exception {
        HomeActivity home = HomeScreenTest.openHome();
        View bookRoom = await(() -> textView(home.getWindow().getDecorView(), "Book a room"));
        while (!bookRoom.hasOnClickListeners()) bookRoom = (View) bookRoom.getParent();
        // The fourth action, Events: a canvas link, with its canvas's title and the canvas icon
        View events = ((ViewGroup) bookRoom.getParent()).getChildAt(3);
        assertEquals("Events", ((TextView) events.findViewById(R.id.titleTextView)).getText().toString());
        assertNotNull(((ImageView) events.findViewById(R.id.iconImageView)).getDrawable());
        events.performClick();
        assertEquals(CanvasWebViewActivity.class.getName(), nextScreen().getComponent().getClassName());

        // The Events section's page
        WebView eventsPage = await(() -> webView(home.findViewById(R.id.fragment_container)));
        // The second command on the Events page opens a modal canvas. Its intent is then built
        // into a real activity so its page can be driven.
        post(eventsPage, commands(await(() -> shadowOf(eventsPage).getLastLoadedUrl()), "Hello Ana").get(1));
        Activity tour = Robolectric.buildActivity(CanvasWebViewActivity.class, nextScreen()).setup().get();
        WebView tourPage = await(() -> webView(tour.findViewById(R.id.fragment_container)));
        String html = fetch(await(() -> shadowOf(tourPage).getLastLoadedUrl()));
        // The modal's page must contain "from: events", which shows that the opening canvas passed
        // its origin along.
        assertTrue(html, html.contains("from: events"));

        post(tourPage, "{\"command\":\"setActionLink\",\"payload\":{\"text\":\"Done\",\"disabled\":false}}");
        await(() -> textView(tour.getWindow().getDecorView(), "Done"));
        // No toast follows the setActionLink command.
        assertNull(ShadowToast.getLatestToast());
        post(tourPage, "{\"command\":\"close\"}");
        // The close command finishes the modal activity.
        assertTrue(tour.isFinishing());
    }

    @Test
    public void theCanvasTabSaysSoWhenTheVenueHasNoTabCanvasAndTriesAgain() {
        HomeActivity home = HomeScreenTest.openHome();
        Map<String, Object> perks = server.store().find("app_canvases", "identification", "perks");
        // The live store map is changed so the venue has no tab-bar canvas. The finally block
        // restores the type even when an assertion fails, so the shared seed is left intact.
        perks.put("type", "MOBILE_HOME_SECTION");
        try {
            ((BottomNavigationView) home.findViewById(R.id.mainNavigation)).setSelectedItemId(7890300);
            await(() -> textView(home.getWindow().getDecorView(), "Nothing here yet"));
            assertNull(webView(home.findViewById(R.id.fragment_container)));

            perks.put("type", "MOBILE_TAB_BAR_ITEM");
            // Restoring the type before tapping "Try again" makes the retry find the canvas and
            // load a page.
            textView(home.getWindow().getDecorView(), "Try again").performClick();
            await(() -> webView(home.findViewById(R.id.fragment_container)));
        } finally {
            perks.put("type", "MOBILE_TAB_BAR_ITEM");
        }
    }

    /** The page's bridge commands, in its buttons' order, once it has been checked that it greets the member. */
    private static List<String> commands(String url, String greeting) throws IOException {
        // Fetches the page over HTTP and checks the greeting first, so an unexpected page fails
        // with its HTML as the assertion message.
        String html = fetch(url);
        assertTrue(html, html.contains(greeting));
        List<String> commands = new ArrayList<>();
        for (Matcher m = COMMAND.matcher(html); m.find(); ) commands.add(m.group(1));
        return commands;
    }

    private static String fetch(String url) throws IOException {
        // try-with-resources closes the stream even when reading fails; readAllBytes reads the
        // whole response.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** What the page does: hand a command to the app through its bridge object. */
    private static void post(WebView page, String command) throws Exception {
        // Gets the object the app registered on the WebView under the bridge name and calls its
        // postMessage(String) by reflection.
        Object bridge = shadowOf(page).getJavascriptInterface("OptixCanvas");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        // setAccessible lets the call go through even when the bridge class itself is not public.
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, command);
    }

    /**
     * Depth-first search that returns the first WebView found in child order, or null when the
     * tree has none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
