package prilatia.net.optixapp.products.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

import java.util.Date

import prilatia.net.optixapp.dataModels.Account
import prilatia.net.optixapp.dataModels.UserGraphql
import prilatia.net.optixapp.fragment.ProductSaleFragment

@Parcelize
data class ProductSale(
    val id: String,
    val product: ProductItem,
    val account: Account,
    val purchaseNumber: String,
    val notes: String,
    val quantity: Float,
    val unitCost: Float,
    val total: Float,
    val createdTimestamp: Date?,
    val expirationTimestamp: Date?,
    val allowanceUsed: Float,
    val allowanceUsedDescription : String,
    val discount: Float,
    val accessUsageUser : UserGraphql?
): Parcelable {

    companion object{
        /**
         * Builds a sale from a query fragment, converting second-based timestamps to the
         * millisecond Date constructor by multiplying by 1000, so 90 becomes 90000 ms; a null
         * expiration stays null. The converted Account must be non-null, or the !! throws
         * NullPointerException.
         */
        fun fromQueryProductSaleFragment(fragment: ProductSaleFragment) : ProductSale {
            // Timestamps from the query are in seconds
            val expirationTimestamp = if (fragment.expiration_timestamp() == null) null else Date(fragment.expiration_timestamp()!! * 1000L)
            // Missing number or notes become empty strings; when payment or its fields are absent,
            // allowance used and discount fall back to 0 and the allowance description to an empty
            // string.
            return ProductSale(
                fragment.product_sale_id(),
                ProductItem.fromQueryProductFragment(fragment.product().fragments().productFragment()),
                Account.fromQueryAccountFragment(fragment.account().fragments().accountFragment())!!,
                fragment.number() ?: "",
                fragment.notes() ?: "",
                fragment.quantity().toFloat(),
                fragment.unit_amount().toFloat(),
                fragment.total().toFloat(),
                Date(fragment.created_timestamp() * 1000L),
                expirationTimestamp,
                fragment.payment()?.fragments()?.paymentFragment()?.allowance_used()?.toFloat() ?: 0F,
                fragment.payment()?.fragments()?.paymentFragment()?.allowance_used_description() ?: "",
                fragment.payment()?.fragments()?.paymentFragment()?.discount_pct()?.toFloat() ?: 0F,
                UserGraphql.fromQueryUserFragment(fragment.access_usage_user()?.fragments()?.userFragment())
            )
        }
    }
}
