/*
 * Drives the allowance wallets screen. Attaching a view stores it and starts a load. getData reads
 * the selected location, asks PlansRepository for that location's screen data, and keeps only
 * wallets that grant access. It also picks one sign-up product collection and passes the results
 * to the view. Detaching clears the view and disposes pending subscriptions, so results that
 * arrive later are dropped.
 */
package prilatia.net.optixapp.plans.allowance

import android.content.Intent

import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.AccountWalletsQuery
import prilatia.net.optixapp.GetPassesCollectionsQuery
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.fragment.ProductPassesCollectionFragment
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

class AllowanceWalletsViewModel(
    val intent: Intent?,
        val venueRepository: VenueRepository,
        val plansRepository: PlansRepository
) : AllowanceWalletsLifecycle.ViewModel {
    /**
     * Every view call below uses a safe call, so a result or error that arrives after detach does
     * nothing.
     */
    private var view: AllowanceWalletsLifecycle.View? = null
    private val disposable = CompositeDisposable()

    override fun onViewAttached(callback: Lifecycle.View) {
        // Throws ClassCastException if the attached view is not this screen's View type.
        view = callback as AllowanceWalletsLifecycle.View
        getData()
    }

    override fun onViewDetached() {
        view = null
        // clear() disposes the running loads but leaves the container usable, so a later attach
        // can add new subscriptions.
        disposable.clear()
    }

    override fun getData() {
        view?.showRefreshing(true, false)

        // blockingFirst() blocks the calling thread until the location stream emits its first
        // value.
        val locationId = venueRepository.selectedLocationId.blockingFirst()
        disposable.add(
                plansRepository.getAllowancesScreenData(locationId).withDefaultThreading()
                        .subscribe({ data ->
                            val availability = (data.first)

                            // Passes are available only when the list is non-null and has at least
                            // one item; a null list counts as false.
                            var validPassesAvailable = data.second.first?.isNotEmpty() ?: false

                            // Assumes the second part of the pair holds product collections; any
                            // other type makes this cast throw.
                            val tmpAllowances = (data.second.second as GetPassesCollectionsQuery.ProductCollections)
                            val allowances = ArrayList<AccountWalletsQuery.AccountWallet>()
                            // Keep only wallets that grant at least one access
                            for (wallet in availability) {
                                if (wallet.fragments().accountWalletFragment().accesses().size > 0) {
                                    allowances.add(wallet)
                                }
                            }

                            // First public collection offering a product that can be bought outside onboarding
                            var signUpFragment: ProductPassesCollectionFragment? = null
                            // The three breaks stop the whole search at the first match. For
                            // example, if collection A is private and collection B is public with
                            // one non-onboarding product, B is chosen and no later collection is
                            // examined. If nothing matches, the view receives null.
                            for (collection in tmpAllowances.data()) {
                                val prodCollection = collection.fragments().productPassesCollectionFragment()
                                if (prodCollection.is_public()) {
                                    for (group in prodCollection.product_groups()) {
                                        for (p in group.products()) {
                                            if (p.non_onboarding_enabled()) {
                                                signUpFragment = prodCollection
                                                break
                                            }
                                        }
                                        if (signUpFragment != null) {
                                            break
                                        }
                                    }
                                }
                                if (signUpFragment != null) {
                                    break
                                }
                            }
                            // The refresh indicator is switched off before the data is shown.
                            view?.showRefreshing(false, false)
                            view?.updateDisplay(allowances, signUpFragment, validPassesAvailable)

                        }, { e ->
                            if (e is ApiRequestException) {
                                view?.showError(e.code, "Error on obtaining allowances information.", e.detail)
                            } else {
                                // -999 is the error code used for any failure that is not an
                                // ApiRequestException.
                                view?.showError(-999, "Error on obtaining allowance information.", "Error occurred while refreshing allowance info")
                            }
                            view?.showRefreshing(false, false)
                        }
                        )
        )
    }
}
