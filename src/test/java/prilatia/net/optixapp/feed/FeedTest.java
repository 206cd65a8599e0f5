/*
 * Drives the home screen's feed tab through Robolectric and checks both what is shown and what
 * lands in the server's store. It covers which posts appear, a like and a delete reaching the
 * store, a new post keeping its photo, and a post going to the picked locations. A click does not
 * open a screen by itself here: each test takes the intent the click started through nextScreen,
 * builds that activity from it, and passes results back with receiveResult. Views are found by
 * their text, waiting through await until they show.
 */
package prilatia.net.optixapp.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prilatia.net.optixapp.login.Screens.await;
import static prilatia.net.optixapp.login.Screens.nextScreen;
import static prilatia.net.optixapp.login.Screens.textView;
import static prilatia.net.optixapp.login.Screens.type;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import io.reactivex.android.plugins.RxAndroidPlugins;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.StandInTest;
import prilatia.net.optixapp.activities.HomeActivity;
import prilatia.net.optixapp.feed.ui.CreatePostActivity;
import prilatia.net.optixapp.feed.ui.LocationSelectionActivity;
import prilatia.net.optixapp.homepage.HomeScreenTest;

/** The feed tab of the home screen: the location's posts, likes, and writing a post. */
// A tall screen, so that the whole feed is laid out.
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner.class)
public class FeedTest extends StandInTest {

    /**
     * Resets RxAndroid's plugins before each test, dropping any main-thread scheduler handler left
     * by another test class, such as the trampoline HomepageTest installs.
     */
    @Before
    public void mainThread() {
        RxAndroidPlugins.reset();
    }

    /** The home screen as a signed-in member reaches it, with the feed tab open. */
    private static HomeActivity openFeed() {
        // setSelectedItemId on the bar goes through its selection listener as a tap would, so home
        // swaps in the tab for that item id.
        HomeActivity home = HomeScreenTest.openHome();
        ((BottomNavigationView) home.findViewById(R.id.mainNavigation)).setSelectedItemId(7890200);
        return home;
    }

    private static View shown(Activity screen, String text) {
        // Searches the whole window from its decor view; await hands back the TextView once
        // textView finds one, and callers cast it or take its parent.
        return await(() -> textView(screen.getWindow().getDecorView(), text));
    }

    private static Map<String, Object> post(String message) {
        // The posts row whose message matches, or null when there is none, which is the state the
        // delete test waits for.
        return server.store().find("posts", "message", message);
    }

    /** The new post screen, opened from the feed's first row. */
    private static Intent openCreatePost(HomeActivity home) {
        ((View) shown(home, home.getString(R.string.feed_create_post_prompt)).getParent()).performClick();
        // The row's click records the intent for the new post screen; callers build
        // CreatePostActivity from it and the photo test later returns a result against this same
        // intent.
        return nextScreen();
    }

    @Test
    public void feedListsTheLocationsPostsAndALikeReachesTheServer() {
        HomeActivity home = openFeed();
        // The text's parent is the post's row, which holds its like and delete buttons.
        View post = (View) shown(home, "Yoga on Friday at 5pm in room B, all welcome.").getParent();
        shown(home, "Welcome to the Loft! Fresh coffee is on the 4th floor.");
        // Riverside's own post is not in Downtown's feed.
        assertNull(textView(home.getWindow().getDecorView(), "The riverside terrace is open again."));

        TextView like = post.findViewById(R.id.likeButton);
        assertFalse(like.isActivated());
        like.performClick();
        // Waits until a likes row ties this post to user 1, the member signed in for these tests.
        await(() -> !server.store().where("likes", l -> ((Number) l.get("post_id")).intValue() == 2
                && ((Number) l.get("user_id")).intValue() == 1).isEmpty());
        // Its icon shows the post liked now.
        await(() -> ((View) shown(home, "Yoga on Friday at 5pm in room B, all welcome.").getParent()).findViewById(R.id.likeButton).isActivated());
    }

    @Test
    public void eachPostShowsOnce() {
        HomeActivity home = openFeed();
        shown(home, "Yoga on Friday at 5pm in room B, all welcome.");
        // A two-second wait by the wall clock, so a later second load of the same posts would
        // already have added its rows by the time they are counted.
        long settled = System.currentTimeMillis() + 2000;
        await(() -> System.currentTimeMillis() > settled);

        RecyclerView list = home.findViewById(R.id.feedRecyclerView);
        // Counts the laid-out children holding the text; because the tall screen binds every row,
        // a post shown twice would count 2.
        assertEquals(1, IntStream.range(0, list.getChildCount())
                .filter(i -> textView(list.getChildAt(i), "Yoga on Friday at 5pm in room B, all welcome.") != null).count());
    }

    @Test
    public void aMemberDeletesOnlyTheirOwnPost() {
        // Inserted before the feed opens so that its first load includes it. user_id 1 makes it
        // the signed-in member's own post, and its location_ids match those a post made from this
        // feed is stored with. The HashMap gives the store a mutable row, which Map.of's result is
        // not.
        server.store().insert("posts", new HashMap<>(Map.of("user_id", 1L, "organization_id", 15316L,
                "message", "Desk 12 is free this week", "created", 1767300000L, "location_ids", List.of(101L))));
        HomeActivity home = openFeed();
        View others = (View) shown(home, "Yoga on Friday at 5pm in room B, all welcome.").getParent();
        // Someone else's post keeps its delete button hidden; isShown is false when the view or
        // any of its ancestors is not visible.
        assertFalse(others.findViewById(R.id.deleteButton).isShown());
        ((View) shown(home, "Desk 12 is free this week").getParent()).findViewById(R.id.deleteButton).performClick();

        // The delete has reached the store once the row is gone; no confirmation dialog is
        // answered on the way.
        await(() -> post("Desk 12 is free this week") == null);
    }

    @Test
    public void aNewPostWithAPhotoIsStoredAndShowsInTheFeed() {
        HomeActivity home = openFeed();
        Intent create = openCreatePost(home);
        // setup takes the screen through create, start and resume.
        CreatePostActivity screen = Robolectric.buildActivity(CreatePostActivity.class, create).setup().get();
        // A photo from the gallery.
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The shadow content resolver serves these three bytes for the photo URI, so the app can
        // read the picked image.
        shadowOf(screen.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        screen.findViewById(R.id.addPhotoButton).performClick();
        // nextScreen takes up the gallery intent the add-photo button started, and the result
        // carries the photo URI back to the form.
        shadowOf(screen).receiveResult(nextScreen(), Activity.RESULT_OK, new Intent().setData(photo));
        type(screen, R.id.messageEditText, "Lunch and learn at noon");
        screen.findViewById(R.id.postButton).performClick();

        // Keeps the stored row, whose post_id is what links it to its row in images.
        Map<String, Object> stored = await(() -> post("Lunch and learn at noon"));
        assertEquals(List.of(101L), stored.get("location_ids"));
        assertNotNull(server.store().find("images", "post_id", stored.get("post_id")));
        // The form finishes itself after saving. Only then is RESULT_OK handed to home against the
        // intent that opened the form, after which the feed is expected to show the new post.
        await(screen::isFinishing);
        shadowOf(home).receiveResult(create, Activity.RESULT_OK, null);
        shown(home, "Lunch and learn at noon");
    }

    @Test
    public void thePickedLocationsAreWhereThePostGoes() {
        HomeActivity home = openFeed();
        CreatePostActivity screen = Robolectric.buildActivity(CreatePostActivity.class, openCreatePost(home)).setup().get();
        // The location name on the form opens the location picker.
        shown(screen, "Loft Office Downtown").performClick();
        Intent pick = nextScreen();
        LocationSelectionActivity picker = Robolectric.buildActivity(LocationSelectionActivity.class, pick).setup().get();
        ListView list = picker.findViewById(R.id.locationsListView);
        // Waits for both locations to load; the feed's own location comes first and is already
        // checked.
        await(() -> list.getCount() == 2);
        assertEquals("Loft Office Downtown", list.getItemAtPosition(0));
        assertTrue(list.isItemChecked(0));
        list.setItemChecked(0, false);
        list.setItemChecked(1, true);
        picker.findViewById(R.id.doneButton).performClick();
        // Forwards the picker's own result code and data to the form, as closing the picker would.
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        type(screen, R.id.messageEditText, "Book swap on Thursday");
        screen.findViewById(R.id.postButton).performClick();

        // Only the location checked in the picker is stored, not the feed's.
        assertEquals(List.of(102L), await(() -> post("Book swap on Thursday")).get("location_ids"));
    }

    @Test
    public void withEveryLocationUnpickedThePostGoesToTheSelectedOneAndThePickerStaysAtHand() {
        HomeActivity home = openFeed();
        // The controller is kept so that the form can be paused while the picker is up and resumed
        // afterwards, following the lifecycle a real switch of screens runs.
        ActivityController<CreatePostActivity> form = Robolectric.buildActivity(CreatePostActivity.class, openCreatePost(home)).setup();
        shown(form.get(), "Loft Office Downtown").performClick();
        Intent pick = nextScreen();
        form.pause();
        LocationSelectionActivity picker = Robolectric.buildActivity(LocationSelectionActivity.class, pick).setup().get();
        ListView list = picker.findViewById(R.id.locationsListView);
        await(() -> list.getCount() == 2);
        // Unchecking the only checked location leaves none picked.
        list.setItemChecked(0, false);
        picker.findViewById(R.id.doneButton).performClick();
        shadowOf(form.get()).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        form.resume();

        // After an empty pick the form still shows the feed's location, and tapping it opens the
        // picker again.
        shown(form.get(), "Loft Office Downtown").performClick();
        assertEquals(LocationSelectionActivity.class.getName(), nextScreen().getComponent().getClassName());
        type(form.get(), R.id.messageEditText, "Quiet hours after 2pm");
        form.get().findViewById(R.id.postButton).performClick();
        // With nothing picked, the post falls back to the feed's location.
        assertEquals(List.of(101L), await(() -> post("Quiet hours after 2pm")).get("location_ids"));
    }
}
