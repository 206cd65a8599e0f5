/*
 * Wraps the GraphQL API for product collections, pass collections, products, sale drafts, sale
 * commits and purchase history, and returns each result as an RxJava Single. Each request method
 * builds its request from the given filters, adding optional ones only when they are set, and most
 * also add the venue id from VenueManager as the organization id. It then runs the request through
 * Rx2Apollo and maps the response. The map step turns the first GraphQL error into an exception
 * through GraphqlException.parseError, and turns missing data into an IllegalStateException.
 * onErrorResumeNext keeps ApiRequestException as it is and passes every other failure through
 * GraphqlException.genericErrorMessage.
 */
package prilatia.net.optixapp.products

import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.rx2.Rx2Apollo

import io.reactivex.Single

import retrofit2.Retrofit

import prilatia.net.optixapp.GetPassesCollectionsQuery
import prilatia.net.optixapp.GetProductCollectionDetailQuery
import prilatia.net.optixapp.GetProductCollectionsQuery
import prilatia.net.optixapp.GetProductsQuery
import prilatia.net.optixapp.ProductSaleCommitMutation
import prilatia.net.optixapp.ProductSaleDraftQuery
import prilatia.net.optixapp.ProductSalesQuery
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.type.AccessSearchInput
import prilatia.net.optixapp.type.ProductType
import prilatia.net.optixapp.utilities.GraphqlException
import prilatia.net.optixapp.venue.VenueManager

/**
 * The application instance is used only as an argument to GraphqlException.parseError, and every
 * request goes through the apollo client.
 */
class ProductsRepository(
        private val app: PrilatiaApplication,
        retrofit: Retrofit,
        private val venueManager: VenueManager,
        val apollo: ApolloClient
) {

    /**
     * Fetches one page of product collections for a location in the current venue, with the
     * location id sent as a string.
     */
    fun getProductCollections(
            locationId: Int,
            limit: Int,
            page: Int,
            type: ProductType
    ): Single<GetProductCollectionsQuery.ProductCollections>
    {
        val queryRequest = GetProductCollectionsQuery.builder()
                .organization_id(venueManager.getVenueId().toString())
                .location_id(locationId.toString())
                .limit(limit)
                .page(page)

        // The `$UNKNOWN` value works as "no type filter": the type field is then left off the
        // request rather than sent with that value.
        if (type != ProductType.`$UNKNOWN`) {
            queryRequest.type(listOf(type))
        }
        // Rx2Apollo.from gives an Observable of responses, and Single.fromObservable takes the one
        // response it emits. An empty stream becomes an error, which the handler below wraps as a
        // generic error.
        return Single.fromObservable(Rx2Apollo.from(apollo.query(queryRequest.build()))
                .map { response ->
                    if (response.errors != null && response.errors!!.size > 0) {
                        // Only the first GraphQL error is converted, and the others are dropped.
                        // Errors are checked before data, so a response that carries both data and
                        // errors still fails.
                        throw GraphqlException.parseError(app, response.errors!![0])
                    }
                    // A null data object or a null productCollections field both end here. Because
                    // IllegalStateException is not an ApiRequestException, it reaches the caller
                    // wrapped by genericErrorMessage.
                    response.data?.productCollections()
                            ?: throw IllegalStateException("Product collections error")
                })
                .onErrorResumeNext {
                    // Exceptions already of type ApiRequestException keep their own type and
                    // message. Anything else, such as network failures or the
                    // IllegalStateException above, is replaced by the generic error.
                    if (it is ApiRequestException) {
                        Single.error(it)
                    }
                    else {
                        Single.error(GraphqlException.genericErrorMessage(it))
                    }
                }
    }

    /**
     * Works like getProductCollections, but uses its own query, which takes no product type
     * filter.
     */
    fun getPassesCollections(
            locationId: Int,
            limit: Int,
            page: Int
    ): Single<GetPassesCollectionsQuery.ProductCollections>
    {
        val queryRequest = GetPassesCollectionsQuery.builder()
                .organization_id(venueManager.getVenueId().toString())
                .location_id(locationId.toString())
                .limit(limit)
                .page(page)

        return Single.fromObservable(Rx2Apollo.from(apollo.query(queryRequest.build()))
                .map { response ->
                    if (response.errors != null && response.errors!!.size > 0) {
                        throw GraphqlException.parseError(app, response.errors!![0])
                    }
                    response.data?.productCollections()
                            ?: throw IllegalStateException("Product collections error")
                })
                .onErrorResumeNext {
                    if (it is ApiRequestException) {
                        Single.error(it)
                    }
                    else {
                        Single.error(GraphqlException.genericErrorMessage(it))
                    }
                }
    }

    /**
     * Loads a single collection by its id, scoped to a location. Unlike the other requests, it
     * sends no organization id.
     */
    fun getProductCollectionDetail(
            collectionId: String,
            locationId: Int
    ): Single<GetProductCollectionDetailQuery.ProductCollection> {
        val queryRequest = GetProductCollectionDetailQuery.builder()
                .product_collection_id(collectionId)
                .location_id(locationId.toString())

        return Single.fromObservable(Rx2Apollo.from(apollo.query(queryRequest.build()))
                .map { response ->
                    if (response.errors != null && response.errors!!.size > 0) {
                        throw GraphqlException.parseError(app, response.errors!![0])
                    }
                    response.data?.productCollection()
                        ?: throw IllegalStateException("Product collection error")
                })
                .onErrorResumeNext {
                    if (it is ApiRequestException) {
                        Single.error(it)
                    }
                    else {
                        Single.error(GraphqlException.genericErrorMessage(it))
                    }
                }
    }

    /**
     * Searches one page of the venue's products by name. It has optional location, type and access
     * filters, and the default empty selectedId and selectedType mean no access filter.
     */
    fun getProducts(
        locationId: Int?,
        name: String,
        type: String?,
        limit: Int,
        page: Int,
        forActiveMembers: Boolean,
        selectedId: String = "",
        selectedType: String = ""
    ): Single<GetProductsQuery.Products> {
        // Active members see non-onboarding products, others see onboarding ones
        val queryRequest = GetProductsQuery.builder()
                .organization_id(venueManager.getVenueId().toString())
                .limit(limit)
                .page(page)
                .name(name)
                .onboarding_enabled(if (forActiveMembers) null else true)
                .non_onboarding_enabled(if (forActiveMembers) true else null)

        // A null locationId sends no location filter. Otherwise the id goes as a one-element list,
        // for example 7 becomes ["7"].
        if (locationId != null) {
            queryRequest.location_id(arrayListOf(locationId.toString()))
        }

        if (type != null) {
            // valueOf needs the exact enum constant name, for example "PASS". Any other string
            // throws IllegalArgumentException while the request is being built, before any Single
            // exists, so the error handler below never sees it.
            val productType = ProductType.valueOf(type)
            if (productType != ProductType.`$UNKNOWN`) {
                queryRequest.type(listOf(productType))
            }
        }

        // The access filter is added only when both values are non-empty. An unmatched
        // selectedType, such as "booking" in lower case, still sends an access filter that holds
        // only allowance = true.
        if (selectedId.isNotEmpty() && selectedType.isNotEmpty()){
            val accessBuilder = AccessSearchInput.builder()

            // These checks are separate ifs, but they compare against different constants, so at
            // most one of them applies per call.
            if(selectedType == "BOOKING"){
                accessBuilder.resource_id(arrayListOf(selectedId))
            }
            if(selectedType == "SALE"){
                accessBuilder.product_id(arrayListOf(selectedId))
            }
            if(selectedType == "CHECKIN"){
                accessBuilder.checkins(true)
            }
            // Allowance is set on every access filter this method builds, whatever the selected
            // type.
            accessBuilder.allowance(true)

            queryRequest.access(accessBuilder.build())
        }
        return Single.fromObservable(Rx2Apollo.from(apollo.query(queryRequest.build()))
                .map { response ->
                    if (response.errors != null && response.errors!!.size > 0) {
                        throw GraphqlException.parseError(app, response.errors!![0])
                    }
                    response.data?.products()
                        ?: throw IllegalStateException("Products error")
                })
                .onErrorResumeNext {
                    if (it is ApiRequestException) {
                        Single.error(it)
                    }
                    else {
                        Single.error(GraphqlException.genericErrorMessage(it))
                    }
                }
    }

    /**
     * Requests a sale draft with a query rather than a mutation. use_allowance is always true
     * here, while buyProduct lets the caller choose it.
     */
    fun buyProductDraft(
            locationId: Int,
            productId: String,
            accountId: String,
            forUser: String?,
            quantity: Int
    ): Single<ProductSaleDraftQuery.ProductSaleDraft> {
        val salesBuilder = ProductSaleDraftQuery.builder()
                .product_id(productId)
                .organization_id(venueManager.getVenueId().toString())
                .location_id(locationId.toString())
                .quantity(quantity)
                .use_allowance(true)
                .account_id(accountId)
        // A null forUser leaves the access usage user unset on the draft.
        if (forUser != null) {
            salesBuilder.access_usage_user_id(forUser)
        }
        return Single.fromObservable(Rx2Apollo.from(apollo.query(salesBuilder.build()))
                .map { response ->
                    if (response.errors != null && response.errors!!.size > 0) {
                        throw GraphqlException.parseError(app, response.errors!![0])
                    }
                    response.data?.productSaleDraft()
                            ?: throw IllegalStateException("Validation error")
                })
                .onErrorResumeNext {
                    if (it is ApiRequestException) {
                        Single.error(it)
                    }
                    else {
                        Single.error(GraphqlException.genericErrorMessage(it))
                    }
                }
    }

    /**
     * Commits the purchase through a mutation, with the given quantity, notes and allowance
     * choice. A null forUser leaves the access usage user unset.
     */
    fun buyProduct(
            locationId: Int,
            productId: String,
            accountId: String,
            forUser: String?,
            quantity: Int,
            notes: String,
            useAllowance: Boolean
    ): Single<ProductSaleCommitMutation.ProductSaleCommit> {
        val salesBuilder = ProductSaleCommitMutation.builder()
                .product_id(productId)
                .organization_id(venueManager.getVenueId().toString())
                .location_id(locationId.toString())
                .account_id(accountId)
                .quantity(quantity)
                .notes(notes)
                .use_allowance(useAllowance)

        if (forUser != null) {
            salesBuilder.access_usage_user_id(forUser)
        }
        // The mutation returns the same error handling as the queries, so a failed commit reaches
        // the caller as an error from this Single.
        return Single.fromObservable(Rx2Apollo.from(apollo.mutate(salesBuilder.build()))
                .map { response ->
                    if (response.errors != null && response.errors!!.size > 0) {
                        throw GraphqlException.parseError(app, response.errors!![0])
                    }
                    response.data?.productSaleCommit()
                            ?: throw IllegalStateException("Sales error")
                })
                .onErrorResumeNext {
                    if (it is ApiRequestException) {
                        Single.error(it)
                    }
                    else {
                        Single.error(GraphqlException.genericErrorMessage(it))
                    }
                }
    }

    /**
     * Lists purchases of every product type, with no allowance filter.
     */
    fun getPurchases(page: Int, limit: Int): Single<ProductSalesQuery.ProductSales> {
        return getPurchases(null, null, page, limit)
    }

    /**
     * Lists pass purchases only. For example, active = true asks for pass sales that still have
     * allowance left, and false asks for those that have none.
     */
    fun getPassPurchases(active: Boolean, page: Int, limit: Int): Single<ProductSalesQuery.ProductSales> {
        return getPurchases(ProductType.PASS, active, page, limit)
    }

    /**
     * A null productType or a null active value leaves that filter off the query entirely.
     */
    private fun getPurchases(
            productType: ProductType?,
            active: Boolean?,
            page: Int,
            limit: Int
    ): Single<ProductSalesQuery.ProductSales> {
        val queryRequest = ProductSalesQuery.builder()
                .organization_id(venueManager.getVenueId().toString())
                .page(page)
                .limit(limit)

        if (productType != null) {
            // The type filter is sent as a one-element list, for example [PASS].
            queryRequest.type(mutableListOf(productType))
        }
        if (active != null) {
            queryRequest.has_allowance_left(active)
        }

        return Single.fromObservable(Rx2Apollo.from(apollo.query(queryRequest.build()))
                .map { response ->
                    if (response.errors != null && response.errors!!.size > 0) {
                        throw GraphqlException.parseError(app, response.errors!![0])
                    }
                    // A missing productSales field fails in the same way as the other requests,
                    // and reaches the caller wrapped as a generic error.
                    response.data?.productSales()
                            ?: throw IllegalStateException("Get purchases error")
                })
                .onErrorResumeNext {
                    if (it is ApiRequestException) {
                        Single.error(it)
                    }
                    else {
                        Single.error(GraphqlException.genericErrorMessage(it))
                    }
                }
    }
}
