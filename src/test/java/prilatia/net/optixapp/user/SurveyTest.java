/*
 * Signs a member in, loads the venue, records its terms version as accepted and opens home, then
 * waits until the survey dialog tagged "npsScore" has a view. Each test answers through that view,
 * with a score and comment or with the decline button, then polls the server's store for the
 * member's row in "survey_answers". The controller is kept in a static field so the @After method
 * can take home down after each test.
 */
package prilatia.net.optixapp.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static prilatia.net.optixapp.StandIn.await;

import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import io.reactivex.android.plugins.RxAndroidPlugins;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.StandInTest;
import prilatia.net.optixapp.activities.HomeActivity;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.api.APIVenueService;
import prilatia.net.optixapp.user.survey.NPSDialogFragment;
import prilatia.net.optixapp.utilities.PersistenceUtil;

/** The organisation's survey question on home: the member's score and comment, or the decline, reach the server. */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest extends StandInTest {
    private static ActivityController<HomeActivity> home;

    /** Home is left as the member leaves it, so that no reply still on its way reaches it after the test. */
    @After
    public void leaveHome() {
        // The steps run in Android's lifecycle order, pause before stop before destroy, on the
        // controller saved by surveyOnHome.
        home.pause().stop().destroy();
    }

    /** Home for the member, and the survey that it shows. */
    private static View surveyOnHome(String email, String password) {
        // Clears any main-thread scheduler handler an earlier test set, so the app's main-thread
        // work goes to the looper the activity runs on.
        RxAndroidPlugins.reset();
        PrilatiaApplication app = (PrilatiaApplication) RuntimeEnvironment.getApplication();
        new APIAuthService(app).login(email, password).blockingGet();
        await(PrilatiaApplication.appComponent(app).venueRepository().getFullVenueInfo(true));
        // Runs after the venue info is awaited, and stores the terms version from
        // APIVenueService.venue as the one this member accepted.
        PersistenceUtil.setAcceptedTermsAndConditionsVersion(app, APIVenueService.venue.termsVersion);
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        // The supplier yields null until the fragment exists and has a view, since home can show
        // the dialog after setup returns.
        View survey = await(() -> {
            NPSDialogFragment dialog = (NPSDialogFragment) home.get().getSupportFragmentManager().findFragmentByTag("npsScore");
            return dialog == null ? null : dialog.getView();
        });
        // The shown question must match row 1401 of "survey_questions", tying the dialog to the
        // store's data.
        assertEquals(server.store().byId("survey_questions", 1401).get("question"),
                ((TextView) survey.findViewById(R.id.questionTextView)).getText().toString());
        return survey;
    }

    /**
     * Yields the first "survey_answers" row whose user_id equals userId, or null while there is
     * none; reading the id through Number makes an Integer and a Long compare alike.
     */
    private static Map<String, Object> answerOf(long userId) {
        return await(() -> server.store().rows("survey_answers").stream()
                .filter(answer -> ((Number) answer.get("user_id")).longValue() == userId).findFirst().orElse(null));
    }

    @Test
    public void aHighScoreWithACommentIsStoredAndAsksForAReview() {
        View survey = surveyOnHome("ana.member@example.com", "loft-ana-2026");

        ((SeekBar) survey.findViewById(R.id.scoreSeekBar)).setProgress(9);
        ((EditText) survey.findViewById(R.id.commentEditText)).setText("Quiet rooms, good coffee");
        survey.findViewById(R.id.sendButton).performClick();

        Map<String, Object> answer = answerOf(1);
        assertEquals("9", answer.get("answer1"));
        assertEquals("Quiet rooms, good coffee", answer.get("answer2"));
        assertEquals("0", answer.get("declined"));
        // Waits for anything logged under "InAppReview", the sign that the high score led on to a
        // review request.
        await(() -> !ShadowLog.getLogsForTag("InAppReview").isEmpty());
    }

    @Test
    public void aDeclineIsStored() {
        View survey = surveyOnHome("ben.teammate@example.com", "loft-ben-2026");

        survey.findViewById(R.id.declineButton).performClick();

        Map<String, Object> answer = answerOf(2);
        assertEquals("1", answer.get("declined"));
        assertEquals("", answer.get("answer1"));
        // Checked once, right after the answer row appears, so it covers only logs written up to
        // that moment.
        assertTrue(ShadowLog.getLogsForTag("InAppReview").isEmpty());
    }
}
