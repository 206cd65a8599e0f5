package prilatia.net.optixapp.activities;

/**
 * A screen that ends in a payment or a booking: the loading screen hidden with the animation is
 * the success at the end of the flow (GenericActivity.hideLoadingScreen).
 */
public class PaymentFlowActivity extends GenericActivity {
}
