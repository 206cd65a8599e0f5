package prilatia.net.optixapp.dataModels

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import prilatia.net.optixapp.fragment.PriceFragment

/** An hourly price of a resource, in a currency or a custom unit, with an optional daily maximum. */
@Parcelize
class Price(val price: Double, val priceMax: Double?, val unit: PriceUnit) : Parcelable {

    constructor(fragment: PriceFragment) : this(
            fragment.price(),
            fragment.price_max(),
            fragment.unit().fragments().priceUnitFragment().let {
                PriceUnit(it.name(), UnitType.safeValueOf(it.type().rawValue()))
            })

    @Parcelize
    class PriceUnit(val name: String, val type: UnitType) : Parcelable
}

/** Carries a list of prices through a Parcel. */
@Parcelize
class PriceWrapper(private val list: List<Price>) : Parcelable {
    fun getList(): List<Price> = list
}
