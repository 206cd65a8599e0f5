/*
 * Walks the onboarding screens and wizard after a blocking sign-in, checking what reaches the
 * server's store: notification settings, the profile's surname, a product sale, a default payment
 * method and the member's status. Screens are opened from the intents the previous screen started,
 * through start, which pops the next started activity and checks its class. The file keeps its own
 * await for Flowables and waitFor for conditions; both idle the main looper and sleep 20 ms
 * between checks, with a 10 s limit. Several tests that change seeded fields set them back in
 * finally blocks.
 */
package prilatia.net.optixapp.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import io.reactivex.Flowable;
import io.reactivex.android.plugins.RxAndroidPlugins;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.StandInTest;
import prilatia.net.optixapp.activities.HomeActivity;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.dataModels.Property;
import prilatia.net.optixapp.di.AppComponent;
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets;
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData;
import prilatia.net.optixapp.onboarding.onBoardingPayment.AllowanceV2PaymentConfirmationActivity;
import prilatia.net.optixapp.products.model.ProductItem;
import prilatia.net.optixapp.utilities.OptixNavUtils;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import stub.server.Store;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest extends StandInTest {
    private PrilatiaApplication app;

    @Before
    public void signIn() {
        RxAndroidPlugins.reset();
        app = (PrilatiaApplication) RuntimeEnvironment.getApplication();
        // Signs in and blocks, then waits for the first venue value, so every test starts with the
        // venue loaded.
        new APIAuthService(app).login("ana.member@example.com", "loft-ana-2026").blockingGet();
        await(PrilatiaApplication.appComponent(app).venueRepository().getFullVenueInfo(true));
    }

    @Test
    public void doneMemberGoesThroughTheOnboardingScreensToHome() {
        // Asks for the page after page 0 from a bare activity; the app starts the location screen,
        // which start then checks and opens.
        OptixNavUtils.OnBoarding.nextOnBoardingPage(Robolectric.setupActivity(Activity.class), 0, assets());

        Activity location = start(OnboardingLocationActivity.class);
        // The manual option moves on from the location step to the notification step.
        location.findViewById(R.id.manualTextView).performClick();
        Activity notification = start(OnboardingNotificationActivity.class);
        // The booking-reminder switch turns on once the current settings have loaded.
        waitFor(() -> ((SwitchCompat) notification.findViewById(R.id.bookingReminderPushNotificationCell)
                .findViewById(R.id.switchButton)).isChecked());
        // The permission is granted before done is pressed; the next screen is then awaited with
        // peek, which leaves the intent for start to pop.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NOTIFICATION_POLICY);
        notification.findViewById(R.id.doneButtonPrimary).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Activity overview = start(OnboardingSectionsOverviewActivity.class);
        View finish = overview.findViewById(R.id.finishButton);
        // Finish must be enabled once the earlier steps are done.
        assertTrue(finish.isEnabled());
        finish.performClick();
        start(OnboardingActivatingAccountActivity.class);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        // Home is started with CLEAR_TASK, and onboarding is recorded as done.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(PersistenceUtil.isOnBoardingDone(app));
    }

    @Test
    public void notificationTogglesChangeTheServersSettings() {
        // Opens the notification step straight from a bare activity, with null as the second
        // argument.
        OptixNavUtils.OnBoarding.openOnBoardingNotification(Robolectric.setupActivity(Activity.class), null);
        Activity notification = start(OnboardingNotificationActivity.class);
        SwitchCompat cancelled = (SwitchCompat) notification.findViewById(R.id.bookingCancelledPushNotificationCell)
                .findViewById(R.id.switchButton);
        // Polls until the cancelled-booking switch shows the server's current on state, so the
        // click below turns it off rather than on.
        waitFor(cancelled::isChecked);

        // After done, the server must hold 0 for the switched-off type and 1 for two types left
        // on.
        cancelled.performClick();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NOTIFICATION_POLICY);
        notification.findViewById(R.id.doneButtonPrimary).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        // The server names each type as the switch does.
        assertEquals(0L, setting(app.getString(R.string.bookingCancelledPushNotification)));
        assertEquals(1L, setting(app.getString(R.string.bookingReminderPushNotification)));
        assertEquals(1L, setting(app.getString(R.string.postCommentedPushNotification)));
    }

    @Test
    public void thePrivateDetailsAskNoPublicQuestionAgain() {
        // Loads the assets with false as argument; no private property group may hold any
        // property, so the flattened name list must be empty.
        OnBoardingAssets assets = await(requestManager().getOnBoardingAssetsV2(false));

        assertEquals(List.of(), assets.privateCustomPropertyGroups.stream().flatMap(g -> g.getProperties().stream())
                .map(Property::getName).collect(Collectors.toList()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void onPlanVersionOneAPlanBoughtInTheWizardLeavesTheDoneSectionsDone() {
        // features_version is a nested map in the organisation row, changed in place.
        Map<String, Object> versions = (Map<String, Object>) server.store().byId("organizations", 15316).get("features_version");
        // Plan version 1 and a PENDING member for this test; the finally block sets back 2 and
        // ACTIVE.
        versions.put("plan_version", "1");
        server.store().byId("members", 501).put("status", "PENDING");
        try {
            // Reloads the venue so the app sees the changed plan version.
            await(PrilatiaApplication.appComponent(app).venueRepository().getFullVenueInfo(true));
            Activity overview = Robolectric.buildActivity(OnboardingSectionsOverviewActivity.class,
                    OnboardingSectionsOverviewActivity.getStartingIntent(app, await(requestManager().getOnBoardingAssets(true)))).setup().get();
            overview.findViewById(R.id.planSection).performClick();
            // The plan section starts the wizard for a result; its intent is kept to answer that
            // request.
            Intent wizard = shadowOf(overview).getNextStartedActivityForResult().intent;
            // The wizard's plan page buys the plan, then hands it back.
            await(PrilatiaApplication.appComponent(app).plansRepository().subscribeToPlan(501, 201, null, null).toFlowable());
            // Answering RESULT_OK with an empty intent returns to the overview.
            shadowOf(overview).receiveResult(wizard, Activity.RESULT_OK, new Intent());
            // Waits until the content view holds exactly one child before the sections' status
            // texts are read.
            waitFor(() -> ((ViewGroup) overview.findViewById(android.R.id.content)).getChildCount() == 1);

            // Profile and private details must both still read complete after the plan was bought.
            for (int section : new int[]{R.id.profileSection, R.id.privateDetailsSection}) {
                assertEquals(app.getString(R.string.onboarding_section_complete),
                        ((TextView) overview.findViewById(section).findViewById(R.id.statusTextView)).getText().toString());
            }
        } finally {
            versions.put("plan_version", "2");
            server.store().byId("members", 501).put("status", "ACTIVE");
        }
    }

    @Test
    public void thePaymentPageNamesTheSavedMethodsByBrandAndLastDigits() {
        try {
            // openPaymentPage sets onboarding_payment_required; the finally block removes it
            // whatever the checks do.
            OnboardingContainerActivity wizard = openPaymentPage();

            // row throws an AssertionError when no row has that title, so each call is the check
            // itself.
            row(wizard, "visa ending in 4242");
            row(wizard, "mastercard ending in 4444");
        } finally {
            specialities().remove("onboarding_payment_required");
        }
    }

    @Test
    public void activatingScreenActivatesAPendingMember() {
        Map<String, Object> member = server.store().byId("members", 501);
        // The seed member is made PENDING; the activating screen must make the stored row ACTIVE.
        member.put("status", "PENDING");
        // Asks for the page after page 2; start then checks that the activating screen was
        // started.
        OptixNavUtils.OnBoarding.nextOnBoardingPage(app, 2, assets());

        start(OnboardingActivatingAccountActivity.class);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        assertEquals("ACTIVE", member.get("status"));
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wizardSavesTheProfileOnTheServerAndReturnsToTheOverview() {
        Intent overviewIntent = OnboardingSectionsOverviewActivity.getStartingIntent(app, assets());
        Activity overview = Robolectric.buildActivity(OnboardingSectionsOverviewActivity.class, overviewIntent).setup().get();
        overview.findViewById(R.id.profileSection).performClick();
        Intent wizardIntent = shadowOf(overview).getNextStartedActivityForResult().intent;
        OnboardingContainerActivity wizard = Robolectric.buildActivity(OnboardingContainerActivity.class, wizardIntent).setup().get();
        // Idles so the wizard's first page is laid out before its fields are read.
        shadowOf(Looper.getMainLooper()).idle();

        // The child at index 1 is the field whose text the server must store as the surname.
        ViewGroup fields = wizard.findViewById(R.id.contentLayout);
        ((EditText) fields.getChildAt(1)).setText("Moreno");
        wizard.findViewById(R.id.nextButton).performClick();
        // The wizard moves to page 1 asynchronously, so save is clicked only once it has.
        waitFor(() -> wizard.getCurrentPageNumber() == 1);
        wizard.findViewById(R.id.saveButton).performClick();
        // isFinishing turns true once the wizard ends, after which its result code must be
        // RESULT_OK.
        waitFor(wizard::isFinishing);

        assertEquals("Moreno", server.store().find("users", "email", "ana.member@example.com").get("surname"));
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
    }

    @Test
    public void passChosenInTheWizardIsBoughtOnTheServer() {
        OnBoardingAssets assets = assets();
        ArrayList<OnBoardingPageData> pages = OnBoardingPageData.buildOnBoardingPageData(app, assets);
        // indexOf gives the first page whose type is 9, or -1 if there is none.
        int planPage = pages.stream().map(OnBoardingPageData::getPageType).collect(Collectors.toList()).indexOf(9);
        Intent start = OnboardingContainerActivity.Companion.getStartingIntent(app, assets, pages, planPage);
        // The intent as the system keeps it: written out when the wizard was started.
        Intent kept = new Intent(start).replaceExtras(parceled(start.getExtras()));
        ActivityController<OnboardingContainerActivity> controller = Robolectric.buildActivity(OnboardingContainerActivity.class, start).setup();
        OnboardingContainerActivity wizard = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        // Selects the pass row, then idles so the selection is applied before next is clicked.
        row(wizard, "10 Day Pass").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        wizard.findViewById(R.id.nextButton).performClick();
        // Next starts the payment confirmation for a result; its intent builds the confirmation
        // screen.
        ShadowActivity.IntentForResult purchase = shadowOf(wizard).getNextStartedActivityForResult();
        Activity confirmation = Robolectric.buildActivity(AllowanceV2PaymentConfirmationActivity.class, purchase.intent).setup().get();
        View confirm = confirmation.findViewById(R.id.confirmButton);
        // Confirm turns enabled once the confirmation has loaded.
        waitFor(confirm::isEnabled);
        // Counts product_sales before confirming, so the purchase must add exactly one row.
        int sales = server.store().rows("product_sales").size();
        confirm.performClick();
        waitFor(confirmation::isFinishing);
        // Hands the confirmation's result code back to the wizard as the answer to its request.
        shadowOf(wizard).receiveResult(purchase.intent, shadowOf(confirmation).getResultCode(), null);

        assertEquals(sales + 1, server.store().rows("product_sales").size());
        // The selection is read straight from the wizard's view model.
        assertEquals("10 Day Pass", wizard.viewModel.getOnBoardingAssets().selectedAllowance.getName());

        // The app's process ends in the background; the system starts the wizard again from the
        // intent and the state that it kept, and the wizard still hands the pass back.
        Bundle saved = new Bundle();
        // Saves the wizard's state; both the state and the start intent go through a parcel before
        // the restore, so only what survives parceling reaches the new wizard.
        controller.saveInstanceState(saved);
        OnboardingContainerActivity restored = Robolectric.buildActivity(OnboardingContainerActivity.class, kept).setup(parceled(saved)).get();
        // Finishing the restored wizard sets its result, whose allowance extra must be the pass
        // from the kept state.
        restored.finish();
        ProductItem handedBack = shadowOf(restored).getResultIntent().getParcelableExtra("allowance");
        assertEquals("10 Day Pass", handedBack.getName());
    }

    /** A copy of the bundle read back from a parcel, as the system keeps one. */
    private static Bundle parceled(Bundle bundle) {
        // Writes the bundle into a pooled parcel, rewinds to position 0 and reads it back with the
        // test's class loader so the app's parcelables resolve; the parcel is recycled even if
        // reading fails.
        Parcel parcel = Parcel.obtain();
        try {
            bundle.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return parcel.readBundle(OnboardingTest.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void cardEnteredOnTheCardEntryPageBecomesTheTeamsDefaultPaymentMethod() throws Exception {
        OnboardingContainerActivity wizard = openPaymentPage();

        // Add a card opens a web page; find searches the fragment container depth-first for its
        // web view.
        row(wizard, "Add a card").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = find(wizard.findViewById(R.id.fragment_container), WebView.class);
        // Robolectric's web view loads nothing, so onPageFinished is called by hand before done is
        // pressed.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        wizard.findViewById(R.id.doneButtonPrimary).performClick();
        // Done must run submitPaymentForm('card') in the page.
        assertEquals("submitPaymentForm('card')", shadowOf(page).getLastEvaluatedJavascript());
        // The page posts the card's token to the server, then tells the app.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(shadowOf(page).getLastLoadedUrl()))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("type=card&payment_method_token=tok_4111111111111234")).build(),
                HttpResponse.BodyHandlers.ofString());
        // Calls the bridge's finishedAddingPaymentMethod by reflection, as the page's script
        // would; setAccessible covers a bridge class that is not public.
        Object bridge = shadowOf(page).getJavascriptInterface("OptixPayment");
        Method finished = bridge.getClass().getMethod("finishedAddingPaymentMethod");
        finished.setAccessible(true);
        finished.invoke(bridge);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(wizard.isFinishing());
        // get(0) throws when account 9003 has no default method, and the one found must record
        // "1234" as its last four digits.
        Map<String, Object> method = server.store().where("payment_methods", pm -> Boolean.TRUE.equals(pm.get("is_default"))
                && Store.same(pm.get("account_id"), 9003)).get(0);
        assertEquals("1234", method.get("card_last_four_digits"));
        // Removes the flag that openPaymentPage set.
        specialities().remove("onboarding_payment_required");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> specialities() {
        // The seed organisation's specialities map, changed in place.
        return (Map<String, Object>) server.store().byId("organizations", 15316).get("specialities");
    }

    /** The wizard opened at its payment page, once the venue asks new members for a payment method. */
    private OnboardingContainerActivity openPaymentPage() {
        // Sets the flag, then reloads the venue, so the page list built next is built with the
        // flag set.
        specialities().put("onboarding_payment_required", true);
        await(PrilatiaApplication.appComponent(app).venueRepository().getFullVenueInfo(true));
        OnBoardingAssets assets = assets();
        ArrayList<OnBoardingPageData> pages = OnBoardingPageData.buildOnBoardingPageData(app, assets);
        // indexOf gives the first page whose type is 10, or -1 if there is none.
        int paymentPage = pages.stream().map(OnBoardingPageData::getPageType).collect(Collectors.toList()).indexOf(10);
        OnboardingContainerActivity wizard = Robolectric.buildActivity(OnboardingContainerActivity.class,
                OnboardingContainerActivity.Companion.getStartingIntent(app, assets, pages, paymentPage)).setup().get();
        // Waits until the page has added its rows to contentLayout.
        waitFor(() -> ((ViewGroup) wizard.findViewById(R.id.contentLayout)).getChildCount() > 0);
        return wizard;
    }

    /**
     * Depth-first: the view itself, then each child in order; null when nothing matches.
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

    private static View row(Activity activity, String title) {
        ViewGroup rows = activity.findViewById(R.id.contentLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows are the direct children of contentLayout; a row matches when its titleTextView
            // text equals the title exactly, and rows without that view are skipped.
            TextView titleView = rows.getChildAt(i).findViewById(R.id.titleTextView);
            if (titleView != null && title.contentEquals(titleView.getText())) return rows.getChildAt(i);
        }
        throw new AssertionError("No row " + title);
    }

    private OnBoardingRequestManager requestManager() {
        // Builds a new request manager from the component's repositories on each call.
        AppComponent component = PrilatiaApplication.appComponent(app);
        return new OnBoardingRequestManager(app, component.venueRepository(), component.userRepository(),
                component.paymentRepository(), component.plansRepository(), component.productsRepository());
    }

    /** The onboarding assets as the app builds them after signing in (plan version 2). */
    private OnBoardingAssets assets() {
        // Waits for the first element of the V2 assets call with true as argument.
        return await(requestManager().getOnBoardingAssetsV2(true));
    }

    /** The user's setting for the type of message that the server names so. */
    private long setting(String typeName) {
        // Finds the user id and the type id, then the first setting row matching both, and reads
        // its status as a long, for example 0 for a switched-off type.
        Object userId = server.store().find("users", "email", "ana.member@example.com").get("user_id");
        Object typeId = server.store().find("notification_types", "name", typeName).get("notification_type_id");
        return ((Number) server.store().where("notification_settings", s -> Store.same(s.get("user_id"), userId)
                && Store.same(s.get("notification_type_id"), typeId)).get(0).get("status")).longValue();
    }

    /** Opens the screen that the app just started, as the app started it. */
    private Activity start(Class<? extends Activity> screen) {
        // Pops rather than peeks, so each started screen is opened once; the idle lets the new
        // screen's first work run.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static <T> T await(Flowable<T> flowable) {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        // Only the first element counts; whichever comes first, a value or an error, ends the
        // wait.
        flowable.firstElement().subscribe(result::set, error::set);
        waitFor(() -> result.get() != null || error.get() != null);
        // An error is rethrown as an AssertionError that carries it.
        if (error.get() != null) throw new AssertionError(error.get());
        return result.get();
    }

    /** Lets the main thread run until the condition holds (the server answers on other threads). */
    private static void waitFor(Supplier<Boolean> condition) {
        // The condition is checked before any idling, so one that already holds returns without
        // running the looper.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.get()) {
            // The limit is checked before each idle and sleep, so the wait can run a little past
            // 10 s.
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
