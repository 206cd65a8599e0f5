/*
 * onCreate builds a PaymentMethodsViewModel from the app component's repositories, loads it from
 * the starting intent, and wires up the auto-pay switch, the add button and, for a team, the two
 * billing fields. The view model is attached while the screen is resumed, and each resume reloads
 * the methods. Its answers come back through the View callbacks: getCardsSuccess redraws the rows,
 * both success callbacks reload the list, and setAutoPaymentFailed flips the switch back. Edits to
 * the team's billing fields go through TextInputDialogFragment and return in onReturnText, which
 * tells the two fields apart by the dialog type constant.
 */
package prilatia.net.optixapp.payments.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.adapters.MainOptionItem
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.dataModels.PaymentMethodType
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.fragments.Dialogs.TextInputDialogFragment
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.ApiErrorDialogButton
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil

/**
 * The stored payment methods of one account (the member's own or a team's): tap one to make it the
 * default or remove it; auto-pay; for a team, its tax number and unit number on the invoices.
 */
class MainPaymentMethodsActivity : GenericActivity(), PaymentMethodsLifecycle.View,
        TextInputDialogFragment.TextInputDialogInterface {

    private lateinit var viewModel: PaymentMethodsLifecycle.ViewModel
    private lateinit var methodsLayout: LinearLayout
    private lateinit var autoPaySwitch: SwitchCompat

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_methods)
        val app = PrilatiaApplication.instance(this)
        val component = PrilatiaApplication.appComponent(this)
        // The view model is a plain object created in onCreate, so a new one is built each time
        // the activity is recreated. Its state is rebuilt from the intent and is not carried over.
        viewModel = PaymentMethodsViewModel(app, component.paymentRepository(), component.teamRepository(), component.venueRepository())
        // This must run before name and team are read below. The starting intents supply type and
        // id, and for a team they also supply name and the Organization under "team".
        viewModel.initState(intent)
        setupDefaultToolbar(viewModel.name)
        methodsLayout = findViewById(R.id.paymentMethodsLayout)
        autoPaySwitch = findViewById(R.id.autoPaySwitch)
        // Each toggle by the user is sent to the view model. getCardsSuccess removes this listener
        // while it shows the stored value, then sets it again.
        autoPaySwitch.setOnCheckedChangeListener { _, checked -> viewModel.setAutoPayment(checked) }
        // This asks the view model for the venue's payout methods. addCardPressed is the View
        // callback that takes the payout gateway and opens the choice of method.
        findViewById<View>(R.id.addPaymentMethodButton).setOnClickListener { viewModel.getPayoutMethods() }
        val team = viewModel.team
        // Only a team account has billing details. The personal starting intent puts no team
        // extra.
        findViewById<View>(R.id.teamBillingLayout).visibility = if (team == null) View.GONE else View.VISIBLE
        if (team != null) {
            findViewById<TextView>(R.id.taxNumberTextView).text = team.taxNumber
            findViewById<TextView>(R.id.unitNumberTextView).text = team.address2
            // The dialog opens with the team's current tax number. DIALOG_TAX_NUMBER tells
            // onReturnText which field the text belongs to.
            findViewById<View>(R.id.taxNumberTextView).setOnClickListener {
                TextInputDialogFragment.newInstance(getString(R.string.PaymentMethods_tax_number), "", team.taxNumber,
                        DIALOG_TAX_NUMBER, InputType.TYPE_CLASS_TEXT, false, false, true).show(supportFragmentManager, "dialog")
            }
            findViewById<View>(R.id.unitNumberTextView).setOnClickListener {
                TextInputDialogFragment.newInstance(getString(R.string.PaymentMethods_unit_number), "", team.address2,
                        DIALOG_UNIT_NUMBER, InputType.TYPE_CLASS_TEXT, false, false, true).show(supportFragmentManager, "dialog")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.onViewAttached(this)
        viewModel.getPaymentMethods()
    }

    override fun onPause() {
        super.onPause()
        viewModel.onViewDetached()
    }

    /**
     * Any dialogType other than DIALOG_TAX_NUMBER is treated as the unit number. The label is set
     * at once, without waiting for the view model's update call.
     */
    override fun onReturnText(dialog: TextInputDialogFragment, dialogType: Int, text: String) {
        if (dialogType == DIALOG_TAX_NUMBER) {
            viewModel.updateTeamTaxNumber(text)
            findViewById<TextView>(R.id.taxNumberTextView).text = text
        } else {
            viewModel.updateTeamUnitNumber(text)
            findViewById<TextView>(R.id.unitNumberTextView).text = text
        }
    }

    override fun showRefreshing(refreshing: Boolean, fullScreen: Boolean) {
        // Only refreshing decides whether the loading screen shows. fullScreen is not used here.
        if (refreshing) showLoadingScreen(false) else hideLoadingScreen(false)
    }

    override fun setAutoPaymentFailed(auto: Boolean) {
        // The switch goes to the opposite of the value that failed. For example, a failed attempt
        // to turn auto-pay on (auto true) leaves the switch unchecked.
        autoPaySwitch.isChecked = !auto
    }

    override fun setDefaultCardSuccess() {
        // The list is reloaded instead of edited in place, so the default marker comes from the
        // reloaded data.
        viewModel.getPaymentMethods()
    }

    override fun removeCardSuccess() {
        // The list is reloaded the same way, so the removed method leaves with the fresh list.
        viewModel.getPaymentMethods()
    }

    override fun getCardsSuccess(cards: List<PaymentMethod>, autoPay: Boolean) {
        // Rows are rebuilt from scratch on every load; without this, a reload would append a
        // duplicate of every row.
        methodsLayout.removeAllViews()
        val inflater = LayoutInflater.from(this)
        for (card in cards) {
            val row = inflater.inflate(R.layout.list_item_payment_method, methodsLayout, false)
            // A null brand is looked up as the empty string, so every method gets an icon
            // resource.
            row.findViewById<ImageView>(R.id.paymentImageView).setImageResource(PaymentMethodType.safeValueOf(card.brand ?: "").imageResourceId)
            // When brand is null, the row shows the method's type instead.
            row.findViewById<TextView>(R.id.paymentNameTextView).text = card.brand ?: card.type
            row.findViewById<TextView>(R.id.paymentBetweenTextView).text = " ending in "
            row.findViewById<TextView>(R.id.paymentIdTextView).text = card.lastFourDigits
            row.findViewById<TextView>(R.id.paymentDefaultTextView).visibility = if (card.defaultCard) View.VISIBLE else View.GONE
            // The alert button shows only for methods that are not verified.
            row.findViewById<TextView>(R.id.paymentAlertButton).visibility = if (card.verified) View.GONE else View.VISIBLE
            row.setOnClickListener {
                // The tapped method is stored on the view model before the dialog opens, because
                // both actions apply to focusedPaymentMethod. Item 0 sets it as default, and any
                // other item removes it.
                viewModel.focusedPaymentMethod = card
                AlertDialog.Builder(this)
                        .setItems(arrayOf(getString(R.string.PaymentMethods_set_default), getString(R.string.PaymentMethods_remove))) { _, which ->
                            if (which == 0) viewModel.setPaymentDefaultButtonClicked() else viewModel.removePaymentButtonClicked()
                        }
                        .show()
            }
            methodsLayout.addView(row)
        }
        // Showing the stored value is no change to send.
        autoPaySwitch.setOnCheckedChangeListener(null)
        autoPaySwitch.isChecked = autoPay
        autoPaySwitch.setOnCheckedChangeListener { _, checked -> viewModel.setAutoPayment(checked) }
    }

    override fun showError(code: Int, title: String, message: String, extraInfo: HashMap<String, String>) {
        // The dialog has one OK button with an empty action, and extraInfo is passed through
        // unchanged.
        ApiErrorDialogUtil(this, code, title, message, null, ApiErrorDialogButton(getString(R.string.apiError_OK)) {}, extraInfo)
    }

    /** A new method is entered on the payment processor's page; the list is loaded again on return. */
    override fun addCardPressed(payoutGateway: Venue.PayoutGateway) {
        // A team account is recognised by its type, not by the presence of a team.
        val team = viewModel.type == MainOptionItem.MainOptionItemType.AdminTeam
        // For a team, memberId is -1 and teamId is the account id; for example, a team with id 42
        // gives -1 and 42. For a personal account it is the other way round. The venue id falls
        // back to -1 when no venue is loaded.
        PaymentSelectionBottomSheetFragment.openPaymentSelectionBottomSheetFragment(this, getString(R.string.PaymentMethods_add),
                payoutGateway.payoutMethods, if (team) -1 else viewModel.id, if (team) viewModel.id else -1, APIVenueService.venue?.venueId ?: -1)
    }

    companion object {
        /**
         * DIALOG_TAX_NUMBER and DIALOG_UNIT_NUMBER are handed to TextInputDialogFragment and
         * returned as dialogType, so onReturnText knows which field was edited.
         */
        private const val DIALOG_TAX_NUMBER = 1
        private const val DIALOG_UNIT_NUMBER = 2

        /** The member's own payment methods. */
        fun getStartingIntent(context: Context): Intent =
                Intent(context, MainPaymentMethodsActivity::class.java)
                        .putExtra("type", MainOptionItem.MainOptionItemType.Personal)
                        .putExtra("id", APIAuthService.getMemberId(context))

        /** The payment methods and billing details of a team that the member administers. */
        fun getStartingIntent(context: Context, team: Organization): Intent =
                Intent(context, MainPaymentMethodsActivity::class.java)
                        .putExtra("type", MainOptionItem.MainOptionItemType.AdminTeam)
                        .putExtra("id", team.organizationId)
                        .putExtra("name", team.name)
                        .putExtra("team", team)
    }
}
