/*
 * Gives the app one entry point for payment work: saved cards, auto-pay, invoice lists and
 * details, paying invoices and emailing them. Card and auto-pay calls go to a
 * PaymentRemoteDataStore built from Retrofit and are returned through withDefaultThreading.
 * Invoice calls go straight to Apollo GraphQL, each wrapped in a Single and returned without that
 * threading call. Every Apollo method follows one pattern: the first GraphQL error is thrown via
 * GraphqlException.parseError, and onErrorResumeNext passes an ApiRequestException through
 * unchanged while replacing any other failure with GraphqlException.genericErrorMessage.
 */
package prilatia.net.optixapp.payments

import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.rx2.Rx2Apollo
import io.reactivex.Flowable
import io.reactivex.Single
import java.util.Date
import retrofit2.Retrofit
import prilatia.net.optixapp.AccountInvoicesQuery
import prilatia.net.optixapp.InvoiceDetailDraftQuery
import prilatia.net.optixapp.InvoiceDetailQuery
import prilatia.net.optixapp.InvoiceDraftPayQueryMutation
import prilatia.net.optixapp.InvoicePayQueryMutation
import prilatia.net.optixapp.InvoiceSendQueryMutation
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.payments.model.PaymentMethodInfo
import prilatia.net.optixapp.payments.model.TeamPaymentMethod
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.type.AccountInput
import prilatia.net.optixapp.type.InvoiceStatus
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.GraphqlException
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueManager

class PaymentRepository(private val app: PrilatiaApplication,
                        retrofit: Retrofit, val auth: AuthManager,
                        val venueManager: VenueManager,
                        val apollo: ApolloClient
) {

    /**
     * Built once per repository from the same Retrofit, app, auth and venue manager, so every REST
     * call shares that configuration.
     */
    private val paymentApi: PaymentRemoteDataStore = PaymentAPI(retrofit, app, auth, venueManager)

    fun getCard(orgId: Int, memberId: Int): Flowable<PaymentMethodInfo> {
        return paymentApi.getCard(orgId, memberId).withDefaultThreading()
    }

    /**
     * Reuses the card request with the team's organizationId and -1 as memberId, then pairs the
     * returned cards and autoPayEnabled flag with the team so callers know which organization they
     * belong to.
     */
    fun getCardsWithTeamInfo(team: Organization): Flowable<TeamPaymentMethod> {
        return paymentApi.getCard(team.organizationId,
                -1)
                .map { paymentMethods -> TeamPaymentMethod(team, paymentMethods.cards, paymentMethods.autoPayEnabled) }
                .withDefaultThreading()
    }

    fun setDefaultCard(paymentId: Int, processorId: Int): Flowable<Boolean> {
        return paymentApi.setDefaultCard(paymentId, processorId).withDefaultThreading()
    }

    fun setAutoPayment(orgId: Int, memberId: Int, autoPayment: Boolean): Flowable<Boolean> {
        return paymentApi.setAutoPayment(orgId, memberId, autoPayment).withDefaultThreading()
    }

    fun removeCard(paymentId: Int, processorId: Int): Flowable<Boolean> {
        return paymentApi.removeCard(paymentId, processorId).withDefaultThreading()
    }

    /**
     * Ids go over the wire as strings, and the emitted Int is the paid invoice's invoice_id parsed
     * by AppUtil.parseStringToInt, which also receives null if the response has no data.
     */
    fun payInvoice(invoiceId: Int, paymentId: Int): Single<Int> {
        val mutation = InvoicePayQueryMutation.builder()
                .invoice_id(invoiceId.toString())
                .pm_id(paymentId.toString())
                .build()

        // Single.fromObservable needs exactly one emission; an empty or multi-item stream becomes
        // an error, which then takes the generic-error path below.
        return Single.fromObservable(Rx2Apollo.from(apollo.mutate(mutation))
                .map { response: Response<InvoicePayQueryMutation.Data> ->
                    return@map if (response.errors != null && response.errors!!.size > 0) {
                        throw GraphqlException.parseError(app, response.errors!![0])
                    } else {
                        AppUtil.parseStringToInt(response.data?.invoicePay()?.invoice_id())
                    }
                }).onErrorResumeNext {
                    if (it is ApiRequestException)
                        Single.error(it)
                    else
                        Single.error(GraphqlException.genericErrorMessage(it))
                }
    }

    fun payDraftInvoice(orgId:Int, memberId:Int, paymentId: Int, expectedInvoicingTimestamp: Int): Single<Int> {

        // A positive orgId pays a team draft scoped to the current venue, ignoring memberId;
        // otherwise the member's own draft is paid. For example, orgId 7 sends organization_id set
        // to the venue id and team_id "7", while orgId 0 with memberId 42 sends only member_id
        // "42".
        val input = if (orgId > 0) {

            val venueId = venueManager.getVenueId()
            AccountInput.builder()
                    .organization_id(venueId.toString())
                    .team_id(orgId.toString())
                    .build()

        } else {

            AccountInput.builder()
                    .member_id(memberId.toString())
                    .build()
        }

        // expected_invoicing_timestamp must match the draft being paid, as returned for
        // getDraftInvoiceDetail.
        val mutation = InvoiceDraftPayQueryMutation.builder()
                .account(input)
                .expected_invoicing_timestamp(expectedInvoicingTimestamp)
                .pm_id(paymentId.toString())
                .build()

        return Single.fromObservable(Rx2Apollo.from(apollo.mutate(mutation))
                .map { response: Response<InvoiceDraftPayQueryMutation.Data> ->
                    return@map if (response.errors != null && response.errors!!.size > 0) {
                        throw GraphqlException.parseError(app, response.errors!![0])
                    } else {
                        AppUtil.parseStringToInt(response.data?.invoiceDraftPay()?.invoice_id())
                    }
                }).onErrorResumeNext {
                    if (it is ApiRequestException)
                        Single.error(it)
                    else
                        Single.error(GraphqlException.genericErrorMessage(it))
                }
    }

    /**
     * Lists invoices for the current venue with a due date up to untilTimeStamp, paged by page and
     * limit.
     */
    fun getAccountInvoices(forPaidInvoices: Boolean, untilTimeStamp: Date,
                           page: Int, limit: Int): Single<AccountInvoicesQuery.AccountInvoices> {

        // The venue id is read at call time, so a venue switch before the call changes which
        // organization is queried.
        val venueId = venueManager.getVenueId()

        val builder = AccountInvoicesQuery.builder()
                .organization_id(venueId.toString())
                .invoice_due_timestamp_to((untilTimeStamp.time / 1000).toInt())
                .limit(limit)
                .page(page)

        // Paid history asks only for PAID; otherwise the five open states are requested together
        // so one list shows everything still owed.
        if(forPaidInvoices) {
            builder.status(listOf(InvoiceStatus.PAID))
        }else{
            builder.status(listOf(InvoiceStatus.PENDING, InvoiceStatus.UPCOMING,
                    InvoiceStatus.DUE, InvoiceStatus.OVERDUE, InvoiceStatus.PROCESSING))
        }

        return Single.fromObservable(Rx2Apollo.from(apollo.query(builder.build()))
                .map { response: Response<AccountInvoicesQuery.Data> ->
                    return@map if (response.errors != null && response.errors!!.size > 0) {

                        throw GraphqlException.parseError(app, response.errors!![0])
                    } else {
                        // A missing result becomes an IllegalStateException, which the handler
                        // below reports as the generic error.
                        response.data?.accountInvoices() ?: error("Account invoices error")
                    }
                }).onErrorResumeNext {
                    if (it is ApiRequestException)
                        Single.error(it)
                    else
                        Single.error(GraphqlException.genericErrorMessage(it))
                }
    }

    /**
     * Unlike the other queries, a missing invoice is not raised as an error here but passed to
     * Optional.of, leaving the caller to handle the empty case.
     */
    fun getInvoiceDetail(invoiceId: Int): Single<Optional<InvoiceDetailQuery.Invoice>> {
        val query = InvoiceDetailQuery.builder()
                .invoice_id(invoiceId.toString())
                .build()

        return Single.fromObservable(Rx2Apollo.from(apollo.query(query))
                .map { response ->
                    return@map if (response.errors != null && response.errors!!.size > 0) {
                        throw GraphqlException.parseError(app, response.errors!![0])
                    } else {
                        Optional.of(response.data?.invoice())
                    }
                }).onErrorResumeNext {
                    if (it is ApiRequestException)
                        Single.error(it)
                    else
                        Single.error(GraphqlException.genericErrorMessage(it))
                }
    }

    /**
     * Sends member, team and venue ids together with the expected invoicing timestamp; a missing
     * draft in the response becomes an IllegalStateException and so the generic error.
     */
    fun getDraftInvoiceDetail(memberId: Int, teamId: Int, expectedInvoicingTimestamp: Int): Single<InvoiceDetailDraftQuery.InvoiceDraft> {

        val venueId = venueManager.getVenueId()

        val query = InvoiceDetailDraftQuery.builder()
                .member_id(memberId.toString())
                .team_id(teamId.toString())
                .organization_id(venueId.toString())
                .expected_invoicing_timestamp(expectedInvoicingTimestamp)
                .build()

        return Single.fromObservable(Rx2Apollo.from(apollo.query(query))
                .map { response ->
                    return@map if (response.errors != null && response.errors!!.size > 0) {
                        throw GraphqlException.parseError(app, response.errors!![0])
                    } else
                        response.data?.invoiceDraft() ?: error("Invoice draft error")
                }).onErrorResumeNext {
                    if (it is ApiRequestException)
                        Single.error(it)
                    else
                        Single.error(GraphqlException.genericErrorMessage(it))
                }
    }

    /**
     * Same name as the GraphQL draft lookup but keyed by an access token and served by the REST
     * data store, emitting the result as a Flowable with default threading.
     */
    fun getDraftInvoiceDetail(accessToken: String): Flowable<InvoiceDetailQuery.Invoice> {
        return paymentApi.getDraftInvoiceDetail(accessToken).withDefaultThreading()
    }

    /**
     * Emails the given invoice to the address as given, with no checking of its format in this
     * method; a missing invoiceSend result is reported as the generic error.
     */
    fun sendEmail(invoiceId: Int, email: String): Single<InvoiceSendQueryMutation.InvoiceSend> {

        val mutation = InvoiceSendQueryMutation.builder()
                .invoice_id(invoiceId.toString())
                .email(email)
                .build()

        return Single.fromObservable(Rx2Apollo.from(apollo.mutate(mutation))
                .map { response ->
                    return@map if (response.errors != null && response.errors!!.size > 0) {

                        throw GraphqlException.parseError(app, response.errors!![0])
                    } else {
                        response.data?.invoiceSend() ?: error("Invoice send error")
                    }
                }).onErrorResumeNext {
                    if (it is ApiRequestException)
                        Single.error(it)
                    else
                        Single.error(GraphqlException.genericErrorMessage(it))
                }
    }

    enum class InvoiceType {
        Member,
        Organization,
    }
}
