/*
 * Drives the product purchase screen under Robolectric and checks what the server store records.
 * Each test signs in through the auth service and loads the full venue info before opening any
 * screen. The first test opens a pass, reads the account shown by default, switches to the first
 * account in the dialog, buys, and checks for one new sale row. The second test signs in as a team
 * member who isn't its admin, presets a team account on the pass, and expects the products error
 * dialog. Helpers find a list row by its title, force a layout pass, and search a view tree by
 * type.
 */
package prilatia.net.optixapp.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static prilatia.net.optixapp.StandIn.await;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import io.reactivex.android.plugins.RxAndroidPlugins;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.StandInTest;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.products.model.ProductItem;
import prilatia.net.optixapp.products.ui.ProductBuyActivity;

/** Buying a pass as the home screen opens it: the team pays by default, the member may pick another account. */
@RunWith(RobolectricTestRunner.class)
public class ProductBuyTest extends StandInTest {
    /**
     * Set in signIn and used by every test.
     */
    private PrilatiaApplication app;

    @Before
    public void signIn() {
        // Clears any scheduler handlers that earlier tests installed, before anything subscribes.
        RxAndroidPlugins.reset();
        app = (PrilatiaApplication) RuntimeEnvironment.getApplication();
        new APIAuthService(app).login("ana.member@example.com", "loft-ana-2026").blockingGet();
        await(PrilatiaApplication.appComponent(app).venueRepository().getFullVenueInfo(true));
    }

    @Test
    public void passBoughtWithTheAccountPickedIsRecordedAsItsSale() {
        // Takes the first product returned for the name and type PASS; an empty result fails the
        // test with an index error.
        ProductItem pass = ProductItem.fromQueryProductFragment(await(PrilatiaApplication.appComponent(app).productsRepository()
                .getProducts(null, "10 Day", "PASS", 10, 1, true, "", "").toFlowable()).data().get(0).fragments().productFragment());
        // setup() runs the activity through creation and resume, so its list starts loading before
        // the rows are read.
        Activity screen = Robolectric.buildActivity(ProductBuyActivity.class,
                ProductBuyActivity.getStartingIntent(app, pass, "", null, true, false)).setup().get();
        // row gives null until the Account row is laid out, so the wait repeats until the list has
        // filled.
        View account = await(() -> row(screen, "Account"));
        // By default the purchase is charged to the team's account.
        assertEquals("Blue Desk Studio", ((TextView) account.findViewById(R.id.amountTextView)).getText().toString());

        account.performClick();
        // The dialog's list has no id to look up, so it is found by type in the dialog's decor
        // view.
        RecyclerView accounts = find(((AlertDialog) await(ShadowDialog::getLatestDialog)).getWindow().getDecorView(), RecyclerView.class);
        // The list is laid out before counting, because a RecyclerView that hasn't been laid out
        // has no child views; exactly two accounts are expected.
        await(() -> laidOut(accounts).getChildCount() == 2);
        // The first entry switches the Account row to the member's own account, which the next
        // wait checks.
        accounts.getChildAt(0).performClick();
        await(() -> "Ana Member".contentEquals(((TextView) row(screen, "Account").findViewById(R.id.amountTextView)).getText()));
        // The sale count is taken only after the buy button is enabled, right before the click.
        await(screen.findViewById(R.id.buyButton)::isEnabled);
        int sales = server.store().rows("product_sales").size();
        screen.findViewById(R.id.buyButton).performClick();
        // The screen finishing marks the purchase as done.
        await(screen::isFinishing);

        List<Map<String, Object>> rows = server.store().rows("product_sales");
        assertEquals(sales + 1, rows.size());
        // The newest row is this sale: it must carry the expected product and account ids, and an
        // invoice.
        Map<String, Object> sale = rows.get(rows.size() - 1);
        assertEquals(701L, ((Number) sale.get("product_id")).longValue());
        assertEquals(9001L, ((Number) sale.get("account_id")).longValue());
        assertTrue(sale.get("invoice_id") != null);
    }

    @Test
    public void aTeamPassOpenedByAMemberWhoIsNotTheTeamsAdminShowsTheError() {
        // Signing in again replaces the session from signIn, so venue info is reloaded for this
        // member.
        new APIAuthService(app).login("ben.teammate@example.com", "loft-ben-2026").blockingGet();
        await(PrilatiaApplication.appComponent(app).venueRepository().getFullVenueInfo(true));
        ProductItem pass = ProductItem.fromQueryProductFragment(await(PrilatiaApplication.appComponent(app).productsRepository()
                .getProducts(null, "10 Day", "PASS", 10, 1, true, "", "").toFlowable()).data().get(0).fragments().productFragment());
        // As Blue Desk Studio's passes hand it on; Ben is in the team, not its admin.
        pass.setSelectedAccountId("9003");

        // No reference to the screen is kept; the outcome is read from the latest dialog.
        Robolectric.buildActivity(ProductBuyActivity.class, ProductBuyActivity.getStartingIntent(app, pass, "", null, false, false)).setup();

        AlertDialog error = (AlertDialog) await(ShadowDialog::getLatestDialog);
        assertEquals(app.getString(R.string.Products_error),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
    }

    /** The row of the purchase list with that title, once shown. */
    private static View row(Activity screen, String title) {
        // Laying out first gives the list real child views; only rows that are currently attached
        // are searched.
        RecyclerView rows = laidOut(screen.findViewById(R.id.recyclerView));
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView titleView = rows.getChildAt(i).findViewById(R.id.titleTextView);
            // Rows without a title view are skipped, and the first row whose title matches wins.
            if (titleView != null && title.contentEquals(titleView.getText())) return rows.getChildAt(i);
        }
        // Null tells a polling caller that the row isn't shown yet.
        return null;
    }

    /** The list with its rows laid out, as a frame would lay it out. */
    private static RecyclerView laidOut(RecyclerView list) {
        // Exact measure specs of 1080 by 1920 give the list a fixed size, so it binds as many rows
        // as fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * Depth-first search: returns the view itself if it matches, otherwise the first match among
     * its children in order, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
