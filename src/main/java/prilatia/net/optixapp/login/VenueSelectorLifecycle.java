/*
 * Declares the organisation list's contracts on top of the shared Lifecycle pair. The ViewModel is
 * set up from the Intent, searches, calls loadVenues or loadVenueNetwork, opens the next step for
 * a venue id and starts social log-in. The View shows refreshing, the venues, the onboarding
 * result, the next step or an error.
 */
package prilatia.net.optixapp.login;

import android.content.Intent;

import java.util.List;

import prilatia.net.optixapp.login.model.LoginUserStatus;
import prilatia.net.optixapp.login.model.VenueListItem;
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets;
import prilatia.net.optixapp.utilities.Lifecycle;

/** The organisation list of the log-in: VenueListActivity and VenueSelectorViewModel. */
public interface VenueSelectorLifecycle {

    interface View extends Lifecycle.View {
        void showRefreshing(boolean refreshing);

        void showVenues(List<VenueListItem> venues);

        void showNextActivity(LoginUserStatus loginUserStatus);

        void showOnBoardingResult(OnBoardingAssets onBoardingAssets);

        void showFullRefreshing(boolean refreshing, boolean animation);

        /**
         * This showError has no extraInfo map, unlike the password and request-access steps.
         */
        void showError(int code, String message, String detail);
    }

    interface ViewModel extends Lifecycle.ViewModel {
        void initState(Intent intent);

        boolean isLoadingFullVenue();

        void searchVenues();

        void loadVenues();

        void loadVenueNetwork(boolean loginScreen);

        void openNextActivity(int venueId);

        void getOnBoardingExtraAssets();

        void loginWithSocial();
    }
}
