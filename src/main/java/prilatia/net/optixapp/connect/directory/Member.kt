package prilatia.net.optixapp.connect.directory

import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.annotations.SerializedName

/** A member listed in the directory. */
data class Member(@SerializedName("full_name") val fullName: String, val email: String)

/** The members' names, one below the other, in place of what the layout showed. */
fun LinearLayout.showMembers(members: List<Member>) {
    removeAllViews()
    members.forEach { member -> addView(TextView(context).apply { text = member.fullName }) }
}
