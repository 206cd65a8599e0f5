package prilatia.net.optixapp.user

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.utilities.PersistenceUtil

/** The users the signed-in user has blocked, kept in the app's preferences. */
object BlockedUsers {

    /** Ids are stored as decimal strings. */
    fun isBlocked(userId: Int): Boolean =
            PersistenceUtil.getBlockedUsers(PrilatiaApplication.getAppContext()).contains(userId.toString())
}
