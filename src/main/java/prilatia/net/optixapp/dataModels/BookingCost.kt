/*
 * Builds a BookingCost from a booking and its first payment, and refreshes an existing BookingCost
 * when a different payment fragment is chosen. Both functions read the feature version
 * "features_version.plan_version" to choose where plan data comes from. When it is "1", the plan
 * data comes from the first allowance usage. For any other value, it comes from the account and
 * the allowance unit. Both then fill the same payment figures and derive usage from the plan time
 * unit, so a change to the cost rules must be made in both places.
 */
package prilatia.net.optixapp.dataModels

import android.content.Context

import prilatia.net.optixapp.FeaturesVersion
import prilatia.net.optixapp.fragment.BookingPaymentFragment
import prilatia.net.optixapp.fragment.BookingSetFragment
import prilatia.net.optixapp.utilities.AppUtil

/**
 * Only the first allowance usage and the first access are read. When payment data is missing, the
 * plan fields keep the values BookingCost() gave them, and the numeric payment fields fall back to
 * 0.
 */
fun BookingSetFragment.Booking.convertToBookingCost(context: Context): BookingCost {
    val bookingPaymentFragment = payment()?.fragments()?.bookingPaymentFragment()
    val allowanceUsage = bookingPaymentFragment?.allowance_usage()?.getOrNull(0)
    val access = bookingPaymentFragment?.accesses()?.getOrNull(0)
    val accountFragment =  bookingPaymentFragment?.account()?.fragments()?.accountFragment()
    val bookingCost = BookingCost()

    // fill in general booking info
    val workpaceIds = mutableListOf<Int>()
    // Each resource id string is parsed with AppUtil.parseStringToInt, and the list keeps the
    // booking's resource order.
    resource_id().forEach {
        workpaceIds.add(AppUtil.parseStringToInt(it))
    }
    bookingCost.workspaceIds = workpaceIds
    bookingCost.checkinTimestamp = start_timestamp()
    // The duration is end minus start. For example, a start of 1000 and an end of 4600 give 3600.
    bookingCost.durationInSeconds = end_timestamp() - start_timestamp()
    bookingCost.bookingId = AppUtil.parseStringToInt(booking_id())

    // fill in plan info
    var discountRate = 0f
    // The value "1" selects the allowance-based plan, and every other value selects the
    // account-based plan below.
    if (FeaturesVersion.with(context).getFeatureVersion("features_version.plan_version") == "1") {
        if (allowanceUsage != null) {
            bookingCost.planName = allowanceUsage.allowance().name()
            bookingCost.allowanceId = allowanceUsage.allowance().allowance_id()
            bookingCost.planRemainingBefore = allowanceUsage.allowance().available()?.toFloat() ?: 0f
            bookingCost.planUsed = allowanceUsage.amount().toFloat()
            // The remaining amount is clamped at zero. For example, 2 available and 3 used gives
            // -1, which becomes 0.
            bookingCost.planRemaining = bookingCost.planRemainingBefore - bookingCost.planUsed
            if (bookingCost.planRemaining < 0) {
                bookingCost.planRemaining = 0f
            }
            bookingCost.planPackageTotal = allowanceUsage.allowance().total()?.toFloat() ?: 0f
            discountRate = allowanceUsage.allowance().discount().toFloat()
            // The unit "hour" maps to HOUR and "day" maps to DAY. Any other unit string is treated
            // as MONEY.
            if (allowanceUsage.allowance().unit() == "hour")
                bookingCost.planTimeUnit = BookingCost.BookingCostTimeUnit.HOUR
            else if (allowanceUsage.allowance().unit() == "day")
                bookingCost.planTimeUnit = BookingCost.BookingCostTimeUnit.DAY
            else
                bookingCost.planTimeUnit = BookingCost.BookingCostTimeUnit.MONEY
        }
    }
    else {
        // This path needs both an access and an account. If either is missing, every plan field is
        // left untouched.
        if(access != null && accountFragment != null) {
            bookingCost.planName = accountFragment.name()
            bookingCost.allowanceId = accountFragment.account_id()
            bookingCost.planRemainingBefore = bookingPaymentFragment?.allowance_available()?.toFloat() ?: 0f
            bookingCost.planUsed = bookingPaymentFragment?.allowance_used()?.toFloat() ?: 0f
            bookingCost.planRemaining = bookingCost.planRemainingBefore - bookingCost.planUsed
            if (bookingCost.planRemaining < 0) {
                bookingCost.planRemaining = 0f
            }
            bookingCost.planPackageTotal = 0f
            discountRate = bookingPaymentFragment?.discount_pct()?.toFloat() ?: 0f
            // ETC marks a custom unit whose name, plural, symbol and type are copied below. Each
            // of these becomes an empty string when the unit is absent.
            bookingCost.planTimeUnit = BookingCost.BookingCostTimeUnit.ETC

            bookingCost.uniqueUnitName = bookingPaymentFragment?.allowance_unit()?.fragments()?.priceUnitFragment()?.name() ?: ""
            bookingCost.uniqueUnitNamePlural = bookingPaymentFragment?.allowance_unit()?.fragments()?.priceUnitFragment()?.name_plural() ?: ""
            bookingCost.uniqueUnitSymbol = bookingPaymentFragment?.allowance_unit()?.fragments()?.priceUnitFragment()?.currency_symbol() ?: ""
            bookingCost.uniqueUnitType = bookingPaymentFragment?.allowance_unit()?.fragments()?.priceUnitFragment()?.type()?.rawValue() ?: ""
        }
    }

    // filling in payment info
    val originalQuantity = bookingPaymentFragment?.quantity()?.toFloat() ?: 0f
    val originalUnitAmount = bookingPaymentFragment?.unit_amount_without_discount()?.toFloat() ?: 0f
    bookingCost.costUnitCount = bookingPaymentFragment?.quantity()?.toFloat() ?: 0f
    bookingCost.costUnitPrice = bookingPaymentFragment?.unit_amount()?.toFloat() ?: 0f
    // The discount is the drop from the undiscounted unit price to the charged unit price, times
    // the quantity. For example, (20 - 15) * 3 gives 15. It is forced to 0 when negative or when
    // the plan's discount rate is 0.
    bookingCost.planDiscount = (originalUnitAmount - bookingCost.costUnitPrice) * originalQuantity
    if (bookingCost.planDiscount < 0 || discountRate == 0f) {
        bookingCost.planDiscount = 0f
    }
    bookingCost.taxTotal = bookingPaymentFragment?.tax()?.toFloat() ?: 0f
    bookingCost.taxPercent = bookingPaymentFragment?.tax_rate()?.toFloat() ?: 0f
    bookingCost.total = bookingPaymentFragment?.total()?.toFloat() ?: 0f
    // The subtotal uses the undiscounted price. Overusage is set to the same value, so usage below
    // always includes the full undiscounted subtotal.
    bookingCost.subTotal = originalQuantity * originalUnitAmount
    bookingCost.planOverusage = bookingCost.subTotal

    // calculate usage
    if (bookingCost.planTimeUnit == BookingCost.BookingCostTimeUnit.HOUR ||
        bookingCost.planTimeUnit == BookingCost.BookingCostTimeUnit.DAY) {
        // For HOUR and DAY plans, planUsed counts time units, so it is multiplied by the
        // undiscounted unit price. For example, 2 hours at 10 plus a subtotal of 30 gives 50.
        // Other plan units add planUsed as it is.
        bookingCost.usage = (bookingCost.planUsed * originalUnitAmount) + bookingCost.planOverusage
    }
    else {
        bookingCost.usage = bookingCost.planUsed + bookingCost.planOverusage
    }

    // set location id
    val locationId = resources().firstOrNull()?.fragments()?.resourceFragment()?.location()?.location_id() ?: "-1"
    bookingCost.locationId = AppUtil.parseStringToInt(locationId)
    return bookingCost
}

/**
 * Overwrites the plan and payment fields of this object in place and returns it. Workspace ids,
 * times, booking id and location id are kept. The payment must carry an account: the !! throws
 * NullPointerException otherwise, whichever plan path is taken.
 */
fun BookingCost.switchPaymentInfo(context: Context, payment: BookingPaymentFragment): BookingCost {
    val allowanceUsage = payment?.allowance_usage()?.getOrNull(0)
    val access = payment?.accesses()?.getOrNull(0)
    val accountFragment =  payment?.account()?.fragments()?.accountFragment()!!

    // fill in plan info
    var discountRate = 0f
    // The test is inverted compared with convertToBookingCost, so the account path comes first
    // here, but the field mapping is the same.
    if (FeaturesVersion.with(context).getFeatureVersion("features_version.plan_version") != "1") {
        // Only the access is checked here because the account was already required above.
        if (access != null) {
            this.planName = accountFragment.name()
            this.allowanceId = accountFragment.account_id()
            this.planRemainingBefore = payment?.allowance_available()?.toFloat() ?: 0f
            this.planUsed = payment?.allowance_used()?.toFloat() ?: 0f
            this.planRemaining = this.planRemainingBefore - this.planUsed
            if (this.planRemaining < 0) {
                this.planRemaining = 0f
            }
            this.planPackageTotal = 0f
            discountRate = payment?.discount_pct()?.toFloat() ?: 0f

            this.planTimeUnit = BookingCost.BookingCostTimeUnit.ETC
            this.uniqueUnitName = payment?.allowance_unit()?.fragments()?.priceUnitFragment()?.name() ?: ""
            this.uniqueUnitNamePlural = payment?.allowance_unit()?.fragments()?.priceUnitFragment()?.name_plural() ?: ""
            this.uniqueUnitSymbol = payment?.allowance_unit()?.fragments()?.priceUnitFragment()?.currency_symbol() ?: ""
            this.uniqueUnitType = payment?.allowance_unit()?.fragments()?.priceUnitFragment()?.type()?.rawValue() ?: ""
        }
    }
    else {
        if (allowanceUsage != null) {
            this.planName = allowanceUsage.allowance().name()
            this.allowanceId = allowanceUsage.allowance().allowance_id()
            this.planRemainingBefore = allowanceUsage.allowance().available()?.toFloat() ?: 0f
            this.planUsed = allowanceUsage.amount().toFloat()
            this.planRemaining = this.planRemainingBefore - this.planUsed
            if (this.planRemaining < 0) {
                this.planRemaining = 0f
            }
            this.planPackageTotal = allowanceUsage.allowance().total()?.toFloat() ?: 0f
            discountRate = allowanceUsage.allowance().discount().toFloat()
            if (allowanceUsage.allowance().unit() == "hour")
                this.planTimeUnit = BookingCost.BookingCostTimeUnit.HOUR
            else if (allowanceUsage.allowance().unit() == "day")
                this.planTimeUnit = BookingCost.BookingCostTimeUnit.DAY
            else
                this.planTimeUnit = BookingCost.BookingCostTimeUnit.MONEY
        }
    }

    // filling in payment info
    val originalQuantity = payment?.quantity()?.toFloat() ?: 0f
    val originalUnitAmount = payment?.unit_amount_without_discount()?.toFloat() ?: 0f
    this.costUnitCount = payment?.quantity()?.toFloat() ?: 0f
    this.costUnitPrice = payment?.unit_amount()?.toFloat() ?: 0f
    this.planDiscount = (originalUnitAmount - this.costUnitPrice) * originalQuantity
    // The same rule as convertToBookingCost applies: a negative discount, or a plan without a
    // discount rate, shows no plan discount.
    if (this.planDiscount < 0 || discountRate == 0f) {
        this.planDiscount = 0f
    }
    this.taxTotal = payment?.tax()?.toFloat() ?: 0f
    this.taxPercent = payment?.tax_rate()?.toFloat() ?: 0f
    this.total = payment?.total()?.toFloat() ?: 0f
    this.subTotal = originalQuantity * originalUnitAmount
    this.planOverusage = this.subTotal
    // calculate usage
    if (this.planTimeUnit == BookingCost.BookingCostTimeUnit.HOUR ||
        this.planTimeUnit == BookingCost.BookingCostTimeUnit.DAY) {
        this.usage = (this.planUsed * originalUnitAmount) + this.planOverusage
    }
    else {
        this.usage = this.planUsed + this.planOverusage
    }

    // Returning the same instance allows the call to be chained.
    return this
}
