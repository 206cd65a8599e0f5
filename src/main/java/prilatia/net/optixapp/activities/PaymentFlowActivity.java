package prilatia.net.optixapp.activities;

import android.view.ViewGroup;

/**
 * A screen that ends in a payment or a booking. Its loading screen hidden with the animation is
 * the success at the end of the flow, and only that goes on to loadingScreenAnimationCompleted();
 * hidden without it (a step that failed or only checked), the screen stays as it is.
 */
public class PaymentFlowActivity extends GenericActivity {

    @Override
    public void hideLoadingScreen(boolean animation) {
        if (animation || loadingScreen == null) {
            super.hideLoadingScreen(animation);
            return;
        }
        ((ViewGroup) loadingScreen.getParent()).removeView(loadingScreen);
        loadingScreen = null;
    }

    /** A sheet of the flow was closed without a choice; the screens that must undo a step override this. */
    public void onCancelFunction() {
    }
}
