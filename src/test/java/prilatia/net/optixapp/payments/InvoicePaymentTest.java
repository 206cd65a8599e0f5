/*
 * Drives paying an invoice under Robolectric. Each test signs in through `Invoices.signInAna`,
 * opens an invoice detail screen, clicks its pay button and builds the payment activity from the
 * intent that `nextScreen` returns. The primary done button then raises a confirmation dialog, and
 * its positive button submits the payment. Results are checked in `server.store()`, in a toast, or
 * in the intent that hands off to a browser; one test also fetches and posts that checkout page
 * over HTTP. The clicks must come in this order, because each screen or dialog is only created by
 * the step before it.
 */
package prilatia.net.optixapp.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prilatia.net.optixapp.login.Screens.await;
import static prilatia.net.optixapp.login.Screens.nextDialog;
import static prilatia.net.optixapp.login.Screens.nextScreen;
import static prilatia.net.optixapp.payments.Invoices.openDetail;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import prilatia.net.optixapp.R;
import prilatia.net.optixapp.StandInTest;
import prilatia.net.optixapp.activities.invoicing.InvoiceDetailActivity;
import prilatia.net.optixapp.payments.ui.InvoicePaymentActivity;
import prilatia.net.optixapp.plans.ListScreens;

/** Paying an invoice from its detail screen. */
@RunWith(RobolectricTestRunner.class)
public class InvoicePaymentTest extends StandInTest {

    @Test
    public void payingTheDraftWithTheDefaultCardMarksItPaid() {
        Invoices.signInAna();
        // The checks below expect the payment to land on invoice record 4003, so these intent
        // arguments must open that draft.
        InvoiceDetailActivity detail = openDetail(InvoiceDetailActivity.Companion.getStartingIntent(RuntimeEnvironment.getApplication(), 501, 1, 1790000000));
        detail.findViewById(R.id.payFloatingButton).performClick();
        // Robolectric records a started activity instead of launching it, so the intent is taken
        // with `nextScreen` and its target is checked before the activity is built by hand.
        Intent payment = nextScreen();
        assertEquals(InvoicePaymentActivity.class.getName(), payment.getComponent().getClassName());

        // setup() takes the activity through create, start and resume so its views exist. No
        // option is clicked, so whatever the screen preselects is paid, which the later check
        // expects to be method 5001.
        InvoicePaymentActivity screen = Robolectric.buildActivity(InvoicePaymentActivity.class, payment).setup().get();
        screen.findViewById(R.id.doneButtonPrimary).performClick();
        AlertDialog confirm = nextDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The status changes asynchronously, so it is polled through `await`; the payment method
        // id is only read once the invoice is paid.
        await(() -> "PAID".equals(server.store().byId("invoices", 4003).get("status")));
        // Reading the value as Number and narrowing it lets the check pass whether the store holds
        // an Integer, Long or Double.
        assertEquals(5001, ((Number) server.store().byId("invoices", 4003).get("payment_method_id")).intValue());
        // The loading screen fades out, then the screen says so (before the next test starts).
        assertEquals("Invoice paid", ListScreens.await(ShadowToast::getTextOfLatestToast));
    }

    @Test
    public void aDraftPaidOnTheCheckoutPageIsPaidAndNumberedOnTheServer() throws Exception {
        Invoices.signInAna();
        // The new invoice starts as a copy of record 4003. Copying into a LinkedHashMap keeps the
        // field order and keeps the edits out of the map the store returned.
        Map<String, Object> copy = new LinkedHashMap<>(server.store().byId("invoices", 4003));
        // With the id removed, the insert's result supplies the new id, which is read back below.
        copy.remove("invoice_id");
        copy.remove("access_token");
        // This matches the last argument of the detail intent below.
        copy.put("expected_invoicing_timestamp", 1790086400);
        int id = ((Number) server.store().insert("invoices", copy).get("invoice_id")).intValue();
        InvoiceDetailActivity detail = openDetail(InvoiceDetailActivity.Companion.getStartingIntent(RuntimeEnvironment.getApplication(), 501, 1, 1790086400));
        detail.findViewById(R.id.payFloatingButton).performClick();
        InvoicePaymentActivity screen = Robolectric.buildActivity(InvoicePaymentActivity.class, nextScreen()).setup().get();
        View option = ListScreens.withText(screen.getWindow().getDecorView(), "Pay online");
        while (!(option.getParent() instanceof RecyclerView)) option = (View) option.getParent();
        option.performClick();
        screen.findViewById(R.id.doneButtonPrimary).performClick();
        nextDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Paying online hands off to a browser, so the started intent is ACTION_VIEW with the
        // checkout page URL as its data.
        Intent browser = nextScreen();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        HttpClient http = HttpClient.newHttpClient();
        // The test acts as the browser: a GET fetches the page, which must name the invoice as
        // INV- plus the new id and show the 90.0 amount. The body doubles as the failure message.
        String page = http.send(HttpRequest.newBuilder(URI.create(browser.getDataString())).build(), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(page, page.contains("Invoice INV-" + id) && page.contains("$90.0"));
        // Posting a form-encoded card number to the same URL completes the payment; in form
        // encoding each + is a space. Only the store is checked afterwards.
        http.send(HttpRequest.newBuilder(URI.create(browser.getDataString())).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("number=4242+4242+4242+4242")).build(), HttpResponse.BodyHandlers.ofString());
        // No `await` is needed here, because send blocks until the server has answered the POST.
        assertEquals("PAID", server.store().byId("invoices", id).get("status"));
        assertEquals("INV-" + id, server.store().byId("invoices", id).get("number"));
    }

    @Test
    public void aRefusedPaymentKeepsTheScreenAndTheInvoiceDue() {
        Invoices.signInAna();
        // The team's invoice; its only method, the team's bank account, is not verified yet.
        InvoiceDetailActivity detail = openDetail(InvoiceDetailActivity.Companion.getStartingIntent(RuntimeEnvironment.getApplication(), 4002, 0, 0));
        detail.findViewById(R.id.payFloatingButton).performClick();
        InvoicePaymentActivity screen = Robolectric.buildActivity(InvoicePaymentActivity.class, nextScreen()).setup().get();
        screen.findViewById(R.id.doneButtonPrimary).performClick();
        nextDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The test waits for any toast to appear, then requires that it contains the refusal
        // message.
        String message = await(() -> ShadowToast.getTextOfLatestToast());
        assertTrue(message, message.contains("This payment method is not verified yet."));
        // `nextScreen` already consumed the intent from the pay button, so null here means no
        // activity was started after the refusal.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("DUE", server.store().byId("invoices", 4002).get("status"));
    }
}
