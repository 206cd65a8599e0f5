/*
 * Hosts the purchase screen while ProductBuyActivityViewModel does the work. onCreate reads the
 * parcelled product, wires the list adapter and buy button, then creates the view model, attaches
 * this view and calls loadData. The view model sends rows and price text back through dataLoaded
 * and enables or disables buying through showRefreshing. Row taps open small dialogs, and their
 * results are written straight into view-model properties. onDestroy detaches the view.
 */
package prilatia.net.optixapp.products.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import javax.inject.Inject
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.dataModels.AccountContract
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.products.adapter.ProductBuyAccountSelectionAdapter
import prilatia.net.optixapp.products.adapter.ProductBuyAdapter
import prilatia.net.optixapp.products.adapter.ProductBuyAdapter.ProductBuyAdapterItemType
import prilatia.net.optixapp.products.model.ProductItem
import prilatia.net.optixapp.type.ProductType
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Dialogs
import prilatia.net.optixapp.venue.VenueRepository

/**
 * Buying a product or a pass: the account, quantity, notes and, for a team pass, who may use it,
 * each repriced by a draft; "buy" commits the sale. Closes with RESULT_OK once bought, opening
 * the screen named by load_class_when_flow_completed first when there is one.
 */
class ProductBuyActivity : GenericActivity(), ProductBuyActivityLifecycle.View {

    /**
     * The repositories are filled by appComponent.inject in onCreate, before the view model is
     * built from them.
     */
    @Inject
    lateinit var productsRepository: ProductsRepository
    @Inject
    lateinit var userRepository: UserRepository
    @Inject
    lateinit var venueRepository: VenueRepository

    private lateinit var viewModel: ProductBuyActivityLifecycle.ViewModel
    private lateinit var product: ProductItem
    private lateinit var adapter: ProductBuyAdapter
    private lateinit var priceStatusTextView: TextView
    private lateinit var buyButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appComponent.inject(this)
        setContentView(R.layout.activity_product_buy)
        // A missing product extra throws here, so the intent should come from getStartingIntent.
        product = intent.getParcelableExtra(PRODUCT)!!
        setupDefaultToolbar(if (product.type == ProductType.PASS) R.string.Products_buy_pass_title else R.string.Products_buy_product_title)
        adapter = ProductBuyAdapter(this, ::rowClicked)
        findViewById<RecyclerView>(R.id.recyclerView).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        priceStatusTextView = findViewById(R.id.priceStatusTextView)
        buyButton = findViewById(R.id.buyButton)
        // The click lambda reads viewModel only when tapped, after it has been assigned just
        // below.
        buyButton.setOnClickListener { viewModel.buyProduct() }
        // A missing CAN_SELECT_ACCOUNT extra is read as false.
        viewModel = ProductBuyActivityViewModel(this, product, productsRepository, userRepository, venueRepository,
                intent.getBooleanExtra(CAN_SELECT_ACCOUNT, false))
        // The view is attached first, so the view model has somewhere to report what loadData
        // produces.
        viewModel.onViewAttached(this)
        viewModel.loadData()
    }

    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    /**
     * Row types not listed here do nothing when tapped.
     */
    private fun rowClicked(type: ProductBuyAdapterItemType) {
        when (type) {
            ProductBuyAdapterItemType.CELL_ACCOUNT -> chooseAccount()
            ProductBuyAdapterItemType.CELL_USABLE_USER -> chooseUsageUser()
            // The dialog is prefilled with the current quantity, and the entered text is parsed
            // with AppUtil.parseStringToInt before it is stored.
            ProductBuyAdapterItemType.CELL_QUANTITY -> askText(getString(R.string.Products_quantity), viewModel.quantity.toString(),
                    InputType.TYPE_CLASS_NUMBER) { viewModel.quantity = AppUtil.parseStringToInt(it) }
            ProductBuyAdapterItemType.CELL_NOTES -> askText(getString(R.string.Products_notes), viewModel.notes,
                    InputType.TYPE_CLASS_TEXT) { viewModel.notes = it }
            ProductBuyAdapterItemType.CELL_TERMS -> Dialogs.with(this).alert(getString(R.string.Products_terms), product.terms)
                    .withPositive(getString(android.R.string.ok)) { _, _ -> }.show()
            else -> Unit
        }
    }

    /**
     * The dialog is created before the adapter, so the selection callback can dismiss it. The
     * current account id is passed in so the adapter can mark it, and it is null when no contract
     * is selected.
     */
    private fun chooseAccount() {
        val list = RecyclerView(this)
        list.layoutManager = LinearLayoutManager(this)
        val dialog = AlertDialog.Builder(this).setTitle(R.string.Products_account_title).setView(list).create()
        list.adapter = ProductBuyAccountSelectionAdapter(this, viewModel.accountContracts, viewModel.selectedContract?.account?.accountId,
                object : ProductBuyAccountSelectionAdapter.ProductBuyAccountSelectionAdapterActionListener {
                    override fun onAccountSelect(account: AccountContract) {
                        dialog.dismiss()
                        // Dismissing first and then setting selectedContract hands the change to
                        // the view model.
                        viewModel.selectedContract = account
                    }
                })
        dialog.show()
    }

    /** The whole team (no usage user) or one of the selected team's members. */
    private fun chooseUsageUser() {
        // Nothing opens when there is no selected contract or it has no member list.
        val members = viewModel.selectedContract?.members ?: return
        // Index 0 is the whole team and member i sits at index i+1. With members [A, B], tapping
        // index 2 picks members[1], which is B.
        val names = listOf(getString(R.string.Products_whole_team)) + members.map { AppUtil.formatUserName(it.name, it.surname) }
        AlertDialog.Builder(this).setItems(names.toTypedArray()) { _, which ->
            viewModel.accessUsageUserId = if (which == 0) null else members[which - 1].userId
        }.show()
    }

    /**
     * onDone runs only on OK; Cancel leaves the value unchanged.
     */
    private fun askText(title: String, value: String, inputType: Int, onDone: (String) -> Unit) {
        val input = EditText(this)
        input.inputType = inputType
        input.setText(value)
        AlertDialog.Builder(this).setTitle(title).setView(input)
                .setPositiveButton(android.R.string.ok) { _, _ -> onDone(input.text.toString()) }
                .setNegativeButton(android.R.string.cancel, null).show()
    }

    /**
     * updateMode is not used by this screen.
     */
    override fun dataLoaded(displayList: ArrayList<ProductBuyAdapter.CellItem>, updateMode: Boolean, priceStatusWording: String?, priceStatus: String?) {
        adapter.items = displayList
        // With wording "Total: " and status "$10" the text is "Total: $10". A null wording shows
        // the status alone, and a null status clears the text.
        priceStatusTextView.text = if (priceStatus == null) "" else (priceStatusWording ?: "") + priceStatus
    }

    /** The purchase can be made once its draft is priced. */
    override fun showRefreshing(refreshing: Boolean, instant: Boolean) {
        buyButton.isEnabled = !refreshing
    }

    override fun showError(error: Throwable) {
        // Shown with the products error text alongside the throwable.
        showErrorMessage(error, getString(R.string.Products_error))
    }

    override fun showLoadingSpinner() {
        showLoadingScreen(true)
    }

    override fun stopLoadingSpinner() {
        hideLoadingScreen(false)
    }

    override fun purchaseCompleted() {
        stopLoadingSpinner()
        // A non-empty class name is started by name in this app's package with CLEAR_TOP. A null
        // or empty one is skipped, and the screen just returns RESULT_OK.
        intent.getStringExtra(LOAD_CLASS)?.takeIf { it.isNotEmpty() }?.let {
            startActivity(Intent().setClassName(this, it).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
        setResult(RESULT_OK)
        finish()
    }

    companion object {
        private const val PRODUCT = "product"
        private const val LOAD_CLASS = "load_class_when_flow_completed"
        private const val CAN_SELECT_ACCOUNT = "can_select_account"

        /**
         * isOnBoarding lets the member pick the account (the first team one by default); without
         * it the product's selected account pays, the member's own when that is empty. The
         * onboarding assets and isSinglePayment are not read by this screen.
         */
        @JvmStatic
        fun getStartingIntent(context: Context, product: ProductItem, loadClassWhenFlowCompleted: String?, onBoardingAssets: OnBoardingAssets?,
                              isOnBoarding: Boolean, isSinglePayment: Boolean): Intent =
                Intent(context, ProductBuyActivity::class.java)
                        .putExtra(PRODUCT, product)
                        .putExtra(LOAD_CLASS, loadClassWhenFlowCompleted)
                        .putExtra(CAN_SELECT_ACCOUNT, isOnBoarding)
    }
}
