/*
 * Models a plan that Gson fills from JSON (only @Expose fields, some under @SerializedName keys)
 * and that Android passes between components as a Parcelable. Raw server values for credit, unit,
 * status and visibility stay private and are read through computed properties that turn them into
 * numbers and enums. CREATOR rebuilds a plan by reading values in exactly the order writeToParcel
 * writes them, including a presence flag for usage and size-prefixed lists, so the two must change
 * together. Builder and create make plans with only a few fields set and fixed defaults for the
 * rest.
 */
package prilatia.net.optixapp.plans.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PlanKotlin(
        @Expose val planId: Int,
        @Expose val name: String,
        @Expose val description: String,
        @Expose val locationId: Int,
        @SerializedName("credit") @Expose private val _credit: String?,
        @SerializedName("unit") @Expose private val _unit: String?,
        @Expose val parentId: Int,
        @Expose val workspaceType: String?,
        @Expose val wsId: Int,
        @Expose val wsTypeId: Int,
        @Expose val mpId: Int,
        @Expose val opId: Int,
        @Expose val orgId: Int,
        @SerializedName("start_timestamp") @Expose val effectiveDate: Int,
        @SerializedName("end_timestamp") @Expose val expiryDate: Int,
        @Expose val period: String,
        @Expose val discount: Int,
        @Expose val memberDiscount: Int,
        @Expose val planPrice: Double,
        @Expose val price: Double,
        @Expose val total: Double,
        @SerializedName("status") @Expose private val _status: Int,
        @SerializedName("private") @Expose private val _visibility: Int,
        @Expose val individualUsage: Int,
        @Expose val usage: UsageKotlin? = null,
        @Expose val access: List<AccessKotlin> = emptyList(),
        @Expose val subscribers: List<SubscriberKotlin> = emptyList(),
        @Expose val setupFee: String? = null,
        @Expose val deposit: String? = null,
        @Expose val terms: String? = null,
        @Expose val restrictions: String? = null
) : Parcelable {
    companion object {
        /** Credit value reported for plans with unlimited credit. */
        const val NO_VALUE = -1f

        /**
         * Runs init on a new Builder and then builds, so create { planId = 5; status { 1 } } gives
         * a plan whose status reads ACCEPTED and whose other numbers are 0.
         */
        fun create(init: Builder.() -> Unit): PlanKotlin = Builder(init).build()

        @JvmField
        val CREATOR: Parcelable.Creator<PlanKotlin> = object : Parcelable.Creator<PlanKotlin> {
            override fun createFromParcel(parcel: Parcel): PlanKotlin = with(parcel) {
                // Arguments follow the constructor order, which writeToParcel mirrors; the !!
                // reads match the non-null name, description and period parameters.
                PlanKotlin(
                        readInt(), readString()!!, readString()!!, readInt(), readString(), readString(),
                        readInt(), readString(), readInt(), readInt(), readInt(), readInt(), readInt(),
                        readInt(), readInt(), readString()!!, readInt(), readInt(), readDouble(), readDouble(), readDouble(),
                        readInt(), readInt(), readInt(),
                        if (readInt() == 0) null else UsageKotlin.CREATOR.createFromParcel(this),
                        MutableList(readInt()) { AccessKotlin.CREATOR.createFromParcel(this) },
                        MutableList(readInt()) { SubscriberKotlin.CREATOR.createFromParcel(this) },
                        readString(), readString(), readString(), readString()
                )
            }

            override fun newArray(size: Int): Array<out PlanKotlin?> = arrayOfNulls(size)
        }
    }

    enum class Visibility {
        PRIVATE,
        PUBLIC
    }

    enum class Status {
        ACCEPTED,
        PENDING,
        DECLINED,
        UNKNOWN
    }

    enum class CreditUnit {
        DAY,
        HOUR,
        MONEY
    }

    enum class Type(val type: String) {
        NO_PLAN(""),
        ORGANIZATION("organization"),
        MEMBER("member");

        companion object {
            /**
             * from compares against the constant names such as "MEMBER", not the lowercase type
             * strings; null or any unmatched value gives NO_PLAN, and to likewise falls back to
             * NO_PLAN's name for null.
             */
            fun from(value: String?): Type = Type.values().firstOrNull { it.name == value } ?: NO_PLAN
            fun to(value: Type?): String = Type.values().firstOrNull { it == value }?.name ?: NO_PLAN.name
        }
    }

    /**
     * The private no-arg constructor means a Builder can only be made with an init block.
     */
    class Builder private constructor() {
        var planId: Int = 0
        var locationId: Int = 0
        var name: String = ""
        var description: String = ""
        var status: Int = 0
        var visibility: Int = 0
        /**
         * Left at "", credit reads as 0f because toFloat throws and is caught, and unit reads as
         * MONEY.
         */
        var credit: String? = ""
        var unit: String? = ""

        constructor(init: Builder.() -> Unit) : this() {
            init()
        }

        /**
         * Each setter evaluates its lambda with the builder as receiver and returns the builder,
         * so calls can be chained.
         */
        fun credit(init: Builder.() -> String?) = apply { credit = init() }
        fun unit(init: Builder.() -> String?) = apply { unit = init() }
        fun visibility(init: Builder.() -> Int) = apply { visibility = init() }
        fun status(init: Builder.() -> Int) = apply { status = init() }

        /**
         * Fields the builder does not hold get zero ids and prices, empty workspaceType and
         * period, and the constructor defaults of null usage, empty lists and null text fields.
         */
        fun build() = PlanKotlin(
                planId, name, description, locationId, credit, unit, 0, "",
                0, 0, 0, 0, 0, 0, 0, "", 0, 0, 0.0, 0.0, 0.0,
                status, visibility, 0
        )
    }

    /**
     * Case-insensitive, so "Unlimited" also matches; a null raw credit gives false.
     */
    fun hasUnlimitedCredit(): Boolean = "unlimited" == _credit?.toLowerCase()
    fun isForAllSpaces(): Boolean = wsId < 0 && wsTypeId < 0

    /**
     * Callers should check for NO_VALUE before doing arithmetic; for example "12.5" gives 12.5f,
     * while "abc" or null gives 0f.
     */
    val credit: Float
        get() = if (hasUnlimitedCredit()) {
            NO_VALUE
        } else try {
            _credit?.toFloat() ?: 0f
        } catch (e: NumberFormatException) {
            0f
        }

    /**
     * Only the exact strings "days" and "hours" are matched; null or any other text counts as
     * MONEY.
     */
    val unit: PlanKotlin.CreditUnit
        get() = when (_unit) {
            "days" -> PlanKotlin.CreditUnit.DAY
            "hours" -> PlanKotlin.CreditUnit.HOUR
            else -> PlanKotlin.CreditUnit.MONEY
        }

    /**
     * Codes outside 1 to 3, including the builder default of 0, map to UNKNOWN.
     */
    val status: PlanKotlin.Status
        get() = when (_status) {
            1 -> PlanKotlin.Status.ACCEPTED
            2 -> PlanKotlin.Status.PENDING
            3 -> PlanKotlin.Status.DECLINED
            else -> PlanKotlin.Status.UNKNOWN
        }

    /**
     * Only 1 means private; 0 or any other value is public.
     */
    val visibility: PlanKotlin.Visibility
        get() = if (_visibility == 1) PlanKotlin.Visibility.PRIVATE else PlanKotlin.Visibility.PUBLIC

    val type: PlanKotlin.Type
        get() = when {
            // opId is checked first, so a plan with both opId and mpId positive is ORGANIZATION.
            opId > 0 -> PlanKotlin.Type.ORGANIZATION
            mpId > 0 -> PlanKotlin.Type.MEMBER
            else -> PlanKotlin.Type.NO_PLAN
        }

    /**
     * Without usage data, both used and remaining read as 0.0 rather than null.
     */
    val creditUsed: Double get() = usage?.used ?: 0.0
    val creditRemaining: Double get() = usage?.remaining ?: 0.0

    override fun describeContents(): Int = 0
    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            writeInt(planId)
            writeString(name)
            writeString(description)
            writeInt(locationId)
            writeString(_credit)
            writeString(_unit)
            writeInt(parentId)
            writeString(workspaceType)
            writeInt(wsId)
            writeInt(wsTypeId)
            writeInt(mpId)
            writeInt(opId)
            writeInt(orgId)
            writeInt(effectiveDate)
            writeInt(expiryDate)
            writeString(period)
            writeInt(discount)
            writeInt(memberDiscount)
            writeDouble(planPrice)
            writeDouble(price)
            writeDouble(total)
            writeInt(_status)
            writeInt(_visibility)
            writeInt(individualUsage)
            // CREATOR reads this 0/1 flag to decide whether a UsageKotlin follows in the parcel.
            if (usage == null) {
                writeInt(0)
            } else {
                writeInt(1)
                usage.writeToParcel(this, flags)
            }
            // The count is written before the elements so that CREATOR knows how many entries to
            // read back for each list.
            writeInt(access.size)
            access.forEach { it.writeToParcel(this, flags) }
            writeInt(subscribers.size)
            subscribers.forEach { it.writeToParcel(this, flags) }
            writeString(setupFee)
            writeString(deposit)
            writeString(terms)
            writeString(restrictions)
        }
    }
}
