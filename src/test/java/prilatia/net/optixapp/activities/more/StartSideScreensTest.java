/*
 * Drives four side screens against the test server shared through StandInTest: the app-check
 * message screen, the terms-update flow started from home, the custom-extensions web page and the
 * upgrade-required screen. Each test seeds rows in server.store() where it needs them, builds
 * activities with Robolectric, then reads views, intents the screens started, or server rows. The
 * server and its store live for the whole class, so two tests clear or reset the fields they
 * changed once the screen has read them. Where the server answers off the main thread, waitFor
 * idles the main looper until a value appears.
 */
package prilatia.net.optixapp.activities.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.function.Supplier;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.StandInTest;
import prilatia.net.optixapp.activities.HomeActivity;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.dataModels.MobileAppCheckInfo;
import prilatia.net.optixapp.utilities.OptixNavUtils;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import prilatia.net.optixapp.venue.VenueRepository;

@RunWith(RobolectricTestRunner.class)
public class StartSideScreensTest extends StandInTest {
    /**
     * Taken from Robolectric's runtime for each test.
     */
    private PrilatiaApplication app;
    /**
     * Lets tests fetch data directly through the app's own repository, without opening a screen
     * first.
     */
    private VenueRepository venueRepository;

    @Before
    public void setUp() {
        app = (PrilatiaApplication) RuntimeEnvironment.getApplication();
        venueRepository = PrilatiaApplication.appComponent(app).venueRepository();
        // Loading before a screen opens: the results arrive on the test's thread.
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    /**
     * The message is put on the first app_settings row, fetched once into a MobileAppCheckInfo,
     * and that info alone then feeds the screen through its starting intent.
     */
    @Test
    public void mobileAppCheckScreenShowsTheServersMessage() {
        Map<String, Object> settings = server.store().rows("app_settings").get(0);
        settings.put("message_screen", "ORG_GENERIC");
        settings.put("message_title", "Maintenance tonight");
        settings.put("message", "The app will be down from 10 pm.");
        settings.put("message_dismissible", true);
        // blockingFirst waits for the first emission on this thread; the trampoline handler set in
        // setUp keeps the result from waiting on a main looper.
        MobileAppCheckInfo info = venueRepository.mobileAppCheck(null, null, null, null, 15316).blockingFirst();
        // The info is already fetched, so clearing the fields now keeps the message from reaching
        // other tests without changing this one.
        for (String key : new String[]{"message_screen", "message_title", "message", "message_dismissible"}) settings.put(key, null);

        Activity screen = Robolectric.buildActivity(MobileAppCheckActivity.class, MobileAppCheckActivity.getStartingIntent(app, info)).setup().get();

        assertEquals("Maintenance tonight", text(screen, R.id.titleTextView));
        assertEquals("The app will be down from 10 pm.", text(screen, R.id.messageTextView));
        // With message_dismissible set to true, the secondary button is expected to read Continue.
        assertEquals("Continue", text(screen, R.id.secondaryButton));
    }

    @Test
    public void acceptingUpdatedTermsRecordsThemOnTheServerAndGoesHome() {
        Map<String, Object> organization = server.store().byId("organizations", 15316);
        organization.put("terms_version", "2026-06");
        organization.put("terms_and_conditions", "Quiet hours start at 8 pm.");
        // Logging in and loading the full venue info gives the app the organization's newer terms
        // version before home opens.
        new APIAuthService(app).login("ana.member@example.com", "loft-ana-2026").blockingGet();
        venueRepository.getFullVenueInfo(true).blockingFirst();
        // An older locally accepted version makes it differ from the server's, which is what
        // should send home on to the terms screen.
        PersistenceUtil.setAcceptedTermsAndConditionsVersion(app, "2026-01");
        // After the reset, main-thread work is posted to the main looper again, which is why the
        // accept below needs waitFor to idle it.
        RxAndroidPlugins.reset();

        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home starting up records the terms intent; getNextStartedActivity takes it off the
        // recorded list.
        Intent termsIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(TermsUpdateActivity.class.getName(), termsIntent.getComponent().getClassName());
        Activity terms = Robolectric.buildActivity(TermsUpdateActivity.class, termsIntent).setup().get();
        assertEquals("Quiet hours start at 8 pm.", text(terms, R.id.termsTextView));
        terms.findViewById(R.id.acceptButton).performClick();
        Intent next = waitFor(() -> shadowOf(terms).getNextStartedActivity());
        // Reset before the assertions, so a failing assertion cannot leave the newer version in
        // the shared row.
        organization.put("terms_version", "2026-01");

        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The user row with id 1 must now carry the accepted version.
        assertEquals("2026-06", server.store().byId("users", 1).get("terms_version"));
        assertEquals("2026-06", PersistenceUtil.getAcceptedTermsAndConditionsVersion(app));
    }

    @Test
    public void customExtensionsScreenLoadsThePageFromTheStandInServer() throws Exception {
        Activity host = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The link is given with an outside host; the assertion below expects the screen to load
        // the same path on server.url().
        OptixNavUtils.Misc.openCustomExtensions(host, "https://help.example/for-users/teams/what-are-teams", "Team FAQ");

        Activity page = Robolectric.buildActivity(CustomExtensionsActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();

        assertEquals(server.url() + "for-users/teams/what-are-teams", url);
        assertEquals("Team FAQ", ((CustomExtensionsActivity) page).getSupportActionBar().getTitle());
        // A fresh client fetches the page synchronously on the test thread, proving the server
        // really serves that path.
        String html = new OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build()).execute().body().string();
        assertTrue(html.contains("<h1>What are teams?</h1>"));
    }

    @Test
    public void upgradeScreenOffersTheStoreLink() {
        Activity host = Robolectric.buildActivity(HomeActivity.class).setup().get();
        OptixNavUtils.Misc.openUpgradeRequiredScreen(host);
        Activity upgrade = Robolectric.buildActivity(UpgradeRequiredActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();

        upgrade.findViewById(R.id.primaryButton).performClick();
        Intent store = shadowOf(upgrade).getNextStartedActivity();

        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is built from the app's package id.
        assertEquals("market://details?id=prilatia.net.optixapp", store.getDataString());
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
     * is not on the screen.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets the main thread run until the value is there (the server answers on another thread). */
    private static <T> T waitFor(Supplier<T> value) {
        // Polling stops about 10,000 ms after the first call.
        long until = System.currentTimeMillis() + 10_000;
        // Checked once before idling, so a value already there returns at once.
        T result = value.get();
        while (result == null && System.currentTimeMillis() < until) {
            // Runs posted main-thread work, then a 20 ms sleep gives the server's thread time; a
            // value arriving after three rounds costs about 60 ms of sleep.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            result = value.get();
        }
        // Null after the deadline fails the test.
        if (result == null) throw new AssertionError("timed out");
        return result;
    }
}
