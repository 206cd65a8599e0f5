/*
 * Contract between the dialog that extends a running booking and its view model: the view shows
 * the extension options, or a validation error together with those same options, while the view
 * model keeps its state in a Bundle and exposes the active booking and the option list.
 */
package prilatia.net.optixapp.bookings.active;

import android.os.Bundle;

import java.util.List;

import prilatia.net.optixapp.bookings.model.ExtendedBookingCostInfo;
import prilatia.net.optixapp.dataModels.BookingInfo;
import prilatia.net.optixapp.utilities.Lifecycle;

/** Java, so that the view model's getters read as properties inside the view's scope. */
public interface ExtendBookingDialogLifecycle {
    interface View extends Lifecycle.View {
        void showExtendingBookingOptions(List<ExtendedBookingCostInfo> options);

        void showValidationError(Throwable t, List<ExtendedBookingCostInfo> options);
    }

    interface ViewModel extends Lifecycle.ViewModel {
        void restoreState(Bundle savedState);

        void saveState(Bundle outState);

        BookingInfo getActiveBookingInfo();

        List<ExtendedBookingCostInfo> getBookingCostInfoList();
    }
}
