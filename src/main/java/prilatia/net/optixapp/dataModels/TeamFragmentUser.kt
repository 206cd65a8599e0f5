package prilatia.net.optixapp.dataModels

import android.os.Parcel
import android.os.Parcelable

import prilatia.net.optixapp.fragment.TeamFragment

/**
 * Immutable team-member model copied from a TeamFragment.User or rebuilt from a Parcel. The
 * Creator reads six values in the exact order writeToParcel writes them. The nested image is
 * written inline through UserFragmentImage's own writeToParcel and read back at the same position
 * through its CREATOR. Only userId is non-null; the text fields may be null.
 */
data class TeamFragmentUser (
        val email: String?,
        val fullname: String?,
        val image: UserFragmentImage,
        val name: String?,
        val surname: String?,
        val userId: String
) : Parcelable {

    companion object {
        /**
         * Unwraps the nested userFragment and copies its fields in constructor order; the image is
         * converted by UserFragmentImage.fromUserFragmentImage.
         */
        fun fromTeamFragmentUser(fragment: TeamFragment.User) : TeamFragmentUser {
            val userFragment = fragment.fragments().userFragment()
            return TeamFragmentUser(
                    userFragment.email(),
                    userFragment.fullname(),
                    UserFragmentImage.fromUserFragmentImage(userFragment.image()),
                    userFragment.name(),
                    userFragment.surname(),
                    userFragment.user_id()
            )
        }
        /**
         * Static CREATOR field that Android requires, backed by the nested Creator class.
         */
        @JvmField val CREATOR: Parcelable.Creator<TeamFragmentUser> = Creator()
    }

    class Creator : Parcelable.Creator<TeamFragmentUser> {
        override fun createFromParcel(parcel: Parcel): TeamFragmentUser {
            // Reads email, fullname, image, name, surname and userId in write order; the image
            // consumes its own fields in the middle, and the !! throws if userId is null.
            return TeamFragmentUser(
                    parcel.readString(),
                    parcel.readString(),
                    UserFragmentImage.CREATOR.createFromParcel(parcel),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<TeamFragmentUser?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(email)
        parcel.writeString(fullname)
        // Written inline rather than with writeParcelable, so no class name is stored and the
        // reader must call UserFragmentImage.CREATOR at exactly this position.
        image.writeToParcel(parcel, flags)
        parcel.writeString(name)
        parcel.writeString(surname)
        parcel.writeString(userId)
    }
    override fun describeContents(): Int = 0
}
