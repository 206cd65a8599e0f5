package prilatia.net.optixapp.user.model

import android.content.Context
import com.google.gson.annotations.SerializedName
import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.AppUtil

/** What a check-in will cost (members/checkin/validate/): an invoice total, or allowance used. */
class CheckInCost(
    @SerializedName("total") val total: Double,
    @SerializedName("allowance_used") val allowanceUsed: Double,
    @SerializedName("allowance_unit") val allowanceUnit: String?
) {

    /** The text shown before checking in; empty when it costs nothing. */
    fun getCostMessage(context: Context, currencySymbol: String): String = when {
        total > 0 -> context.getString(R.string.CheckIn_x_will_be_added_to_your_personal_invoice,
            AppUtil.formatCurrency(currencySymbol, total.toFloat()))
        allowanceUsed > 0 -> context.getString(R.string.CheckIn_allowance_usage_x_unit,
            AppUtil.removeAllTrailingZeros(allowanceUsed.toString()), allowanceUnit ?: "")
        else -> ""
    }
}
