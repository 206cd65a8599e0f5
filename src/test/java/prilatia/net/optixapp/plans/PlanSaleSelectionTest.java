/*
 * Walks the screens that sell plans and passes, and the member's own plan lists, against the stub
 * server after a login and an awaited venue fetch. Lists are read through ListScreens, which lays
 * views out at 1080 by 1920 and finds shown text. A row is clicked through its label's parent, and
 * the intent it starts is checked for its target class and extras. Results between activities are
 * delivered by hand with receiveResult, one step at a time. Sign-ups are checked by counting
 * account_plans and invoices rows before and after. Sort tests set the order sheet's picker and
 * compare the positions of plan names in the flattened text list.
 */
package prilatia.net.optixapp.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prilatia.net.optixapp.plans.ListScreens.await;
import static prilatia.net.optixapp.plans.ListScreens.texts;
import static prilatia.net.optixapp.plans.ListScreens.withText;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import io.reactivex.android.plugins.RxAndroidPlugins;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.StandIn;
import prilatia.net.optixapp.StandInTest;
import prilatia.net.optixapp.activities.HomeActivity;
import prilatia.net.optixapp.activities.plans.PlanActivity;
import prilatia.net.optixapp.activities.plans.PlanDetailActivity;
import prilatia.net.optixapp.activities.plans.PlanDetailV2Activity;
import prilatia.net.optixapp.activities.plans.PlanListV2Activity;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.dataModels.AccountContract;
import prilatia.net.optixapp.dataModels.MemberPlanV2;
import prilatia.net.optixapp.onboarding.onBoardingPayment.PlanPaymentConfirmationActivity;
import prilatia.net.optixapp.products.model.ProductItem;
import prilatia.net.optixapp.products.ui.ProductBuyActivity;
import stub.server.Store;

/** Choosing a plan or a pass to buy (V1 and V2 lists), and the member's own plans (V1). */
@RunWith(RobolectricTestRunner.class)
public class PlanSaleSelectionTest extends StandInTest {
    private PrilatiaApplication app;

    @Before
    public void signIn() {
        // Clears RxAndroid hooks, then logs in with blockingGet so the session exists before the
        // venue fetch is awaited.
        RxAndroidPlugins.reset();
        app = (PrilatiaApplication) RuntimeEnvironment.getApplication();
        new APIAuthService(app).login("ana.member@example.com", "loft-ana-2026").blockingGet();
        StandIn.await(PrilatiaApplication.appComponent(app).venueRepository().getFullVenueInfo(true));
    }

    @Test
    public void passesChipKeepsThePassesAndAPassOpensItsPurchaseForTheTeam() {
        Activity screen = Robolectric.buildActivity(PlanSaleSelectionV2Activity.class,
                PlanSaleSelectionV2Activity.getStartingIntent(app, null, "9003", true, null)).setup().get();
        View root = screen.getWindow().getDecorView();
        await(() -> withText(root, "10 Day Pass"));
        assertNotNull(withText(root, "Hot Desk Monthly"));

        withText(root, "Passes").performClick();
        // Waiting for the plan to disappear confirms the chip has filtered the list before the
        // pass row is clicked.
        await(() -> withText(root, "Hot Desk Monthly") == null);
        ((View) withText(root, "10 Day Pass").getParent()).performClick();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ProductBuyActivity.class.getName(), next.getComponent().getClassName());
        ProductItem pass = null;
        // The pass is found among the extras by type, not by key. If several extras were
        // ProductItems, the last one read would be kept.
        for (String key : next.getExtras().keySet()) {
            if (next.getExtras().get(key) instanceof ProductItem) pass = (ProductItem) next.getExtras().get(key);
        }
        // The pass carries the account the screen was opened for.
        assertEquals("9003", pass.getSelectedAccountId());
    }

    @Test
    public void planSignedUpInItsDetailIsHandedBackToTheCaller() {
        Activity screen = Robolectric.buildActivity(PlanSaleSelectionV2Activity.class,
                PlanSaleSelectionV2Activity.getStartingIntent(app, null, null, false, null)).setup().get();
        View root = screen.getWindow().getDecorView();
        ((View) await(() -> withText(root, "Hot Desk Monthly")).getParent()).performClick();
        // Clicking a plan row starts the V2 detail for a result, with the plan under the
        // "memberPlan" extra.
        ShadowActivity.IntentForResult detail = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PlanDetailV2Activity.class.getName(), detail.intent.getComponent().getClassName());

        MemberPlanV2 plan = detail.intent.getParcelableExtra("memberPlan");
        // Plays the detail's part: it returns RESULT_OK with the same plan under "plan". The list
        // must then finish and hand that plan on in its own result.
        shadowOf(screen).receiveResult(detail.intent, Activity.RESULT_OK, new Intent().putExtra("plan", plan));
        assertTrue(screen.isFinishing());
        assertEquals("Hot Desk Monthly", ((MemberPlanV2) shadowOf(screen).getResultIntent().getParcelableExtra("plan")).getName());
    }

    @Test
    public void plansSortedByPriceHighToLowShowInThatOrder() {
        PlanSaleSelectionV2Activity screen = Robolectric.buildActivity(PlanSaleSelectionV2Activity.class,
                PlanSaleSelectionV2Activity.getStartingIntent(app, null, null, false, null)).setup().get();
        View root = screen.getWindow().getDecorView();
        await(() -> withText(root, "Hot Desk Monthly"));
        screen.findViewById(R.id.sortButton).performClick();
        // The sort sheet is a fragment tagged "planOrder". The wait lasts until the fragment
        // manager holds it.
        View sheet = await(() -> screen.getSupportFragmentManager().findFragmentByTag("planOrder")).getView();
        ((NumberPicker) sheet.findViewById(R.id.numberPicker)).setValue(4);
        sheet.findViewById(R.id.doneButton).performClick();

        // Waiting for "Community" gives the re-sorted list time to show it before the order is
        // read.
        await(() -> withText(root, "Community"));
        List<String> shown = texts(root);
        // Compares positions in the flattened text list: Dedicated Desk Yearly first, then Hot
        // Desk Monthly, then Community.
        assertTrue(shown.toString(), shown.indexOf("Dedicated Desk Yearly") < shown.indexOf("Hot Desk Monthly")
                && shown.indexOf("Hot Desk Monthly") < shown.indexOf("Community"));
    }

    @Test
    public void theSortSheetOpenWhenTheScreenIsRecreatedSortsTheNewScreensPlans() {
        ActivityController<PlanSaleSelectionV2Activity> controller = Robolectric.buildActivity(PlanSaleSelectionV2Activity.class,
                PlanSaleSelectionV2Activity.getStartingIntent(app, null, null, false, null)).setup();
        await(() -> withText(controller.get().getWindow().getDecorView(), "Hot Desk Monthly"));
        controller.get().findViewById(R.id.sortButton).performClick();
        await(() -> controller.get().getSupportFragmentManager().findFragmentByTag("planOrder"));

        // Turned, say, with the sheet open.
        PlanSaleSelectionV2Activity screen = controller.recreate().get();
        View root = screen.getWindow().getDecorView();
        await(() -> withText(root, "Hot Desk Monthly"));
        // The sheet is looked up again on the new activity's fragment manager, where it has to
        // come back under the same tag.
        View sheet = await(() -> screen.getSupportFragmentManager().findFragmentByTag("planOrder").getView());
        ((NumberPicker) sheet.findViewById(R.id.numberPicker)).setValue(4);
        sheet.findViewById(R.id.doneButton).performClick();

        await(() -> withText(root, "Community"));
        List<String> shown = texts(root);
        assertTrue(shown.toString(), shown.indexOf("Dedicated Desk Yearly") < shown.indexOf("Hot Desk Monthly")
                && shown.indexOf("Hot Desk Monthly") < shown.indexOf("Community"));
    }

    @Test
    public void aPublicV1PlanOpensItsDetailAndSigningUpMakesThePlanAndItsInvoice() {
        Activity screen = Robolectric.buildActivity(PlanSaleSelectionActivity.class,
                PlanSaleSelectionActivity.getStartingIntent(app, null)).setup().get();
        View root = screen.getWindow().getDecorView();
        View name = await(() -> withText(root, "Hot Desk Monthly"));
        // Founders Circle must not be listed on the public V1 screen.
        assertTrue(withText(root, "Founders Circle") == null);
        ((View) name.getParent()).findViewById(R.id.actionButton).performClick();
        ShadowActivity.IntentForResult open = shadowOf(screen).getNextStartedActivityForResult();
        PlanDetailActivity detail = Robolectric.buildActivity(PlanDetailActivity.class, open.intent).setup().get();
        assertNotNull(withText(detail.getWindow().getDecorView(), "Ten hot desk days a month at any location."));

        // Counts all of account 9001's plans, with no template filter.
        int plans = server.store().where("account_plans", p -> Store.same(p.get("account_id"), 9001)).size();
        int invoices = server.store().rows("invoices").size();
        detail.findViewById(R.id.signUpButton).performClick();
        ShadowActivity.IntentForResult confirm = shadowOf(detail).getNextStartedActivityForResult();
        Activity confirmation = Robolectric.buildActivity(PlanPaymentConfirmationActivity.class, confirm.intent).setup().get();
        await(confirmation.findViewById(R.id.confirmButton)::isEnabled);
        confirmation.findViewById(R.id.confirmButton).performClick();
        await(confirmation::isFinishing);
        shadowOf(detail).receiveResult(confirm.intent, shadowOf(confirmation).getResultCode(), null);
        // Results go back up one step at a time: the confirmation's code to the detail, then the
        // detail's code and intent to the list screen.
        shadowOf(screen).receiveResult(open.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());

        assertTrue(screen.isFinishing());
        assertEquals(plans + 1, server.store().where("account_plans", p -> Store.same(p.get("account_id"), 9001)).size());
        List<Map<String, Object>> rows = server.store().rows("invoices");
        assertEquals(invoices + 1, rows.size());
        // The new invoice totals 250.0, compared within 0.001.
        assertEquals(250.0, ((Number) rows.get(rows.size() - 1).get("total")).doubleValue(), 0.001);
    }

    @Test
    public void memberPlansShowPersonalAndTeamPlans() {
        Activity screen = Robolectric.buildActivity(PlanActivity.class, PlanActivity.getStartingIntent(app)).setup().get();
        View root = screen.getWindow().getDecorView();
        // Only the first plan is awaited. The other plan and the subscribe link are then read at
        // once.
        await(() -> withText(root, "Dedicated Desk Yearly"));
        assertNotNull(withText(root, "Hot Desk Monthly"));
        assertNotNull(withText(root, "Subscribe to a plan"));
    }

    @Test
    public void memberPlansV2ListTheAccountsPlansByStatusAndEachOpensItsDetail() {
        Activity screen = Robolectric.buildActivity(PlanListV2Activity.class, PlanListV2Activity.getStartingIntent(app)).setup().get();
        View root = screen.getWindow().getDecorView();
        View active = await(() -> withText(root, "Dedicated Desk Yearly"));
        assertNotNull(withText(root, "Subscribe to a plan"));

        ((View) active.getParent()).performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(PlanDetailV2Activity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Dedicated Desk Yearly", ((MemberPlanV2) detail.getParcelableExtra("memberPlan")).getName());

        ((TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(1).select();
        await(() -> withText(root, "Dedicated Desk Yearly") == null);
        assertNotNull(withText(root, "Hot Desk Monthly"));
    }

    @Test
    public void accountSheetOpensThePlansOfThePickedTeamAndClosesQuietlyOnHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Account contracts are fetched with blockingGet, so the sheet is built from the finished
        // result.
        ArrayList<AccountContract> contracts = PrilatiaApplication.appComponent(app).userRepository().getAccountContracts().blockingGet();
        AccountListBottomFragment.newInstance(contracts, false, "").show(home.getSupportFragmentManager(), "accounts");
        // Returns null until the sheet is added and has a view, then looks for the team row by its
        // label.
        View team = await(() -> {
            AccountListBottomFragment sheet = (AccountListBottomFragment) home.getSupportFragmentManager().findFragmentByTag("accounts");
            return sheet == null || sheet.getView() == null ? null : withText(sheet.getView(), "Blue Desk Studio Team");
        });
        ((View) team.getParent()).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PlanSaleSelectionV2Activity.class.getName(), next.getComponent().getClassName());
        // The team row opens the V2 selection screen with the team's id "9003" under
        // selectedAccountId.
        assertEquals("9003", next.getStringExtra("selectedAccountId"));

        // A second sheet is shown under another tag, so its removal can be told apart from the
        // first one.
        AccountListBottomFragment.newInstance(contracts, false, "").show(home.getSupportFragmentManager(), "again");
        await(() -> home.getSupportFragmentManager().findFragmentByTag("again") != null);
        ((AccountListBottomFragment) home.getSupportFragmentManager().findFragmentByTag("again")).getDialog().cancel();
        // The wait passes once cancelling the dialog has removed the fragment and its tag is gone.
        await(() -> home.getSupportFragmentManager().findFragmentByTag("again") == null);
    }
}
