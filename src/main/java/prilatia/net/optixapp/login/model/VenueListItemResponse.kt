package prilatia.net.optixapp.login.model

import com.google.gson.annotations.SerializedName

/** members/memberships/: the venues the e-mail is a member of or asked to join. */
class VenueListItemResponse(@SerializedName("data") val venues: List<VenueListItem>)
