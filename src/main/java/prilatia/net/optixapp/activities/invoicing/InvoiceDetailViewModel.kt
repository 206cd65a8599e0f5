/*
 * Loads one invoice for a detail screen, sends it by email and files an issue report about it. The
 * invoice type read from the launching intent chooses one of four kinds of load request. initState
 * must run before loadInvoice, since it fills the id, type, timestamp and token those requests
 * use. Every subscription goes into one CompositeDisposable, which is cleared when the view
 * detaches, and results reach the view through showRefreshing and showInvoice. The last loaded
 * InvoiceFragment is kept so reportIssue can take the user's name and email from it, and every
 * failure ends in handleErrors.
 */
package prilatia.net.optixapp.activities.invoicing

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.fragment.InvoiceFragment
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.utilities.GraphqlException
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

import timber.log.Timber

class InvoiceDetailViewModel(
        private val app: PrilatiaApplication,
        private val paymentRepository: PaymentRepository,
        private val venueRepository: VenueRepository) : InvoiceDetailLifecycle.ViewModel {
    companion object {
        /**
         * Marks an id or type the intent did not supply, because getIntExtra returns this default
         * when the extra is missing.
         */
        private val NO_VALUE = Int.MIN_VALUE
    }

    private var view: InvoiceDetailLifecycle.View? = null
    private var id : Int = NO_VALUE
    private var invoiceType : Int = NO_VALUE
    /**
     * Stays null unless a positive timestamp was passed, and both draft branches of loadInvoice
     * make no request while it is null.
     */
    private var invoiceExpectedTimestamp: Int? = null
    /**
     * An empty string means no token was given, which is what the exit check in initState tests
     * for.
     */
    private var accessToken : String = ""
    private val disposable = CompositeDisposable()

    /**
     * Set by every successful load in loadInvoice; while it is null, reportIssue falls back to the
     * authenticated user.
     */
    private var receivedInvoiceDetail: InvoiceFragment? = null



    /*
        extra:id: Int (optional),
        extra:access_token: String (optional)
        extra:invoice_type: Int (optional)
        extra:invoice_expected_timestamp: Int (optional)

     */
    override fun initState(intent: Intent) {
        id = intent.getIntExtra("extra:id", NO_VALUE)
        invoiceType = intent.getIntExtra(InvoiceDetailActivity.EXTRA_INVOICE_TYPE, NO_VALUE)

        // The -1 default and any value of zero or below leave the timestamp null, so a timestamp
        // of 0 counts as absent.
        var expected_time_stamp = intent.getIntExtra("extra:invoice_expected_timestamp", -1)
        if (expected_time_stamp > 0) { this.invoiceExpectedTimestamp = expected_time_stamp }

        if (intent.hasExtra("extra:access_token"))
            accessToken = intent.getStringExtra("extra:access_token") ?: ""

        //exit if no invoice details were passed
        if (id == NO_VALUE && invoiceType == NO_VALUE && this.accessToken == ""){
            Timber.w("Cannot display invoice detail screen. No invoice details passed. Make sure you pass required information.")
            view?.close()
        }



    }

    /**
     * Nothing is written to outState, so the fields are set only by initState.
     */
    override fun saveState(outState: Bundle) {
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        // Unchecked cast: a view that does not implement InvoiceDetailLifecycle.View throws
        // ClassCastException here.
        view = callback as InvoiceDetailLifecycle.View
    }

    override fun onViewDetached() {
        view = null
        // clear disposes pending requests so their callbacks never reach a detached view, and
        // unlike dispose it leaves the container usable for later subscriptions.
        disposable.clear()
    }

    override fun getInvoiceType():Int{
        return this.invoiceType
    }

    override fun loadInvoice() {
        view?.showRefreshing(true)

        // One map serves both the load event tracked at the end and the error tracking inside each
        // branch.
        var properties = HashMap<String, String>()
        properties.put("type", this.invoiceType.toString())

        if(this.invoiceType == InvoiceDetailActivity.INVOICE_TYPE_NORMAL_INVOICE) {
            properties.put("invoiceId", this.id.toString())

            disposable.addAll(paymentRepository
                    .getInvoiceDetail(id)
                    .withDefaultThreading()
                    .subscribe({ optionalInvoice ->
                        view?.showRefreshing(false)
                        // A null value inside the optional becomes an "Invoice not found" error
                        // toast instead of being shown.
                        if (optionalInvoice.get()!=null) {
                            val invoiceDetail = optionalInvoice.get()!!.fragments().invoiceFragment()
                            receivedInvoiceDetail = invoiceDetail
                            view?.showInvoice(invoiceDetail)
                        } else {
                            handleErrors(Throwable("Invoice not found"))
                        }
                    }, {
                        if (it is ApiRequestException){
                            AmplitudeAnalytics.trackError(app, "Invoice Detail - Load Invoice", properties, it.code, it.errorMessage, it.detail)
                        }
                        handleErrors(it)
                    })
            )
        } else if (this.invoiceType == InvoiceDetailActivity.INVOICE_TYPE_MEMBER_DRAFT) { //member draft
            if( this.invoiceExpectedTimestamp != null) {
                properties.put("memberId", this.id.toString())
                // For a member draft the id is passed as the member id with 0 for the team; the
                // team branch below swaps these.
                disposable.addAll(paymentRepository
                        .getDraftInvoiceDetail(this.id, 0, this.invoiceExpectedTimestamp!!)
                        .withDefaultThreading()
                        .subscribe({ invoice ->
                            view?.showRefreshing(false)

                            val invoiceDetail = invoice.fragments().invoiceFragment()
                            receivedInvoiceDetail = invoiceDetail
                            view?.showInvoice(invoiceDetail)
                        }, {
                            if (it is ApiRequestException){
                                AmplitudeAnalytics.trackError(app, "Invoice Detail - Load Invoice Failed", properties, it.code, it.errorMessage, it.detail)
                            }
                            handleErrors(it)
                        }))
            } else {
                // Without a timestamp the spinner is hidden and nothing is shown, with no error
                // message.
                view?.showRefreshing(false)
            }
        } else if (this.invoiceType == InvoiceDetailActivity.INVOICE_TYPE_TEAM_DRAFT) { //team draft
            if( this.invoiceExpectedTimestamp != null) {
                properties.put("teamId", this.id.toString())
                disposable.addAll(paymentRepository
                        .getDraftInvoiceDetail(0, this.id, this.invoiceExpectedTimestamp!!)
                        .withDefaultThreading()
                        .subscribe({ invoice ->
                            view?.showRefreshing(false)
                            val invoiceDetail = invoice.fragments().invoiceFragment()
                            receivedInvoiceDetail = invoiceDetail
                            view?.showInvoice(invoiceDetail)
                        }, {
                            if (it is ApiRequestException){
                                AmplitudeAnalytics.trackError(app, "Invoice Detail - Load Invoice Failed", properties, it.code, it.errorMessage, it.detail)
                            }
                            handleErrors(it)
                        }))
            } else {
                view?.showRefreshing(false)
            }
        } else if (this.invoiceType == InvoiceDetailActivity.INVOICE_TYPE_ACCESS_TOKEN) { //invoice by access token

            // The access token alone identifies the invoice, so the analytics properties here
            // carry only the type.
            disposable.addAll(paymentRepository
                    .getDraftInvoiceDetail(this.accessToken)
                    .withDefaultThreading()
                    .subscribe({ invoice ->
                        val invoiceDetail = invoice.fragments().invoiceFragment()
                        receivedInvoiceDetail = invoiceDetail
                        view?.showRefreshing(false)
                        view?.showInvoice(invoiceDetail)

                    }, {
                        if (it is ApiRequestException){
                            AmplitudeAnalytics.trackError(app, "Invoice Detail - Load Invoice", properties, it.code, it.errorMessage, it.detail)
                        }
                        handleErrors(it)
                    })
            )

        } else {
            view?.showRefreshing(false)
        }

        // This event is tracked as soon as the request starts, not when it finishes. It is also
        // tracked for unknown types and for drafts with no timestamp.
        AmplitudeAnalytics.trackEvent(app, "Invoice Detail - Load Invoice", properties)

    }

    override fun sendEmail(email: String) {

        // Only type 0 may be emailed; any other type gets a "Wrong invoiceType" toast and no
        // request is made.
        if (this.invoiceType==0) {

            var properties = HashMap<String, String>()
            properties.put("type", this.invoiceType.toString())
            properties.put("invoiceId", this.id.toString())
            AmplitudeAnalytics.trackEvent(app, "Invoice Detail - Send Email", properties)

            view?.showRefreshing(true)
            disposable.addAll(paymentRepository
                    .sendEmail(this.id, email)
                    .withDefaultThreading()
                    .subscribe({
                        view?.showRefreshing(false)
                        Toast.makeText(app, "Email sent", Toast.LENGTH_LONG).show()
                    }, {
                        if (it is ApiRequestException){
                            AmplitudeAnalytics.trackError(app, "Invoice Detail - Send Email Failed", properties, it.code, it.errorMessage, it.detail)
                        }
                        handleErrors(it)
                    })
            )
        } else {
            Toast.makeText(app, "Wrong invoiceType", Toast.LENGTH_LONG).show()
        }

    }


    override fun reportIssue(notes: String) {
        var finalNotes = ""
        if (this.receivedInvoiceDetail !=null) {

            val invoice_fragment = this.receivedInvoiceDetail as InvoiceFragment
            // Builds a header of invoice id, name and email above the user's notes, for example
            // "Invoice #: 42\nUser name: …\nEmail: …\n" followed by the notes. A name or email
            // missing from the loaded invoice becomes an empty string.
            finalNotes=   "Invoice #: "+this.id.toString() +
                    "\nUser name: "+(invoice_fragment.member()?.user()?.fragments()?.userFragment()?.fullname() ?: "") +
                    "\nEmail: "+(invoice_fragment.member()?.user()?.fragments()?.userFragment()?.email() ?: "") + "\n"+ notes

        } else {
            // With no loaded invoice and no authenticated user, the method returns before tracking
            // or sending anything.
            val user = APIAuthService.getAuthenticatedUser(app) ?: return
            finalNotes=   "Invoice #: "+this.id.toString() +
                          "\nUser name: "+user.fullName +
                          "\nEmail: "+user.email + "\n"+ notes

        }

        var properties = HashMap<String, String>()
        properties.put("type", this.invoiceType.toString())
        properties.put("invoiceId", this.id.toString())
        AmplitudeAnalytics.trackEvent(app, "Invoice Detail - Report Issue", properties)

        // The selected location id is passed on as the location argument of reportIssue; the other
        // arguments are passed as they stand.
        disposable.add(venueRepository.getSelectedLocationId()
                .flatMap {
                    venueRepository.reportIssue(
                            "invoice", "invoice issue", it, -2, finalNotes, null

                    )
                }
                .subscribe({
                    view?.showRefreshing(false)
                    Toast.makeText(this.app, "Issue reported", Toast.LENGTH_LONG).show()
                }, {
                    if (it is ApiRequestException){
                        AmplitudeAnalytics.trackError(app, "Invoice Detail - Report Issue Failed", properties, it.code, it.errorMessage, it.detail)
                    }
                    handleErrors(it)
                }))
    }



    /**
     * Every failure path ends here, so the spinner is always hidden before the toast appears.
     */
    private fun handleErrors(t: Throwable) {
        view?.showRefreshing(false)

        if (t is GraphqlException) {
            // The detail is appended straight after the message with no separator, so a message
            // "Bad" and a detail "x" show as "Badx".
            Toast.makeText(app, t.message+t.detail, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(app, t.message, Toast.LENGTH_LONG).show()
        }
    }

}
