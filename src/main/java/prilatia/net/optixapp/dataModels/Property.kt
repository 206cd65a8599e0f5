package prilatia.net.optixapp.dataModels

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * A custom property of the organization's profiles (e.g. "Industry"): how it is entered, its
 * choices, and the values the member gave it.
 */
@Parcelize
class Property(
    @SerializedName("property_id") val propertyId: Int,
    @SerializedName("name") val name: String,
    @SerializedName("type") val type: String,
    @SerializedName("required") private val required: Boolean,
    @SerializedName("display_onboarding") private val onboarding: Boolean,
    @SerializedName("options") val options: ArrayList<PropertyOption>,
    @SerializedName("values") var values: ArrayList<PropertyOption>
) : Parcelable {

    fun isRequired(): Boolean = required

    /** Whether onboarding asks for it. */
    fun displayOnboarding(): Boolean = onboarding

    fun inputType(): PropertyInputType = PropertyInputType.values().firstOrNull { it.type == type } ?: PropertyInputType.TEXT

    /** The id of the choice of each value, in order; -1 for a value that is no choice (free text). */
    fun getOptionIds(values: ArrayList<String>): ArrayList<Int> =
        ArrayList(values.map { value -> options.firstOrNull { it.value == value }?.propertyOptionId ?: -1 })

    companion object {
        enum class PropertyInputType(val type: String) {
            TEXT("text"), MULTILINE_TEXT("multiline_text"), SINGLE_SELECTION("single_select"), MULTI_SELECTION("multi_select")
        }
    }
}
