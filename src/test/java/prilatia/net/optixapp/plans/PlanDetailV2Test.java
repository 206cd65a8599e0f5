/*
 * Opens a plan template's detail screen, or the onboarding wizard, against the stub server and
 * checks the sign-up by counting account_plans and invoices rows before and after. A paid template
 * goes through a confirmation screen, whose result the test feeds back to the detail by hand. A
 * free template finishes the detail directly, with no screen started and no invoice added. open
 * fetches the venue plans and builds the detail for the first plan with the given name. plansOfAna
 * counts account 9001's plans of one template.
 */
package prilatia.net.optixapp.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prilatia.net.optixapp.StandIn.await;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import io.reactivex.android.plugins.RxAndroidPlugins;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.StandInTest;
import prilatia.net.optixapp.activities.plans.PlanDetailV2Activity;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.api.APIVenueService;
import prilatia.net.optixapp.dataModels.MemberPlanV2;
import prilatia.net.optixapp.di.AppComponent;
import prilatia.net.optixapp.onboarding.OnBoardingRequestManager;
import prilatia.net.optixapp.onboarding.OnboardingContainerActivity;
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets;
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData;
import prilatia.net.optixapp.onboarding.onBoardingPayment.PlanV2PaymentConfirmationActivity;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import stub.server.Store;

/**
 * A plan template's details sign the member up, on their own screen or in the onboarding wizard: a
 * paid plan after its confirmation, a free one at once.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanDetailV2Test extends StandInTest {
    private PrilatiaApplication app;

    @Before
    public void signIn() {
        // Resets the RxAndroid hooks, then logs in and waits for the venue fetch, in that order,
        // before the terms step below.
        RxAndroidPlugins.reset();
        app = (PrilatiaApplication) RuntimeEnvironment.getApplication();
        new APIAuthService(app).login("ana.member@example.com", "loft-ana-2026").blockingGet();
        await(PrilatiaApplication.appComponent(app).venueRepository().getFullVenueInfo(true));
        // Stores the venue's current terms version as the accepted one before any screen opens.
        PersistenceUtil.setAcceptedTermsAndConditionsVersion(app, APIVenueService.venue.termsVersion);
    }

    @Test
    public void signingUpForAPaidPlanBillsItOnceConfirmed() {
        PlanDetailV2Activity detail = open("Hot Desk Monthly");
        // Waiting for the account line to show the member's name makes sure the detail has loaded
        // its account before the counts are taken.
        await(() -> ((TextView) detail.findViewById(R.id.accountTextView)).getText().toString().contains("Ana Member"));
        int invoices = server.store().rows("invoices").size();
        int plans = plansOfAna(201).size();

        detail.findViewById(R.id.signUpButton).performClick();
        ShadowActivity.IntentForResult confirm = await(() -> shadowOf(detail).getNextStartedActivityForResult());
        Activity confirmation = Robolectric.buildActivity(PlanV2PaymentConfirmationActivity.class, confirm.intent).setup().get();
        // The confirm button is clicked only once it reports enabled.
        await(confirmation.findViewById(R.id.confirmButton)::isEnabled);
        confirmation.findViewById(R.id.confirmButton).performClick();
        await(confirmation::isFinishing);
        // The confirmation was built as its own activity, so the test hands its result code to the
        // detail itself, with the intent it was started with.
        shadowOf(detail).receiveResult(confirm.intent, shadowOf(confirmation).getResultCode(), null);

        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // After the confirmation there is one new plan of template 201 for account 9001 and one
        // new invoice. The newest invoice row belongs to that account and totals 250.0.
        assertEquals(plans + 1, plansOfAna(201).size());
        List<Map<String, Object>> rows = server.store().rows("invoices");
        assertEquals(invoices + 1, rows.size());
        assertEquals(9001L, ((Number) rows.get(rows.size() - 1).get("account_id")).longValue());
        // The total is read as a Number of whatever type and compared as a double within 0.001.
        assertEquals(250.0, ((Number) rows.get(rows.size() - 1).get("total")).doubleValue(), 0.001);
    }

    @Test
    public void aFreePlanIsSignedUpWithoutConfirmation() {
        PlanDetailV2Activity detail = open("Community");
        int invoices = server.store().rows("invoices").size();
        int plans = plansOfAna(203).size();

        detail.findViewById(R.id.signUpButton).performClick();
        await(detail::isFinishing);

        // Null means the detail started no screen for a result, so no confirmation came between
        // the click and the finish.
        assertNull(shadowOf(detail).getNextStartedActivityForResult());
        assertEquals(plans + 1, plansOfAna(203).size());
        assertEquals(invoices, server.store().rows("invoices").size());
    }

    @Test
    public void aFreePlanChosenInTheWizardIsSignedUpAndHandedOn() {
        AppComponent component = PrilatiaApplication.appComponent(app);
        // The request manager is built from the app component's repositories. It fetches the
        // onboarding assets, which then give the page list.
        OnBoardingAssets assets = await(new OnBoardingRequestManager(app, component.venueRepository(), component.userRepository(),
                component.paymentRepository(), component.plansRepository(), component.productsRepository()).getOnBoardingAssetsV2(true));
        ArrayList<OnBoardingPageData> pages = OnBoardingPageData.buildOnBoardingPageData(app, assets);
        // indexOf gives the first page whose type is 9, or -1 if none has it. The wizard opens at
        // that index.
        int planPage = pages.stream().map(OnBoardingPageData::getPageType).collect(Collectors.toList()).indexOf(9);
        OnboardingContainerActivity wizard = Robolectric.buildActivity(OnboardingContainerActivity.class,
                OnboardingContainerActivity.Companion.getStartingIntent(app, assets, pages, planPage)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        int plans = plansOfAna(203).size();

        row(wizard, "Community").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        wizard.findViewById(R.id.nextButton).performClick();
        // The wait polls until the wizard's assets hold a selected plan.
        await(() -> wizard.viewModel.getOnBoardingAssets().selectedPlanV2);

        assertEquals("Community", wizard.viewModel.getOnBoardingAssets().selectedPlanV2.getName());
        assertEquals(plans + 1, plansOfAna(203).size());
    }

    /**
     * Scans only the direct children of contentLayout and returns the first one whose
     * titleTextView text equals the title. It throws an AssertionError if none does.
     */
    private static View row(Activity activity, String title) {
        ViewGroup rows = activity.findViewById(R.id.contentLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView titleView = rows.getChildAt(i).findViewById(R.id.titleTextView);
            if (titleView != null && title.contentEquals(titleView.getText())) return rows.getChildAt(i);
        }
        throw new AssertionError("No row " + title);
    }

    private PlanDetailV2Activity open(String name) {
        // Takes the first venue plan whose name matches exactly. get throws NoSuchElementException
        // when no plan has that name.
        MemberPlanV2 plan = await(PrilatiaApplication.appComponent(app).plansRepository().getVenuePlans(false, "", ""))
                .stream().filter(p -> p.getName().equals(name)).findFirst().get();
        PlanDetailV2Activity detail = Robolectric.buildActivity(PlanDetailV2Activity.class,
                PlanDetailV2Activity.getStartingIntent(app, plan, false, true, null)).setup().get();
        // Idling the main looper lets the detail finish its startup work before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    private List<Map<String, Object>> plansOfAna(int templateId) {
        // Filters account_plans on account 9001 and the template id, with both values compared
        // through Store.same.
        return server.store().where("account_plans", p -> Store.same(p.get("account_id"), 9001) && Store.same(p.get("plan_template_id"), templateId));
    }
}
