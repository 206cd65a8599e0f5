/*
 * Builds the ordered list of display cells for one product sale and hands it to an attached view.
 * Attaching stores the view and immediately runs loadData, which rebuilds the whole list from the
 * same productSale, saves it in displayList and titlePosition, and then notifies the view.
 * Detaching clears the view reference, so a later loadData call only updates the stored fields.
 */
package prilatia.net.optixapp.products.ui

import android.content.Context

import prilatia.net.optixapp.R
import prilatia.net.optixapp.Specialities
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.products.adapter.ProductsPurchaseDetailAdapter
import prilatia.net.optixapp.products.model.ProductSale
import prilatia.net.optixapp.type.ProductType
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Lifecycle

class ProductsPurchaseDetailActivityViewModel(
    private val context: Context,
    private val productSale: ProductSale
) : ProductsPurchaseDetailActivityLifecycle.ViewModel {

    /**
     * Index of the product title cell in displayList: 1 when an image cell comes before it,
     * otherwise 0.
     */
    override var titlePosition: Int = 0
    override var displayList: java.util.ArrayList<ProductsPurchaseDetailAdapter.CellItem> = arrayListOf()

    private var view: ProductsPurchaseDetailActivityLifecycle.View? = null

    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws ClassCastException if the callback does not implement this screen's View
        // interface.
        this.view = callback as ProductsPurchaseDetailActivityLifecycle.View
        loadData()
    }

    override fun onViewDetached() {
        view = null
    }

    override fun loadData() {
        val data: ArrayList<ProductsPurchaseDetailAdapter.CellItem> = arrayListOf()
        val imageUrl = productSale.product.imageUrl
        // An image cell is added only for REGULAR products with a non-blank URL, and this decides
        // whether the title lands at index 0 or 1.
        if (!imageUrl.isNullOrBlank() && productSale.product.type == ProductType.REGULAR) {
            data.add(ProductsPurchaseDetailAdapter.CellProductImageItem(imageUrl))
            titlePosition = 1
        } else {
            titlePosition = 0
        }
        data.add(ProductsPurchaseDetailAdapter.CellProductTitleItem(productSale.product.name))
        if (productSale.product.description.isNotBlank()) {
            val title = context.getString(R.string.Products_sale_detail_description_title)
            val description = productSale.product.description
            data.add(ProductsPurchaseDetailAdapter.CellTitleDetailItem(title, description))
        }
        // The date row is skipped when there is no timestamp; Date.time is in milliseconds, so
        // dividing by 1000 gives whole seconds (1_700_000_123_456 ms becomes 1_700_000_123) before
        // truncating to Int.
        productSale.createdTimestamp?.let {
            val dateString = AppUtil.dateStringMMMD_YYYY(context, (it.time / 1000).toInt())
            val timeString = AppUtil.timeStringWithDeviceTimezone(context, (it.time / 1000).toInt())
            val dateTimeInfo = String.format(context.getString(R.string.mmmdyyyy_hhmm_string), dateString, timeString)
            val title =context.getString(R.string.Products_sale_detail_date_title)
            data.add(ProductsPurchaseDetailAdapter.CellTitleDetailItem(title, dateTimeInfo))
        }
        run {
            val title = context.getString(R.string.Products_sale_detail_purchase_number_title)
            val description = productSale.purchaseNumber
            data.add(ProductsPurchaseDetailAdapter.CellTitleDetailItem(title, description))
        }
        run {
            val title = context.getString(R.string.Products_sale_detail_account_title)
            val description =  productSale.account.name
            data.add(ProductsPurchaseDetailAdapter.CellTitleDetailItem(title, description))
        }
        run {
            val title = context.getString(R.string.Products_sale_detail_quantity_title)
            // The quantity is turned into its default string form before it goes through
            // AppUtil.removeAllTrailingZeros.
            val description = AppUtil.removeAllTrailingZeros(productSale.quantity.toString())
            data.add(ProductsPurchaseDetailAdapter.CellTitleDetailItem(title, description))
        }
        // The allowance row appears only when some allowance was spent; a value of zero or less
        // hides it.
        if (productSale.allowanceUsed > 0f) {
            val title = context.getString(R.string.Products_sale_detail_allowance_title)
            val description = productSale.allowanceUsedDescription
            data.add(ProductsPurchaseDetailAdapter.CellTitleDetailItem(title, description))
        }
        // The total row needs both a positive total and the payment-methods-disabled speciality
        // not being enabled.
        if (!Specialities.with(context).isSpecialityEnabled("speciality.payment_methods_disabled")
            && productSale.total > 0f) {
            // Inside this block the total is already positive, so the title depends on
            // allowanceUsed and discount; for example, allowance 2 with discount 0 gives the
            // overuse title, and allowance 0 with discount 5 gives the discounted total title.
            val title = when {
                (productSale.allowanceUsed > 0f && productSale.total > 0f) ->
                    if (productSale.discount > 0f) context.getString(R.string.Products_sale_detail_overuse_title_discount)
                    else context.getString(R.string.Products_sale_detail_overuse_title)
                else ->
                    if (productSale.discount > 0f )  context.getString(R.string.Products_sale_detail_total_title_discount)
                    else context.getString(R.string.Products_sale_detail_total_title)
            }
            // The venue can be null, in which case a null currency symbol is passed to the
            // formatter.
            val description = AppUtil.formatCurrencyTwoDecimal(APIVenueService.venue?.currencySymbol, productSale.total)
            data.add(ProductsPurchaseDetailAdapter.CellTitleDetailItem(title, description))
        }
        if (productSale.notes.isNotBlank()) {
            val title = context.getString(R.string.Products_sale_detail_notes_title)
            val description = productSale.notes
            data.add(ProductsPurchaseDetailAdapter.CellTitleDetailItem(title, description))
        }
        // The footer is always the last cell, whichever optional rows were added.
        data.add(ProductsPurchaseDetailAdapter.SectionFooterItem())
        // displayList is replaced before the view is notified, so the view and the stored list
        // match.
        displayList = data
        view?.dataLoaded(data)
    }
}
