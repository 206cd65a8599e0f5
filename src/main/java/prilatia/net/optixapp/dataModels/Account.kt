/*
 * Models an account as an id, name, type and optional team id, built from a query fragment and
 * passed between components as a parcel or by serialization. writeToParcel and the Creator must
 * keep the same field order.
 */
package prilatia.net.optixapp.dataModels

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import prilatia.net.optixapp.fragment.AccountFragment

data class Account(val accountId: String, val name: String, val type: AccountType, val teamId: String?) : Serializable,
        Parcelable {
    enum class AccountType(val type: String) {
        MEMBER("MEMBER"),
        TEAM("TEAM"),
        UNKNOWN("UNKNOWN");

        companion object {
            fun fromString(value: String) : AccountType {
                // The input is upper-cased before matching, so "team" gives TEAM, and any
                // unmatched string falls back to UNKNOWN instead of throwing.
                return AccountType.values().find { it.type == value.toUpperCase() } ?: UNKNOWN
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.accountId)
        dest.writeString(this.name)
        // The enum name is written so that valueOf in the Creator can restore it, and the four
        // strings are read back in exactly this order.
        dest.writeString(this.type.name)
        dest.writeString(this.teamId)
    }

    class Creator : Parcelable.Creator<Account> {
        override fun createFromParcel(parcel: Parcel): Account {
            return Account(parcel.readString(), parcel.readString(),
                    Account.AccountType.valueOf(parcel.readString()), parcel.readString())
        }

        override fun newArray(size: Int): Array<Account?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Account> = Creator()

        fun fromQueryAccountFragment(fragment: AccountFragment?): Account? {
            // A null fragment yields null; otherwise the fragment's type string is mapped through
            // fromString.
            return if (fragment == null) {
                null
            } else {
                Account(fragment.account_id(), fragment.name(), Account.AccountType.fromString(fragment.type()),
                        fragment.team_id())
            }
        }
    }
}
