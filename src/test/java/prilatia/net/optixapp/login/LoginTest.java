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

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.android.plugins.RxAndroidPlugins;

import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.StandInTest;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.api.APIVenueService;
import prilatia.net.optixapp.onboarding.OnboardingLocationActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends StandInTest {
    private static final String ANA = "ana.member@example.com";

    /** The screens hear from the view models on the main thread, whatever earlier tests set. */
    @Before
    public void mainThread() {
        RxAndroidPlugins.reset();
    }

    private static LoginEmailActivity loginWith(String email) {
        LoginEmailActivity login = Robolectric.buildActivity(LoginEmailActivity.class).setup().get();
        type(login, R.id.emailEditText, email);
        login.findViewById(R.id.nextButton).performClick();
        return login;
    }

    /** A new e-mail, then the new-member sheet's registration form filled in and sent. */
    private static void register(String email, String firstName, String lastName, String password) {
        LoginEmailActivity login = loginWith(email);
        DialogFragment sheet = await(() -> (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("newMember"));
        assertTrue(((TextView) sheet.requireView().findViewById(R.id.detailTextView)).getText().toString().contains(email));

        sheet.requireView().findViewById(R.id.registerButton).performClick();
        Intent registration = nextScreen();
        LoginOnboardingActivity form = Robolectric.buildActivity(LoginOnboardingActivity.class, registration).setup().get();
        type(form, R.id.firstNameEditText, firstName);
        type(form, R.id.lastNameEditText, lastName);
        type(form, R.id.passwordEditText, password);
        form.findViewById(R.id.registerButton).performClick();
    }

    @Test
    public void unknownEmailShowsTheNewMemberSheetAndRegisteringCreatesTheUser() {
        register("nina.new@example.com", "Nina", "New", "nina-2026");

        Map<String, Object> user = await(() -> server.store().find("users", "email", "nina.new@example.com"));
        assertEquals("Nina", user.get("name"));
        assertEquals("nina-2026", user.get("password"));
    }

    @Test
    public void aRegistrationWithoutAFirstNameShowsTheServersRefusal() {
        register("nils.noname@example.com", " ", "Noname", "nils-2026");

        TextView message = nextDialog().findViewById(android.R.id.message);
        assertEquals("Please enter your first name, last name and a password.", message.getText().toString());
        assertNull(server.store().find("users", "email", "nils.noname@example.com"));
    }

    @Test
    public void anEmptyEmailIsRefused() {
        LoginEmailActivity login = loginWith("");

        assertEquals(login.getString(R.string.loginEmailActivity_invalid_email),
                ((EditText) login.findViewById(R.id.emailEditText)).getError().toString());
        assertNull(login.getSupportFragmentManager().findFragmentByTag("newMember"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aSeedMemberSignsInWithTheirPasswordAndGoesOn() {
        loginWith(ANA);
        Intent passwordPage = nextScreen();
        assertEquals(LoginPasswordActivity.class.getName(), passwordPage.getComponent().getClassName());

        LoginPasswordActivity password = Robolectric.buildActivity(LoginPasswordActivity.class, passwordPage).setup().get();
        type(password, R.id.passwordEditText, "loft-ana-2026");
        password.findViewById(R.id.loginButton).performClick();

        assertEquals(OnboardingLocationActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals(501, APIAuthService.getMemberId(password));
    }

    @Test
    public void aWrongPasswordShowsTheServersError() {
        Intent passwordPage = new Intent(RuntimeEnvironment.getApplication(), LoginPasswordActivity.class).putExtra("email", ANA);
        LoginPasswordActivity password = Robolectric.buildActivity(LoginPasswordActivity.class, passwordPage).setup().get();
        type(password, R.id.passwordEditText, "not-her-password");
        password.findViewById(R.id.loginButton).performClick();

        TextView message = nextDialog().findViewById(android.R.id.message);
        assertEquals("The e-mail or password is incorrect.", message.getText().toString());
        assertEquals("", APIAuthService.getAccessToken(password));
    }

    @Test
    public void theOrganisationListShowsTheMembershipsAndLoggingOutReturnsToLogin() {
        signIn(ANA, "loft-ana-2026");
        VenueListActivity list = Robolectric.buildActivity(VenueListActivity.class).setup().get();
        VenueListAdapter venues = (VenueListAdapter) ((androidx.recyclerview.widget.RecyclerView) list.findViewById(R.id.recyclerView)).getAdapter();
        assertEquals("Loft Office", await(() -> venues.getItemFromPosition(0)).name);

        list.findViewById(R.id.logoutButton).performClick();
        nextDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent login = nextScreen();
        assertEquals(LoginEmailActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", APIAuthService.getAccessToken(list));
    }

    /** The request-access screen of a signed-in user who is no member, with the request sent. */
    private static RequestAccessActivity requestAccess(String email, String password) {
        signIn(email, password);
        PrilatiaApplication app = (PrilatiaApplication) RuntimeEnvironment.getApplication();
        PrilatiaApplication.appComponent(app).venueRepository().getFullVenueInfo(true).subscribe();
        await(() -> APIVenueService.venue);
        Intent page = new Intent(app, RequestAccessActivity.class).putExtra("email", email);
        RequestAccessActivity request = Robolectric.buildActivity(RequestAccessActivity.class, page).setup().get();
        request.findViewById(R.id.doneButtonPrimary).performClick();
        return request;
    }

    @Test
    public void aRequestForAccessReachesTheServer() {
        requestAccess("host@loftoffice.example", "loft-host-2026");

        Map<String, Object> member = await(() -> server.store().find("members", "user_id", 3));
        assertEquals("PENDING", member.get("status"));
        assertTrue(((Number) member.get("requested_timestamp")).longValue() > 0);
    }

    @Test
    public void anApprovedRequestGoesOnToOnboardingAsTheNewMember() {
        server.store().insert("users", new HashMap<>(Map.of("email", "rita.request@example.com", "password", "rita-2026",
                "name", "Rita", "surname", "Request")));
        RequestAccessActivity request = requestAccess("rita.request@example.com", "rita-2026");
        Map<String, Object> member = await(() -> server.store().find("members", "user_id", server.store()
                .find("users", "email", "rita.request@example.com").get("user_id")));
        // The host approves the request.
        member.put("status", "ACTIVE");

        request.findViewById(R.id.checkTextView).performClick();
        nextDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(OnboardingLocationActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals(((Number) member.get("member_id")).intValue(), APIAuthService.getMemberId(request));
    }

    @Test
    public void theSsoPageSignsTheMemberIn() throws Exception {
        ActivityController<LoginEmailActivity> login = Robolectric.buildActivity(LoginEmailActivity.class).setup();
        login.get().findViewById(R.id.facebookButton).performClick();
        LoginSsoV2Activity sso = Robolectric.buildActivity(LoginSsoV2Activity.class, nextScreen()).setup().get();
        WebView page = sso.findViewById(R.id.webView);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url.startsWith(server.url()));

        // The member signs in on the page, whose answer sends the web view on with a token.
        String answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("email=" + ANA + "&password=loft-ana-2026")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        Matcher done = Pattern.compile("url=([^\"]+)").matcher(answer);
        assertTrue(done.find());
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, URI.create(url).resolve(done.group(1)).toString()));

        login.newIntent(nextScreen());
        assertEquals(OnboardingLocationActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertNotNull(APIAuthService.getAuthenticatedUser(sso));
        assertTrue(server.store().rows("social_tokens").isEmpty());
    }
}
