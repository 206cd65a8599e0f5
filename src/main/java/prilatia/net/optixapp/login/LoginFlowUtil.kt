package prilatia.net.optixapp.login

import prilatia.net.optixapp.Specialities
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.login.model.LoginUserStatus

/** Where the log-in goes next for a person, from their membership of the organization. */
object LoginFlowUtil {
    const val SHOW_NO_ACCESS_MESSAGE = 0
    const val SHOW_REQUEST_ACCESS_PAGE = 1
    const val SHOW_CREATE_NEW_USER_PAGE = 2
    const val SHOW_PASSWORD_PAGE = 3
    const val SHOW_SSO_SELECTION_PAGE = 4

    /**
     * A member who may come in signs in; a removed member is turned away. Anyone else asks for
     * access where the organization takes requests, registers in the container app, and is turned
     * away otherwise.
     */
    fun getNextLoginPageFlow(specialities: Specialities, userStatus: LoginUserStatus.UserStatus, containerApp: Boolean): Int = when {
        userStatus.isValidOrganizationMember -> SHOW_PASSWORD_PAGE
        userStatus.memberStatus == Member.MemberStatus.REMOVED_MEMBER -> SHOW_NO_ACCESS_MESSAGE
        specialities.isSpecialityEnabled("speciality.request_membership") -> SHOW_REQUEST_ACCESS_PAGE
        containerApp -> SHOW_CREATE_NEW_USER_PAGE
        else -> SHOW_NO_ACCESS_MESSAGE
    }
}
