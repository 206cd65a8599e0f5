/*
 * Signs the member in, loads the venue and accepts its terms before each test, then drives one
 * screen in Robolectric and checks what it shows or what it wrote to the server's store. A screen
 * started by another is built from the intent the shadow caught, so it gets the extras the app
 * set. Checks poll with await, since the screens load and save asynchronously.
 */
package prilatia.net.optixapp.venue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static prilatia.net.optixapp.StandIn.await;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import java.util.List;
import java.util.Map;

import io.reactivex.android.plugins.RxAndroidPlugins;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.GooglePlayServices;
import prilatia.net.optixapp.StandInTest;
import prilatia.net.optixapp.activities.HomeActivity;
import prilatia.net.optixapp.activities.MainActivity;
import prilatia.net.optixapp.activities.more.ChangePasswordActivity;
import prilatia.net.optixapp.activities.more.SettingsActivity;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.api.APIVenueService;
import prilatia.net.optixapp.user.ui.MyProfileActivity;
import prilatia.net.optixapp.utilities.OptixNavUtils;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import prilatia.net.optixapp.venue.feedback.ReportFeedbackSummaryActivity;
import prilatia.net.optixapp.venue.venueLocation.VenueLocationProfileActivity;
import prilatia.net.optixapp.venue.venueLocation.WrongLocationBottomFragment;

/**
 * The venue's screens (a location's profile, the wrong-location sheet, reporting an issue) and the
 * member's own (settings with the directory listing and the password, the profile).
 */
@RunWith(RobolectricTestRunner.class)
public class VenueAndAccountScreensTest extends StandInTest {
    private PrilatiaApplication app;
    private VenueRepository venues;

    @Before
    public void signIn() {
        // Clears any main-thread scheduler handler an earlier test set, so app work meant for the
        // main thread goes to the looper the activities use.
        RxAndroidPlugins.reset();
        app = (PrilatiaApplication) RuntimeEnvironment.getApplication();
        new APIAuthService(app).login("ana.member@example.com", "loft-ana-2026").blockingGet();
        venues = PrilatiaApplication.appComponent(app).venueRepository();
        await(venues.getFullVenueInfo(true));
        // Runs after the venue info is awaited and stores the venue's terms version as the one
        // this member accepted.
        PersistenceUtil.setAcceptedTermsAndConditionsVersion(app, APIVenueService.venue.termsVersion);
    }

    @Test
    public void theProfileShowsTheLocationsDetails() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        OptixNavUtils.Venue.showVenueLocationProfile(home, 102);
        // The shadow records the intent the helper started instead of launching it; building the
        // profile from it carries location 102 into the screen.
        Intent intent = shadowOf(home).getNextStartedActivity();
        VenueLocationProfileActivity profile = Robolectric.buildActivity(VenueLocationProfileActivity.class, intent).setup().get();

        TextView name = profile.findViewById(R.id.nameTextView);
        // The name arrives asynchronously, so its becoming non-empty is the signal that the
        // location has loaded.
        await(() -> name.getText().length() > 0);
        Map<String, Object> location = server.store().byId("locations", 102);
        assertEquals(location.get("name"), name.getText().toString());
        assertEquals(location.get("description"), ((TextView) profile.findViewById(R.id.aboutTextView)).getText().toString());
        // The host's name sits in the title view inside the help contact block and fills in on its
        // own, so it is awaited separately.
        TextView host = profile.findViewById(R.id.helpContactInformation).findViewById(R.id.titleTextView);
        assertEquals("Hana Host", await(() -> host.getText().length() > 0 ? host.getText().toString() : null));
    }

    /** Home at Downtown with the device at Riverside offers Riverside. */
    @Test
    @Config(shadows = {GooglePlayServices.FusedLocation.class, GooglePlayServices.LocationSettings.class},
            instrumentedPackages = "com.google.android.gms.location")
    public void homeOffersTheLocationTheDeviceIsAtAndTheSheetSwitchesToIt() {
        // Places the shadowed fused location at these coordinates before home starts, so home's
        // location lookup finds the device there.
        GooglePlayServices.locateDevice(40.7306, -73.9866);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WrongLocationBottomFragment sheet = await(() -> (WrongLocationBottomFragment) home.getSupportFragmentManager().findFragmentByTag("wrongLocation"));

        // The fragment can exist before its view does, so the view is awaited before its done
        // button is pressed.
        await(() -> sheet.getView()).findViewById(R.id.doneButton).performClick();

        // The restart is read from the application's shadow rather than home's, and awaited
        // because it follows the click.
        Intent restart = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, restart).setup();
        // Read after MainActivity is set up from the restart intent, and must be Riverside's
        // location id.
        assertEquals(102, PersistenceUtil.getSelectedVenueLocationId(app));
    }

    @Test
    public void aReportedIssueReachesTheServer() {
        // Counts the rows already there, so the check below is for exactly one new issue.
        int reported = server.store().rows("issues").size();
        ReportFeedbackSummaryActivity report = Robolectric.buildActivity(ReportFeedbackSummaryActivity.class,
                ReportFeedbackSummaryActivity.getStartingIntent(app, 0)).setup().get();

        RadioGroup options = report.findViewById(R.id.optionsRadioGroup);
        // Picks the option at index 1, which the stored row must show as "wired connection" in
        // category2.
        options.check(options.getChildAt(1).getId());
        ((EditText) report.findViewById(R.id.noteEditText)).setText("No network at desk 4");
        report.findViewById(R.id.reportButton).performClick();

        // The screen finishing after the button press is the signal that the report was sent.
        await(report::isFinishing);
        List<Map<String, Object>> issues = server.store().rows("issues");
        assertEquals(reported + 1, issues.size());
        Map<String, Object> issue = issues.get(issues.size() - 1);
        assertEquals("wired connection", issue.get("category2"));
        assertEquals("No network at desk 4", issue.get("notes"));
        // The issue's location must be the repository's selected one, compared as long values
        // since the row holds a Number.
        assertEquals(await(venues.getSelectedLocationId()).longValue(), ((Number) issue.get("location_id")).longValue());
    }

    @Test
    public void turningOffTheDirectoryListingReachesTheServer() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchCompat listed = settings.findViewById(R.id.listOnDirectoryCell).findViewById(R.id.switchButton);
        // Waits until the loaded settings turn the switch on, so the click that follows turns it
        // off.
        await(listed::isChecked);

        listed.performClick();

        // The row map is fetched once and re-read inside await, so the change is seen as the store
        // writes into that map.
        Map<String, Object> member = server.store().byId("members", 501);
        await(() -> ((Number) member.get("list_on_directory")).intValue() == 0);
        // Tracking is still 1, so the save changed the directory setting alone.
        assertEquals(1, ((Number) member.get("anonymous_tracking")).intValue());
    }

    @Test
    public void aNewPasswordIsSetOnlyWithTheCurrentOne() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View cell = settings.findViewById(R.id.passwordChangeCell);
        // Only a touch-down at point 0,0 is sent; the cell starts the change screen on it, and the
        // started intent is read straight after.
        long now = SystemClock.uptimeMillis();
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Intent intent = shadowOf(settings).getNextStartedActivity();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();

        // A wrong current password first, which must bring a toast with the server's message, then
        // the right one, which lets the screen finish.
        enter(change, "wrong-password", "river-2027");
        await(() -> "The current password is incorrect.".equals(ShadowToast.getTextOfLatestToast()));
        enter(change, "loft-ana-2026", "river-2027");

        await(change::isFinishing);
        assertEquals("river-2027", server.store().find("users", "email", "ana.member@example.com").get("password"));
        // Puts the first password back in the users row, since signIn logs in with it before every
        // test here.
        server.store().find("users", "email", "ana.member@example.com").put("password", "loft-ana-2026");
    }

    @Test
    public void aProfileEditReachesTheServer() {
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class, MyProfileActivity.getStartingIntent(app)).setup().get();
        EditText company = profile.findViewById(R.id.companyEditText);
        // Waits for the loaded company, so the edit is made after the profile has filled the form.
        await(() -> company.getText().length() > 0);

        company.setText("Ana Studio");
        profile.findViewById(R.id.saveButton).performClick();

        Map<String, Object> ana = server.store().find("users", "email", "ana.member@example.com");
        await(() -> "Ana Studio".equals(ana.get("company")));
        // The title, not touched on screen, must still be there after the save.
        assertEquals("Designer", ana.get("title"));
    }

    @Test
    public void theProfileShowsAndSavesTheHomeLocationThePropertiesAndThePicture() throws IOException {
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class, MyProfileActivity.getStartingIntent(app)).setup().get();
        ViewGroup properties = profile.findViewById(R.id.propertiesLayout);
        await(() -> properties.getChildCount() > 0);
        // The first property row must be the phone property; clicking it opens an AlertDialog
        // whose custom area holds the edit field as its first child.
        assertEquals("Contact phone", ((TextView) properties.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        properties.getChildAt(0).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) edit.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("555 0100");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The row's second text shows the typed value once the dialog's positive button has been
        // handled.
        await(() -> "555 0100".contentEquals(((TextView) properties.getChildAt(0).findViewById(android.R.id.text2)).getText()));

        TextView home = profile.findViewById(R.id.homeLocationTextView);
        await(() -> home.getText().toString().equals("Home location: Loft Office Downtown"));
        home.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        await(() -> home.getText().toString().equals("Home location: Loft Office Riverside"));

        File picked = File.createTempFile("picture", ".jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // An 8 by 8 bitmap compressed to JPEG at quality 90 into a temp file, which the picker
            // result then points at.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        profile.findViewById(R.id.pictureButton).performClick();
        // The picture button starts a picker; replying to that started intent with RESULT_OK and
        // the file's URI is what leads to the upload.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Map<String, Object> ana = server.store().find("users", "email", "ana.member@example.com");
        // The picture reaches the users row as a JPEG data URI in base64.
        await(() -> String.valueOf(ana.get("image")).startsWith("data:image/jpeg;base64,"));
    }

    @Test
    public void aPictureThatItsExifTurnsIsShownTurned() throws IOException {
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class, MyProfileActivity.getStartingIntent(app)).setup().get();
        // A phone's photo, stored 8 wide and 4 high, that its EXIF says to show turned a quarter.
        File photo = File.createTempFile("photo", ".jpg");
        // The image is written with ImageIO on the JVM, then ExifInterface tags it with a
        // quarter-turn orientation.
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The gallery hands it on as a content URI, which has no file path.
        Uri picked = Uri.parse("content://media/external/images/media/42");
        // The shadow resolver opens the temp file for that URI, so the screen can read the picture
        // only as a stream.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try {
                return new FileInputStream(photo);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });

        profile.findViewById(R.id.pictureButton).performClick();
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));

        Bitmap shown = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.pictureImageView)).getDrawable()).getBitmap();
        // The stored 8 by 4 picture must be shown 4 wide and 8 high, its sides swapped by the EXIF
        // turn.
        assertEquals(List.of(4, 8), List.of(shown.getWidth(), shown.getHeight()));
    }

    /**
     * Types the current password and the same new password into both new fields, then presses
     * save.
     */
    private static void enter(Activity change, String current, String password) {
        ((EditText) change.findViewById(R.id.currentPasswordEditText)).setText(current);
        ((EditText) change.findViewById(R.id.newPasswordEditText)).setText(password);
        ((EditText) change.findViewById(R.id.confirmPasswordEditText)).setText(password);
        change.findViewById(R.id.saveButton).performClick();
    }
}
