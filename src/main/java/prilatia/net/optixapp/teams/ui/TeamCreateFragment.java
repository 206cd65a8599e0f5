/*
 * Shows the team-creation prompt. onCreateView inflates the layout, loads the signed-in user and
 * prepares an empty Organization. The create button opens TeamCreateDetailActivity with both as
 * extras. The FAQ link is wired or hidden depending on a feature flag, and showRefreshing lets
 * callers toggle the host activity's loading screen.
 */
package prilatia.net.optixapp.teams.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import prilatia.net.optixapp.Features;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.activities.GenericActivity;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.dataModels.User;
import prilatia.net.optixapp.teams.model.Organization;
import prilatia.net.optixapp.utilities.OptixNavUtils;
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics;

public class TeamCreateFragment extends Fragment {

    /**
     * Set in onCreateView and read only when create is clicked, so it holds the user as of when
     * the view was built.
     */
    private User user;
    private Organization team;

    Button createTeamButton;
    TextView moreTeamButton;

    public TeamCreateFragment() {
        // Required no-args constructor
    }

    public static TeamCreateFragment newInstance() {
        return new TeamCreateFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_team_create, container, false);
        user = APIAuthService.getAuthenticatedUser(getContext());
        // A new Organization is built each time the view is created and handed to the detail
        // screen as its starting team.
        team = new Organization(0);

        createTeamButton = root.findViewById(R.id.team_create_button);
        createTeamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushTeamDetailActivity();
            }
        });

        moreTeamButton = root.findViewById(R.id.team_create_more);

        // With the help-center feature off, the link is hidden rather than shown without an
        // action.
        if (Features.with(getContext()).hasFeature("feature.enable_app_help_center")) {
            moreTeamButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Tracking is skipped when the fragment is detached, but the link is still
                    // opened with whatever getContext() returns.
                    if (getContext() != null) {
                        AmplitudeAnalytics.trackEvent(getContext(), "Teams Overview - FAQ Clicked");
                    }

                    OptixNavUtils.Misc.openCustomExtensions(getContext(),
                            "https://help.example/for-users/teams/what-are-teams",
                            "Team FAQ");
                }

            });
        } else {
            moreTeamButton.setVisibility(View.GONE);
        }

        return root;
    }

    private void pushTeamDetailActivity() {
        if (getContext() != null) {
            AmplitudeAnalytics.trackEvent(getContext(), "Teams Overview - Create Team Clicked");
        }

        // The intent is built even if the null check above failed; user and team must be
        // Parcelable or Serializable for putExtra to accept them.
        Intent intent = new Intent(getContext(), TeamCreateDetailActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("team", team);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the superclass; no result from the detail activity is handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void showRefreshing(boolean showRefresh) {

        // Returns early when detached; otherwise the host must be a GenericActivity or the cast
        // throws ClassCastException.
        if (getActivity() == null) {
            return;
        }

        //Turn on the refreshing indicator
        if (showRefresh) {
            ((GenericActivity) getActivity()).showLoadingScreen();
            //Shut it off
        } else {
            ((GenericActivity) getActivity()).hideLoadingScreen(false);
        }
    }

}
