/*
 * Runs as a JUnit test under Robolectric with native graphics, so that drawing a view produces
 * real pixels. The server is started first and its URL is set as the optix.server.url property.
 * The launcher activity found in the package manager is then driven in rounds: each round lets the
 * main looper and background calls settle, and if the current activity started another one, that
 * one is built from its intent. This goes on for at most 20 rounds and stops after the sixth round
 * once nothing new starts. The visible texts of the final screen are collected depth-first and it
 * is drawn at 1080 by 1920.
 */
package prilatia.net.optixapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stub.server.StandInServer;

/**
 * The start command (see README): starts the stand-in server with its seed, boots the app in
 * Robolectric (PrilatiaApplication, then the launcher activity of the manifest), follows the
 * screens that the app opens by itself, prints the screen reached and saves a picture of it as
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        StandInServer server = StandInServer.start(0, StandInServer.DEFAULT_SEED);
        System.setProperty("optix.server.url", server.url());
        System.out.println("Stand-in server at " + server.url() + " with " + StandInServer.DEFAULT_SEED);
        PrilatiaApplication app = (PrilatiaApplication) RuntimeEnvironment.getApplication();
        System.out.println("Application started: " + app.getClass().getName()
                + ", component " + PrilatiaApplication.appComponent(app).getClass().getSimpleName());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // The server is stopped on this early return as well, so it is not left running.
        if (found.isEmpty()) {
            System.out.println("The build has no launcher activity yet: the Application was booted alone.");
            server.stop();
            return;
        }
        // When several activities match the launcher intent, the first one is used.
        Activity activity = Robolectric.buildActivity(classOf(found.get(0).activityInfo.name)).setup().get();
        // For example, if a splash screen opens a login screen and nothing further, round 0 builds
        // the login screen and rounds 1 to 5 find nothing. The loop ends at round 6, after seven
        // settles. A chain longer than 20 hops is cut off wherever it has got to.
        for (int i = 0; i < 20; i++) {
            settle();
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            // An intent with no component, such as an implicit one, is skipped and does not count
            // as a new screen.
            if (next != null && next.getComponent() != null) {
                // Building from the intent hands its extras to the next activity. The previous
                // activity is left as it is and is not destroyed.
                activity = Robolectric.buildActivity(classOf(next.getComponent().getClassName()), next).setup().get();
            } else if (i > 5) {
                break;
            }
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen reached: " + activity.getClass().getName());
        System.out.println("Texts shown: " + texts(root, new ArrayList<>()));
        saveScreen(root, "target/start-screen.png");
        System.out.println("Saved target/start-screen.png");
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A class name that cannot be loaded turns into an unchecked exception, which fails
            // the run.
            throw new IllegalStateException(e);
        }
    }

    /** Lets the app's background calls to the server come back and reach the main thread. */
    private static void settle() {
        // Each settle takes about one second: ten idles with a 100 ms sleep after each. This gives
        // replies from background threads time to arrive and be run by the following idle.
        for (int i = 0; i < 10; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps looping instead of stopping the run.
                Thread.currentThread().interrupt();
            }
        }
        // Runs whatever arrived during the last sleep.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> texts(View view, List<String> out) {
        // A view that is not visible hides its whole subtree, so none of its children's texts are
        // collected.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private static void saveScreen(View root, String path) throws IOException {
        // Measuring and laying out at the bitmap's exact size makes the drawing fill the 1080 by
        // 1920 picture.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
