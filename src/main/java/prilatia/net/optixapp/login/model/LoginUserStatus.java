package prilatia.net.optixapp.login.model;

import prilatia.net.optixapp.dataModels.Member;
import prilatia.net.optixapp.dataModels.User;

/**
 * What the log-in flow knows of an e-mail address: the user with that address (null while not
 * looked up or when there is none) and their membership of the current organization. The
 * look-ups fill in the object they are given.
 */
public class LoginUserStatus {
    public User user;
    public UserStatus userStatus = new UserStatus(-1, Member.MemberStatus.UNKNOWN_MEMBER);

    public static class UserStatus {
        public final int memberId;
        public final Member.MemberStatus memberStatus;

        public UserStatus(int memberId, Member.MemberStatus memberStatus) {
            this.memberId = memberId;
            this.memberStatus = memberStatus;
        }

        /** A member who may use the organization: active or hidden. */
        public boolean isValidOrganizationMember() {
            return memberId > 0 && (memberStatus == Member.MemberStatus.ACTIVE_MEMBER
                    || memberStatus == Member.MemberStatus.HIDDEN_MEMBER);
        }
    }
}
