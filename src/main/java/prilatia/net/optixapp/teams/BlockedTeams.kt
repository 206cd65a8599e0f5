/*
 * Keeps an in-memory set of blocked team ids that is loaded from PersistenceUtil when the object
 * is first used and written back in full after every block or unblock, so lookups never touch
 * storage.
 */
package prilatia.net.optixapp.teams

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.utilities.PersistenceUtil

object BlockedTeams {

    // The key is the org Id
    private lateinit var blockedTeams : MutableSet<String>

    init {
        flush()
    }

    /**
     * Replaces the cached set with a fresh mutable copy of the stored one, discarding any
     * in-memory changes.
     */
    fun flush() {
        blockedTeams = PrilatiaApplication.getAppContext()
                .let { PersistenceUtil.getBlockedTeams(it) }
                .toMutableSet()
    }



    /**
     * Ids are kept as strings, so 42 matches a stored entry "42".
     */
    fun isBlocked(teamId : Int) : Boolean {
        return blockedTeams.contains(teamId.toString())
    }

    fun isBlocked(teamId: String): Boolean {
        return blockedTeams.contains(teamId)
    }


    /**
     * Adding an id that is already present leaves the set unchanged, but the whole set is still
     * persisted.
     */
    fun blockTeam(teamId: String) {
        blockedTeams.add(teamId)
        PrilatiaApplication.getAppContext().let {
            PersistenceUtil.setBlockedTeams(it, blockedTeams)
        }
    }

    fun unblockTeam(teamId: String) {
        blockedTeams.remove(teamId)
        PrilatiaApplication.getAppContext().let {
            PersistenceUtil.setBlockedTeams(it, blockedTeams)
        }
    }
}
