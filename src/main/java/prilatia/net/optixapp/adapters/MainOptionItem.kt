package prilatia.net.optixapp.adapters

/** An account whose options a screen shows: the member's own, or a team that the member administers. */
class MainOptionItem {

    enum class MainOptionItemType {
        Personal,
        AdminTeam
    }
}
