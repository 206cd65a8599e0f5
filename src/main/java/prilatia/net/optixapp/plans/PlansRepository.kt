/*
 * Loads, prices and changes membership plans, allowance wallets, product collections and sign-ups
 * for the current venue's organization. Two kinds of methods are mixed here: some pass calls
 * straight to PlansRemoteDataStore and wrap the result in withDefaultThreading, while the rest
 * build Apollo GraphQL queries themselves. Each GraphQL method reads the organization id from
 * VenueManager, turns Apollo's Rx stream into a Single and checks the response for GraphQL errors.
 * It then maps the data to app models and rewraps any failure that is not already an
 * ApiRequestException. Nothing is cached, so each call sends fresh requests.
 */
package prilatia.net.optixapp.plans

import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.rx2.Rx2Apollo
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.functions.Function3
import prilatia.net.optixapp.AccountPlansQuery
import prilatia.net.optixapp.AccountWalletsQuery
import prilatia.net.optixapp.GetPassesCollectionsQuery
import prilatia.net.optixapp.PlanTemplatesQuery
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.UserSignupCommitQueryMutation
import prilatia.net.optixapp.UserSignupDraftQuery
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.Invoice
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.MemberPlanV2
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.type.AccessSearchInput
import prilatia.net.optixapp.type.AccountPlanOrder
import prilatia.net.optixapp.type.AccountPlanStatus
import prilatia.net.optixapp.type.PlanSignupInput
import prilatia.net.optixapp.type.ProductSaleInput
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.utilities.GraphqlException
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueManager

/**
 * Holds no mutable state of its own; every method reads the venue id or authenticated user at call
 * time and returns a new cold Rx stream.
 */
class PlansRepository(
        private val app: PrilatiaApplication,
        private val remoteDataStore: PlansRemoteDataStore,
        private val authManager: AuthManager,
        private val venueManager: VenueManager,
        val apollo: ApolloClient

) {

    /**
     * Passes straight through to the remote store; the map groups MemberPlan lists by string keys,
     * whose meaning is set by PlansRemoteDataStore.
     */
    fun getMemberPlans(): Flowable<HashMap<String, List<MemberPlan>>> =
        withDefaultThreading(remoteDataStore
                .memberPlans()
                .toFlowable())

    /**
     * Overloads the GraphQL getVenuePlans below by parameter type; this Int version uses the
     * remote store and returns MemberPlan, not MemberPlanV2.
     */
    fun getVenuePlans(venueId: Int): Flowable<List<MemberPlan>> =
            withDefaultThreading(remoteDataStore
                    .getVenuePlans(venueId)
                    .toFlowable())

    /**
     * endDate may be null and is forwarded as is; the remote store decides how an open end is
     * priced.
     */
    fun getMemberPlanPrice(memberId: Int,
                           planId: Int,
                           startDate: String,
                           endDate: String?): Single<Invoice> {

        return withDefaultThreading(remoteDataStore.getMemberPlanPrice(
                memberId,
                planId,
                startDate,
                endDate
        ))
    }

    /**
     * planId and both dates may be null; the Optional lets the remote store report success with no
     * Invoice.
     */
    fun subscribeToPlan(memberId: Int,
                        planId: Int?,
                        startDate: String?,
                        endDate: String?): Single<Optional<Invoice>> {

        return withDefaultThreading(remoteDataStore.subscribeToPlan(
                memberId,
                planId,
                startDate,
                endDate
        ))
    }

    /**
     * This and the three methods below are thin wrappers that share one pattern: member plans are
     * keyed by memberId, team plans by orgId.
     */
    fun acceptPlan(memberId: Int,
                   planId: Int): Single<Boolean> {
        return withDefaultThreading(remoteDataStore.acceptPlan(
                memberId,
                planId
        ))
    }

    fun declinePlan(memberId: Int,
                   planId: Int): Single<Boolean> {
        return withDefaultThreading(remoteDataStore.declinePlan(
                memberId,
                planId
        ))
    }

    fun acceptTeamPlan(orgId: Int,
                   planId: Int): Single<Boolean> {
        return withDefaultThreading(remoteDataStore.acceptTeamPlan(
                orgId,
                planId
        ))
    }

    fun declineTeamPlan(orgId: Int,
                    planId: Int): Single<Boolean> {
        return withDefaultThreading(remoteDataStore.declineTeamPlan(
                orgId,
                planId
        ))
    }

    /**
     * Unlike the delegating methods above, this GraphQL call is not passed through
     * withDefaultThreading, and it emits at most one list before completing.
     */
    fun getAccountPlans(
            activeOnly: Boolean
    ): Flowable<List<MemberPlanV2>> {
        // Read when the method is called, so a venue change after this point does not affect the
        // returned stream.
        val organizationId = venueManager.venueId.toString()

        val status = ArrayList<AccountPlanStatus>()

        // activeOnly true asks for ACTIVE, IN_TRIAL and UPCOMING plans together; false asks only
        // for ENDED, so no single call returns both current and past plans.
        if (activeOnly) {

            status.add(AccountPlanStatus.ACTIVE)
            status.add(AccountPlanStatus.IN_TRIAL)
            status.add(AccountPlanStatus.UPCOMING)

        }
        else {

            status.add(AccountPlanStatus.ENDED)

        }


        // Fetches up to 1000 plans, oldest start first, in a single request; no paging is done
        // here.
        val query = AccountPlansQuery
                .builder()
                .organization_id(organizationId)
                .limit(1000)
                .order(AccountPlanOrder.START_TIMESTAMP_ASC)
                .status(status)
                .build()

        // Single.fromObservable requires exactly one emitted response, so an empty or multi-item
        // Apollo stream becomes an error that reaches onErrorResumeNext.
        return Single.fromObservable(Rx2Apollo.from(apollo.query(query))
                .map { data ->
                    if (data.errors != null && data.errors!!.size > 0) {
                        // Only the first GraphQL error is turned into an exception; later entries
                        // in the errors list are dropped.
                        throw GraphqlException.parseError(app, data.errors!![0])
                    }

                    // A response with no errors but no accountPlans field still fails, with an
                    // IllegalStateException that is later wrapped as a generic error.
                    val accountPlans = data.data?.accountPlans() ?: throw IllegalStateException("Account Plans error")

                    accountPlans
                            .data()
                            .map { plan -> MemberPlanV2(plan.fragments().accountPlanFragment()) }
                            .toList()


                })
                .onErrorResumeNext {
                    // ApiRequestException, as produced by parseError, passes through unchanged;
                    // network, parsing and state errors become a generic GraphqlException message.
                    if (it is ApiRequestException) {
                        Single.error(it)
                    } else {
                        Single.error(GraphqlException.genericErrorMessage(it))
                    }
                }
                .toFlowable()

    }

    /**
     * The empty-string defaults mean no access filter, so callers only add one by giving both
     * selectedId and selectedType.
     */
    fun getVenuePlans(
            onboarding: Boolean,
            selectedId: String = "",
            selectedType: String = ""
    ): Flowable<List<MemberPlanV2>> {

        val organizationId = venueManager.venueId.toString()

        val builder = PlanTemplatesQuery
                .builder()
                .organization_id(organizationId)
                .limit(1000)

        // Exactly one of the two onboarding flags is sent as true and the other as null, so the
        // filter targets either onboarding or regular templates, never both.
        if (onboarding) {
            builder.onboarding_enabled(true)
            builder.non_onboarding_enabled(null)
        } else {
            builder.onboarding_enabled(null)
            builder.non_onboarding_enabled(true)
        }

        // With only one of id or type given, the whole access block is skipped and the query is
        // unfiltered by access.
        if (selectedId.isNotEmpty() && selectedType.isNotEmpty()) {

            val accessSearch = AccessSearchInput.builder()

            // Example: onboarding false, selectedId "42", selectedType "SALE" sends
            // non_onboarding_enabled true and access {product_id ["42"], allowance true}. Types
            // other than the three checked still get an access filter with only allowance set.
            if (selectedType == "BOOKING") {
                accessSearch.resource_id(arrayListOf(selectedId))
            }
            if (selectedType == "SALE") {
                accessSearch.product_id(arrayListOf(selectedId))
            }
            if (selectedType == "CHECKIN") {
                accessSearch.checkins(true)
            }

            // Set for every access filter, so only templates that grant an allowance for the
            // selected item match.
            accessSearch.allowance(true)
            builder.access(accessSearch.build())
        }

        val query = builder
                .build()

        return Single.fromObservable(Rx2Apollo.from(apollo.query(query))
                .map { data ->
                    if (data.errors != null && data.errors!!.size > 0) {
                        throw GraphqlException.parseError(app, data.errors!![0])
                    }

                    val planTemplates = data.data?.planTemplates() ?: throw IllegalStateException("Venue Plans error")

                    planTemplates
                            .data()
                            .map { plan -> MemberPlanV2(plan.fragments().planTemplateFragment()) }
                            .toList()

                })
                .onErrorResumeNext {
                    if (it is ApiRequestException) {
                        Single.error(it)
                    } else {
                        Single.error(GraphqlException.genericErrorMessage(it))
                    }
                }
                .toFlowable()


    }

    /**
     * Sends three GraphQL queries and combines them. The result is Pair(wallets, Pair(plans,
     * collections)), so the order differs from the zip arguments, and it stays a Single rather
     * than a Flowable.
     */
    fun getAllowancesScreenData(
            locationId: Int
    ): Single<Pair<List<AccountWalletsQuery.AccountWallet>, Pair<List<MemberPlanV2>, GetPassesCollectionsQuery.ProductCollections>>> {

        val organizationId = venueManager.venueId.toString()

        // The member id comes from APIAuthService when this method runs, not when the Single is
        // subscribed.
        val allowancesBuilder = AccountWalletsQuery
                .builder()
                .organization_id(organizationId)
                .member_id(APIAuthService.getAuthenticatedUser(app).memberId.toString())
                .build()

        val allowancesQuery = Single.fromObservable(Rx2Apollo.from(apollo.query(allowancesBuilder))
                .map { data ->
                    if (data.errors != null && data.errors!!.size > 0) {
                        throw GraphqlException.parseError(app, data.errors!![0])
                    }

                    val account = data.data?.accountWallets() ?: throw IllegalStateException("Account allowance error")

                    account

                })

        val passesBuilder = GetPassesCollectionsQuery
                .builder()
                .organization_id(organizationId)
                .location_id(locationId.toString())
                .limit(1000)
                .build()

        val collectionsQuery = Single.fromObservable(Rx2Apollo.from(apollo.query(passesBuilder))
                .map { data ->
                    if (data.errors != null && data.errors!!.size > 0) {
                        throw GraphqlException.parseError(app, data.errors!![0])
                    }

                    val collections = data.data?.productCollections() ?: throw IllegalStateException("Product collections error")

                    collections

                })

        // Same filter as getVenuePlans(false) with no access search: regular (non-onboarding)
        // templates, up to 1000.
        val plansBuilder = PlanTemplatesQuery
                .builder()
                .organization_id(organizationId)
                .limit(1000)
                .onboarding_enabled(null)
                .non_onboarding_enabled(true)
                .build()

        val plansQuery = Single.fromObservable(Rx2Apollo.from(apollo.query(plansBuilder))
                .map { data ->
                    if (data.errors != null && data.errors!!.size > 0) {
                        throw GraphqlException.parseError(app, data.errors!![0])
                    }

                    val planTemplates = data.data?.planTemplates() ?: throw IllegalStateException("Venue Plans error")

                    planTemplates
                            .data()
                            .map { plan -> MemberPlanV2(plan.fragments().planTemplateFragment()) }
                            .toList()

                })

        // Single.zip subscribes to all three queries and emits only when each succeeds; the first
        // failure cancels the rest and fails the whole result.
        return Single.zip(
                allowancesQuery,
                collectionsQuery,
                plansQuery,
                Function3<List<AccountWalletsQuery.AccountWallet>, GetPassesCollectionsQuery.ProductCollections, List<MemberPlanV2>, Pair<List<AccountWalletsQuery.AccountWallet>, Pair<List<MemberPlanV2>, GetPassesCollectionsQuery.ProductCollections>>> { allowancesData, passesData, plansData ->

                    Pair(
                            allowancesData,
                            Pair(
                                    plansData,
                                    passesData
                            )
                    )

                })
                .onErrorResumeNext {
                    // Unlike the other methods, the fallback here uses
                    // ApiRequestException.genericErrorMessage instead of GraphqlException's.
                    if (it is ApiRequestException) {
                        Single.error(it)
                    } else {
                        Single.error(ApiRequestException.genericErrorMessage(it))
                    }
                }
    }

    /**
     * Sends the signup through a GraphQL query, without a mutation, so the server returns a draft
     * summary for the given plan and/or product.
     */
    fun userSignupDraft(
            planInput: PlanSignupInput?,
            productInput: ProductSaleInput?
    ): Flowable<UserSignupDraftQuery.UserSignupDraft> {
        val organizationId = venueManager.venueId.toString()

        val query = UserSignupDraftQuery
                .builder()
                .organization_id(organizationId)

        // A null input is simply omitted from the request; with both null only the organization id
        // is sent, and the server decides whether that is valid.
        if (planInput != null) {
            query.plan(planInput)
        }
        if (productInput != null) {
            query.product(productInput)
        }

        return Single.fromObservable(Rx2Apollo.from(apollo.query(query.build()))
                .map { data ->
                    if (data.errors != null && data.errors!!.size > 0) {
                        throw GraphqlException.parseError(app, data.errors!![0])
                    }

                    val summary = data.data?.userSignupDraft()
                            ?: throw IllegalStateException("Sign up error")

                    summary
                })
                .onErrorResumeNext {
                    if (it is ApiRequestException) {
                        Single.error(it)
                    } else {
                        Single.error(GraphqlException.genericErrorMessage(it))
                    }

                }
                .toFlowable()
    }

    /**
     * Takes the same inputs as userSignupDraft, so callers can preview with the draft and then
     * commit the identical plan and product pair.
     */
    fun userSignup(
            planInput: PlanSignupInput?,
            productInput: ProductSaleInput?
    ): Flowable<UserSignupCommitQueryMutation.UserSignupCommit> {
        val organizationId = venueManager.venueId.toString()

        val query = UserSignupCommitQueryMutation
                .builder()
                .organization_id(organizationId)

        if (planInput != null) {
            query.plan(planInput)
        }
        if (productInput != null) {
            query.product(productInput)
        }

        // Uses apollo.mutate rather than query, and the error handling matches the draft path.
        return Single.fromObservable(Rx2Apollo.from(apollo.mutate(query.build()))
                .map { data ->
                    if (data.errors != null && data.errors!!.size > 0) {
                        throw GraphqlException.parseError(app, data.errors!![0])
                    }

                    val commit = data.data?.userSignupCommit()
                            ?: throw IllegalStateException("Sign up error")

                    commit
                })
                .onErrorResumeNext {
                    if (it is ApiRequestException) {
                        Single.error(it)
                    } else {
                        Single.error(GraphqlException.genericErrorMessage(it))
                    }

                }
                .toFlowable()
    }


}
