package prilatia.net.optixapp.api

import android.content.Context
import com.apollographql.apollo.api.Response
import prilatia.net.optixapp.utilities.GraphqlException

/** The first error of a GraphQL response, parsed for the user, or null when it has none. */
fun errorOrNull(response: Response<*>, context: Context): Exception? =
        response.errors?.firstOrNull()?.let { GraphqlException.parseError(context, it) }
