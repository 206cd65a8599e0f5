package prilatia.net.optixapp.activities;

/**
 * A screen that ends in a payment or a booking: the loading screen hidden with the animation is
 * the success at the end of the flow (GenericActivity.hideLoadingScreen).
 */
public class PaymentFlowActivity extends GenericActivity {

    /** A sheet of the flow was closed without a choice; the screens that must undo a step override this. */
    public void onCancelFunction() {
    }
}
