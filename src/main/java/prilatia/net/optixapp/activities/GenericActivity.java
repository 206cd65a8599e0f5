package prilatia.net.optixapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import prilatia.net.optixapp.Features;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.activities.more.TermsUpdateActivity;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.api.APIVenueService;
import prilatia.net.optixapp.di.AppComponent;
import prilatia.net.optixapp.login.LoginEmailActivity;
import prilatia.net.optixapp.utilities.AndroidExtensionsKt;
import prilatia.net.optixapp.utilities.Events;
import prilatia.net.optixapp.utilities.OptixNavUtils;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import prilatia.net.optixapp.utilities.rx.RxBus;

/**
 * The base of the app's screens: the toolbar, a loading screen over the content, the error
 * dialogs and the features of the venue.
 */
public class GenericActivity extends AppCompatActivity {
    /** Set before super.onCreate: without the venue's info (a restarted process), start over. */
    public boolean requireVenueInfo = false;

    /** Whether resuming checks for updated terms and conditions; the start and login screens turn it off. */
    private boolean allowTermsAndConditionsCheck = true;
    private boolean activityResumed = false;
    private View loadingScreen;
    /** While the screen is in front: a member whom the server no longer lets in is logged out. */
    private Disposable memberStatusCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (requireVenueInfo && APIVenueService.venue == null) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityResumed = true;
        memberStatusCheck = RxBus.instance().observe().ofType(Events.InvalidMemberStatus.class)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(event -> logout());
        if (allowTermsAndConditionsCheck && APIAuthService.getAuthenticatedUser(this) != null
                && TermsUpdateActivity.shouldDisplayUpdate(PersistenceUtil.getAcceptedTermsAndConditionsVersion(this))) {
            OptixNavUtils.Misc.openUpdatedTermsAndConditionsScreen(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityResumed = false;
        memberStatusCheck.dispose();
    }

    public boolean getAllowTermsAndConditionsCheck() {
        return allowTermsAndConditionsCheck;
    }

    public void setAllowTermsAndConditionsCheck(boolean allowTermsAndConditionsCheck) {
        this.allowTermsAndConditionsCheck = allowTermsAndConditionsCheck;
    }

    /** The toolbar's back arrow goes back. */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public AppComponent getAppComponent() {
        return PrilatiaApplication.appComponent(this);
    }

    public boolean isActivityResumed() {
        return activityResumed;
    }

    /** Lets error dialogs show from a screen that is not (yet) resumed. */
    public void forceActivityResume() {
        activityResumed = true;
    }

    /** Ends the session: flushes it from the preferences, empties the caches and opens the login screen on a new task. */
    public void logout() {
        AppComponent component = getAppComponent();
        component.persistenceUtil().flush();
        component.memoryCache().invalidate();
        Intent intent = new Intent(this, LoginEmailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public boolean hasFeature(String feature) {
        return Features.with(this).hasFeature(feature);
    }

    /** The layout's toolbar (id toolbar) becomes the action bar, with the title and a back arrow. */
    public void setupDefaultToolbar(String title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public void setupDefaultToolbar(@StringRes int title) {
        setupDefaultToolbar(getString(title));
    }

    public void hideActionAndtitleBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    public void showLoadingScreen() {
        showLoadingScreen(true);
    }

    /** Covers the content with a progress indicator until hideLoadingScreen. */
    public void showLoadingScreen(boolean animation) {
        if (loadingScreen != null) return;
        FrameLayout cover = new FrameLayout(this);
        cover.setBackgroundColor(ContextCompat.getColor(this, R.color.loading_screen));
        cover.setClickable(true);
        ProgressBar progress = new ProgressBar(this);
        cover.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ViewGroup content = findViewById(android.R.id.content);
        content.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        loadingScreen = cover;
        if (animation) {
            cover.setAlpha(0f);
            cover.animate().alpha(1f).setDuration(200).start();
        }
    }

    public void hideLoadingScreen(boolean animation) {
        View cover = loadingScreen;
        loadingScreen = null;
        if (cover == null) return;
        if (animation) {
            cover.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                ((ViewGroup) cover.getParent()).removeView(cover);
                loadingScreenAnimationCompleted();
            }).start();
        } else {
            // Without the animation the screen only gets its content back: the completion that
            // screens override follows the animated hide (a success) alone.
            ((ViewGroup) cover.getParent()).removeView(cover);
            loadingScreenAnimationCompleted(true);
        }
    }

    /** Called once the loading screen is gone; screens override it to go on from there. */
    public void loadingScreenAnimationCompleted() {
        loadingScreenAnimationCompleted(true);
    }

    /** Makes the content usable again after the loading screen, or keeps it blocked. */
    public void loadingScreenAnimationCompleted(boolean enableContent) {
        findViewById(android.R.id.content).setEnabled(enableContent);
    }

    public void showErrorMessage(Throwable throwable, String fallbackMessage) {
        AndroidExtensionsKt.handleErrors(this, throwable, null, fallbackMessage);
    }
}
