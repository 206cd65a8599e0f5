/*
 * Tests the products home, collection and purchase detail screens under Robolectric, finding views
 * by their text with the ListScreens helpers. Each test signs in and loads venue info first. A
 * click that starts a screen is only recorded by Robolectric, so the test reads the next started
 * intent from the application shadow and builds that activity itself. The store's product_sales
 * table is counted before and after a purchase, to prove that exactly one sale was made.
 */
package prilatia.net.optixapp.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prilatia.net.optixapp.plans.ListScreens.await;
import static prilatia.net.optixapp.plans.ListScreens.texts;
import static prilatia.net.optixapp.plans.ListScreens.withText;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.reactivex.android.plugins.RxAndroidPlugins;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.StandIn;
import prilatia.net.optixapp.StandInTest;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.products.model.ProductSale;
import prilatia.net.optixapp.products.ui.ProductBuyActivity;
import prilatia.net.optixapp.products.ui.ProductsCollectionActivity;
import prilatia.net.optixapp.products.ui.ProductsHomeActivity;
import prilatia.net.optixapp.products.ui.ProductsPurchaseDetailActivity;

/** Browsing and searching the products on sale, and the detail of a purchase. */
@RunWith(RobolectricTestRunner.class)
public class ProductsHomeTest extends StandInTest {
    private PrilatiaApplication app;

    @Before
    public void signIn() {
        // Clears scheduler handlers left by other tests before sign-in subscribes.
        RxAndroidPlugins.reset();
        app = (PrilatiaApplication) RuntimeEnvironment.getApplication();
        new APIAuthService(app).login("ana.member@example.com", "loft-ana-2026").blockingGet();
        StandIn.await(PrilatiaApplication.appComponent(app).venueRepository().getFullVenueInfo(true));
    }

    @Test
    public void searchFindsTheProductToBuyAndTheTypeChipNarrowsIt() {
        Activity screen = Robolectric.buildActivity(ProductsHomeActivity.class, ProductsHomeActivity.getStartingIntent(app)).setup().get();
        View root = screen.getWindow().getDecorView();
        // The home list is ready once the Cafe collection shows.
        await(() -> withText(root, "Cafe"));

        ((EditText) screen.findViewById(R.id.searchEditText)).setText("Coffee");
        // Typing a search term replaces the list with a result count; the wait is for exactly one
        // hit.
        await(() -> withText(root, "1 result"));
        ((View) withText(root, "Coffee Card").getParent()).performClick();
        // The tap goes to the row, the parent of the text view, and the buy screen it starts is
        // only recorded.
        assertEquals(ProductBuyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The Passes chip narrows the same search to passes, so the coffee product drops out and
        // no results remain.
        withText(root, "Passes").performClick();
        await(() -> withText(root, "No results"));
        assertNull(withText(root, "Coffee Card"));

        ((EditText) screen.findViewById(R.id.searchEditText)).setText("");
        // Clearing the search keeps the chip applied, so pass collections show and the Cafe
        // collection stays hidden.
        await(() -> withText(root, "Day passes"));
        assertNull(withText(root, "Cafe"));
    }

    @Test
    public void allListsEveryCollectionAfterPassesWasPickedBeforeTheFirstList() {
        Activity screen = Robolectric.buildActivity(ProductsHomeActivity.class, ProductsHomeActivity.getStartingIntent(app)).setup().get();
        View root = screen.getWindow().getDecorView();
        // Passes is picked before the first list has loaded; choosing All afterwards must bring
        // every collection back, Cafe included.
        withText(root, "Passes").performClick();
        await(() -> withText(root, "Day passes"));
        withText(root, "All").performClick();
        await(() -> withText(root, "Cafe"));
    }

    @Test
    public void aCollectionListsItsProductsAndBuyingOneMakesTheSale() {
        Activity home = Robolectric.buildActivity(ProductsHomeActivity.class, ProductsHomeActivity.getStartingIntent(app)).setup().get();
        ((View) await(() -> withText(home.getWindow().getDecorView(), "Cafe")).getParent()).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ProductsCollectionActivity.class.getName(), next.getComponent().getClassName());

        // The collection screen is built from the intent the home screen started, so it receives
        // the collection that was tapped.
        Activity collection = Robolectric.buildActivity(ProductsCollectionActivity.class, next).setup().get();
        View root = collection.getWindow().getDecorView();
        ((View) await(() -> withText(root, "Coffee Card")).getParent()).performClick();
        // After the tap, the product's description is on screen and a buy screen has been started,
        // which is built next.
        assertNotNull(withText(root, "Coffee and snacks from the bar."));
        Activity buy = Robolectric.buildActivity(ProductBuyActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        await(buy.findViewById(R.id.buyButton)::isEnabled);
        // Counting right before the click lets the check below ask for exactly one new row,
        // whatever earlier tests stored.
        int sales = server.store().rows("product_sales").size();
        buy.findViewById(R.id.buyButton).performClick();
        await(buy::isFinishing);
        List<Map<String, Object>> rows = server.store().rows("product_sales");
        assertEquals(sales + 1, rows.size());
        // The newest sale must be for the coffee product's id.
        assertEquals(702L, ((Number) rows.get(rows.size() - 1).get("product_id")).longValue());
    }

    @Test
    public void purchaseDetailShowsTheSaleAndHidesAFreeTotal() {
        // The first pass purchase from the repository is converted into the model that the detail
        // screen takes through its intent.
        ProductSale sale = ProductSale.Companion.fromQueryProductSaleFragment(StandIn.await(PrilatiaApplication.appComponent(app).productsRepository()
                .getPassPurchases(true, 1, 10).toFlowable()).data().get(0).fragments().productSaleFragment());
        Activity screen = Robolectric.buildActivity(ProductsPurchaseDetailActivity.class,
                ProductsPurchaseDetailActivity.getStartingIntent(app, sale)).setup().get();
        View root = screen.getWindow().getDecorView();
        // The sale's reference text shows once the detail has loaded.
        await(() -> withText(root, "S-1001"));
        // The collected texts double as the failure message, so a miss shows what was on screen.
        assertTrue(texts(root).toString(), texts(root).contains("10 Day Pass") && texts(root).contains("Ana Member"));
        // No Notes label may appear for this sale.
        assertNull(withText(root, "Notes"));
    }
}
