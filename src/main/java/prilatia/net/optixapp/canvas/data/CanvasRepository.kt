/*
 * Turns JSON messages from a canvas page into typed canvas commands and builds the URLs canvases
 * are opened with. Raw JSON text goes through parseCommand, then toCanvasCommand, which picks the
 * command class from the "command" field. The findAppCanvas overloads match a command or a link
 * against the loaded canvas list by client id and identification. String.appendUri fills a canvas
 * URL template with a token, the location id and any context values, and mutates the context JSON
 * it is given.
 */
package prilatia.net.optixapp.canvas.data

import android.net.Uri
import io.reactivex.Single
import java.net.URLEncoder
import org.json.JSONObject
import prilatia.net.optixapp.CanvasInfoQuery
import prilatia.net.optixapp.utilities.Optional

/**
 * Null when the parser returns null or when no canvas matches the parsed pair; otherwise the
 * result comes from the two-string overload below.
 */
fun List<CanvasInfoQuery.AppCanvase>.findAppCanvas(linkUrl: String, linkParser: (url: String) -> Pair<String, String>?): CanvasInfoQuery.AppCanvase? {
    var appCanvase: CanvasInfoQuery.AppCanvase? = null

    val clientIdAndIdentification = linkParser(linkUrl)

    if (clientIdAndIdentification != null) {

         appCanvase = findAppCanvas(clientIdAndIdentification.first, clientIdAndIdentification.second)

        }

    return appCanvase
    }


/**
 * Returns the first match in list order, so duplicate entries after it are never reached; null
 * when nothing matches.
 */
fun List<CanvasInfoQuery.AppCanvase>.findAppCanvas(clientId: String, identification: String): CanvasInfoQuery.AppCanvase? =
    this.firstOrNull { appCanvase -> appCanvase.app().client_id() == clientId && appCanvase.identification() == identification }

fun String.androidClientIdAndIdentificationParser(): Pair<String, String>? {
    return Uri.parse(this)?.let { uri ->
        val client_id = uri.getQueryParameter("client_id") ?: ""
        val identification = uri.getQueryParameter("identification") ?: ""
        Pair(client_id, identification)
    }
}

/**
 * Any unrecognised command, including a missing "command" field (read as ""), falls through to the
 * open-canvas branch at the end.
 */
fun JSONObject.toCanvasCommand(): CanvasCommand {

    val payload = optJSONObject("payload")
    val command = optString("command")
    when (command) {
        "openDeepLink" -> {
            val targetUrl = Uri.parse(payload.optString("url"))
            // The path must equal a case string exactly; any other path leaves this when without
            // returning, so the message becomes a CanvasOpenCommand named "openDeepLink".
            val command = targetUrl.path
            val params = mutableMapOf<String, String?>()
            when (command){
                "location/mapSelection" -> {
                    params["organization_id"] = targetUrl.getQueryParameter("organization_id")
                    params["location_id"] = targetUrl.getQueryParameter("location_id")
                    return CanvasDeepLinkCommand(command!!, params)
                }
                "invoice/" -> {
                    // Only the literal text "null" is skipped; an absent parameter is still
                    // stored, with a null value.
                    if (targetUrl.getQueryParameter("invoice_id") != "null"){params["invoice_id"] = targetUrl.getQueryParameter("invoice_id")}
                    if (targetUrl.getQueryParameter("expected_invoicing_timestamp") != "null"){params["expected_invoicing_timestamp"] = targetUrl.getQueryParameter("expected_invoicing_timestamp")}
                    if (targetUrl.getQueryParameter("team_id") != "null"){params["team_id"] = targetUrl.getQueryParameter("team_id")}
                    if (targetUrl.getQueryParameter("member_id") != "null"){params["member_id"] = targetUrl.getQueryParameter("member_id")}
                    return CanvasDeepLinkCommand(command!!, params)
                }
            }

        }
        "openUrlInBrowser" -> {
            val targetUrl = Uri.parse(payload.optString("url"))
            return CanvasOpenBrowserCommand(command,targetUrl)
        }
        "setActionLink" -> {
            val actionLinkText = payload.optString("text")
            val isDisabled = payload.optBoolean("disabled")
            return CanvasActionLinkCommand(command, actionLinkText, isDisabled)
        }
    }

    // Anything not handled above is treated as an open-canvas command
    val clientId = payload.optString("client_id")
    // The open-canvas payload uses the key "identifier", not "identification".
    val identification = payload.optString("identifier")
    val context = payload.optJSONObject("context") ?: JSONObject()
    return CanvasOpenCommand(command, clientId, identification, context)
}

/**
 * Parsing runs inside map, so malformed JSON surfaces as an error of the returned Single instead
 * of being thrown here.
 */
fun parseCommand(json: String?): Single<CanvasCommand> {

    return Single.just(Optional.of(json))
        .map {
            val jsonString = it.getOrThrow() as String
            JSONObject(jsonString)
        }
        .map {
            it.toCanvasCommand()
        }
}

fun JSONObject.canvasFinishLoadingCommand(): Boolean {

    val command = optString("command")
    // True only for an exact match.
    return (command == "canvasFinishLoading")
}

/** The url with the token and location added, as String.appendUri below does; called with the url as the first argument. */
fun appendUri(url: String, token: String, locationId: Int) = url.appendUri(token, locationId)

/**
 * Substitutes {key} placeholders in the url with the url-encoded context values,
 * appending values without a placeholder as query parameters.
 */
fun String.appendUri(token: String, locationId: Int, contextJson: JSONObject = JSONObject()): String {
    var uri = this
    val splitParts = uri.split("?")
    val queryParts = ArrayList(splitParts)
    var getParams = ""
    // Everything after the first "?" is the query, and later "?" characters stay in it.
    if (queryParts.size > 1) {
        uri = queryParts[0]
        queryParts.removeAt(0)
        getParams = queryParts.joinToString("?")
    }
    var anchor = ""
    val queryHashParts = uri.split("#")
    val queryHashPartsArray = ArrayList(queryHashParts)
    if (queryHashPartsArray.size > 1) {
        uri = queryHashPartsArray[0]
        queryHashPartsArray.removeAt(0)
        anchor = queryHashPartsArray.joinToString("#")
    }
    // A "#" in the path takes priority; only without one is the anchor split off the query.
    if (anchor.isEmpty()) {
        val hashParts = getParams.split("#")
        val hashPartsArray = ArrayList(hashParts)
        if (hashPartsArray.size > 1) {
            getParams = hashPartsArray[0]
            hashPartsArray.removeAt(0)
            anchor = hashPartsArray.joinToString("#")
        }
    }

    // This writes into the caller's object. accumulate turns an existing "token" or "location_id"
    // into an array, whose JSON text is then what gets substituted.
    contextJson.accumulate("token", token)
    contextJson.accumulate("location_id", locationId)

    for (key in contextJson.keys()) {

        val value = contextJson.getString(key)
        val encodedValue = URLEncoder.encode(value, "UTF-8")

        // Every occurrence is replaced in path, query and anchor. A key with no placeholder
        // anywhere is appended as a query parameter instead.
        var isSubbed = false
        if (uri.contains("{${key}}")) {
            uri = uri.replace("{${key}}", encodedValue)
            isSubbed = true
        }

        if (getParams.contains("{${key}}")) {
            getParams = getParams.replace("{${key}}", encodedValue)
            isSubbed = true
        }
        if (anchor.contains("{${key}}")) {
            anchor = anchor.replace("{${key}}", encodedValue)
            isSubbed = true
        }
        if (!isSubbed) {
            if (getParams.isEmpty()) {
                getParams = "${key}=${encodedValue}"
            } else {
                getParams = "${getParams}&${key}=${encodedValue}"
            }
        }
    }

    if (getParams.isNotEmpty()) {
        uri = "${uri}?$getParams"
    }

    if (anchor.isEmpty()) {
        return uri
    } else {
        return "${uri}#$anchor"
    }
}
