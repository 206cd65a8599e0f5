/*
 * Drives the log-in screens in Robolectric against the server whose store the tests seed and read:
 * the e-mail screen, the new-member sheet and its registration form, the password screen, the
 * organisation list, switching to an organisation with custom terms, requesting access and the
 * single-sign-on web page. Each step builds the next activity from the intent the previous screen
 * started, popped with nextScreen, so every started screen is consumed once and in order. Waiting
 * goes through Screens.await, which idles the main looper until the app's answer is there. The
 * custom-terms test removes the rows it adds in a finally block, even when a check fails.
 */
package prilatia.net.optixapp.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prilatia.net.optixapp.login.Screens.await;
import static prilatia.net.optixapp.login.Screens.nextDialog;
import static prilatia.net.optixapp.login.Screens.nextScreen;
import static prilatia.net.optixapp.login.Screens.signIn;
import static prilatia.net.optixapp.login.Screens.type;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import io.reactivex.android.plugins.RxAndroidPlugins;

import prilatia.net.optixapp.GooglePlayServices;
import prilatia.net.optixapp.Jobs;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.StandInTest;
import prilatia.net.optixapp.activities.HomeActivity;
import prilatia.net.optixapp.activities.more.CustomTermsActivity;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.api.APIVenueService;
import prilatia.net.optixapp.onboarding.OnboardingLocationActivity;
import stub.server.Store;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends StandInTest {
    /**
     * The seed member's e-mail; paired with its password it signs in as member 501, as the
     * password test asserts.
     */
    private static final String ANA = "ana.member@example.com";

    /** The screens hear from the view models on the main thread, whatever earlier tests set. */
    @Before
    public void mainThread() {
        // RxAndroid's plugins are static, so a main-thread scheduler hook set by an earlier test
        // would otherwise still be in place here.
        RxAndroidPlugins.reset();
    }

    /** The login screen after the start, which has loaded the organisation's venue, with the e-mail sent. */
    private static LoginEmailActivity loginWith(String email) {
        // Starts the full venue load with true as argument; the await that follows polls the
        // static APIVenueService.venue until that load has stored a value.
        PrilatiaApplication.appComponent(RuntimeEnvironment.getApplication()).venueRepository().getFullVenueInfo(true).subscribe();
        await(() -> APIVenueService.venue);
        // setup() takes the activity through create, start and resume, so its views exist before
        // the e-mail is typed.
        LoginEmailActivity login = Robolectric.buildActivity(LoginEmailActivity.class).setup().get();
        type(login, R.id.emailEditText, email);
        // The click only starts the e-mail check; callers wait for its outcome themselves (the
        // sheet, the next screen or the field's error).
        login.findViewById(R.id.nextButton).performClick();
        return login;
    }

    /** A new e-mail, then the new-member sheet's registration form filled in and sent. */
    private static void register(String email, String firstName, String lastName, String password) {
        LoginEmailActivity login = loginWith(email);
        // await idles the main looper until a fragment tagged "newMember" has been added, and
        // fails after 20 s if none appears.
        DialogFragment sheet = await(() -> (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("newMember"));
        // The sheet's detail text must contain the e-mail that was typed.
        assertTrue(((TextView) sheet.requireView().findViewById(R.id.detailTextView)).getText().toString().contains(email));

        sheet.requireView().findViewById(R.id.registerButton).performClick();
        // The intent the register button started is popped and used to build the form, so the form
        // sees exactly the extras the sheet gave it.
        Intent registration = nextScreen();
        LoginOnboardingActivity form = Robolectric.buildActivity(LoginOnboardingActivity.class, registration).setup().get();
        type(form, R.id.firstNameEditText, firstName);
        type(form, R.id.lastNameEditText, lastName);
        type(form, R.id.passwordEditText, password);
        // Sending the form only starts the request; each caller waits for the outcome it checks.
        form.findViewById(R.id.registerButton).performClick();
    }

    @Test
    public void unknownEmailShowsTheNewMemberSheetAndRegisteringCreatesTheUser() {
        register("nina.new@example.com", "Nina", "New", "nina-2026");

        // Registration answers asynchronously, so the users table is polled until a row with that
        // e-mail appears; the row must keep the first name and the password as sent.
        Map<String, Object> user = await(() -> server.store().find("users", "email", "nina.new@example.com"));
        assertEquals("Nina", user.get("name"));
        assertEquals("nina-2026", user.get("password"));
    }

    /** One whom the host invited has an account without a password yet, and maybe without a last name. */
    @Test
    public void anInvitedUsersRegistrationShowsTheirNameAndCompletesTheAccount() {
        // Map.of rejects null values, so the map is copied into a HashMap before the null surname
        // is put in.
        Map<String, Object> invited = new HashMap<>(Map.of("email", "ivy.invited@example.com", "name", "Ivy"));
        invited.put("surname", null);
        // insert returns the stored row, and the last check reads the password from this same map,
        // so the registration has to update that row in place.
        invited = server.store().insert("users", invited);
        LoginEmailActivity login = loginWith("ivy.invited@example.com");
        DialogFragment sheet = await(() -> (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("newMember"));
        sheet.requireView().findViewById(R.id.registerButton).performClick();
        LoginOnboardingActivity form = Robolectric.buildActivity(LoginOnboardingActivity.class, nextScreen()).setup().get();
        // The form is prefilled from the invited account: the stored first name, and an empty last
        // name for the null surname.
        assertEquals("Ivy", ((EditText) form.findViewById(R.id.firstNameEditText)).getText().toString());
        assertEquals("", ((EditText) form.findViewById(R.id.lastNameEditText)).getText().toString());

        type(form, R.id.lastNameEditText, "Invited");
        type(form, R.id.passwordEditText, "ivy-2026");
        form.findViewById(R.id.registerButton).performClick();
        // Completing an invited account leads to the request-access screen.
        assertEquals(RequestAccessActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals("ivy-2026", invited.get("password"));
    }

    @Test
    public void aRegistrationWithoutAFirstNameShowsTheServersRefusal() {
        // The first name is a single space; the test expects an alert with the refusal text and no
        // user row.
        register("nils.noname@example.com", " ", "Noname", "nils-2026");

        TextView message = nextDialog().findViewById(android.R.id.message);
        assertEquals("Please enter your first name, last name and a password.", message.getText().toString());
        // find returns null when no row matches, so this checks that no user was created.
        assertNull(server.store().find("users", "email", "nils.noname@example.com"));
    }

    @Test
    public void anEmptyEmailIsRefused() {
        // These checks run right after the click without idling the looper, so the refusal of an
        // empty e-mail has to happen synchronously: field error set, no sheet added, no screen
        // started.
        LoginEmailActivity login = loginWith("");

        assertEquals(login.getString(R.string.loginEmailActivity_invalid_email),
                ((EditText) login.findViewById(R.id.emailEditText)).getError().toString());
        assertNull(login.getSupportFragmentManager().findFragmentByTag("newMember"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aSeedMemberSignsInWithTheirPasswordAndGoesOn() {
        loginWith(ANA);
        // A known e-mail leads to the password screen; the wrong-password test builds the same
        // screen from an intent with an "email" extra.
        Intent passwordPage = nextScreen();
        assertEquals(LoginPasswordActivity.class.getName(), passwordPage.getComponent().getClassName());

        LoginPasswordActivity password = Robolectric.buildActivity(LoginPasswordActivity.class, passwordPage).setup().get();
        type(password, R.id.passwordEditText, "loft-ana-2026");
        password.findViewById(R.id.loginButton).performClick();

        // A correct password leads to the location step of onboarding and stores 501 as the member
        // id.
        assertEquals(OnboardingLocationActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals(501, APIAuthService.getMemberId(password));

        // Home, where onboarding ends, has the organisation's canvas tab at once.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // findItem returns null until the bottom navigation holds an item with id 7890300, so
        // await keeps idling until home has built that tab.
        await(() -> ((BottomNavigationView) home.get().findViewById(R.id.mainNavigation)).getMenu().findItem(7890300));
    }

    @Test
    public void aWrongPasswordShowsTheServersError() {
        // Opens the password screen directly, skipping the e-mail step, with the e-mail passed as
        // the "email" extra.
        Intent passwordPage = new Intent(RuntimeEnvironment.getApplication(), LoginPasswordActivity.class).putExtra("email", ANA);
        LoginPasswordActivity password = Robolectric.buildActivity(LoginPasswordActivity.class, passwordPage).setup().get();
        type(password, R.id.passwordEditText, "not-her-password");
        password.findViewById(R.id.loginButton).performClick();

        TextView message = nextDialog().findViewById(android.R.id.message);
        assertEquals("The e-mail or password is incorrect.", message.getText().toString());
        // After the refusal no token is kept; getAccessToken gives the empty string rather than
        // null.
        assertEquals("", APIAuthService.getAccessToken(password));
    }

    @Test
    public void theOrganisationListShowsTheMembershipsAndLoggingOutReturnsToLogin() {
        // Signs in through APIAuthService and blocks until done, so the list opens already signed
        // in.
        signIn(ANA, "loft-ana-2026");
        VenueListActivity list = Robolectric.buildActivity(VenueListActivity.class).setup().get();
        VenueListAdapter venues = (VenueListAdapter) ((androidx.recyclerview.widget.RecyclerView) list.findViewById(R.id.recyclerView)).getAdapter();
        // await polls until the adapter has a first row, which must be the seed organisation.
        assertEquals("Loft Office", await(() -> venues.getItemFromPosition(0)).name);

        list.findViewById(R.id.logoutButton).performClick();
        // Confirms the log-out alert through its positive button.
        nextDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent login = nextScreen();
        assertEquals(LoginEmailActivity.class.getName(), login.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK must be set, so the login screen replaces the whole task rather
        // than sitting on top of it.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Logging out leaves the empty string as the access token.
        assertEquals("", APIAuthService.getAccessToken(list));
    }

    /** Another organisation of Ana's, with terms of its own: accepting them on switching to it agrees them there. */
    @Test
    @Config(shadows = Jobs.class)
    public void customTermsAcceptedOnSwitchingAreAgreedByThatOrganisationsMember() {
        // Copies seed organisation 15316 and location 101 and gives the copies new ids, so the new
        // organisation has every field the app reads plus its own custom terms.
        Store store = server.store();
        Map<String, Object> riverside = new HashMap<>(store.byId("organizations", 15316));
        riverside.putAll(Map.of("organization_id", 15400, "name", "Riverside Studio", "custom_terms", "Quiet hours after 6 PM."));
        Map<String, Object> location = new HashMap<>(store.byId("locations", 101));
        location.putAll(Map.of("location_id", 301, "organization_id", 15400, "name", "Riverside"));
        store.insert("organizations", riverside);
        store.insert("locations", location);
        // User 1 becomes an ACTIVE member of the new organisation with no teams; insert returns
        // the row, whose member_id is compared later.
        Map<String, Object> member = store.insert("members", new HashMap<>(Map.of("user_id", 1, "organization_id", 15400,
                "status", "ACTIVE", "team_ids", List.of())));
        try {
            // The installs and the sign-in sit inside the try, so the added rows are removed even
            // if one of them fails.
            GooglePlayServices.install();
            Jobs.install();
            signIn(ANA, "loft-ana-2026");
            VenueListActivity list = Robolectric.buildActivity(VenueListActivity.class).setup().get();
            RecyclerView venues = list.findViewById(R.id.recyclerView);
            // Searches the adapter for the row named for the new organisation, re-reading the
            // adapter on each poll; orElse(null) keeps await waiting until the list has loaded
            // that row.
            int row = await(() -> IntStream.range(0, venues.getAdapter().getItemCount()).boxed().filter(i ->
                    "Riverside Studio".equals(((VenueListAdapter) venues.getAdapter()).getItemFromPosition(i).name)).findFirst().orElse(null));
            // findViewHolderForAdapterPosition is null until the row is laid out, so await idles
            // until it can be clicked.
            await(() -> venues.findViewHolderForAdapterPosition(row)).itemView.performClick();
            // Choosing an organisation with custom terms starts the terms screen for a result;
            // answering RESULT_OK plays an acceptance.
            ShadowActivity.IntentForResult terms = await(() -> shadowOf(list).getNextStartedActivityForResult());
            assertEquals(CustomTermsActivity.class.getName(), terms.intent.getComponent().getClassName());
            shadowOf(list).receiveResult(terms.intent, Activity.RESULT_OK, null);

            // await treats false as not yet, so this polls until the app holds the new
            // membership's id.
            await(() -> APIAuthService.getMemberId(list) == ((Number) member.get("member_id")).intValue());
            // Each poll runs the pending jobs before reading the row, until terms_agreed on the
            // new membership has a value.
            await(() -> {
                Jobs.runAll();
                return member.get("terms_agreed");
            });
            // Member 501, the seed membership, must still have no agreement: the terms count only
            // for the organisation that has them.
            assertNull(store.byId("members", 501).get("terms_agreed"));
        } finally {
            // Removes the member, location and organisation, in the reverse of the order they were
            // added.
            store.delete("members", member);
            store.delete("locations", store.byId("locations", 301));
            store.delete("organizations", store.byId("organizations", 15400));
        }
    }

    /**
     * A user who has an account but is no member here, after the start: the e-mail, the new-member
     * sheet's registration completed with the account's own password, which signs them in, and the
     * request-access screen that this leads to, with the request sent.
     */
    private static RequestAccessActivity requestAccess(String email, String firstName, String lastName, String password) {
        // Registration is the path here too; for an existing account it ends signed in on the
        // request-access screen.
        register(email, firstName, lastName, password);
        Intent page = nextScreen();
        assertEquals(RequestAccessActivity.class.getName(), page.getComponent().getClassName());
        // The cached e-mail must already be the registered one before the request is sent.
        assertEquals(email, APIAuthService.getCachedEmailAddress(RuntimeEnvironment.getApplication()));
        RequestAccessActivity request = Robolectric.buildActivity(RequestAccessActivity.class, page).setup().get();
        // The primary done button sends the access request; callers check the store for its
        // effect.
        request.findViewById(R.id.doneButtonPrimary).performClick();
        return request;
    }

    @Test
    public void aKnownUserWhoIsNoMemberReachesTheRequestForAccessWhichReachesTheServer() {
        requestAccess("host@loftoffice.example", "Hana", "Host", "loft-host-2026");

        // Polls the members table for user 3, the account registered above; its request leaves a
        // PENDING row with a positive request time.
        Map<String, Object> member = await(() -> server.store().find("members", "user_id", 3));
        assertEquals("PENDING", member.get("status"));
        assertTrue(((Number) member.get("requested_timestamp")).longValue() > 0);
    }

    @Test
    public void anApprovedRequestGoesOnToOnboardingAsTheNewMember() {
        server.store().insert("users", new HashMap<>(Map.of("email", "rita.request@example.com", "password", "rita-2026",
                "name", "Rita", "surname", "Request")));
        RequestAccessActivity request = requestAccess("rita.request@example.com", "Rita", "Request", "rita-2026");
        // On each poll, finds the new user's id by e-mail, then the member row with that user id.
        Map<String, Object> member = await(() -> server.store().find("members", "user_id", server.store()
                .find("users", "email", "rita.request@example.com").get("user_id")));
        // The host approves the request.
        member.put("status", "ACTIVE");

        // member.put changed the stored row itself, so when the check button asks the server again
        // it sees ACTIVE, and confirming the alert that follows leads to onboarding.
        request.findViewById(R.id.checkTextView).performClick();
        nextDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(OnboardingLocationActivity.class.getName(), nextScreen().getComponent().getClassName());
        // The app must now hold the new membership's id.
        assertEquals(((Number) member.get("member_id")).intValue(), APIAuthService.getMemberId(request));
    }

    @Test
    public void theSsoPageSignsTheMemberIn() throws Exception {
        // The controller is kept so the login screen can later receive the intent that the SSO
        // screen sends back.
        ActivityController<LoginEmailActivity> login = Robolectric.buildActivity(LoginEmailActivity.class).setup();
        // This button opens the SSO screen, whose web view loads the sign-in page.
        login.get().findViewById(R.id.facebookButton).performClick();
        LoginSsoV2Activity sso = Robolectric.buildActivity(LoginSsoV2Activity.class, nextScreen()).setup().get();
        WebView page = sso.findViewById(R.id.webView);
        // The web view must have loaded a page of the test server; that URL is also where the
        // sign-in form is posted.
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url.startsWith(server.url()));

        // The member signs in on the page, whose answer sends the web view on with a token.
        String answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("email=" + ANA + "&password=loft-ana-2026")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        // The page's answer must hold a url=... redirect; the group takes everything up to the
        // next double quote.
        Matcher done = Pattern.compile("url=([^\"]+)").matcher(answer);
        assertTrue(done.find());
        // The redirect is resolved against the page URL and handed to the web view client, which
        // must claim it by returning true.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, URI.create(url).resolve(done.group(1)).toString()));

        // Delivers the intent the SSO screen started to the login screen as a new intent, which
        // then starts onboarding.
        login.newIntent(nextScreen());
        assertEquals(OnboardingLocationActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertNotNull(APIAuthService.getAuthenticatedUser(sso));
        // After sign-in no rows may remain in the social_tokens table.
        assertTrue(server.store().rows("social_tokens").isEmpty());
    }
}
