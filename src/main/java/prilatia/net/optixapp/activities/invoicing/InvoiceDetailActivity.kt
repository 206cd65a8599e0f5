/*
 * Shows the details of one invoice. onCreate builds the view model from the injected payment and
 * venue repositories, passes it the launch intent and asks it to load the invoice. The view model
 * calls back through the View methods (showRefreshing, showInvoice, close) and is attached in
 * onResume and detached in onPause. showInvoice rebuilds the item list's header and footer,
 * status, title, dates, taxes, totals, transactions and notes, then sets up the pay button. The
 * menu and text-input dialogs send email and issue reports back to the view model, and a checkout
 * result is passed on to the caller before finishing.
 */
package prilatia.net.optixapp.activities.invoicing

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson

import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

import javax.inject.Inject

import kotlin.math.abs

import prilatia.net.optixapp.Features
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.VenueSettings
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.adapters.InvoiceDetailItemAdapter
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.fragment.InvoiceFragment
import prilatia.net.optixapp.fragments.Dialogs.TextInputDialogFragment
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.payments.ui.InvoicePaymentActivity
import prilatia.net.optixapp.type.InvoiceStatus
import prilatia.net.optixapp.type.TaxMode
import prilatia.net.optixapp.utilities.ApiErrorDialogButton
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.venue.VenueRepository

/**
 * Covers deprecated platform calls used below, such as startActivityForResult, onActivityResult
 * and onBackPressed.
 */
@Suppress("DEPRECATION")
class InvoiceDetailActivity: GenericActivity(), TextInputDialogFragment.TextInputDialogInterface, InvoiceDetailLifecycle.View {

    /**
     * Created in onCreate. Every use goes through a safe call, so nothing reaches the view model
     * before it exists.
     */
    private var viewModel: InvoiceDetailLifecycle.ViewModel? = null

    /**
     * Filled by the component injection in onCreate, which must run before the view model is built
     * from these fields.
     */
    @Inject lateinit var paymentRepository: PaymentRepository

    @Inject lateinit var venueRepository: VenueRepository

    private lateinit var titleTextView : TextView

    private lateinit var statusTextView: TextView

    private lateinit var invoiceNumTextView: TextView

    private lateinit var invoiceDateLayout: View

    private lateinit var dueDateTextView: TextView

    private lateinit var itemsListView: ListView

    /**
     * Kept so that a later showInvoice can remove the previous header before adding a new one.
     * Without this, each reload would stack another header.
     */
    private var itemsListHeaderView: View? = null

    /**
     * Kept for the same reason as the header. buildTotalLayout and the footer lookups in
     * showInvoice also read the views through it.
     */
    private var itemsListFooterView: View? = null

    private lateinit var payFloatingActionButton: FloatingActionButton

    override fun onCreate(savedInstanceState: Bundle?) {

        // Set before super.onCreate so the base class sees it during its own creation.
        requireVenueInfo = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_detail)

        // Must come before the view model is built, because reading an unset lateinit repository
        // would throw.
        PrilatiaApplication.appComponent(this).inject(this)

        viewModel = InvoiceDetailViewModel(PrilatiaApplication.instance(this), paymentRepository, venueRepository)

        // Gives the view model the launch intent, which getStartingIntent fills with the extras
        // declared in the companion object.
        viewModel?.initState(intent)

        setupDefaultToolbar(R.string.invoiceDetailTitle)

        itemsListView = findViewById(R.id.itemsListView)

        dueDateTextView = findViewById(R.id.dueDateTextView)

        titleTextView = findViewById(R.id.detailTitleTextView)

        statusTextView = findViewById(R.id.statusTextView)

        invoiceNumTextView = findViewById(R.id.invoiceNumberTextView)

        invoiceDateLayout = findViewById(R.id.invoiceDateLayout)

        // Stays hidden until showInvoice finds an invoice that is not PENDING.
        invoiceDateLayout.visibility = View.GONE

        // Starts loading before onResume attaches the view. The results come back through
        // showRefreshing and showInvoice.
        viewModel?.loadInvoice()
    }

    override fun onResume() {
        super.onResume()
        // Paired with the detach in onPause, so the view model only calls into this activity while
        // it is in the foreground.
        viewModel?.onViewAttached(this)
    }

    override fun onPause() {
        super.onPause()
        viewModel?.onViewDetached()
    }

    /**
     * Only the result code is checked, not the request code. Any other result leaves this screen
     * open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Payment flow finished: pass the result on and close
        if(resultCode == InvoicePaymentActivity.RESULT_RETURN_FROM_CHECKOUT) {
            setResult(InvoicePaymentActivity.RESULT_RETURN_FROM_CHECKOUT)
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The view model writes its state into the bundle before the base class saves its own.
        viewModel?.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // A normal invoice gets the full menu, or the version without reporting when the
        // report_issues feature is off. Other invoice types get the no-send menu only when that
        // feature is on, and no menu items otherwise. If the view model is null, its type is null
        // and falls into the second branch.
        if(viewModel?.getInvoiceType() == INVOICE_TYPE_NORMAL_INVOICE) {
            if (Features.with(this).hasFeature("feature.report_issues")) {
                menuInflater.inflate(R.menu.action_menu_invoice_detail, menu)
            } else {
                menuInflater.inflate(R.menu.action_menu_invoice_detail_no_report, menu)
            }
        }else if(Features.with(this).hasFeature("feature.report_issues")){
            menuInflater.inflate(R.menu.action_menu_invoice_detail_no_send, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The item with the cancel id opens the report-issue dialog, not a cancellation. Unhandled
     * items go to the base class.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }else if(menuItem.itemId == R.id.invoice_detail_menu_send_invoice){
            setupEmailButton()
            return true
        }else if(menuItem.itemId == R.id.invoice_detail_menu_cancel){
            setupReportIssue()
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * Runs at the end of every showInvoice. It replaces the click listener each time, so the
     * listener always holds the invoice shown most recently.
     */
    private fun setupFab(detailInvoice: InvoiceFragment) {
        payFloatingActionButton = findViewById(R.id.payFloatingButton)

        payFloatingActionButton.setOnClickListener {
            // The invoice's organization id arrives as a string and is parsed before it is
            // compared with the current venue id. On a mismatch, an error dialog is built and the
            // click stops there.
            if(AppUtil.parseStringToInt(detailInvoice.organization().fragments().organizationFragment().organization_id()) != venueRepository.getVenueId()) {
                val apiErrorDialogButton = ApiErrorDialogButton(
                    getString(R.string.apiError_OK),
                    {}
                )
                ApiErrorDialogUtil(
                    this,
                    999,
                    "Incorrect Organization",
                    "Please switch to the corresponding organization and try again.",
                    null,
                    apiErrorDialogButton,
                    HashMap<String, String>())
                return@setOnClickListener
            }

            val memberId = APIAuthService.getMemberId(this)
            // The member check and the team check are combined below. For example, an invoice for
            // member 5 with no team, viewed by member 7, gives false and -1, so the error is
            // shown. Any invoice with a team passes, whoever the member is.
            val isCorrectMember = detailInvoice.member()?.fragments()?.memberFragment()?.member_id() == memberId
            // -1 stands for "no team" in the check below.
            val teamId = detailInvoice.team()?.team_id() ?: -1

            // If not assigned to user
            if(!isCorrectMember && teamId == -1) {
                val apiErrorDialogButton = ApiErrorDialogButton(
                    getString(R.string.apiError_OK),
                    {}
                )
                ApiErrorDialogUtil(
                    this,
                    999,
                    "Incorrect User",
                    "Please log in using the corresponding user and try again.",
                    null,
                    apiErrorDialogButton,
                    HashMap<String, String>())
                return@setOnClickListener
            }

            // The whole invoice is serialized with Gson into an extra for the payment screen. The
            // request code sent is CONFIRM_PAYMENT_RESULT_CODE, but onActivityResult only checks
            // the returned result code.
            val intent = Intent(this, InvoicePaymentActivity::class.java)
            val gsonString = Gson().toJson(detailInvoice)
            intent.putExtra("extra:invoiceFragmentGson", gsonString)
            startActivityForResult(intent, CONFIRM_PAYMENT_RESULT_CODE)
        }

        // Hide button if no satisfying cases are met
        if(detailInvoice.status() == InvoiceStatus.PAID ||
            detailInvoice.status() == InvoiceStatus.PROCESSING ||
            detailInvoice.status() == InvoiceStatus.VOID ||
            VenueSettings.with(this).hasAnyPaymentMethods().not() ||
            (detailInvoice.total() ?: 0.00) <= 0.00
        ) {
            payFloatingActionButton.hide()
        }else{
            if(detailInvoice.is_payable()) {
                payFloatingActionButton.show()
            }else{
                payFloatingActionButton.hide()
            }
        }
    }

    /**
     * Any existing "dialog" fragment is removed in the same transaction, so only one dialog is
     * shown. Adding to the back stack lets Back dismiss it.
     */
    private fun setupEmailButton() {
        val transaction = supportFragmentManager.beginTransaction()
        val prev = supportFragmentManager.findFragmentByTag("dialog")
        if (prev != null) {
            transaction.remove(prev)
        }
        transaction.addToBackStack(null)
        // The field is prefilled with the signed-in user's email, or left empty when no user is
        // found.
        val emailAddress = APIAuthService.getAuthenticatedUser(this)?.email ?: ""
        // Dialog type 1: send invoice by email
        val textInputDialog = TextInputDialogFragment.newInstance("Email a print-ready invoice", "Please enter the recipient's email address below", emailAddress, 1, InputType.TYPE_CLASS_TEXT, false, false, true)
        textInputDialog.show(transaction, "dialog")
    }

    private fun setupReportIssue() {
        val transaction = supportFragmentManager.beginTransaction()
        val prev = supportFragmentManager.findFragmentByTag("dialog")
        if (prev != null) {
            transaction.remove(prev)
        }
        transaction.addToBackStack(null)
        // Dialog type 2: report an invoice issue
        val textInputDialog = TextInputDialogFragment.newInstance("Report invoice issue", "Please enter the issue detail below", "", 2, InputType.TYPE_CLASS_TEXT, false, false, true)
        textInputDialog.show(transaction, "dialog")
    }

    /**
     * Email text is checked with AppUtil.validateEmailStringPattern before sending. A failed check
     * only shows a toast, so the user must reopen the dialog to try again. Issue text is passed on
     * without any check.
     */
    override fun onReturnText(dialog: TextInputDialogFragment, dialogType: Int, text: String) {
        if(dialogType == 1) {
            if(AppUtil.validateEmailStringPattern(text)) {
                viewModel?.sendEmail(text)
            }else{
                Toast.makeText(this, "Please use correct email address.", Toast.LENGTH_LONG).show()
            }
        }else{
            viewModel?.reportIssue(text)
        }
    }

    override fun close() {
        finish()
    }

    /**
     * Maps the view model's loading flag onto the base class's loading screen.
     */
    override fun showRefreshing(refreshing: Boolean) {
        if(refreshing) {
            showLoadingScreen()
        }else{
            hideLoadingScreen(false)
        }
    }

    /**
     * Can run more than once for the same screen, so the old list header and footer are removed
     * before new ones are made.
     */
    override fun showInvoice(detailInvoice: InvoiceFragment) {

        if(itemsListHeaderView != null) {
            itemsListView.removeHeaderView(itemsListHeaderView)
        }
        if(itemsListFooterView != null) {
            itemsListView.removeFooterView(itemsListFooterView)
        }

        val adapter = InvoiceDetailItemAdapter(this,
            detailInvoice
        )

        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // The header is added only when the invoice has items. Passing false makes the header
        // non-selectable.
        if(detailInvoice.items().size > 0) {
            itemsListHeaderView = inflater.inflate(R.layout.list_section_dense_w_title, itemsListView, false)
            itemsListHeaderView?.findViewById<TextView>(R.id.titleTextView)!!.text = getString(R.string.invoice_detail_items)
            itemsListHeaderView?.findViewById<View>(R.id.sectionTopBorder)?.visibility = View.INVISIBLE
            itemsListView.addHeaderView(itemsListHeaderView, null, false)
        }

        // The footer is always inflated. It holds the totals, the payment instructions and the tax
        // number.
        itemsListFooterView = inflater.inflate(R.layout.invoice_footer_layout, itemsListView, false)

        var statusText = ""
        // Sets the status label's text and color. PAID adds the paid date, using 0 when the
        // timestamp is missing, and upper-cases the result. PENDING hides the label. UNKNOWN shows
        // empty text.
        when{
            detailInvoice.status() == InvoiceStatus.PAID ->{
                // This date uses the default time zone, while the due and created dates below use
                // AppUtil.getDeviceTimezone().
                statusText = "PAID " + AppUtil.dateStringMMMD_YYYY(this, detailInvoice.paid_timestamp()?:0, TimeZone.getDefault())
                statusTextView.setTextColor(ContextCompat.getColor(this,R.color.invoice_paid))
                statusTextView.text = statusText.uppercase(Locale.getDefault())
            }
            detailInvoice.status() == InvoiceStatus.PROCESSING ->{
                statusTextView.setTextColor(ContextCompat.getColor(this,R.color.invoice_paid))
                statusTextView.text = "PROCESSING"
            }
            detailInvoice.status() == InvoiceStatus.VOID ->{
                statusTextView.setTextColor(ContextCompat.getColor(this,R.color.invoice_void))
                statusTextView.text = "VOID"
            }
            detailInvoice.status() == InvoiceStatus.PENDING ->{
                statusTextView.setTextColor(ContextCompat.getColor(this,R.color.black_secondary))
                statusTextView.text = "PENDING"
                statusTextView.visibility = View.GONE
            }
            detailInvoice.status() == InvoiceStatus.OVERDUE ->{
                statusTextView.setTextColor(ContextCompat.getColor(this,R.color.invoice_overdue))
                statusTextView.text = "OVERDUE"
            }
            detailInvoice.status() == InvoiceStatus.DUE ->{
                statusTextView.setTextColor(ContextCompat.getColor(this,R.color.invoice_due))
                statusTextView.text = "DUE"
            }
            detailInvoice.status() == InvoiceStatus.UPCOMING ->{
                statusTextView.setTextColor(ContextCompat.getColor(this,R.color.black_secondary))
                statusTextView.text = "UPCOMING"
            }
            detailInvoice.status() == InvoiceStatus.UNKNOWN ->{
                statusTextView.setTextColor(ContextCompat.getColor(this,R.color.invoice_void))
                statusTextView.text = ""
            }
        }

        // A team invoice shows the team name. Otherwise it shows the member's full name, falling
        // back to the signed-in user's full name.
        if(detailInvoice.team() == null) {
            titleTextView.text = detailInvoice.member()?.user()?.fragments()?.userFragment()?.fullname() ?: APIAuthService.getAuthenticatedUser(this).fullName
        }else{
            titleTextView.text = detailInvoice.team()?.name()
        }

        // Hide description if no such value
        val from = detailInvoice.from()
        val paymentInstructions = from.payment_instructions()
        val taxNumber = from.tax_number()
        // The footer text area shows only when there are payment instructions or a tax number.
        // Each one is then hidden on its own if empty. For example, with no instructions and a tax
        // number present, the instructions view is gone and the tax number shows after its label.
        if (!paymentInstructions.isNullOrEmpty() || !taxNumber.isNullOrEmpty()) {
            itemsListFooterView?.findViewById<TextView>(R.id.footerInstructionTextView)!!.run {
                if (!paymentInstructions.isNullOrEmpty())
                    text = paymentInstructions
                else
                    visibility = View.GONE
            }

            val taxNumberTextView = (itemsListFooterView?.findViewById<TextView>(R.id.footerTaxNumberTextView))!!
            if (!taxNumber.isNullOrEmpty())
                taxNumberTextView.text = getString(R.string.InvoiceDetail_TaxNumber) + taxNumber
            else
                taxNumberTextView.visibility = View.GONE
        }
        else {
            itemsListFooterView?.findViewById<View>(R.id.footerTextAreaLayout)?.visibility = View.GONE
        }

        val timeZone = AppUtil.getDeviceTimezone()
        // The footer and header are added before the adapter is set, which older ListView versions
        // require.
        itemsListView.addFooterView(itemsListFooterView, null, false)
        itemsListView.adapter = adapter
        itemsListView.refreshDrawableState()

        dueDateTextView.text = AppUtil.dateStringMMMD_YYYY(this,
            detailInvoice.due_timestamp(),timeZone)

        // A pending invoice shows "PENDING" in place of a number and has no creation date.
        if(detailInvoice.status() == InvoiceStatus.PENDING){
            invoiceNumTextView.text = "PENDING"
            findViewById<View>(R.id.invoiceDateLayout).visibility = View.GONE
        }else {
            // Shows the number with a leading "#" and makes the date layout visible again, since
            // onCreate hid it.
            invoiceNumTextView.text = String.format(Locale.getDefault(), "#%s", detailInvoice.number())
            invoiceDateLayout.visibility = View.VISIBLE
            findViewById<TextView>(R.id.invoiceDateTextView).text =
                AppUtil.dateStringMMMD_YYYY(this, detailInvoice.created_timestamp(), timeZone)
        }

        // These run after the footer is in the list, because buildTotalLayout reads views from the
        // footer.
        buildTaxLayout(detailInvoice)
        buildTotalLayout(detailInvoice)
        buildNotes(detailInvoice)

        // Runs last, so the pay button's click handler uses the invoice just shown.
        setupFab(detailInvoice)
    }

    /**
     * Adds one row per tax summary entry, each with the rate, the taxable amount and the tax
     * charged. Nothing is added when the summary is null.
     */
    private fun buildTaxLayout(detailInvoice: InvoiceFragment) {
        val taxTitleLinearLayout = findViewById<LinearLayout>(R.id.taxTitleLayout)
        val taxSummary = detailInvoice.tax_summary()
        if(taxSummary != null) {
            for (item in taxSummary) {
                val taxItem = item.fragments().taxSummaryItemFragment()
                // Not showing 0 tax
                if((taxItem.tax_rate()?.toFloat() ?: 0f) == 0.0f){
                    continue
                }
                val taxTitleRow = LayoutInflater.from(this).inflate(R.layout.invoice_tax_row, taxTitleLinearLayout, false) as LinearLayout
                val taxTitle = findTextView(taxTitleRow, R.id.taxTitleTextView)
                val currencySymbol = detailInvoice.organization().fragments().organizationFragment().currency_symbol()
                val totalAmount = AppUtil.formatCurrencyTwoDecimal(currencySymbol, (taxItem.total_amount()?.toFloat() ?: 0f))
                // Inclusive taxes use a different format string from added taxes.
                val baseString =
                        if(taxItem.tax_mode() == TaxMode.INCLUSIVE){
                            getString(R.string.invoiceInclusiveTaxPercentage)
                        }else{
                            getString(R.string.invoiceTaxPercentage)
                        }
                // The format gets three arguments: the rate text after
                // AppUtil.removeAllTrailingZeros, the formatted taxable total, and the raw taxable
                // total as a float. A missing total becomes 0.
                val taxTitleString = String.format(baseString, AppUtil.removeAllTrailingZeros(taxItem.tax_rate().toString()), totalAmount, taxItem.total_amount()?.toFloat() ?:0f)
                taxTitle.text = taxTitleString
                val taxText = findTextView(taxTitleRow, R.id.taxTextView)
                taxText.text = AppUtil.formatCurrencyTwoDecimal(detailInvoice.organization().fragments().organizationFragment().currency_symbol(), taxItem.total_tax()?.toFloat() ?: 0f)
                taxTitleLinearLayout.addView(taxTitleRow)
            }
        }
    }

    /**
     * Fills the subtotal and total, counting missing values as 0. It then adds the transaction
     * rows and chooses the label for the final amount.
     */
    private fun buildTotalLayout(detailInvoice: InvoiceFragment) {
        val subtotalTextView = (itemsListFooterView?.findViewById<TextView>(R.id.subtotalTextView))!!
        subtotalTextView.text = AppUtil.formatCurrencyTwoDecimal(detailInvoice.organization().fragments().organizationFragment().currency_symbol(), detailInvoice.subtotal()?.toFloat() ?:0f)
        val totalTextView = (itemsListFooterView?.findViewById<TextView>(R.id.totalTextView))!!
        totalTextView.text = AppUtil.formatCurrencyTwoDecimal(detailInvoice.organization().fragments().organizationFragment().currency_symbol(), detailInvoice.total()?.toFloat() ?:0f)
        buildTransactionSummary(detailInvoice)
        val amountTitle = (itemsListFooterView?.findViewById<TextView>(R.id.amountTitleTextView))!!
        // A negative total is labelled as remaining credit, and zero or more as amount due. A
        // missing total counts as 0.00 and so gets "amount due".
        if((detailInvoice.total() ?:0.00) < 0.00){
            amountTitle.text = getString(R.string.invoice_detail_remaining_credit)

        }else if((detailInvoice.total() ?:0.00) >= 0.00){
            amountTitle.text = getString(R.string.invoice_detail_amount_due)
        }

        val amountTextView = (itemsListFooterView?.findViewById<TextView>(R.id.amountTextView))!!

        // Shows the absolute value of the balance, not the total. For example, a balance of -20
        // shows 20 under the label chosen from the total.
        amountTextView.text = AppUtil.formatCurrencyTwoDecimal(detailInvoice.organization().fragments().organizationFragment().currency_symbol(), abs(detailInvoice.balance()?.toFloat() ?: 0f))
    }

    /**
     * Reuses the tax row layout for each transaction summary entry: the description on the left
     * and its total on the right, with a missing total shown as 0.
     */
    private fun buildTransactionSummary(detailInvoice: InvoiceFragment) {
        val transactionTitleLinearLayout = findViewById<LinearLayout>(R.id.transactionTitleLayout)
        val transactionSummary = detailInvoice.transaction_summary()
        if(transactionSummary != null) {
            for (item in transactionSummary) {
                val taxTitleRow = LayoutInflater.from(this).inflate(R.layout.invoice_tax_row, transactionTitleLinearLayout, false) as LinearLayout
                val taxTitle = findTextView(taxTitleRow, R.id.taxTitleTextView)
                taxTitle.text = item.description()
                val taxText = findTextView(taxTitleRow, R.id.taxTextView)
                taxText.text = AppUtil.formatCurrencyTwoDecimal(detailInvoice.organization().fragments().organizationFragment().currency_symbol(), item.total()?.toFloat() ?: 0f)
                transactionTitleLinearLayout.addView(taxTitleRow)
            }
        }
    }

    /**
     * Does nothing when AppUtil.isNull reports no notes. Otherwise it makes the notes area visible
     * and fills in its title and text.
     */
    private fun buildNotes(detailInvoice: InvoiceFragment) {
        if(AppUtil.isNull(detailInvoice.notes())) return
        findViewById<LinearLayout>(R.id.invoiceNotesAreaLayout).visibility = View.VISIBLE
        val layout = findViewById<LinearLayout>(R.id.invoiceNotesLayout)
        layout.findViewById<TextView>(R.id.titleTextView).text = getString(R.string.invoice_detail_notes)
        layout.findViewById<TextView>(R.id.subtitleTextView).text = detailInvoice.notes()
    }

    /**
     * Holds the intent extra keys, the invoice type codes and the request code shared with the
     * view model and callers.
     */
    companion object {

        const val EXTRA_ID = "extra:id"

        const val EXTRA_INVOICE_TYPE = "extra:invoice_type"

        const val EXTRA_INVOICE_EXPECTED_TIMESTAMP = "extra:invoice_expected_timestamp"

        const val EXTRA_ACCESS_TOKEN = "extra:access_token"

        /**
         * onCreateOptionsMenu checks for this type. The access-token launch always uses
         * INVOICE_TYPE_ACCESS_TOKEN.
         */
        const val INVOICE_TYPE_NORMAL_INVOICE = 0

        const val INVOICE_TYPE_MEMBER_DRAFT = 1

        const val INVOICE_TYPE_TEAM_DRAFT = 2

        const val INVOICE_TYPE_ACCESS_TOKEN = 3

        const val EXTRA_INVOICE = "extra:invoice"

        /**
         * The request code passed to startActivityForResult when opening the payment screen.
         */
        const val CONFIRM_PAYMENT_RESULT_CODE = 2


        /**
         * Launches by invoice id and type. The expected timestamp can be null.
         */
        fun getStartingIntent(context: Context, id: Int, type: Int, expectedInvoicingTimestamp: Int?): Intent {
            val intent = Intent(context, InvoiceDetailActivity::class.java)

            intent.putExtra(EXTRA_ID, id)
            intent.putExtra(EXTRA_INVOICE_TYPE, type)
            intent.putExtra(EXTRA_INVOICE_EXPECTED_TIMESTAMP, expectedInvoicingTimestamp)

            return intent
        }

        /**
         * Launches with an access token instead of an id, and always sets the type to
         * INVOICE_TYPE_ACCESS_TOKEN.
         */
        fun getStartingIntent(context: Context, accessToken: String): Intent {
            val intent = Intent(context, InvoiceDetailActivity::class.java)

            intent.putExtra(EXTRA_ACCESS_TOKEN, accessToken)
            intent.putExtra(EXTRA_INVOICE_TYPE, INVOICE_TYPE_ACCESS_TOKEN)

            return intent
        }
    }

}
