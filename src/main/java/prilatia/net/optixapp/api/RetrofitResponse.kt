package prilatia.net.optixapp.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The server's REST envelope: status tells success, data carries the result and message the
 * reason of a refusal.
 */
class RetrofitResponse<T>(
    @Expose @SerializedName("status") val status: Boolean = false,
    @Expose @SerializedName("data") val data: T? = null,
    @Expose @SerializedName("message") val message: String? = null
)
