package prilatia.net.optixapp.dataModels

import org.json.JSONObject
import prilatia.net.optixapp.adapters.PropertyItem

/** The venue's member profile options (venues/options/profileFields/): option name to on/off. */
class ProfileOptions(json: JSONObject) {
    val options: Map<String, Boolean> = json.keys().asSequence()
        .filter { json.opt(it) is Boolean }
        .associateWith { json.getBoolean(it) }

    companion object {
        /** The fields of the member's own profile that a profile item edits. */
        enum class ProfileItemType { NAME, SURNAME, COMPANY, TITLE, PHONE }

        /** Writes the item's value (its subtitle) into that field of the detail. */
        @JvmStatic
        fun storeValueToUserDetail(userDetail: UserDetail?, property: PropertyItem, type: ProfileItemType) {
            if (userDetail == null) return
            when (type) {
                ProfileItemType.NAME -> userDetail.name = property.subtitle
                ProfileItemType.SURNAME -> userDetail.surname = property.subtitle
                ProfileItemType.COMPANY -> userDetail.company = property.subtitle
                ProfileItemType.TITLE -> userDetail.title = property.subtitle
                ProfileItemType.PHONE -> userDetail.phone = property.subtitle
            }
        }
    }
}
