package prilatia.net.optixapp.products.model

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.type.ProductSaleInput

/** The purchase of one of this product with a sign-up, billed to the selected account, or the member's own when none is. */
fun ProductItem.createPlanInput(app: PrilatiaApplication): ProductSaleInput.Builder {
    val builder = ProductSaleInput.builder().product_id(id).quantity(1)
    if (!selectedAccountId.isNullOrEmpty()) builder.account_id(selectedAccountId)
    return builder
}
