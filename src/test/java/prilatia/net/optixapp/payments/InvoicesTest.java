/*
 * Checks what the invoice screens show the signed-in member and what two detail-menu actions leave
 * in `server.store()`. Sign-in runs before each test. List rows are read by binding them by hand
 * in `titles`, and detail rows through the `Invoices` helpers. Every check on data that loads
 * asynchronously is polled through `await`.
 */
package prilatia.net.optixapp.payments;

import static org.junit.Assert.assertEquals;
import static prilatia.net.optixapp.login.Screens.await;
import static prilatia.net.optixapp.payments.Invoices.answerDialog;
import static prilatia.net.optixapp.payments.Invoices.linesAndTotal;
import static prilatia.net.optixapp.payments.Invoices.openDetail;
import static prilatia.net.optixapp.payments.Invoices.text;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import prilatia.net.optixapp.R;
import prilatia.net.optixapp.StandInTest;
import prilatia.net.optixapp.activities.invoicing.InvoiceDetailActivity;
import prilatia.net.optixapp.activities.invoicing.InvoiceListActivity;

/** Ana's invoices: the lists, an invoice's detail, e-mailing it and reporting an issue with it. */
@RunWith(RobolectricTestRunner.class)
public class InvoicesTest extends StandInTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() {
        Invoices.signInAna();
    }

    @Test
    public void theListsShowTheUnpaidAndThePaidInvoices() {
        // setup() only starts the loading, so `titles` is awaited with the expected row count.
        InvoiceListActivity screen = Robolectric.buildActivity(InvoiceListActivity.class).setup().get();
        // Her own draft and her team's due invoice, the latest first.
        assertEquals(List.of("PENDING", "Invoice #INV-4002"), await(() -> titles(screen, 2)));
        ((TabLayout) screen.findViewById(R.id.invoiceTabs)).getTabAt(1).select();
        assertEquals(List.of("Invoice #INV-4001"), await(() -> titles(screen, 1)));
    }

    @Test
    public void theDetailShowsTheLinesAndTotalByIdDraftOrAccessToken() {
        // Three ways of opening an invoice: by id with zeros, by the draft's arguments, and by an
        // access-token string. Each must show one line followed by the total.
        assertEquals(List.of("Hot Desk Monthly", "$250.00"),
                linesAndTotal(openDetail(InvoiceDetailActivity.Companion.getStartingIntent(app, 4001, 0, 0))));
        assertEquals(List.of("Coffee Card", "$90.00"),
                linesAndTotal(openDetail(InvoiceDetailActivity.Companion.getStartingIntent(app, 501, 1, 1790000000))));
        assertEquals(List.of("Dedicated Desk Yearly", "$2,400.00"),
                linesAndTotal(openDetail(InvoiceDetailActivity.Companion.getStartingIntent(app, "inv-4002-5d1c8e2a"))));
    }

    @Test
    public void emailingAnInvoiceSendsItToTheMembersAddress() {
        InvoiceDetailActivity screen = openDetail(InvoiceDetailActivity.Companion.getStartingIntent(app, 4001, 0, 0));
        // Calling onOptionsItemSelected with a RoboMenuItem runs the menu action without inflating
        // or opening the menu.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.invoice_detail_menu_send_invoice));
        answerDialog(screen, null);
        // sent_to is read as a list of maps, and the first entry's email must be the member's.
        List<?> sent = await(() -> (List<?>) server.store().byId("invoices", 4001).get("sent_to"));
        assertEquals("ana.member@example.com", ((Map<?, ?>) sent.get(0)).get("email"));
    }

    @Test
    public void reportingAnIssueReachesTheLocation() {
        InvoiceDetailActivity screen = openDetail(InvoiceDetailActivity.Companion.getStartingIntent(app, 4001, 0, 0));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.invoice_detail_menu_cancel));
        answerDialog(screen, "The desk was billed twice");
        // The predicate accepts every issue, so this takes the first one stored, or null until one
        // exists.
        Map<String, Object> issue = await(() -> server.store().where("issues", i -> true).stream().findFirst().orElse(null));
        assertEquals("invoice", issue.get("category1"));
        assertEquals(101, ((Number) issue.get("location_id")).intValue());
        // The notes hold the invoice id, the member's name and e-mail, then the typed text, each
        // on its own line.
        assertEquals("Invoice #: 4001\nUser name: Ana Member\nEmail: ana.member@example.com\nThe desk was billed twice", issue.get("notes"));
    }

    /** The titles of the invoice rows, once there are that many. */
    private static List<String> titles(InvoiceListActivity screen, int count) {
        RecyclerView list = screen.findViewById(R.id.invoiceListView);
        // While the screen loads, the view or its adapter may be missing; either case yields an
        // empty list instead of an exception.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list == null ? null : list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Each position is bound into a new holder of its view type, so rows are read without
            // layout or scrolling.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            // Only rows that have an amount view are counted as invoice rows.
            if (row.itemView.findViewById(R.id.amountTextview) != null) titles.add(text(row.itemView, R.id.titleTextView));
        }
        // Returning null for any other size lets `await` retry until exactly `count` rows are
        // present.
        return titles.size() == count ? titles : null;
    }
}
