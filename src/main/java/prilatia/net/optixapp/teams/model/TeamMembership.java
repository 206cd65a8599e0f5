/*
 * Carries one flag, whether the team is listed in the directory, from Gson and through a Parcel,
 * where it takes up a single byte.
 */
package prilatia.net.optixapp.teams.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/** A team's membership in a venue: whether the team is listed in the venue's team directory. */
public class TeamMembership implements Parcelable {
    @SerializedName("list_on_directory") public boolean listOnDirectory;

    protected TeamMembership(Parcel in) {
        // Any nonzero byte reads as true, and writeToParcel writes only 1 or 0, so a round trip
        // keeps the value.
        listOnDirectory = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (listOnDirectory ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild the object from the parcel.
     */
    public static final Creator<TeamMembership> CREATOR = new Creator<TeamMembership>() {
        @Override
        public TeamMembership createFromParcel(Parcel in) {
            return new TeamMembership(in);
        }

        @Override
        public TeamMembership[] newArray(int size) {
            return new TeamMembership[size];
        }
    };
}
