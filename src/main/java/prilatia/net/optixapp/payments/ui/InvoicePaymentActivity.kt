/*
 * The screen lists the ways to pay one invoice, which arrives as JSON in the launching intent, and
 * pays it with the option the member picks. onCreate decodes the invoice and fills the adapter.
 * The adapter calls back into onPaymentOptionTapped and onAddPaymentMethodTapped, and
 * confirmPaymentButtonClicked branches on the option type. A stored method is paid through the
 * repository. A checkout option opens its URL in a browser and sets dismissOnStart, so the next
 * onStart finishes with RESULT_RETURN_FROM_CHECKOUT. Invoices with PENDING status go through the
 * draft endpoints, keyed by team, member and expected invoicing timestamp; any other status uses
 * the invoice id. Every subscription is held in one CompositeDisposable.
 */
package prilatia.net.optixapp.payments.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import io.reactivex.disposables.CompositeDisposable

import javax.inject.Inject

import prilatia.net.optixapp.InvoiceDetailDraftQuery
import prilatia.net.optixapp.InvoiceDetailQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.activities.HomeActivity
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.fragment.InvoiceFragment
import prilatia.net.optixapp.fragment.InvoicePaymentOptionFragment
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.payments.adapter.InvoicePaymentAdapter
import prilatia.net.optixapp.type.InvoicePaymentOptionType
import prilatia.net.optixapp.type.InvoiceStatus
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Dialogs
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.rx.logErrors
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.widgets.DoneButtonLayout

 /**
  * Acts as the adapter's listener: the adapter owns the option list and current selection, and
  * this activity only reacts to taps and reads getSelectedPaymentMethod().
  */
 class InvoicePaymentActivity: GenericActivity(), InvoicePaymentAdapter.InvoicePaymentAdapterListener {

     private lateinit var confirmButton: DoneButtonLayout
     private lateinit var recyclerView: RecyclerView
     private lateinit var invoice: InvoiceFragment
     private lateinit var adapter: InvoicePaymentAdapter

     /**
      * Both stay -1 when the invoice has no member or team. They are passed unchanged to the draft
      * invoice fetch and the payment selection sheet.
      */
     private var memberId: Int = -1
     private var teamId: Int = -1

     private val disposable = CompositeDisposable()
     /**
      * Set only after a checkout URL is launched. When the user comes back from the browser,
      * onStart sees it and closes this screen.
      */
     private var dismissOnStart = false

     @Inject lateinit var paymentRepository: PaymentRepository
     @Inject lateinit var venueRepository: VenueRepository

     override fun onCreate(savedInstanceState: Bundle?) {
         super.onCreate(savedInstanceState)
         setContentView(R.layout.activity_invoice_payment)
         PrilatiaApplication.appComponent(this).inject(this)
         // Callers must put the invoice JSON under EXTRA_INVOICE_FRAGMENT_GSON. Every later step
         // reads this field, and a refresh may replace it.
         invoice = Gson().fromJson(intent.getStringExtra(EXTRA_INVOICE_FRAGMENT_GSON), InvoiceFragment::class.java)

         AmplitudeAnalytics.trackEvent(this, "Invoice Payment Options Screen", mapOf(
                 "invoiceId" to invoice.invoice_id(),
                 "total" to invoice.total().toString()))

         // Each link of the chain may be null, and any missing link yields -1.
         memberId = invoice.member()?.fragments()?.memberFragment()?.member_id() ?: -1
         teamId = invoice.team()?.team_id()?.toInt() ?: -1
         adapter = InvoicePaymentAdapter(this, this)
         recyclerView = findViewById(R.id.recyclerView)
         recyclerView.layoutManager = LinearLayoutManager(this)
         // The table is built only when the invoice carries payment options; otherwise the adapter
         // stays empty and no option can be selected.
         invoice.payment_options()?.let { adapter.constructTable(it) }
         recyclerView.adapter = adapter

         setupDefaultToolbar(R.string.PaymentMethods_title_confirm)

         confirmButton = findViewById(R.id.confirmPaymentButton)
         confirmButton.setPrimaryButtonClickListener { confirmPaymentButtonClicked() }

         // A null balance is shown as 0.0. The Double is narrowed to Float before formatting with
         // the organization's currency symbol.
         val amount = AppUtil.formatCurrencyTwoDecimal(
                 invoice.organization().fragments().organizationFragment().currency_symbol(),
                 (invoice.balance() ?: 0.0).toFloat())

         // The "Total" description is added only when formatting produced text; an empty string
         // leaves the button without it.
         if (!amount.isEmpty()) {
             confirmButton.enableDescription(true)

             confirmButton.setSpannableText(
                 this,
                 "Total ",
                 false,
                 amount,
                 false)
         }

         // Hide the confirm button until a payment option is selected
         if (adapter.getSelectedPaymentMethod() == null) {
             confirmButton.visibility = View.GONE
         } else {
             // When the adapter already has a selection after building the table, the tap handler
             // is reused to show the button and set its label.
             onPaymentOptionTapped( adapter.getSelectedPaymentMethod()!!)
         }
     }

     override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
         super.onActivityResult(requestCode, resultCode, data)
         // Only request code 9 triggers a refetch of the invoice and a rebuild of the option
         // table; other results are ignored here.
         if (requestCode == 9) {
             refreshPaymentMethods()
         }
     }

     override fun onStart() {
         super.onStart()
         // The flag is cleared before finishing, so the dismissal happens once and the caller
         // receives RESULT_RETURN_FROM_CHECKOUT.
         if (dismissOnStart) {
             dismissOnStart = false
             setResult(RESULT_RETURN_FROM_CHECKOUT)
             finish()
         }
     }

     override fun onPause() {
         super.onPause()
     }

     override fun onDestroy() {
         super.onDestroy()
         // Drops every subscription when destroyed, so a fetch or payment result that arrives
         // after the screen is gone is never delivered here.
         RxUtils.clear(disposable)
     }

     /**
      * Clears the stack back to HomeActivity, opens the invoice list on top of it, and confirms
      * with a paid toast.
      */
     override fun loadingScreenAnimationCompleted() {
         super.loadingScreenAnimationCompleted(true)
         val intent = Intent(this, HomeActivity::class.java)
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
         startActivity(intent)
         OptixNavUtils.Payments.showInvoices(this)
         Toast.makeText(this, R.string.ConfirmPayment_invoice_paid, Toast.LENGTH_LONG).show()
     }

     private fun confirmPaymentButtonClicked() {
         val selectedPaymentMethod = adapter.getSelectedPaymentMethod()
         AmplitudeAnalytics.trackEvent(this, "Invoice Payment Options - Pay tapped")
         if (selectedPaymentMethod == null) {
             Toast.makeText(this, R.string.ConfirmPayment_no_method_selected, Toast.LENGTH_LONG).show()
         } else {
             // The amount is recomputed from the current invoice, which may have been replaced by
             // a refresh since onCreate.
             val amount = AppUtil.formatCurrencyTwoDecimal(
                 invoice.organization().fragments().organizationFragment().currency_symbol(),
                 (invoice.balance() ?: 0.0).toFloat())
             val title = "Pay invoice for $amount?"
             val message = "Using ${selectedPaymentMethod.name()}"
             // This analytics payload is sent only once a dialog is confirmed. pmId is an empty
             // string when the option has no stored payment method.
             val map = hashMapOf(
                 "invoiceId" to invoice.invoice_id(),
                 "title" to title,
                 "message" to message,
                 "type" to selectedPaymentMethod.type().rawValue(),
                 "url" to "${selectedPaymentMethod.url()}",
                 "pmId" to (selectedPaymentMethod.stored_pm()?.fragments()?.paymentMethodFragment()?.id() ?: ""))

             // A STORED option is payable only when it has a stored method id. That check is what
             // makes the later !! chain non-null at this point.
             if (selectedPaymentMethod.type() == InvoicePaymentOptionType.STORED && selectedPaymentMethod.stored_pm()?.fragments()?.paymentMethodFragment()?.id() != null) {
                 Dialogs.DialogCreator(this)
                         .alert(title, message)
                         .withPositive("Confirm") { _, _ ->
                             showLoadingScreen(true)

                             AmplitudeAnalytics.trackEvent(this, "Invoice Payment Options - Pay confirmed", map)
                             payInvoiceWithStoredPaymentMethod(selectedPaymentMethod.stored_pm()!!.fragments().paymentMethodFragment().id()!!)
                         }
                         .withCancel { _, _ -> }
                         .show()
             } else if (selectedPaymentMethod.type() == InvoicePaymentOptionType.CHECKOUT && selectedPaymentMethod.url() != null) {
                 Dialogs.DialogCreator(this)
                         .alert(title, message)
                         .withPositive("Confirm") { _, _ ->
                             val url: Uri = try {
                                 // If parsing throws, an error is tracked, a toast is shown and
                                 // the lambda returns early, so no browser is opened and the flag
                                 // stays false.
                                 Uri.parse(selectedPaymentMethod.url())
                             } catch (e: Exception) {
                                 AmplitudeAnalytics.trackEvent(this, "Invoice Payment Options - Pay confirmed failed",
                                         mapOf("errro" to e.localizedMessage + " - Unable to open Payment Gateway website. Please contact the admin for more info."))
                                 Toast.makeText(this, "Unable to open Payment Gateway website. Please contact the admin for more info.", Toast.LENGTH_LONG).show()
                                 return@withPositive
                             }
                             AmplitudeAnalytics.trackEvent(this, "Invoice Payment Options - Pay confirmed", map)
                             startActivity(Intent(Intent.ACTION_VIEW, url))
                             // The flag is set after launching the browser. The next onStart, when
                             // the user returns, then finishes this activity.
                             dismissOnStart = true
                         }
                         .withCancel { _, _ -> }
                         .show()
             } else {
                 // Reached for any other type, and also for a STORED option with no id or a
                 // CHECKOUT option with no URL.
                 AmplitudeAnalytics.trackEvent(this, "Invoice Payment Options - Pay confirmed failed",
                         mapOf("errro" to "Unsupported payment method selected. Please contact admin for more information."))

                 Toast.makeText(this, R.string.ConfirmPayment_unsupported_method_selected, Toast.LENGTH_LONG).show()
             }
         }
     }

     /**
      * Refetches the invoice, rebuilds the options and resyncs the confirm button, with the same
      * selection handling as onCreate. On failure, tracking and handleErrors take over, and
      * handleErrors also hides the loading screen.
      */
     private fun refreshPaymentMethods() {
         showLoadingScreen(false)

        if (invoice.status() == InvoiceStatus.PENDING) {
            // A draft is looked up by member, team and expected invoicing timestamp, which falls
            // back to 0 when absent.
            disposable.add(paymentRepository.getDraftInvoiceDetail(memberId, teamId,  invoice.expected_invoicing_timestamp() ?: 0).observeOnMain().logErrors().subscribe(
                {
                    val draft = it as InvoiceDetailDraftQuery.InvoiceDraft

                    hideLoadingScreen(false)
                    // Replacing the field means later amounts, analytics and payments use the
                    // refreshed draft.
                    invoice = draft.fragments().invoiceFragment()
                    invoice.payment_options()?.let { adapter.constructTable(it) }
                    if (adapter.getSelectedPaymentMethod() == null) {
                        confirmButton.visibility = View.GONE
                    } else {
                        onPaymentOptionTapped( adapter.getSelectedPaymentMethod()!!)
                    }
                },
                {
                    if(it is ApiRequestException)
                    {
                        AmplitudeAnalytics.trackError(this,"Invoice Payment Options - Failed to fetch invoice",
                            hashMapOf<String, String>(),it.code,it.errorMessage,it.detail)
                    }

                    handleErrors(it)
                }

            ))
        } else {
            disposable.add(paymentRepository.getInvoiceDetail(invoice.invoice_id().toInt()).observeOnMain().logErrors().subscribe(
                {
                    // If the Optional is empty, the old invoice and table are kept, but the button
                    // is still resynced below.
                    val optional = it as Optional<*>

                    hideLoadingScreen(false)
                    if (optional.get() != null) {
                        invoice = (optional.get() as InvoiceDetailQuery.Invoice).fragments().invoiceFragment()
                        invoice.payment_options()?.let { adapter.constructTable(it) }
                    }

                    if (adapter.getSelectedPaymentMethod() == null) {
                        confirmButton.visibility = View.GONE
                    } else {
                        onPaymentOptionTapped( adapter.getSelectedPaymentMethod()!!)
                    }
                },
                {
                    if(it is ApiRequestException)
                    {
                        AmplitudeAnalytics.trackError(this,"Invoice Payment Options - Failed to fetch invoice",
                            hashMapOf<String, String>(),it.code,it.errorMessage,it.detail)
                    }

                    handleErrors(it)
                }

            ))
        }
    }

     /**
      * Pays with a stored method id, which must parse as an Int because toInt is called on it. The
      * loading screen opened here is closed with true on success and by handleErrors on failure.
      */
     private fun payInvoiceWithStoredPaymentMethod(paymentId: String) {
         showLoadingScreen(false)
         val map = hashMapOf(
             "invoiceId" to invoice.invoice_id(),
             "paymentId" to paymentId,
             "status" to invoice.status().rawValue())

         if (invoice.status() == InvoiceStatus.PENDING) {
             // These locals shadow the fields and are recomputed from the current invoice. Here
             // the timestamp falls back to -1, not the 0 used when refreshing.
             val teamId = invoice.team()?.team_id()?.toInt() ?: -1
             val memberId = invoice.member()?.fragments()?.memberFragment()?.member_id() ?: -1
             val expectedTimestamp = invoice.expected_invoicing_timestamp() ?: -1
             map.put("teamId", teamId.toString())
             map.put("memberId", memberId.toString())
             map.put("expectedTimestamp", expectedTimestamp.toString())

             AmplitudeAnalytics.trackEvent(this, "Invoice Payment Options - Paying with stored method", map)
             disposable.add(paymentRepository.payDraftInvoice(teamId, memberId, paymentId.toInt(), expectedTimestamp).withDefaultThreading().subscribe(
                 {
                     // Success hides the loading screen with true, while failures go through
                     // handleErrors, which passes false.
                     hideLoadingScreen(true)
                 },
                 {
                     if(it is ApiRequestException)
                     {
                         AmplitudeAnalytics.trackError(this,"Invoice Payment Options - Pay failed",
                             map,it.code,it.errorMessage,it.detail)
                     }

                     handleErrors(it)
                 }
             ))
         } else {
             AmplitudeAnalytics.trackEvent(this, "Invoice Payment Options - Paying with stored method", map)
             // Non-pending invoices are paid by invoice id and payment id, and both ids are
             // converted with toInt.
             disposable.add(paymentRepository.payInvoice(invoice.invoice_id().toInt(), paymentId.toInt()).withDefaultThreading().subscribe(
                 {
                     hideLoadingScreen(true)
                 },
                 {
                     if(it is ApiRequestException)
                     {
                         AmplitudeAnalytics.trackError(this,"Invoice Payment Options - Pay failed",
                             map,it.code,it.errorMessage,it.detail)
                     }

                     handleErrors(it)
                 }
             ))
         }
     }

     /**
      * Any tap makes the button visible. Only STORED and CHECKOUT change its label, so other types
      * keep whatever label was set last.
      */
     override fun onPaymentOptionTapped(option: InvoicePaymentOptionFragment) {
         confirmButton.visibility = View.VISIBLE
         if (option.type() == InvoicePaymentOptionType.STORED) {
             confirmButton.setPrimaryActionButtonText("Confirm payment")
         } else if (option.type() == InvoicePaymentOptionType.CHECKOUT) {
             confirmButton.setPrimaryActionButtonText("Continue to payment")
         }
     }

     /**
      * Fetches the venue and then opens the payment selection sheet with its payout methods and
      * this invoice's member and team ids. The venue id comes from APIVenueService.venue, or -1
      * when it is unset.
      */
     override fun onAddPaymentMethodTapped() {
         showLoadingScreen(false)

         disposable.add(
                 venueRepository.getVenue(false)
                         .subscribe(
                                 { venue ->
                                     hideLoadingScreen(false)
                                     PaymentSelectionBottomSheetFragment.openPaymentSelectionBottomSheetFragment(
                                             this,
                                             "Choose a new payment method",
                                             venue.payoutGateway.payoutMethods,
                                             memberId,
                                             teamId,
                                             APIVenueService.venue?.venueId ?: -1)
                                 },
                                 {
                                     handleErrors(it)
                                 }
                         ))
     }

     /**
      * API errors show errorMessage and detail joined by ". "; for example "Card declined" and
      * "Insufficient funds" become "Card declined. Insufficient funds". Other throwables show
      * their message, or "Payment method error", with a fixed suffix.
      */
     private fun handleErrors(t: Throwable) {
         if (t is ApiRequestException) {
             Toast.makeText(this, t.errorMessage + ". " + t.detail, Toast.LENGTH_LONG).show()
         } else {
             Toast.makeText(this, (t.message
                     ?: "Payment method error") + ". Error occurred while processing payment method", Toast.LENGTH_LONG).show()
         }
         hideLoadingScreen(false)
     }

     companion object {
         /**
          * Intent extra key under which callers pass the invoice as Gson JSON; onCreate reads it.
          */
         const val EXTRA_INVOICE_FRAGMENT_GSON = "extra:invoiceFragmentGson"
         /**
          * Result code set when the screen closes after a return from browser checkout.
          */
         const val RESULT_RETURN_FROM_CHECKOUT = 1051
     }
 }
