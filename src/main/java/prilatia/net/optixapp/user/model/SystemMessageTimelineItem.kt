/*
 * Models a timeline entry that carries message text plus an optional image path and video links,
 * with its Gson field names fixed by the annotations.
 */
package prilatia.net.optixapp.user.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SystemMessageTimelineItem(title: String, timestamp: Int, message: String = "",
                                @Expose @SerializedName("imagePath") val imagePath: String?,
                                @Expose @SerializedName("videoURL") val videoURL: String?,
                                @Expose @SerializedName("videoURL_android") val videoURL_android: String?
) : TimelineItem(title, timestamp) {
    @Expose
    val message = message

    /**
     * This is true when either video link is present, even if the other link is null.
     */
    fun isVideo() = (videoURL != null || videoURL_android != null)
}
