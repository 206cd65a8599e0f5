package prilatia.net.optixapp.bookings.activity.comfirmation.contacts

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A person who can be invited: a member (userId > 0) or an address from the phone's contacts. */
@Parcelize
data class ContactItem(
    var userId: Int = 0,
    var imagePath: String? = null,
    var firstname: String? = null,
    var lastname: String? = null,
    var emailAddress: String? = null,
    var phoneNumber: String? = null,
    var type: ContactItemType = ContactItemType.PRILATIA_CONTACTS
) : Parcelable
