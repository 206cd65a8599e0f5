/*
 * Hands data messages to the app's push messaging service, built through Robolectric, then checks
 * the notifications the notification manager shadow holds and where their tap and action intents
 * lead. Handling runs through scheduled jobs: push hands a message and then runs the pending jobs
 * through the Jobs shadow, while hand only hands it, for the test that starts the jobs on one
 * handler service itself. Every test starts signed in as the seed member.
 */
package prilatia.net.optixapp.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prilatia.net.optixapp.login.Screens.await;
import static prilatia.net.optixapp.login.Screens.nextScreen;
import static prilatia.net.optixapp.login.Screens.signIn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

import io.reactivex.android.plugins.RxAndroidPlugins;

import prilatia.net.optixapp.Jobs;
import prilatia.net.optixapp.StandInTest;
import prilatia.net.optixapp.activities.MainActivity;
import prilatia.net.optixapp.bookings.activity.MyBookingsActivity;
import prilatia.net.optixapp.connect.chat.ChatActivity;
import prilatia.net.optixapp.services.GenericNotificationDeepLinkService;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import stub.server.Store;

/** Push messages handed to the app's messaging service, as the device hands them on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Jobs.class)
public class PushMessagesTest extends StandInTest {

    @Before
    public void signedIn() {
        // Resets the scheduler hooks, then signs in and blocks until done, so every message
        // arrives for a signed-in member.
        RxAndroidPlugins.reset();
        signIn("ana.member@example.com", "loft-ana-2026");
    }

    private static void push(Map<String, String> data) {
        hand(data);
        // Runs the pending jobs right after handing the message, so its handling has started
        // before the test waits for the notification.
        Jobs.runAll();
    }

    private static void hand(Map<String, String> data) {
        // A new service for each message, built by Robolectric so that create() has run before
        // onMessageReceived.
        PushMessagingService service = Robolectric.buildService(PushMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("100000000000@gcm.googleapis.com").setData(data).build());
    }

    private static Notification shown(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Matches on the title extra; String.valueOf turns a missing title into the text "null",
        // which no wanted title equals.
        return shadowOf(manager).getAllNotifications().stream()
                .filter(n -> title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).findFirst().orElse(null);
    }

    private static Intent opened(PendingIntent intent) {
        // The intent the pending intent would start, as the shadow saved it.
        return shadowOf(intent).getSavedIntent();
    }

    @Test
    public void eachKindOfMessageShowsItsNotification() {
        // Four message types are pushed one after another; the checks below wait for each
        // notification by its title.
        push(Map.of("venue_id", "15316", "type", "post_commented", "title", "New comment", "body", "Ben commented", "post_id", "1"));
        push(Map.of("venue_id", "15316", "type", "booking_reminder", "title", "Design review soon", "body", "Room A at 10:00",
                "booking_id", "1", "start_date", "2026-05-04 10:00:00", "end_date", "2026-05-04 11:00:00"));
        push(Map.of("venue_id", "15316", "type", "chat_message", "title", "Hannah Host", "body", "See you at 10",
                "from_user_id", "3", "conversation_id", "3"));
        push(Map.of("venue_id", "15316", "type", "announcement", "title", "Rooftop terrace opens", "body", "Come up",
                "deep_link", "https://workspace.deeplink.example/bookings", "on_click_type", "deep_link"));

        // The comment notification only has to appear.
        await(() -> shown("New comment"));
        assertEquals(MyBookingsActivity.class.getName(), opened(await(() -> shown("Design review soon")).contentIntent).getComponent().getClassName());
        Intent chat = opened(await(() -> shown("Hannah Host")).contentIntent);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // getIntExtra gives -1 when the extra is missing; the chat intent must carry user 3, the
        // message's from_user_id.
        assertEquals(3, chat.getIntExtra("extra:member_user_id", -1));
        // Tapping the announcement goes to the deep-link service, not straight to a screen.
        assertEquals(GenericNotificationDeepLinkService.class.getName(),
                opened(await(() -> shown("Rooftop terrace opens")).contentIntent).getComponent().getClassName());
    }

    @Test
    public void messagesThatComeTogetherAreEachShownAndTheirJobsEnd() {
        // Both messages are handed before any job runs, so their jobs are pending together.
        hand(Map.of("venue_id", "15316", "type", "post_commented", "title", "Two comments", "body", "Ben commented", "post_id", "1"));
        hand(Map.of("venue_id", "15316", "type", "announcement", "title", "Terrace closes", "body", "At six",
                "deep_link", "https://workspace.deeplink.example/bookings", "on_click_type", "deep_link"));
        // The system's one service runs each job that is waiting.
        NotificationHandlerService service = Robolectric.buildService(NotificationHandlerService.class).create().get();
        // Starts each pending job aimed at NotificationHandlerService on the one service instance,
        // with job parameters built by the Jobs shadow.
        for (JobInfo job : RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (job.getService().getClassName().equals(NotificationHandlerService.class.getName())) service.onStartJob(Jobs.parameters(job));
        }

        await(() -> shown("Two comments"));
        await(() -> shown("Terrace closes"));
        // The service must have marked its job finished once both messages were handled.
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    @Test
    public void theCheckInActionChecksInOnTheServer() throws Exception {
        push(Map.of("venue_id", "15316", "type", "check_in_reminder", "title", "You are at Downtown", "body", "Check in?",
                "location_id", "101", "plan_version", "2"));
        // The check-in reminder's first action, at index 0, must be titled "Check in".
        Notification.Action action = await(() -> shown("You are at Downtown")).actions[0];
        assertEquals("Check in", action.title.toString());

        // Sending the action's pending intent starts a service; the test builds
        // NotificationCheckInService from that start intent and runs one start command.
        action.actionIntent.send();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(NotificationCheckInService.class, start).create().startCommand(0, 1);

        // Success shows a further notification, and the store must hold a check-in for user 1 at
        // location 101 whose checkout_timestamp is null.
        await(() -> shown("Checked in successfully"));
        assertNotNull(server.store().where("checkins", c -> Store.same(c.get("user_id"), 1) && Store.same(c.get("location_id"), 101)
                && c.get("checkout_timestamp") == null).stream().findFirst().orElse(null));
    }

    @Test
    public void aGenericMessagesLinkOpensItsScreen() throws Exception {
        // Onboarding is recorded as done before the link is followed.
        PersistenceUtil.setOnBoardingDone(RuntimeEnvironment.getApplication(), true);
        push(Map.of("venue_id", "15316", "type", "announcement", "title", "Your bookings", "body", "See them",
                "deep_link", "https://workspace.deeplink.example/bookings", "on_click_type", "deep_link"));

        // The tap intent starts the deep-link service, which is built from that intent and given
        // one start command.
        await(() -> shown("Your bookings")).contentIntent.send();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(GenericNotificationDeepLinkService.class, start).create().startCommand(0, 1);
        // The service opens the start activity with the link, which is then set up from that same
        // intent.
        Intent link = nextScreen();
        assertEquals(MainActivity.class.getName(), link.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, link).setup();

        // Each poll runs the pending jobs before checking for a started screen, which must be the
        // bookings screen.
        Intent screen = await(() -> {
            Jobs.runAll();
            return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        });
        assertEquals(MyBookingsActivity.class.getName(), screen.getComponent().getClassName());
    }
}
