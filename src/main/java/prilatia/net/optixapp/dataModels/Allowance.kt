/*
 * Holds one allowance or payment balance as a flat set of mutable fields. The fields are filled
 * from BookingPaymentFragment or PaymentFragment data, or rebuilt from an Android Parcel. Every
 * field starts with an empty or zero default, so each constructor only overwrites what its source
 * supplies. The Parcel constructor and writeToParcel must keep the same field order and types,
 * because Parcel data carries no field names. CREATOR connects the two for the platform.
 */
package prilatia.net.optixapp.dataModels

import android.os.Parcel
import android.os.Parcelable
import prilatia.net.optixapp.fragment.BookingPaymentFragment
import prilatia.net.optixapp.fragment.PaymentFragment
import prilatia.net.optixapp.utilities.AppUtil

class Allowance: Parcelable {
    var allowanceId = ""
    var name = ""
    var description = ""
    var origin = ""
    var unit = ""
    var unitPlural = ""
    var unitSymbol = ""
    var type = ""
    var subscriptionType = ""
    var userName = ""
    var accountId = 0
    var discount = 0.0
    var startTime = 0
    var endTime = 0
    var isUnlimited = false
    var total = 0.0
    /**
     * These nullable doubles separate "no value" from zero. Only the two payment-based
     * constructors give them values; the allowance-based constructor sets them to null.
     */
    var subtotalBeforeDiscountV2 : Double? = null
    var available = 0.0
    var consumeV2 : Double? = null
    var unitTypeV2 : UnitType? = null
    var accessSize = 0

    /**
     * Leaves every field at its declared default.
     */
    constructor() {    }

    /**
     * Sets only the account id, type and user name; all other fields keep their defaults.
     */
    constructor(accountId: Int,type : String, userName : String) {
        this.accountId = accountId
        this.type = type
        this.userName = userName
    }

    /**
     * Reads must follow writeToParcel exactly, field for field. Swapping or skipping one read
     * shifts every later value onto the wrong field.
     */
    constructor(parcel: Parcel) {
        allowanceId = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        description = parcel.readString() ?: ""
        origin = parcel.readString() ?: ""
        discount = parcel.readDouble()
        startTime = parcel.readInt()
        endTime = parcel.readInt()
        isUnlimited = parcel.readByte().toInt() != 0
        total = parcel.readDouble()
        // Parses the string written by writeToParcel back into a double; "null" or any unparseable
        // text becomes null.
        subtotalBeforeDiscountV2 = parcel.readString()?.toDoubleOrNull()
        available = parcel.readDouble()
        consumeV2 = parcel.readString()?.toDoubleOrNull()
        unit = parcel.readString() ?: ""
        unitPlural = parcel.readString() ?: ""
        unitSymbol = parcel.readString() ?: ""
        // Receives the raw value written at the matching step, or an empty string when none was
        // stored.
        unitTypeV2 =  UnitType.safeValueOf(parcel.readString() ?: "")
        accountId = parcel.readInt()
        type = parcel.readString() ?: ""
        subscriptionType = parcel.readString() ?: ""
        userName = parcel.readString() ?: ""
        accessSize = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(allowanceId)
        parcel.writeString(name)
        parcel.writeString(description)
        parcel.writeString(origin)
        parcel.writeDouble(discount)
        parcel.writeInt(startTime)
        parcel.writeInt(endTime)
        // The Boolean travels as one byte, 1 or 0; the reader treats any nonzero byte as true.
        parcel.writeByte((if (isUnlimited) 1 else 0).toByte())
        parcel.writeDouble(total)
        parcel.writeString(subtotalBeforeDiscountV2.toString())
        parcel.writeDouble(available)
        parcel.writeString(consumeV2.toString())
        parcel.writeString(unit)
        parcel.writeString(unitPlural)
        parcel.writeString(unitSymbol)
        parcel.writeString(unitTypeV2?.rawValue() ?: "")
        parcel.writeInt(accountId)
        parcel.writeString(type)
        parcel.writeString(subscriptionType)
        parcel.writeString(userName)
        parcel.writeInt(accessSize)
    }

    /**
     * Returning 0 declares that the parcelled content holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Maps one booking allowance plus its owning account. unitSymbol and accessSize keep their
     * defaults, and a missing total or available becomes 0.0.
     */
    constructor(allowance: BookingPaymentFragment.Allowance, account : BookingPaymentFragment.Account) {
        this.allowanceId = allowance.allowance_id()
        this.name = allowance.name()
        this.description = allowance.description()
        this.origin = allowance.origin()
        discount = allowance.discount()
        startTime = allowance.start_timestamp()
        endTime = allowance.end_timestamp()
        isUnlimited = allowance.is_unlimited()
        total = allowance.total() ?: 0.0
        subtotalBeforeDiscountV2 = null
        available = allowance.available() ?: 0.0
        consumeV2 = null
        unit = allowance.unit()
        // unitPlural takes the same unit() value as unit.
        unitPlural = allowance.unit()
        unitTypeV2 = null
        accountId = AppUtil.parseStringToInt(account.fragments().accountFragment().account_id())
        type = account.fragments().accountFragment().type()

        // subscriptionType and userName are set only when a plan subscription is present;
        // otherwise both stay "".
        allowance.plan_subscription()?.let {
            subscriptionType = it.subscription_type().toString()
            userName = account.fragments().accountFragment().name()
        }
    }

    /**
     * Builds the record from a payment and the account that pays it. Id, name and origin come from
     * the account rather than from an allowance, and the start and end times are fixed at 0.
     */
    constructor(account: PaymentFragment.Account, paymentFragment: PaymentFragment) {

        val accountFragment = account.fragments().accountFragment()

        allowanceId = accountFragment.account_id()
        name = accountFragment.name()
        description = paymentFragment.price_description()
        origin = account.fragments().accountFragment().type()

        discount = paymentFragment.discount_pct() ?: 0.0
        startTime = 0
        endTime = 0
        isUnlimited = paymentFragment.unlimited_allowance()
        total = paymentFragment.total()
        // For example, quantity 3.0 and an undiscounted unit amount of 20.0 give 60.0. A quantity
        // of 0.0 yields 0.0 without reading the unit amount.
        subtotalBeforeDiscountV2 = if (paymentFragment.quantity() == 0.0) 0.0 else paymentFragment.quantity() * paymentFragment.unit_amount_without_discount()
        consumeV2 = paymentFragment.allowance_used()
        available = paymentFragment.allowance_available() ?: 0.0
        // Each unit field walks the optional allowance_unit chain; if any link is null, the field
        // falls back to "".
        unit = paymentFragment.allowance_unit()?.fragments()?.priceUnitFragment()?.name() ?: ""
        unitPlural = paymentFragment.allowance_unit()?.fragments()?.priceUnitFragment()?.name_plural() ?: ""
        unitSymbol = paymentFragment.allowance_unit()?.fragments()?.priceUnitFragment()?.currency_symbol() ?: ""
        unitTypeV2 =  UnitType.safeValueOf(paymentFragment.allowance_unit()?.fragments()?.priceUnitFragment()?.type()?.rawValue() ?: "")

        accountId = AppUtil.parseStringToInt(account.fragments().accountFragment().account_id())
        type = account.fragments().accountFragment().type()

        userName = account.fragments().accountFragment().name()

        // Stores how many accesses the payment lists.
        accessSize = paymentFragment.accesses().size
    }

    /**
     * Maps the same way as the PaymentFragment constructor, but from booking payment data.
     */
    constructor(access: BookingPaymentFragment.Access, account : BookingPaymentFragment.Account, paymentFragment: BookingPaymentFragment) {

        val accountFragment = account.fragments().accountFragment()

        allowanceId = accountFragment.account_id()
        name = accountFragment.name()
        description = paymentFragment.price_description()
        origin = account.fragments().accountFragment().type()

        discount = paymentFragment.discount_pct() ?: 0.0
        startTime = 0
        endTime = 0
        isUnlimited = paymentFragment.unlimited_allowance()
        total = paymentFragment.total()
        subtotalBeforeDiscountV2 = if (paymentFragment.quantity() == 0.0) 0.0 else paymentFragment.quantity() * paymentFragment.unit_amount_without_discount()
        // Unlike the PaymentFragment constructor, an unlimited allowance records 0.0 used. For
        // example, unlimited=true with allowance_used 5.0 still stores 0.0.
        consumeV2 = if (paymentFragment.unlimited_allowance()) 0.0 else paymentFragment.allowance_used()
        available = paymentFragment.allowance_available() ?: 0.0
        unit = paymentFragment.allowance_unit()?.fragments()?.priceUnitFragment()?.name() ?: ""
        unitPlural = paymentFragment.allowance_unit()?.fragments()?.priceUnitFragment()?.name_plural() ?: ""
        unitSymbol = paymentFragment.allowance_unit()?.fragments()?.priceUnitFragment()?.currency_symbol() ?: ""
        unitTypeV2 =  UnitType.safeValueOf(paymentFragment.allowance_unit()?.fragments()?.priceUnitFragment()?.type()?.rawValue() ?: "")

        accountId = AppUtil.parseStringToInt(account.fragments().accountFragment().account_id())
        type = account.fragments().accountFragment().type()
        userName = account.fragments().accountFragment().name()

        accessSize = paymentFragment.accesses().size
    }

    companion object {
        const val MEMBER_ALLOWANCE = "Member"
        const val TEAM_ALLOWANCE = "Team"
        const val TEAM_INDIVIDUAL = "TEAM_INDIVIDUAL"
        const val TEAM_SHARED = "TEAM_SHARED"
        @JvmField
        val CREATOR = object : Parcelable.Creator<Allowance> {
            override fun createFromParcel(parcel: Parcel): Allowance {
                return Allowance(parcel)
            }

            // Returns an array of the requested size with every slot null.
            override fun newArray(size: Int): Array<Allowance?> {
                return arrayOfNulls(size)
            }
        }
    }
}
