/*
 * Holds one tax summary line (mode, rate, amount, tax) built either from a JSON object or from a
 * Parcel. writeToParcel stores the mode as a string followed by three doubles, and the Parcel
 * constructor reads them back in that same order.
 */
package prilatia.net.optixapp.dataModels

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

import prilatia.net.optixapp.type.TaxMode

class TaxSummaryItem : Parcelable {

    /**
     * The companion object itself serves as the Parcelable creator Android looks up.
     */
    companion object CREATOR : Parcelable.Creator<TaxSummaryItem> {
        override fun createFromParcel(parcel: Parcel): TaxSummaryItem {
            return TaxSummaryItem(parcel)
        }

        override fun newArray(size: Int): Array<TaxSummaryItem?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * optDouble returns the 0.0 fallback when a key is missing or not numeric.
     */
    constructor(jTaxSummary: JSONObject) {
        this.taxMode = TaxMode.valueOf(jTaxSummary.optString("tax_mode",""))
        this.taxRate = jTaxSummary.optDouble("tax_rate",0.0)
        this.totalAmount = jTaxSummary.optDouble("total_amount",0.0)
        this.totalTax = jTaxSummary.optDouble("total_tax",0.0)
    }

    constructor(parcel: Parcel) {
        // The !! throws if the mode string is null; the three doubles must follow in the order
        // writeToParcel uses.
        taxMode = TaxMode.valueOf(parcel.readString()!!)
        taxRate = parcel.readDouble()
        totalAmount = parcel.readDouble()
        totalTax = parcel.readDouble()
    }

    val taxMode: TaxMode
    val taxRate: Double
    val totalAmount: Double
    val totalTax: Double

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(taxMode.rawValue())
        dest.writeDouble(taxRate)
        dest.writeDouble(totalAmount)
        dest.writeDouble(totalTax)

    }

    override fun describeContents(): Int {
        return 0
    }
}
