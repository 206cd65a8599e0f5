/*
 * Drives the payment methods screen against the stub server, for the personal account and for a
 * team, and checks each change in the server's store as well as on screen. Each test signs in
 * first, opens the screen through its starting intent, waits for the methods list to fill, then
 * acts through clicks and dialogs. Adding a card goes through a separate web entry screen. submit
 * plays that page's part: it posts the form to the URL the WebView loaded, then calls the bridge
 * callback the page would call.
 */
package prilatia.net.optixapp.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prilatia.net.optixapp.login.Screens.await;
import static prilatia.net.optixapp.login.Screens.nextDialog;
import static prilatia.net.optixapp.login.Screens.textView;
import static prilatia.net.optixapp.payments.Invoices.answerDialog;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import prilatia.net.optixapp.R;
import prilatia.net.optixapp.StandInTest;
import prilatia.net.optixapp.payments.ui.MainPaymentMethodsActivity;
import prilatia.net.optixapp.payments.ui.PaymentMethodWebViewActivity;
import prilatia.net.optixapp.teams.model.Organization;

/** The payment methods screen of Ana's own account and of her team. */
@RunWith(RobolectricTestRunner.class)
public class PaymentMethodsTest extends StandInTest {

    @Before
    public void signIn() {
        // Runs before every test, so each screen opens with a signed-in session.
        Invoices.signInAna();
    }

    @Test
    public void makingACardTheDefaultAndTurningOnAutoPayChangeTheAccount() {
        MainPaymentMethodsActivity screen = Robolectric.buildActivity(MainPaymentMethodsActivity.class,
                MainPaymentMethodsActivity.Companion.getStartingIntent(RuntimeEnvironment.getApplication())).setup().get();
        LinearLayout methods = screen.findViewById(R.id.paymentMethodsLayout);
        // Waits for both of the personal account's methods, since the click below needs the row at
        // index 1.
        await(() -> methods.getChildCount() == 2);

        methods.getChildAt(1).performClick();
        ListView actions = nextDialog().getListView();
        // Picks the first action in the row's dialog. The store then shows row 5002 as the default
        // and row 5001 as no longer default.
        actions.performItemClick(actions.getAdapter().getView(0, null, actions), 0, 0);
        await(() -> Boolean.TRUE.equals(server.store().byId("payment_methods", 5002).get("is_default")));
        assertEquals(false, server.store().byId("payment_methods", 5001).get("is_default"));

        screen.findViewById(R.id.autoPaySwitch).performClick();
        // The switch is checked only through the server's account 9001 row, which is polled until
        // its autopayments flag turns true.
        await(() -> Boolean.TRUE.equals(server.store().byId("accounts", 9001).get("autopayments")));
    }

    @Test
    public void aCardEnteredOnTheCardPageIsListedAndARefusedNumberSaysSo() throws Exception {
        ActivityController<MainPaymentMethodsActivity> controller = Robolectric.buildActivity(MainPaymentMethodsActivity.class,
                MainPaymentMethodsActivity.Companion.getStartingIntent(RuntimeEnvironment.getApplication(), team())).setup();
        LinearLayout methods = controller.get().findViewById(R.id.paymentMethodsLayout);
        await(() -> methods.getChildCount() == 1);
        controller.get().findViewById(R.id.addPaymentMethodButton).performClick();
        ListView kinds = nextDialog().getListView();
        kinds.performItemClick(kinds.getAdapter().getView(0, null, kinds), 0, 0);
        ShadowActivity.IntentForResult page = shadowOf(controller.get()).getNextStartedActivityForResult();
        // The entry page is started for a result, and its request code must be 9.
        assertEquals(9, page.requestCode);
        PaymentMethodWebViewActivity entry = Robolectric.buildActivity(PaymentMethodWebViewActivity.class, page.intent).setup().get();
        WebView web = (WebView) ((ViewGroup) entry.findViewById(R.id.fragmentContainer)).getChildAt(0);

        // The page posts the entry's token to the server, then tells the app how it went.
        submit(web, "tok_12", "failedAddingPaymentMethod");
        assertEquals(entry.getString(R.string.PaymentMethods_add_failed), ShadowToast.getTextOfLatestToast());
        // A failed add shows the failure toast and leaves the entry screen open. Only the finished
        // callback closes it.
        assertFalse(entry.isFinishing());
        submit(web, "tok_5200828282828210", "finishedAddingPaymentMethod");
        assertTrue(entry.isFinishing());

        // The test relies on the pause and resume to reload the list. The new card then shows the
        // last four characters of the accepted token.
        controller.pause().resume();
        await(() -> methods.getChildCount() == 2);
        assertNotNull(textView(methods, "8210"));
        assertNotNull(textView(methods, "mastercard"));
    }

    /**
     * Posts type=card and the token, form-encoded, to the URL the WebView last loaded, through a
     * real HTTP client so the request reaches the stub server. Then it calls the named no-argument
     * method on the object registered as "OptixPayment". send blocks, so the post completes before
     * the callback runs.
     */
    private static void submit(WebView page, String token, String callback) throws Exception {
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(shadowOf(page).getLastLoadedUrl()))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("type=card&payment_method_token=" + token)).build(), HttpResponse.BodyHandlers.ofString());
        Object bridge = shadowOf(page).getJavascriptInterface("OptixPayment");
        Method method = bridge.getClass().getMethod(callback);
        // setAccessible lets invoke reach the method even when the bridge's own class is not
        // public.
        method.setAccessible(true);
        method.invoke(bridge);
        // Runs the main-thread work the callback posted, so the toast or the finish is visible to
        // the assertions that follow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Id 801 is the teams row that the tax number test reads back.
     */
    private static Organization team() {
        Organization team = new Organization(801);
        team.name = "Blue Desk Studio";
        return team;
    }

    @Test
    public void theTeamsBankAccountShowsItsDigitsAndItsTaxNumberIsSaved() {
        MainPaymentMethodsActivity screen = Robolectric.buildActivity(MainPaymentMethodsActivity.class,
                MainPaymentMethodsActivity.Companion.getStartingIntent(RuntimeEnvironment.getApplication(), team())).setup().get();
        await(() -> textView(screen.findViewById(R.id.paymentMethodsLayout), "6789"));
        screen.findViewById(R.id.taxNumberTextView).performClick();
        // Types the tax number into the dialog the click opened. The wait below passes once the
        // team's row 801 holds exactly that text.
        answerDialog(screen, "US-88-1234567");
        await(() -> "US-88-1234567".equals(server.store().byId("teams", 801).get("tax_number")));
    }
}
