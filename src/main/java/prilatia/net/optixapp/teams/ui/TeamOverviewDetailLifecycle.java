/*
 * Declares the contract for a team detail screen. The ViewModel loads and changes a team's
 * details, members, cards, privacy, specialties and logo, and the View receives the results
 * through its callbacks. Both halves extend the shared Lifecycle interfaces.
 */
package prilatia.net.optixapp.teams.ui;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

import prilatia.net.optixapp.dataModels.PaymentMethod;
import prilatia.net.optixapp.dataModels.User;
import prilatia.net.optixapp.teams.model.Organization;
import prilatia.net.optixapp.teams.model.TeamMembership;
import prilatia.net.optixapp.utilities.Lifecycle;

public interface TeamOverviewDetailLifecycle {
    interface View extends Lifecycle.View {
        void updateTeamDetails();
        void buildFieldFlexLayout(Organization team);
        void setPaymentMethod(PaymentMethod cardDetail);
        void setUserList();
        void teamDeleted();
        void setPrivacyDetails(TeamMembership teamMembership);
        /**
         * Errors reach the view as an action code, an error type and a message rather than as an
         * exception.
         */
        void showError(int action, String errorType, String message);
        void showRefreshing(boolean showRefresh, boolean isColorChange);
    }

    interface ViewModel extends Lifecycle.ViewModel {
        ArrayList<User> getMembers();
        void getTeamDetail();
        void getTeamMember();
        void getCardsForOrganization();
        void deleteTeam();
        Organization getTeam();
        void setTeam(Organization team);
        /**
         * Receives the Intent that opened the screen as input for the view model's initial state.
         */
        void initState(Intent intent);
        void updateTeamMembership(boolean isMember);
        void updateSpecialty(ArrayList<String> specialties);
        void updateProfileDetail(String url, int detailPos);
        void setTeamLogo(Uri uri);
    }
}
