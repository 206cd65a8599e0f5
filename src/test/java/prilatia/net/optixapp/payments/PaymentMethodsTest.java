package prilatia.net.optixapp.payments;

import static org.junit.Assert.assertEquals;
import static prilatia.net.optixapp.login.Screens.await;
import static prilatia.net.optixapp.login.Screens.nextDialog;
import static prilatia.net.optixapp.payments.Invoices.answerDialog;

import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prilatia.net.optixapp.R;
import prilatia.net.optixapp.StandIn;
import prilatia.net.optixapp.payments.ui.MainPaymentMethodsActivity;
import prilatia.net.optixapp.teams.model.Organization;
import stub.server.StandInServer;

/** The payment methods screen of Ana's own account and of her team. */
@RunWith(RobolectricTestRunner.class)
public class PaymentMethodsTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void signIn() {
        Invoices.signInAna();
    }

    @Test
    public void makingACardTheDefaultAndTurningOnAutoPayChangeTheAccount() {
        MainPaymentMethodsActivity screen = Robolectric.buildActivity(MainPaymentMethodsActivity.class,
                MainPaymentMethodsActivity.Companion.getStartingIntent(RuntimeEnvironment.getApplication())).setup().get();
        LinearLayout methods = screen.findViewById(R.id.paymentMethodsLayout);
        await(() -> methods.getChildCount() == 2);

        methods.getChildAt(1).performClick();
        ListView actions = nextDialog().getListView();
        actions.performItemClick(actions.getAdapter().getView(0, null, actions), 0, 0);
        await(() -> Boolean.TRUE.equals(server.store().byId("payment_methods", 5002).get("is_default")));
        assertEquals(false, server.store().byId("payment_methods", 5001).get("is_default"));

        screen.findViewById(R.id.autoPaySwitch).performClick();
        await(() -> Boolean.TRUE.equals(server.store().byId("accounts", 9001).get("autopayments")));
    }

    @Test
    public void theTeamsTaxNumberIsSaved() {
        Organization team = new Organization(801);
        team.name = "Blue Desk Studio";
        MainPaymentMethodsActivity screen = Robolectric.buildActivity(MainPaymentMethodsActivity.class,
                MainPaymentMethodsActivity.Companion.getStartingIntent(RuntimeEnvironment.getApplication(), team)).setup().get();
        screen.findViewById(R.id.taxNumberTextView).performClick();
        answerDialog(screen, "US-88-1234567");
        await(() -> "US-88-1234567".equals(server.store().byId("teams", 801).get("tax_number")));
    }
}
