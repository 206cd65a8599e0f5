/*
 * Opens the start gate under different stored states and checks which screen it starts next: login
 * for a new install or a token the server rejects, home once onboarding is done, a message alert
 * from the app settings, and a relaunch of itself when a location switch arrives. Events are
 * pushed through the RxBus singleton. Alerts and started screens are read through Screens, which
 * idles the main looper until they appear.
 */
package prilatia.net.optixapp.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static prilatia.net.optixapp.login.Screens.await;
import static prilatia.net.optixapp.login.Screens.nextDialog;
import static prilatia.net.optixapp.login.Screens.nextScreen;
import static prilatia.net.optixapp.login.Screens.signIn;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import io.reactivex.android.plugins.RxAndroidPlugins;

import prilatia.net.optixapp.StandInTest;
import prilatia.net.optixapp.activities.HomeActivity;
import prilatia.net.optixapp.activities.MainActivity;
import prilatia.net.optixapp.utilities.Events;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import prilatia.net.optixapp.utilities.rx.RxBus;

/** The start gate (MainActivity), as the app is opened. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends StandInTest {

    @Before
    public void mainThread() {
        // The static RxAndroid hooks are reset so every test gets the default main-thread
        // scheduler.
        RxAndroidPlugins.reset();
    }

    private static String screenOf(Intent intent) {
        // The class name of the screen that an explicit intent starts.
        return intent.getComponent().getClassName();
    }

    @Test
    public void aNewInstallShowsTheLoginScreen() {
        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(LoginEmailActivity.class.getName(), screenOf(nextScreen()));
    }

    @Test
    public void aMemberWhoFinishedOnboardingGoesHomeUntilA401LogsThemOut() {
        // A signed-in member, with onboarding recorded as done in preferences.
        signIn("ana.member@example.com", "loft-ana-2026");
        PersistenceUtil.setOnBoardingDone(RuntimeEnvironment.getApplication(), true);

        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(HomeActivity.class.getName(), screenOf(nextScreen()));

        // A 401 error event on the bus brings up an alert; confirming it leads back to login.
        RxBus.instance().send(new Events.ErrorEvent("Session ended", "Please log in again.", 401, false));
        nextDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginEmailActivity.class.getName(), screenOf(nextScreen()));
    }

    @Test
    public void theMobileAppChecksMessageIsShown() {
        // Changes the first app_settings row in place, so the start's settings request returns the
        // message; the finally block removes the three keys again.
        Map<String, Object> settings = server.store().rows("app_settings").get(0);
        settings.put("message", "The Riverside kitchen is closed today.");
        settings.put("message_title", "Kitchen");
        try {
            Robolectric.buildActivity(MainActivity.class).setup();

            AlertDialog dialog = nextDialog();
            assertEquals("The Riverside kitchen is closed today.",
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

            // Until the time the server gives, the message is not shown again and the start goes on.
            settings.put("message_do_not_repeat_until", (int) (System.currentTimeMillis() / 1000) + 3600);
            // Second start with a do-not-repeat time one hour ahead, in epoch seconds (current
            // milliseconds / 1000 + 3600, cast to int).
            Robolectric.buildActivity(MainActivity.class).setup();
            assertEquals(LoginEmailActivity.class.getName(), screenOf(nextScreen()));
        } finally {
            settings.remove("message");
            settings.remove("message_title");
            settings.remove("message_do_not_repeat_until");
        }
    }

    @Test
    public void aSessionTheServerNoLongerKnowsLogsOut() {
        signIn("ana.member@example.com", "loft-ana-2026");
        // Overwrites the stored access token with one the server does not know; commit() writes it
        // synchronously, before the start reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE)
                .edit().putString("auth_accessToken", "expired").commit();

        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(LoginEmailActivity.class.getName(), screenOf(nextScreen()));
    }

    @Test
    public void aLinkForAnotherLocationRelaunchesTheStartThere() {
        signIn("ana.member@example.com", "loft-ana-2026");
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A switch event for location 102 of organisation 15316, sent while the start is open.
        RxBus.instance().send(new Events.SwitchVenueOrLocationEvent(15316, 102, true, false, -1));

        Intent relaunch = nextScreen();
        assertEquals(MainActivity.class.getName(), screenOf(relaunch));
        // getIntExtra defaults to -1, so a missing location extra fails the check.
        assertEquals(102, relaunch.getIntExtra("deeplink_switching_location_id", -1));
        assertTrue(relaunch.getBooleanExtra("open_deep_link", false));
    }
}
