/*
 * Shared steps for the invoice tests. `signInAna` logs in and selects location 101, and
 * `openDetail` builds the detail activity and waits for its list adapter. The other helpers read
 * that list's rows or answer a screen's text dialog. Every shown test calls `signInAna` before
 * using the rest.
 */
package prilatia.net.optixapp.payments;

import static prilatia.net.optixapp.login.Screens.await;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.Schedulers;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.activities.invoicing.InvoiceDetailActivity;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import prilatia.net.optixapp.venue.VenueRepository;

/** Ana signed in at her location, and what the invoice screens show her. */
final class Invoices {
    private Invoices() {
    }

    static void signInAna() {
        PrilatiaApplication app = (PrilatiaApplication) RuntimeEnvironment.getApplication();
        // Routing the main-thread scheduler to trampoline runs RxJava work on the calling thread,
        // so the blocking calls below can finish without the Robolectric looper.
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
        // blockingGet waits for the login to finish; only its side effects are used.
        new APIAuthService(app).login("ana.member@example.com", "loft-ana-2026").blockingGet();
        VenueRepository venues = PrilatiaApplication.appComponent(app).venueRepository();
        // The test waits for the first venue emission before selecting a location. Location 101 is
        // what InvoicesTest later expects as an issue's location_id.
        venues.getFullVenueInfo(true).blockingFirst();
        venues.selectVenueLocation(101);
        // The handler is reset right away, so screens built later use the normal main-thread
        // scheduler.
        RxAndroidPlugins.reset();
        // As the start does once the user has accepted the venue's terms.
        PersistenceUtil.setAcceptedTermsAndConditionsVersion(app, "2026-01");
    }

    /** The detail screen, once its invoice is shown: header, lines, footer. */
    static InvoiceDetailActivity openDetail(android.content.Intent intent) {
        // The list adapter is only set once the invoice has loaded, so a non-null adapter marks
        // the point where the invoice is shown.
        InvoiceDetailActivity screen = Robolectric.buildActivity(InvoiceDetailActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.itemsListView);
        await(() -> list.getAdapter() != null);
        return screen;
    }

    /** The title of each line, then the footer's total. */
    static List<String> linesAndTotal(InvoiceDetailActivity screen) {
        ListView list = screen.findViewById(R.id.itemsListView);
        List<String> shown = new ArrayList<>();
        int count = list.getAdapter().getCount();
        // With header views, the ListView adapter's positions include headers and footers. The
        // loop skips the headers and treats the last position as the footer: with one header, one
        // line and a footer the count is 3, so only position 1 is read as a line.
        for (int i = list.getHeaderViewsCount(); i < count - 1; i++) {
            // A null convertView inflates a fresh row, so rows off screen can be read too.
            shown.add(text(list.getAdapter().getView(i, null, list), R.id.titleTextView));
        }
        shown.add(text(list.getAdapter().getView(count - 1, null, list), R.id.totalTextView));
        return shown;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Types into the open text dialog of the screen and presses OK. */
    static void answerDialog(FragmentActivity screen, String text) {
        // The fragment tagged "dialog" and then its AlertDialog appear asynchronously, so the test
        // waits for each in turn.
        DialogFragment fragment = await(() -> (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog"));
        AlertDialog dialog = await(() -> (AlertDialog) fragment.getDialog());
        // A null text leaves the field as it is, which lets the e-mail test confirm without
        // typing.
        if (text != null) field(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Depth-first search for the first EditText in the view tree; returns null when there is none.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
