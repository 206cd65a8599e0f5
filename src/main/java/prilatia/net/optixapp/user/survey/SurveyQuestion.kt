package prilatia.net.optixapp.user.survey

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/** The satisfaction (NPS) question that the organization asks its members. */
@Parcelize
class SurveyQuestion(
    @SerializedName("question_id") val questionId: Int,
    @SerializedName("question") val question: String
) : Parcelable
