/*
 * Loads pages of account invoices for the attached invoice list view and reports failures as
 * toasts. A view must be attached through onViewAttached for results to reach it, and
 * onViewDetached drops the view and clears every pending request. Each loadInvoices call
 * subscribes to paymentRepository.getAccountInvoices and sends page 1 to showInvoice and later
 * pages to showExtraInvoice. All pages after the first share the upper date bound held in
 * timestampTo.
 */
package prilatia.net.optixapp.activities.invoicing

import android.widget.Toast

import com.apollographql.apollo.exception.ApolloHttpException

import io.reactivex.disposables.CompositeDisposable

import java.util.Date

import org.apache.commons.lang3.time.DateUtils

import prilatia.net.optixapp.AccountInvoicesQuery
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.venue.VenueRepository

class InvoiceListViewModel(
    private val app: PrilatiaApplication,
    private val userRepository: UserRepository,
    private val venueRepository: VenueRepository,
    private val paymentRepository: PaymentRepository
) : InvoiceListLifecycle.ViewModel {

    private var view: InvoiceListLifecycle.View? = null
    private val disposable = CompositeDisposable()

    /**
     * Upper date bound for the query, one month after now. It is shared by all pages of one
     * listing, so later pages query against the same bound as page 1.
     */
    private var timestampTo: Date = DateUtils.addMonths(Date(), 1)

    override fun onViewAttached(callback: Lifecycle.View) {
        this.view = callback as InvoiceListLifecycle.View
    }

    override fun onViewDetached() {
        RxUtils.clear(disposable)
        this.view = null
    }

    override fun loadInvoices(paidInvoices: Boolean, page: Int) {
        // Blocks the calling thread until the user source emits; if no user is present, no request
        // is made.
        userRepository.user.blockingFirst().get() ?: return
        // The bound is renewed only when a listing restarts at page 1, so pages 2 and beyond stay
        // consistent with it.
        if (page == 1) {
            timestampTo = DateUtils.addMonths(Date(), 1)
        }
        // Twenty invoices per page; the subscription is held in disposable so onViewDetached can
        // cancel it.
        disposable.addAll(paymentRepository.getAccountInvoices(paidInvoices, timestampTo, page, 20)
            .withDefaultThreading()
            .subscribe(
                { accountInvoices ->
                    val invoices: MutableList<AccountInvoicesQuery.Data1> = mutableListOf()

                    // A null response still reaches the view, as an empty list.
                    accountInvoices?.let {
                        invoices.addAll(it.data())
                    }
                    if (page == 1) {
                        view?.showInvoice(invoices)
                    } else {
                        view?.showExtraInvoice(invoices)
                    }
                },
                { t -> handleErrors(t)}
            ))
    }

    /**
     * Only ApiRequestException is tracked in analytics; a toast is shown only while a view is
     * attached, with a dedicated message for HTTP 429.
     */
    private fun handleErrors(t: Throwable) {
        if (t is ApiRequestException) {
            AmplitudeAnalytics.trackError(app, "Invoices List - Load Paid Invoices Failed", t.code, t.errorMessage, t.detail)
        }
        view?.let {
            if (t is ApolloHttpException && t.code() == 429) {
                Toast.makeText(app, "Too many invoices are being loaded. Please restart the app.",
                    Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(app, "Error occurred. ${t.message}", Toast.LENGTH_LONG).show()
            }
        }
    }


}
