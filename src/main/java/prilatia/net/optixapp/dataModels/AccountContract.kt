/*
 * Pairs an account with an admin flag and an optional list of team members, built from a query
 * fragment and written to a parcel field by field. The account's fields are written inline, not as
 * a nested parcelable, so the Creator reads them back through Account.CREATOR before reading its
 * own fields.
 */
package prilatia.net.optixapp.dataModels

import android.os.Parcel
import android.os.Parcelable
import prilatia.net.optixapp.fragment.AccountContractFragment

data class AccountContract(val account: Account,
                           val isAdmin: Boolean,
                           val members: List<TeamFragmentUser>?) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        this.account.writeToParcel(dest, flags)
        dest.writeInt(if (this.isAdmin) {1} else {0})

        // A leading 0/1 flag tells a null member list apart from an empty one, and the size
        // follows only when the flag is 1.
        if (this.members == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(this.members.size)

            for (member in this.members) {
                member.writeToParcel(dest, flags)
            }
        }
    }

    class Creator: Parcelable.Creator<AccountContract> {
        override fun createFromParcel(parcel: Parcel): AccountContract {
            val account = Account.CREATOR.createFromParcel(parcel)
            val isAdmin = parcel.readInt() != 0

            var members: MutableList<TeamFragmentUser>? = null
            if (parcel.readInt() != 0) {
                val size = parcel.readInt()
                members = ArrayList(size)
                // Reads exactly the written count of members, each one taking its own fields from
                // the parcel in sequence; a size of 0 adds none.
                while (members.size != size) {
                    members.add(TeamFragmentUser.CREATOR.createFromParcel(parcel))
                }
            }

            return AccountContract(account, isAdmin, members)
        }

        override fun newArray(size: Int): Array<AccountContract?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AccountContract> = Creator()

        fun fromQueryAccountContractsFragment(fragment: AccountContractFragment) : AccountContract {
                // Members stay null when any link from team to users is null, so a contract
                // without a team keeps null rather than an empty list.
                var members = fragment.team()?.fragments()?.teamFragment()?.users()?.map { member ->
                    TeamFragmentUser.fromTeamFragmentUser(member)
                }

            if (members != null) {
                // The account fragment must be non-null here; a missing one throws a
                // NullPointerException at the !! assertion.
                return AccountContract(
                        Account.fromQueryAccountFragment(fragment.account().fragments().accountFragment())!!,
                        fragment.is_admin(), members
                )
            } else {
                return AccountContract(
                        Account.fromQueryAccountFragment(fragment.account().fragments().accountFragment())!!,
                        fragment.is_admin(), null
                )
            }
        }
    }
}
