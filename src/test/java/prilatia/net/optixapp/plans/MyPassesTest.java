/*
 * Checks the passes screen and the allowance screen it leads to. Every wait goes through
 * ListScreens.await, which idles the main looper in 200 ms steps for up to 20 seconds until the
 * value is non-null and not false. Before each test the member logs in, and the full venue info is
 * fetched and awaited, so screens open with venue data in place. Rows are found by their shown
 * text and clicked through the text's parent view. Each started screen is read from the
 * application's shadow and then built from that intent.
 */
package prilatia.net.optixapp.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prilatia.net.optixapp.plans.ListScreens.await;
import static prilatia.net.optixapp.plans.ListScreens.laidOut;
import static prilatia.net.optixapp.plans.ListScreens.texts;
import static prilatia.net.optixapp.plans.ListScreens.withText;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import io.reactivex.android.plugins.RxAndroidPlugins;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.StandIn;
import prilatia.net.optixapp.StandInTest;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.plans.allowance.AllowanceWalletsActivity;
import prilatia.net.optixapp.plans.passes.MyPassesActivity;
import prilatia.net.optixapp.products.ui.ProductsCollectionActivity;
import prilatia.net.optixapp.products.ui.ProductsPurchaseDetailActivity;

/** The member's passes by account, and the allowance balances that the "See allowance" link opens. */
@RunWith(RobolectricTestRunner.class)
public class MyPassesTest extends StandInTest {
    private PrilatiaApplication app;

    @Before
    public void signIn() {
        // Clears any RxAndroid scheduler hooks left by an earlier test before logging in.
        RxAndroidPlugins.reset();
        app = (PrilatiaApplication) RuntimeEnvironment.getApplication();
        // blockingGet makes the login finish before the venue fetch starts.
        new APIAuthService(app).login("ana.member@example.com", "loft-ana-2026").blockingGet();
        StandIn.await(PrilatiaApplication.appComponent(app).venueRepository().getFullVenueInfo(true));
    }

    @Test
    public void aPassOpensTheDetailOfItsPurchase() {
        Activity passes = Robolectric.buildActivity(MyPassesActivity.class, MyPassesActivity.Companion.getStartingIntent(app)).setup().get();
        View pass = await(() -> withText(passes.getWindow().getDecorView(), "10 Day Pass"));
        ((View) pass.getParent()).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ProductsPurchaseDetailActivity.class.getName(), next.getComponent().getClassName());
        View detail = Robolectric.buildActivity(ProductsPurchaseDetailActivity.class, next).setup().get().getWindow().getDecorView();
        // The purchase detail is built from the very intent the pass started, and must show
        // S-1001.
        assertNotNull(await(() -> withText(detail, "S-1001")));
    }

    @Test
    public void theExpiredTabStillShowsTheExpiredPassesOnceTheScreenIsRecreated() {
        ActivityController<MyPassesActivity> controller = Robolectric.buildActivity(MyPassesActivity.class,
                MyPassesActivity.Companion.getStartingIntent(app)).setup();
        // An empty list is turned into null so that await keeps polling. A non-null empty list
        // would end the wait at once.
        List<String> expired = await(() -> {
            List<String> shown = texts(expiredTab(controller.get()));
            return shown.isEmpty() ? null : shown;
        });

        controller.recreate();

        // After recreation the same texts must come back in the same order, because List.equals
        // compares element by element.
        await(() -> texts(expiredTab(controller.get())).equals(expired));
    }

    /** The view of the Expired tab, which the pager has built beside the Active one. */
    private static View expiredTab(MyPassesActivity passes) {
        // Laying out the pager at 1080 by 1920 makes it build its pages. The fragment for position
        // 1 then exists before it is looked up by the tag made of the pager id and that position.
        // requireView throws if the fragment has no view yet.
        ViewPager pager = laidOut(passes.findViewById(R.id.pager));
        return passes.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":1").requireView();
    }

    @Test
    public void activePassesShowUnderTheAccountAndLeadToTheAllowance() {
        Activity passes = Robolectric.buildActivity(MyPassesActivity.class, MyPassesActivity.Companion.getStartingIntent(app)).setup().get();
        View root = passes.getWindow().getDecorView();
        await(() -> withText(root, "Personal payment method passes"));
        assertTrue(texts(root).toString(), texts(root).contains("10 Day Pass") && texts(root).contains("Active"));
        withText(root, "Buy a pass").performClick();
        // The products screen may start after the click returns, so the next started intent is
        // awaited, not read once.
        assertEquals(ProductsCollectionActivity.class.getName(), await(() -> shadowOf(app).getNextStartedActivity()).getComponent().getClassName());

        withText(root, "See allowance").performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AllowanceWalletsActivity.class.getName(), next.getComponent().getClassName());
        Activity wallets = Robolectric.buildActivity(AllowanceWalletsActivity.class, next).setup().get();
        View walletsRoot = wallets.getWindow().getDecorView();
        await(() -> withText(walletsRoot, "Personal balance"));
        // The wallets screen's texts go into the failure message, so a missing subscribe link
        // shows what was there instead.
        assertNotNull(texts(walletsRoot).toString(), withText(walletsRoot, "Subscribe to allowance"));
    }
}
