package prilatia.net.optixapp.user.model

import com.google.gson.annotations.SerializedName

/** A page that the app must show before it goes on (e.g. why an update is needed). */
class AlertWebview(
    @SerializedName("url") val url: String,
    @SerializedName("title") val title: String
)
