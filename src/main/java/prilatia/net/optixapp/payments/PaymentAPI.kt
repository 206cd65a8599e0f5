/*
 * Implements the payment remote data store on top of a Retrofit interface. Each public method
 * builds a parameter map, sends the current access token as a header, calls one endpoint and maps
 * the response body to a result wrapped in a Flowable. Whether a call concerns an organization or
 * a member is decided by orgId being above -1. The same test picks the id key, the invoice type
 * and the auto-payment endpoint. venue_id is read from VenueManager at each call.
 */
package prilatia.net.optixapp.payments

import io.reactivex.Flowable
import io.reactivex.Single
import okhttp3.ResponseBody
import okio.ByteString
import retrofit2.Retrofit
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Url
import prilatia.net.optixapp.InvoiceDetailQuery
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.payments.model.PaymentMethodInfo
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.utilities.rx.convertToBoolean
import prilatia.net.optixapp.utilities.rx.convertToJson
import prilatia.net.optixapp.utilities.rx.convertGraphqlToJson
import prilatia.net.optixapp.utilities.rx.onNewThread
import prilatia.net.optixapp.venue.VenueManager

class PaymentAPI(
        val retrofit: Retrofit, private val app: PrilatiaApplication,
        private val auth: AuthManager,
        private val venueManager: VenueManager
) : PaymentRemoteDataStore {

    /**
     * Retrofit generates the implementation of the private Api interface once, when PaymentAPI is
     * constructed.
     */
    private val api: Api = retrofit.create(Api::class.java)

    override fun getCard(orgId: Int, memberId: Int): Flowable<PaymentMethodInfo> {

        val query = hashMapOf<String, Any>(
                "venue_id" to venueManager.getVenueId(),
                getIdPair(orgId, memberId)
        )

        return api.getCards(auth.accessToken(), query)
                .convertToJson()
                .map { rsp ->
                    val ppArr = rsp.optJSONArray("payment_methods")
                    // Builds one PaymentMethod per array index, keeping the server's order, and
                    // makes the list mutable for callers.
                    val methods = (0 until ppArr.length()).map { PaymentMethod(ppArr.getJSONObject(it)) }.toMutableList()

                    // Any nonzero integer counts as enabled, so "autopayments": 2 gives true, and
                    // a missing key defaults to 0, meaning disabled.
                    val autoPayments = rsp.optInt("autopayments", 0) != 0

                    PaymentMethodInfo(methods, autoPayments)
                }
                .onNewThread()
                .toFlowable()
    }

    override fun setDefaultCard(paymentId: Int, processorId: Int): Flowable<Boolean> {
        val param = hashMapOf<String, Any>(
                "pm_id" to paymentId,
                "processor_id" to processorId,
                "venue_id" to venueManager.getVenueId(),
                "is_default" to 1
        )

        return api.setDefaultCard(auth.accessToken(), param)
                .convertToBoolean()
                .map { true }
                .toFlowable()
    }

    override fun payInvoice(invoiceId: Int, orgId: Int, memberId: Int, paymentId: Int): Flowable<Boolean> {
        // orgId 0 or above gives Organization and -1 gives Member, and the name is sent
        // lowercased, such as "member". memberId itself is not sent.
        val type = if (orgId > -1) PaymentRepository.InvoiceType.Organization
        else PaymentRepository.InvoiceType.Member

        val param = hashMapOf<String, Any>(
                "pm_id" to paymentId,
                "type" to type.name.lowercase(),
                "invoice_id" to invoiceId
        )

        return api.payInvoice(auth.accessToken(), param)
                .convertToJson()
                .map { true }
                .toFlowable()
    }

    override fun removeCard(paymentId: Int, processorId: Int): Flowable<Boolean> {
        val param = hashMapOf<String, Any>(
                "pm_id" to paymentId,
                "processor_id" to processorId,
                "venue_id" to venueManager.getVenueId()
        )

        return api.removeCard(auth.accessToken(), param)
                .convertToBoolean()
                .map { true }
                .toFlowable()
    }

    override fun setAutoPayment(orgId: Int, memberId: Int, autoPayment: Boolean): Flowable<Boolean> {

        val param = hashMapOf<String, Any>(
                getIdPair(orgId, memberId),
                "autopayments" to if (autoPayment) 1 else 0,
                "venue_id" to venueManager.getVenueId()
        )

        // The endpoint follows the same orgId > -1 test as getIdPair, so org_id always goes to the
        // organizations endpoint and member_id to the members one.
        val call = when {
            orgId > -1 -> api.setTeamAutoPayment(auth.accessToken(), param).convertToBoolean()
            else -> api.setMemberAutoPayment(auth.accessToken(), param).convertToBoolean()
        }

        return call.map { true }
                .toFlowable()
    }

    override fun getDraftInvoiceDetail(token: String): Flowable<InvoiceDetailQuery.Invoice> {
        // Passing an absolute URL through @Url replaces the Retrofit base URL for this call only.
        return api.getDraftInvoiceDetail("https://api.service.example/graphql", token)
                .convertGraphqlToJson()
                .map { json ->
                    val query = InvoiceDetailQuery("0")
                    // The JSON is serialized back to bytes so that the generated query's parse
                    // method can read it.
                    val byteString = ByteString.of(*json.toString().trimIndent().toByteArray())
                    // data and invoice are both asserted non-null. A null throws inside map, and
                    // Rx delivers it to the subscriber as an error.
                    query.parse(byteString).data!!.invoice()!!
                }
                .toFlowable()
    }

    @JvmSuppressWildcards
    private interface Api {

        @GET("payments/getPaymentMethods/")
        fun getCards(@Header("access_token") token: String,
                     @QueryMap values: HashMap<String, Any>): Single<ResponseBody>

        @POST("payments/update/")
        @FormUrlEncoded
        fun setDefaultCard(@Header("access_token") token: String, @FieldMap params: Map<String, Any>): Single<ResponseBody>

        @POST("payments/delete/")
        @FormUrlEncoded
        fun removeCard(@Header("access_token") token: String, @FieldMap params: Map<String, Any>): Single<ResponseBody>

        @POST("invoices/pay/")
        @FormUrlEncoded
        fun payInvoice(@Header("access_token") token: String, @FieldMap params: Map<String, Any>): Single<ResponseBody>

        /**
         * No path is given, so the caller must supply the full URL.
         */
        @POST
        fun getDraftInvoiceDetail(
                @Url url: String, @Header("access_token") token: String
        ): Single<ResponseBody>

        @FormUrlEncoded
        @POST("members/setAutoPayment/")
        fun setMemberAutoPayment(@Header("access_token") token: String, @FieldMap params: Map<String, Any>): Single<ResponseBody>

        @FormUrlEncoded
        @POST("organizations/setAutoPayment/")
        fun setTeamAutoPayment(@Header("access_token") token: String, @FieldMap params: Map<String, Any>): Single<ResponseBody>
    }

    /**
     * For example, (5, 9) gives "org_id" to 5, and (-1, 9) gives "member_id" to 9.
     */
    private fun getIdPair(orgId: Int, memberId: Int): Pair<String, Int> {
        return if (orgId > -1) Pair("org_id", orgId)
        else Pair("member_id", memberId)
    }
}
