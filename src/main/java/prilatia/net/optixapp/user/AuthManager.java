package prilatia.net.optixapp.user;

import javax.inject.Inject;
import javax.inject.Singleton;

import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.dataModels.Member;
import prilatia.net.optixapp.dataModels.User;

/** The signed-in session as the repositories see it; APIAuthService keeps it. */
@Singleton
public class AuthManager {
    private final PrilatiaApplication app;

    @Inject
    public AuthManager(PrilatiaApplication app) {
        this.app = app;
    }

    /** The token that calls carry in access_token; "" when signed out. */
    public String accessToken() {
        return APIAuthService.getAccessToken(app);
    }

    public int userId() {
        return APIAuthService.getUserId(app);
    }

    public int memberId() {
        return APIAuthService.getMemberId(app);
    }

    public boolean isLoggedIn() {
        return !accessToken().isEmpty() && userId() > 0;
    }

    /** The signed-in user, or null. */
    public User authUser() {
        return APIAuthService.getAuthenticatedUser(app);
    }

    /** The user's membership changed, e.g. with the organization. */
    public void setMemberId(int memberId, Member.MemberStatus memberStatus) {
        APIAuthService.setMember(app, memberId, memberStatus);
    }
}
