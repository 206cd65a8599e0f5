/*
 * Fetches the home screen layout for a location and the app canvases for an organization as two
 * Apollo queries, runs them together and maps the home screen's sections into the app's section
 * models. The canvas query also fills the canvas memory cache as a side effect, and its list is
 * handed to the actions mapping. A home screen response with null data becomes an error built by
 * handleError, which can first send the failed query to a logging endpoint. Any failure other than
 * ApiRequestException leaves getGroups as a generic GraphqlException.
 */
package prilatia.net.optixapp.homepage.data

import android.content.Context
import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.rx2.Rx2Apollo
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import java.io.IOException
import retrofit2.Retrofit
import prilatia.net.optixapp.CanvasInfoQuery
import prilatia.net.optixapp.HomeScreenQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.errorOrNull
import prilatia.net.optixapp.bookings.model.toAvailabilityList
import prilatia.net.optixapp.canvas.data.CanvasMemoryCache
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.homepage.data.sections.toActionsList
import prilatia.net.optixapp.homepage.data.sections.toBookingList
import prilatia.net.optixapp.homepage.data.sections.toCanvasItems
import prilatia.net.optixapp.homepage.data.sections.toArticlesList
import prilatia.net.optixapp.homepage.data.sections.toItemList
import prilatia.net.optixapp.homepage.data.sections.toProductsCollectionsList
import prilatia.net.optixapp.homepage.data.sections.toPassesList
import prilatia.net.optixapp.homepage.data.sections.toPlanTemplatesList
import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.homepage.model.sections.ActionsSection
import prilatia.net.optixapp.homepage.model.sections.ArticlesSection
import prilatia.net.optixapp.homepage.model.sections.AvailabilitySection
import prilatia.net.optixapp.homepage.model.sections.BookingSection
import prilatia.net.optixapp.homepage.model.sections.CanvasSection
import prilatia.net.optixapp.homepage.model.sections.ListSection
import prilatia.net.optixapp.homepage.model.sections.PassesSection
import prilatia.net.optixapp.homepage.model.sections.PlanTemplatesSection
import prilatia.net.optixapp.homepage.model.sections.ProductsSection
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.utilities.GraphqlException

/**
 * The Retrofit instance is not kept as a field; it is used only to build the logging service
 * below.
 */
class HomepageGQL(
        val apollo: ApolloClient,
        val canvasMemoryCache: CanvasMemoryCache,
        val app: PrilatiaApplication,
        val authManager: AuthManager,
        retrofit: Retrofit
): HomepageRemoteStorage {

    private val logger: LoggerApi = retrofit.create(LoggerApi::class.java)
    /**
     * Application context, used for error strings and by the availability and booking mappers.
     */
    private val context: Context = app.applicationContext

    override fun getGroups(
            locationId: Int,
            organizationId: Int
    ): Single<List<Group>> {

        // The query builders take string ids, so both ints are converted before the queries are
        // built.
        val homeScreenQuery = HomeScreenQuery.builder()
                .location_id(locationId.toString())
                .build()


        val canvasInfoQuery = CanvasInfoQuery.builder()
                .organization_id(organizationId.toString())
                .build()


        // A response with null data fails this single through handleError, which returns the
        // exception for this lambda to throw.
        val homeScreen = Single.fromObservable(
                Rx2Apollo.from(apollo.query(homeScreenQuery))
                        .map { response -> response.data ?: throw handleError(response) })

        // Unlike the home screen query, null canvas data is not an error here; it simply yields an
        // empty list.
        val canvases = Single.fromObservable(
                Rx2Apollo.from(apollo.query(canvasInfoQuery))
                        .map { response ->
                            var canvasList = response.data?.appCanvases() ?: listOf()

                            //hidden members get no canvases
                            if (APIAuthService.getMemberStatus(PrilatiaApplication.getAppContext()) == Member.MemberStatus.HIDDEN_MEMBER) {
                                // The emptied list is also what gets cached below, so the cache
                                // matches what a hidden member is shown.
                                canvasList = listOf()
                            }
                            // Caching happens as soon as the canvas response is mapped, before zip
                            // combines it with the home screen data.
                            canvasMemoryCache.putCanvases(canvasList)

                            canvasList
                        })

        // zip waits for both queries; if either one fails, the whole single fails and no groups
        // are produced.
        return Single.zip(homeScreen, canvases,
            BiFunction<HomeScreenQuery.Data, List<CanvasInfoQuery.AppCanvase>, List<Group>> { homeScreen, canvases ->
                return@BiFunction homeScreen.mobileHomeScreen().groups().getActionsGroup(canvases, homeScreen.me())
            })
            .onErrorResumeNext(Function {
                // ApiRequestException passes through unchanged; anything else, including the
                // IOException fallback from handleError, is wrapped as a generic GraphqlException.
                return@Function if (it is ApiRequestException) Single.error(it) else Single.error(GraphqlException.genericErrorMessage(it))
            })
    }

    /**
     * Builds the exception for a home screen response with no data; it returns rather than throws,
     * and the map lambda above does the throwing.
     */
    private fun handleError(response: Response<HomeScreenQuery.Data>): Exception {
        // The log request is fire and forget: both callbacks are empty, so its outcome and any
        // failure are ignored and cannot change the returned exception.
        if (isDebug()) {
            val graphqlQuery = response.operation().queryDocument()
            val variables = response.operation().variables().valueMap()
            val memberId = authManager.memberId()
            // A null error list is logged as an empty list.
            val errors = response.errors ?: listOf()

            logger.log(mapOf(
                    "query" to graphqlQuery,
                    "variables" to variables,
                    "memberId" to memberId,
                    "errors" to errors
            )).subscribe({}, {})
        }

        // Whatever errorOrNull derives from the response is preferred; only when it returns null
        // is an IOException with the generic invalid response message used.
        return errorOrNull(response, context)
                ?: IOException(context.getString(R.string.invalid_response_error_message))
    }

    /**
     * True only when the literal endpoint string contains the given substring; it does not depend
     * on build type or any runtime state.
     */
    private fun isDebug(): Boolean {
        return "https://api.workspace.example/graphql".contains("catalufa")
    }

    /**
     * Flattens every group's sections into one list, so group boundaries are lost and the sections
     * themselves become the result. Groups with null sections contribute nothing, and unrecognized
     * section types are dropped by the else branch. For example, groups holding 3 and 2 sections,
     * one of them of an unknown type, give 4 items in server order.
     */
    private fun List<HomeScreenQuery.Group>.getActionsGroup(canvases: List<CanvasInfoQuery.AppCanvase>, currentUser: HomeScreenQuery.Me) =
            this.flatMap { it.sections() ?: listOf() }
                    .mapNotNull {
                        // Each branch copies the same five header fields and converts items with
                        // its own mapper; actions items receive the canvas list, availability
                        // needs the context, bookings also take the current user, and canvas
                        // sections default a null height to 400.
                        when(it) {
                            is HomeScreenQuery.AsContentGroupSectionActions ->
                                ActionsSection(
                                        it.title(),
                                        it.description(),
                                        it.link_target(),
                                        it.link_text(),
                                        it.pinned(),
                                        it.items().toActionsList(canvases))
                            is HomeScreenQuery.AsContentGroupSectionArticles ->
                                ArticlesSection(
                                        it.title(),
                                        it.description(),
                                        it.link_target(),
                                        it.link_text(),
                                        it.pinned(),
                                        it.items().toArticlesList())
                            is HomeScreenQuery.AsContentGroupSectionList ->
                                ListSection(
                                        it.title(),
                                        it.description(),
                                        it.link_target(),
                                        it.link_text(),
                                        it.pinned(),
                                        it.items().toItemList())
                            is HomeScreenQuery.AsContentGroupSectionProducts ->
                                ProductsSection(
                                        it.title(),
                                        it.description(),
                                        it.link_target(),
                                        it.link_text(),
                                        it.pinned(),
                                        it.items().toProductsCollectionsList())
                            is HomeScreenQuery.AsContentGroupSectionAvailability ->
                                AvailabilitySection(
                                        it.title(),
                                        it.description(),
                                        it.link_target(),
                                        it.link_text(),
                                        it.pinned(),
                                        it.items().toAvailabilityList(context))
                            is HomeScreenQuery.AsContentGroupSectionBookings ->
                                BookingSection(
                                        it.title(),
                                        it.description(),
                                        it.link_target(),
                                        it.link_text(),
                                        it.pinned(),
                                        it.items().toBookingList(context, currentUser))
                            is HomeScreenQuery.AsContentGroupSectionCanvases ->
                                CanvasSection(
                                        it.title(),
                                        it.description(),
                                        it.link_target(),
                                        it.link_text(),
                                        it.pinned(),
                                        it.height() ?: 400,
                                        it.items().toCanvasItems())
                            is HomeScreenQuery.AsContentGroupSectionPasses ->
                                PassesSection(
                                        it.title(),
                                        it.description(),
                                        it.link_target(),
                                        it.link_text(),
                                        it.pinned(),
                                        it.items().toPassesList())
                            is HomeScreenQuery.AsContentGroupSectionPlanTemplates ->
                                PlanTemplatesSection(
                                        it.title(),
                                        it.description(),
                                        it.link_target(),
                                        it.link_text(),
                                        it.pinned(),
                                        it.items().toPlanTemplatesList())
                            else -> null
                        }
                    }
}
