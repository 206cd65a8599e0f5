/*
 * Checks plan signup and invoice payment through the repositories the application component
 * builds, after signing in against the server that StandInTest holds. The first test picks a plan
 * by name and prices its signup as a draft. It then signs up, finds the new invoice by its total,
 * takes the default payment option's stored payment method, pays, and confirms that the invoice
 * lists as paid. The second test checks that paying with another account's payment method fails
 * with a readable detail message.
 */
package prilatia.net.optixapp.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import prilatia.net.optixapp.AccountInvoicesQuery;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.StandIn;
import prilatia.net.optixapp.StandInTest;
import prilatia.net.optixapp.dataModels.CreatePlanInputKt;
import prilatia.net.optixapp.dataModels.MemberPlanV2;
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException;
import prilatia.net.optixapp.fragment.InvoiceFragment;
import prilatia.net.optixapp.fragment.InvoicePaymentOptionFragment;
import prilatia.net.optixapp.payments.PaymentRepository;
import prilatia.net.optixapp.type.InvoiceStatus;
import prilatia.net.optixapp.type.PlanSignupInput;

/** Signing up for a plan bills it, and the member pays that invoice with a stored card. */
@RunWith(RobolectricTestRunner.class)
public class PlanSignupInvoiceTest extends StandInTest {
    private PlansRepository plans;
    private PaymentRepository payments;

    @Before
    public void signIn() {
        PrilatiaApplication app = (PrilatiaApplication) RuntimeEnvironment.getApplication();
        StandIn.signIn(server, app, "ana.member@example.com");
        // Both repositories come from the component only after sign-in, and each test reuses them.
        plans = PrilatiaApplication.appComponent(app).plansRepository();
        payments = PrilatiaApplication.appComponent(app).paymentRepository();
    }

    @Test
    public void planSignupMakesAnInvoiceThatPayingWithAStoredCardMarksPaid() {
        PrilatiaApplication app = (PrilatiaApplication) RuntimeEnvironment.getApplication();
        // The plan is picked by its exact name; if the venue plans hold no such plan, get() throws
        // and the test fails.
        MemberPlanV2 plan = plans.getVenuePlans(false, "", "").blockingFirst().stream()
                .filter(p -> p.getName().equals("Hot Desk Monthly")).findFirst().get();
        PlanSignupInput input = CreatePlanInputKt.createPlanInput(plan, app).build();

        // The draft's first invoice must total 250.0; the 0.001 tolerance is there because the
        // total is a double.
        assertEquals(250.0, plans.userSignupDraft(input, null).blockingFirst().invoices().get(0).total(), 0.001);
        plans.userSignup(input, null).blockingFirst();

        // The invoice is matched by total, since the signup result isn't read.
        // Double.valueOf(250.0).equals(...) gives false, not an exception, for an invoice whose
        // total is null.
        AccountInvoicesQuery.Data1 invoice = payments.getAccountInvoices(false, new Date(), 1, 50).blockingGet().data().stream()
                .filter(i -> Double.valueOf(250.0).equals(i.total())).findFirst().get();
        int invoiceId = Integer.parseInt(invoice.invoice_id());
        InvoiceFragment detail = payments.getInvoiceDetail(invoiceId).blockingGet().get().fragments().invoiceFragment();
        // Of the invoice's payment options, only the one flagged as default is used, and its
        // stored payment method supplies the id.
        InvoicePaymentOptionFragment card = detail.payment_options().stream()
                .map(o -> o.fragments().invoicePaymentOptionFragment()).filter(InvoicePaymentOptionFragment::is_default).findFirst().get();

        // payInvoice must emit the id of the invoice it paid; the payment method id arrives as a
        // string and is parsed to an int.
        assertEquals(invoiceId, (int) payments.payInvoice(invoiceId,
                Integer.parseInt(card.stored_pm().fragments().paymentMethodFragment().id())).blockingGet());
        // The invoices are fetched again and matched by string id; the status is compared as an
        // enum value.
        assertTrue(payments.getAccountInvoices(true, new Date(), 1, 50).blockingGet().data().stream()
                .anyMatch(i -> i.invoice_id().equals(invoice.invoice_id()) && i.status() == InvoiceStatus.PAID));
    }

    @Test
    public void aCardOfAnotherAccountCannotPayTheInvoice() {
        // Invoice 4002 bills the team; card 5001 is Ana's own.
        ApiRequestException error = (ApiRequestException) payments.payInvoice(4002, 5001).ignoreElement().blockingGet();
        // ignoreElement makes a Completable whose blockingGet returns the error instead of
        // throwing it. A payment that succeeded would leave error null, so getDetail would throw.
        assertEquals("This payment method can't pay this invoice.", error.getDetail());
    }
}
