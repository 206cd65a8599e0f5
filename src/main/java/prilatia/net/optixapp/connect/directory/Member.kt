package prilatia.net.optixapp.connect.directory

import com.google.gson.annotations.SerializedName

/** A member listed in the directory. */
data class Member(@SerializedName("full_name") val fullName: String, val email: String)
