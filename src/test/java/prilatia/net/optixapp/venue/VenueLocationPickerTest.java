/*
 * Signs in a seeded member, loads the venue and accepts its terms, then places the device at a
 * fixed point before opening the picker. It reads the title and distance of both cards and selects
 * the first one. It then expects location 102 to be stored and the home screen to show "Client
 * call". The steps run in this order because the picker depends on the venue data and the chosen
 * location loaded before it opens.
 */
package prilatia.net.optixapp.venue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static prilatia.net.optixapp.StandIn.await;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.plugins.RxAndroidPlugins;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.GooglePlayServices;
import prilatia.net.optixapp.StandInTest;
import prilatia.net.optixapp.activities.HomeActivity;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.api.APIVenueService;
import prilatia.net.optixapp.login.Screens;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import prilatia.net.optixapp.venue.venueLocation.VenueLocationSelectionActivity;

/** The location picker: the seed's locations by distance from the device, and switching to one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GooglePlayServices.FusedLocation.class, GooglePlayServices.LocationSettings.class},
        instrumentedPackages = "com.google.android.gms.location")
public class VenueLocationPickerTest extends StandInTest {

    @Test
    public void thePickerListsTheLocationsByDistanceAndSwitchesToThePickedOne() {
        // Clears any Rx main-thread scheduler handler, such as the trampoline that
        // VenueRepositoryTest sets, so the activity's Rx callbacks go through the real main
        // looper.
        RxAndroidPlugins.reset();
        PrilatiaApplication app = (PrilatiaApplication) RuntimeEnvironment.getApplication();
        new APIAuthService(app).login("ana.member@example.com", "loft-ana-2026").blockingGet();
        await(PrilatiaApplication.appComponent(app).venueRepository().getFullVenueInfo(true));
        PersistenceUtil.setAcceptedTermsAndConditionsVersion(app, APIVenueService.venue.termsVersion);
        // Loading the venue selects location 101, so picking 102 later is a change that the test
        // can see.
        assertEquals(101, PersistenceUtil.getSelectedVenueLocationId(app));
        // With the device pinned here, the distances on the cards are the same on every run.
        GooglePlayServices.locateDevice(40.7300, -73.9870);

        VenueLocationSelectionActivity picker = Robolectric.buildActivity(VenueLocationSelectionActivity.class,
                VenueLocationSelectionActivity.getStartingIntent(app)).setup().get();
        ViewPager cards = picker.findViewById(R.id.viewPager);
        // Waits until the pager holds both cards, because reading its children any earlier could
        // find none.
        await(() -> cards.getChildCount() == 2);

        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            View card = cards.getChildAt(i);
            shown.add(((TextView) card.findViewById(R.id.titleTextView)).getText() + ": "
                    + ((TextView) card.findViewById(R.id.distanceTextView)).getText());
        }
        // The nearer location is listed first. Short distances are shown in feet and longer ones
        // in miles with a trailing dot.
        assertEquals(List.of("Loft Office Riverside: 245 ft", "Loft Office Downtown: 1.6 mi."), shown);

        // The first card is Riverside, and the check below shows that its id is 102.
        cards.getChildAt(0).findViewById(R.id.selectTextView).performClick();

        // The picker's request to start an activity is recorded on the application's shadow, so
        // the test waits there until one appears.
        Intent home = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(102, PersistenceUtil.getSelectedVenueLocationId(app));
        // Robolectric does not launch the recorded activity itself, so the test builds
        // HomeActivity from the captured intent, extras included.
        View homeScreen = Robolectric.buildActivity(HomeActivity.class, home).setup().get().getWindow().getDecorView();
        assertNotNull(await(() -> Screens.textView(homeScreen, "Client call")));
    }
}
