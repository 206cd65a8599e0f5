/*
 * Loads the user's pass purchases and, when needed, the first pass collection for the selected
 * location, then hands the results to whichever view is attached. getData builds a purchases
 * request and either zips it with the collections request or subscribes to it alone. Both paths
 * end in handleResult or handleError, which stop the refresh indicator before updating or
 * reporting. The collection is kept in passesCollection so later results and goToBuyPass can reuse
 * it. onViewAttached sets the view, and onViewDetached clears it and disposes pending requests.
 */
package prilatia.net.optixapp.plans.passes

import android.content.Context

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction

import prilatia.net.optixapp.GetPassesCollectionsQuery.ProductCollections
import prilatia.net.optixapp.ProductSalesQuery.ProductSales
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.fragment.ProductPassesCollectionFragment
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.products.model.ProductSale
import prilatia.net.optixapp.type.ProductType
import prilatia.net.optixapp.utilities.GraphqlException
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

class MyPassesViewModel(private val app: PrilatiaApplication, val productsRepository: ProductsRepository, val venueRepository: VenueRepository) : MyPassesLifeCycle.ViewModel {

    private val disposable: CompositeDisposable = CompositeDisposable()

    private var view: MyPassesLifeCycle.View? = null

    private var passesCollection: ProductPassesCollectionFragment? = null
    /**
     * Set once any zipped load completes, so later active-pass loads skip the collections request.
     */
    private var passesCollectionFetched: Boolean = false

    override fun getData(activePasses: Boolean, getPassesCollection: Boolean) {
        val passesCall =
                productsRepository.getPassPurchases(activePasses, 1, 1000).toFlowable();


        // Collections are fetched when asked for, or on the first active-pass load; e.g.
        // getData(true, false) fetches the first time but not after, and getData(false, false)
        // never fetches.
        if (getPassesCollection || (activePasses && !passesCollectionFetched)) {

            val bothPassesPackagesCall =
                    productsRepository.getPassesCollections(venueRepository.selectedLocationId.blockingFirst(), 1000, 1).toFlowable();

            // The zip emits only after both requests succeed, and an error from either one goes to
            // handleError.
            disposable.add(passesCall.zipWith(
                    bothPassesPackagesCall,
                    BiFunction { passes: ProductSales, packages: ProductCollections ->

                        passesCollectionFetched = true

                        // An empty collection list leaves any earlier passesCollection in place,
                        // while the fetched flag is still set.
                        if( packages.data().isNotEmpty() ){
                            passesCollection = packages.data()[0].fragments().productPassesCollectionFragment()
                        }

                        // Only the purchases move on; the collection reaches the view through the
                        // field set above.
                        return@BiFunction passes
                    }
            )
                    .withDefaultThreading()
                    .subscribe(
                            { res -> handleResult(res) },
                            { err -> handleError(err) }
                    )
            )


        } else {
            disposable.add(passesCall.withDefaultThreading()
                    .subscribe(
                            { res -> handleResult(res) },
                            { err -> handleError(err) }
                    )
            )
        }
    }

    private fun handleResult(passes: ProductSales) {
        view?.showRefreshing(false, true)

        // Each sale fragment becomes a ProductSale, in the order received.
        val result = passes.data()
                .map { it.fragments().productSaleFragment() }
                .map { ProductSale.fromQueryProductSaleFragment(it) }

        view?.updateDisplay(result, passesCollection)
    }

    private fun handleError(throwable: Throwable) {
        view?.showRefreshing(false, true)
        // Both exception types carry their own code, message and detail; any other error shows the
        // fixed code -999 with generic text.
        when (throwable) {
            is GraphqlException -> {
                view?.showError(throwable.code, throwable.message, throwable.detail)
            }
            is ApiRequestException -> {
                view?.showError(throwable.code, throwable.message, throwable.detail)
            }
            else -> {
                view?.showError(-999, "Error on obtaining passes information.", "Error occurred while refreshing passes")
            }
        }
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws if the attached view does not implement MyPassesLifeCycle.View.
        this.view = callback as MyPassesLifeCycle.View
    }

    override fun onViewDetached() {
        this.view = null
        // clear disposes current requests but keeps the container usable for the next getData
        // call.
        disposable.clear()
    }

    override fun goToBuyPass(context: Context) {
        AmplitudeAnalytics.trackEvent(context, "My Passes - Buy pass tapped")


        // Navigation happens only when a collection is loaded and has at least one product;
        // otherwise only the analytics event is sent.
        if( passesCollection != null ){
            if( passesCollection!!.product_count() > 0 )
                OptixNavUtils.Products.openProductsCollectionHome(context, passesCollection!!.product_collection_id(), ProductType.PASS, passesCollection!!.name(), passesCollection!!.description(), passesCollection!!.image()?.fragments()?.imageFragment()?.url() )
        }
    }
}
