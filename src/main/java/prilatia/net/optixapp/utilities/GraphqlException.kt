/*
 * Turns Apollo GraphQL errors and other thrown failures into an ApiRequestException subclass that
 * carries a title, a message and a map of extra details. parseError reads the error's "extensions"
 * attribute and uses its "category" value to choose a title. For some categories it also copies
 * object or member ids into the extra map, then logs the result to analytics before returning it.
 * genericErrorMessage handles Throwables instead, matching exact message texts first and then HTTP
 * 429. Every instance passes the companion's errorCode to the superclass.
 */
package prilatia.net.optixapp.utilities

import android.content.Context
import com.apollographql.apollo.api.Error
import com.apollographql.apollo.exception.ApolloHttpException
import java.math.BigDecimal
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics

/**
 * extraInfoMap is kept as a public property and is also handed to the superclass.
 */
class GraphqlException(title: String, message: String, val extraInfoMap: HashMap<String, String?>) :
    ApiRequestException(
        errorCode,
        title,
        message,
        extraInfoMap
    ) {
    companion object {
        /**
         * The description starts as the server's error message. The title falls back to
         * "Unexpected Error" unless a known category replaces it.
         */
        fun parseError(context: Context, error: Error): GraphqlException {
            //these are for - Description and title when extensions field is empty
            var description = error.message
            val extraInfoMap = hashMapOf<String, String?>()
            var title: String = "Unexpected Error"
            // A missing "extensions" key leaves the default title and description.
            if (error.customAttributes["extensions"] is LinkedHashMap<*, *>) {
                val extensions = error.customAttributes.getValue("extensions") as LinkedHashMap<*, *>
                // An empty extensions map keeps the defaults. Categories that are not listed, as
                // well as "internal" and "user", keep the default title and the server message.
                if (extensions.size > 0) {
                    val category: String = extensions["category"] as String
                    when (category) {
                        // title for error category
                        "insufficient_allowance" -> {
                            // This is the only category that also replaces the description.
                            title = "Insufficient allowance"
                            description = "You don't have enough allowance to perform this action"
                            // A missing object_type becomes "", which matches no branch, so no
                            // extra info is added.
                            val objectType = extensions["object_type"] as String? ?: ""
                            when (objectType) {
                                "BOOKING" -> {
                                    try {
                                        // resource_id is turned into text, stripped of brackets
                                        // and spaces, and split on commas. For example, ["12",
                                        // "15"] rendered as [\"12\", \"15\"] yields the pieces
                                        // \"12\" and \"15\", and the quotes on the first piece are
                                        // removed at the next step to give "12".
                                        val bookingIDs =
                                            extensions["resource_id"]
                                                .toString().replace("[", "")
                                                .replace("]", "")
                                                .replace(" ", "").split(",")
                                        if (bookingIDs.isNotEmpty()) {
                                            extraInfoMap["object_type"] = objectType
                                            extraInfoMap["object_id"] = bookingIDs[0].replace("\"","")
                                        }
                                    } catch (e: Exception) {
                                    }
                                }
                                "SALE" -> {
                                    extraInfoMap["object_type"] = objectType
                                    // A non-blank String product_id is used as is, a BigDecimal
                                    // such as 42 becomes "42", and anything else, including a
                                    // missing value, becomes "0".
                                    extraInfoMap["object_id"] =
                                        if (extensions["product_id"] is String && extensions["product_id"].toString().isNotBlank()) extensions["product_id"].toString() else if (extensions["product_id"] is BigDecimal) (extensions["product_id"] as BigDecimal).toString() else "0"
                                }
                                "CHECKIN" -> {
                                    extraInfoMap["object_type"] = objectType
                                }

                            }
                        }
                        "required_payment_method" -> {
                            title = "Required Payment Method"
                            // Numeric ids arrive as BigDecimal. A missing member_id or team_id is
                            // stored as "0".
                            extraInfoMap["member_id"] =
                                (extensions["member_id"] as BigDecimal? ?: 0).toString()
                            extraInfoMap["team_id"] =
                                (extensions["team_id"] as BigDecimal? ?: 0).toString()
                        }
                        "authorization" -> {
                            title = "Authorization Error"
                        }
                        "internal" -> {
                        }
                        "user" -> {
                        }
                        "authentication" -> {
                            title = "Session Expired"
                        }
                        "validation" -> {
                            title = "Validation Error"
                        }
                        "booking" -> {
                            title = "Booking Failed"
                        }
                        "schema" -> {
                            title = "Server Error"
                        }
                        "graphql" -> {
                            title = "Request Error"
                        }
                    }
                }
            }
            // Every parsed error is logged with the shared errorCode before it is returned.
            AmplitudeAnalytics.trackError(context,"Graphql Error Log", errorCode, title, description)
            return GraphqlException(title, description, extraInfoMap)
        }

        /**
         * The checks run in order: the two exact message texts, then HTTP 429, then the raw
         * message. A null error gives "internal server error" with "Unknown error".
         */
        fun genericErrorMessage(error: Throwable? = null): GraphqlException {
            if (error?.message == "Failed to execute http call") return GraphqlException(
                "Failed to connect to internet", "Please check your internet connection",
                hashMapOf()
            )
            if (error?.message == "Cannot access the provided organization") return GraphqlException(
                "Cannot access the provided organization", "Please contact venue manager",
                hashMapOf()
            )
            // Any HTTP status other than 429 falls through to the raw-message case.
            if (error is ApolloHttpException) {
                if (error.code() == 429) {
                    return GraphqlException(
                        "Too many requests",
                        "There is a high volume of requests. Please try again in a minute.",
                        hashMapOf()
                    )
                }
            }
            val errorMessage: String? = error?.message
            return if (errorMessage != null) {
                GraphqlException("Unexpected error", errorMessage, HashMap())
            } else {
                GraphqlException("internal server error", "Unknown error", HashMap())
            }
        }

        const val TIME_IN_FUTURE = "Start time must be in the future"
        /**
         * Shared by every GraphqlException: it is sent to the superclass and to analytics.
         */
        const val errorCode = 5000
    }

}
