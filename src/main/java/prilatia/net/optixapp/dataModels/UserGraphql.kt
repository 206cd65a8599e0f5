package prilatia.net.optixapp.dataModels

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import prilatia.net.optixapp.fragment.UserFragment

/** A user as a GraphQL query names them (e.g. who may use a team's pass). */
@Parcelize
data class UserGraphql(val fullname: String?) : Parcelable {

    companion object {
        fun fromQueryUserFragment(fragment: UserFragment?): UserGraphql? = fragment?.let { UserGraphql(it.fullname()) }
    }
}
