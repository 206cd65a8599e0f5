package prilatia.net.optixapp.login;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Supplier;

import prilatia.net.optixapp.api.APIAuthService;

/** What the log-in tests do as a user would: type, wait for the app, see where it went. */
public final class Screens {
    private Screens() {
    }

    /** Lets the main thread run until the value is there (not null, not false), for up to 20 s. */
    public static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            if (System.currentTimeMillis() > end) throw new AssertionError("The app did not get there in time.");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next screen that the app opens. */
    public static Intent nextScreen() {
        return await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The latest alert the app showed (the survey that home may show over it is no alert). */
    public static AlertDialog nextDialog() {
        return await(() -> (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog instanceof AlertDialog && dialog.isShowing()).reduce((earlier, later) -> later).orElse(null));
    }

    public static void type(android.app.Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** The shown text view with that text, or null. */
    public static TextView textView(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Signs in through the app's own sign-in, as the password screen does. */
    public static void signIn(String email, String password) {
        new APIAuthService(RuntimeEnvironment.getApplication()).login(email, password).blockingGet();
    }
}
