/*
 * Keeps the large picture address of a GraphQL user and carries it through a Parcel with
 * hand-written code. writeToParcel writes the one nullable string and Creator reads it back the
 * same way. The @JvmField CREATOR exposes that creator as the static field Android looks for.
 */
package prilatia.net.optixapp.dataModels

import android.os.Parcel
import android.os.Parcelable
import prilatia.net.optixapp.fragment.UserFragment

/** The picture of a user in a team (TeamFragmentUser): its large size, null when the user has none. */
data class UserFragmentImage(val large: String?) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(large)
    }

    class Creator : Parcelable.Creator<UserFragmentImage> {
        override fun createFromParcel(parcel: Parcel): UserFragmentImage = UserFragmentImage(parcel.readString())

        override fun newArray(size: Int): Array<UserFragmentImage?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserFragmentImage> = Creator()

        /**
         * Takes only the large size from the image set fragment.
         */
        fun fromUserFragmentImage(image: UserFragment.Image): UserFragmentImage =
                UserFragmentImage(image.fragments().imageSetFragment().large())
    }
}
