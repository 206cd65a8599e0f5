package prilatia.net.optixapp.dataModels

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import prilatia.net.optixapp.type.MobileAppCheckScreen

/** What the server says the app must show or do at start (mobileAppCheck). */
@Parcelize
class MobileAppCheckInfo(
    val message: String?,
    val messageScreen: MobileAppCheckScreen?,
    val title: String?,
    val canvasUrl: String?,
    val dismissible: Boolean?,
    val linkTo: String?,
    val linkText: String?,
    val doNotRepeatUntil: Int?,
    val shouldAuthenticate: Boolean?,
    val shouldSelectOrganization: Boolean?,
    val shouldSelectLocation: Boolean?
) : Parcelable
