package prilatia.net.optixapp.dataModels.exceptions

import org.json.JSONObject
import retrofit2.HttpException

/**
 * A failed call to the server: an error code, a title (errorMessage), a description (detail) and
 * extra details that the error dialogs pass on.
 */
open class ApiRequestException @JvmOverloads constructor(
    val code: Int,
    val errorMessage: String,
    val detail: String,
    extra: Map<String, String?> = emptyMap()
) : Exception(detail) {

    val extraInfo: HashMap<String, String> = HashMap<String, String>().apply {
        extra.forEach { (key, value) -> if (value != null) put(key, value) }
    }

    override var message: String = detail

    companion object {
        /**
         * The error as the user should see it: a refusal from the server keeps the server's status
         * and message, anything else becomes code 999 with its own message.
         */
        @JvmStatic
        fun genericErrorMessage(throwable: Throwable?): ApiRequestException {
            if (throwable is ApiRequestException) return throwable
            if (throwable is HttpException) {
                val body = try {
                    throwable.response()?.errorBody()?.string()
                } catch (e: Exception) {
                    null
                }
                val message = try {
                    body?.let { JSONObject(it).optString("message", "") }
                } catch (e: Exception) {
                    null
                }
                return ApiRequestException(throwable.code(), "Request failed",
                        if (message.isNullOrEmpty()) throwable.message() else message)
            }
            return ApiRequestException(999, "Unknown error", throwable?.message ?: "Unknown error")
        }
    }
}
