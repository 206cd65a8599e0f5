package prilatia.net.optixapp.injector

import com.apollographql.apollo.ApolloClient
import javax.inject.Inject

/** The app's Apollo client for the calls that are polled, kept apart from debug logging. */
class ApolloClientNoDebugWrapper @Inject constructor(val apolloClient: ApolloClient)
