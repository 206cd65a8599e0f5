/*
 * Runs the app under Robolectric and checks its static accessors and its Apollo client. A
 * product-sales query returns the seeded pass of a signed-in member, and the same query without a
 * stored token comes back with an authentication error. The server field is inherited from
 * StandInTest.
 */
package prilatia.net.optixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.apollographql.apollo.api.Input;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.rx2.Rx2Apollo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import prilatia.net.optixapp.type.ProductType;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest extends StandInTest {

    @Test
    public void applicationStartsWithItsComponent() {
        PrilatiaApplication app = (PrilatiaApplication) RuntimeEnvironment.getApplication();
        // getAppContext and instance(app) must both hand back the very application Robolectric
        // created.
        assertSame(app, PrilatiaApplication.getAppContext());
        assertSame(app, PrilatiaApplication.instance(app));
        assertNotNull(PrilatiaApplication.appComponent(app));
    }

    @Test
    public void productSalesQueryReturnsTheSignedInMembersPassesWithAllowanceLeft() {
        PrilatiaApplication app = (PrilatiaApplication) RuntimeEnvironment.getApplication();
        // Writes an access token for the seed user into the app's preferences before the query is
        // built.
        StandIn.signIn(server, app, "ana.member@example.com");
        ProductSalesQuery query = ProductSalesQuery.builder().organization_id("15316")
                .type(Collections.singletonList(ProductType.PASS)).has_allowance_left(true).page(1).limit(20).build();

        Response<ProductSalesQuery.Data> response = Rx2Apollo.from(
                PrilatiaApplication.appComponent(app).apolloClient().query(query)).blockingFirst();

        // getErrors may be null when the response has none, so null is compared as an empty list.
        // Any error fails here and shows its text.
        assertEquals(Collections.emptyList(), response.getErrors() == null ? Collections.emptyList() : response.getErrors());
        List<String> numbers = response.getData().productSales().data().stream()
                .map(d -> d.fragments().productSaleFragment().number()).collect(Collectors.toList());
        // The seed must give this member exactly one sale with allowance left, numbered S-1001.
        assertEquals(List.of("S-1001"), numbers);
        assertEquals("10 Day Pass", response.getData().productSales().data().get(0).fragments().productSaleFragment()
                .product().fragments().productFragment().name());
    }

    @Test
    public void productSalesQueryWithoutSignInIsRefused() {
        // has_allowance_left gets the value of an absent Input, so the filter carries no value,
        // and no page or limit is set.
        ProductSalesQuery query = ProductSalesQuery.builder().organization_id("15316").type(List.of(ProductType.PASS))
                .has_allowance_left(Input.<Boolean>absent().value).build();

        Response<ProductSalesQuery.Data> response = Rx2Apollo.from(PrilatiaApplication.appComponent(
                RuntimeEnvironment.getApplication()).apolloClient().query(query)).blockingFirst();

        // The first error's extensions must be a map whose category is authentication. If
        // extensions is missing or not a map, null is compared and the test fails.
        assertEquals("authentication", response.getErrors().get(0).getCustomAttributes().get("extensions") instanceof java.util.Map
                ? ((java.util.Map<?, ?>) response.getErrors().get(0).getCustomAttributes().get("extensions")).get("category") : null);
    }
}
