package prilatia.net.optixapp.dataModels

import org.json.JSONObject

/** The venue's member profile options (venues/options/profileFields/): option name to on/off. */
class ProfileOptions(json: JSONObject) {
    val options: Map<String, Boolean> = json.keys().asSequence()
        .filter { json.opt(it) is Boolean }
        .associateWith { json.getBoolean(it) }
}
