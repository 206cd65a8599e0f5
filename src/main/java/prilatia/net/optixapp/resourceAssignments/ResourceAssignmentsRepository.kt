/*
 * Fetches resource assignments, either as a filtered page or as a single assignment, through
 * Apollo GraphQL queries that are returned as RxJava Singles. Both methods use the same pipeline:
 * build the query, run it through Rx2Apollo, and map the response. GraphQL errors are thrown as a
 * parsed exception and a missing payload throws IllegalStateException. In onErrorResumeNext, an
 * ApiRequestException passes through unchanged, and any other throwable is wrapped by
 * GraphqlException.genericErrorMessage.
 */
package prilatia.net.optixapp.resourceAssignments

import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.rx2.Rx2Apollo

import io.reactivex.Single

import retrofit2.Retrofit

import prilatia.net.optixapp.GetResourceAssignmentDetailQuery
import prilatia.net.optixapp.GetResourceAssignmentsQuery
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.type.AssignmentOrder
import prilatia.net.optixapp.type.AssignmentStatus
import prilatia.net.optixapp.utilities.GraphqlException
import prilatia.net.optixapp.venue.VenueManager

class ResourceAssignmentsRepository(
    private val app: PrilatiaApplication,
    retrofit: Retrofit,
    private val venueManager: VenueManager,
    val apollo: ApolloClient
) {

    fun getResourceAssignments(includeActive: Boolean, includePast: Boolean, page: Int, limit: Int, order: AssignmentOrder): Single<GetResourceAssignmentsQuery.Assignments> {
        // The current venue id is sent as the organization_id filter.
        val venueId = venueManager.getVenueId().toString()
        // includeActive adds both ACTIVE and UPCOMING and includePast adds ENDED, so true/false
        // gives [ACTIVE, UPCOMING]; false/false sends an empty status list.
        val statusList: MutableList<AssignmentStatus> = mutableListOf()
        if (includeActive) {
            statusList.add(AssignmentStatus.ACTIVE)
            statusList.add(AssignmentStatus.UPCOMING)
        }
        if (includePast) {
            statusList.add(AssignmentStatus.ENDED)
        }
        val query = GetResourceAssignmentsQuery.builder()
            .organization_id(venueId)
            .status(statusList)
            .page(page)
            .limit(limit)
            .order(order)
        // Single.fromObservable fails with NoSuchElementException if the query emits nothing and
        // with IllegalArgumentException if it emits more than once; these reach the generic-error
        // branch below.
        val observable: Single<GetResourceAssignmentsQuery.Assignments> = Single.fromObservable(Rx2Apollo.from(apollo.query(query.build()))
            .map { originalReservations ->
                if (originalReservations.errors != null && originalReservations.errors!!.size > 0) {
                    // Only the first GraphQL error is reported, even if the response contains
                    // several.
                    throw GraphqlException.parseError(app, originalReservations.errors!!.get(0))
                }
                // error() throws IllegalStateException when data or assignments is null, and that
                // exception is then wrapped as a generic error.
                originalReservations.data?.assignments() ?: error("Resource assignments error")
            })
            .onErrorResumeNext {
                // Any exception that parseError produces which is not an ApiRequestException is
                // also wrapped generically.
                if (it is ApiRequestException) {
                    Single.error(it)
                } else {
                    Single.error(GraphqlException.genericErrorMessage(it))
                }
            }
        return observable
    }

    fun getResourceAssignmentDetail(assignmentId: String): Single<GetResourceAssignmentDetailQuery.Assignment> {
        val query = GetResourceAssignmentDetailQuery.builder()
            .assignment_id(assignmentId)
        // The same pipeline as the list query, keyed only by assignment id, with no venue filter.
        val observable: Single<GetResourceAssignmentDetailQuery.Assignment> = Single.fromObservable(Rx2Apollo.from(apollo.query(query.build()))
            .map { originalReservations ->
                if (originalReservations.errors != null && originalReservations.errors!!.size > 0) {
                    throw GraphqlException.parseError(app, originalReservations.errors!!.get(0))
                }
                originalReservations.data?.assignment() ?: error("Resource assignment error")
            })
            .onErrorResumeNext {
                if (it is ApiRequestException) {
                    Single.error(it)
                } else {
                    Single.error(GraphqlException.genericErrorMessage(it))
                }
            }
        return observable
    }

}
