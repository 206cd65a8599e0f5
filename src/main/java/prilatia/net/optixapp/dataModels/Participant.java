/*
 * Builds a participant from a user or a bare user id, and passes it between screens through a
 * Parcel. The user constructor copies the user's ids, admin flag, names, e-mail and both picture
 * paths. The id and user constructors leave invitationStatus at UNKNOWN until a caller assigns the
 * public field. The Parcel constructor reads back in the order writeToParcel writes.
 */
package prilatia.net.optixapp.dataModels;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A person taking part in a booking or a team: the user, their team membership (peopleId) and
 * their answer to an invitation.
 */
public class Participant implements Parcelable {
    public static final int INVITATION_STATUS_PENDING = 0, INVITATION_STATUS_GOING = 1,
            INVITATION_STATUS_NOT_GOING = 2, INVITATION_STATUS_MAYBE = 3;

    public enum InvitationStatus { NEW, ATTENDING, NOT_ATTENDING, MAYBE, UNKNOWN }

    public int userId;
    public int peopleId;
    public boolean teamAdmin;
    public String imageThumbPath;
    public String imagePath;
    public String firstname;
    public String lastname;
    public String email;
    public InvitationStatus invitationStatus = InvitationStatus.UNKNOWN;

    public Participant(int userId) {
        this.userId = userId;
    }

    public Participant(User user) {
        this(user.getUserId());
        peopleId = user.getPeopleId();
        teamAdmin = user.getTeamAdmin();
        // The user's imagePath fills the thumbnail field, and imageLgPath fills the full picture.
        imageThumbPath = user.getImagePath();
        imagePath = user.getImageLgPath();
        firstname = user.getFirstname();
        lastname = user.getLastname();
        email = user.getEmail();
    }

    /** The participant for a user; no user gives an empty participant (id -1). */
    public static Participant changeUsertoParticipant(User user) {
        return user == null ? new Participant(-1) : new Participant(user);
    }

    protected Participant(Parcel in) {
        userId = in.readInt();
        peopleId = in.readInt();
        // The boolean travels as a byte, 1 for true; any nonzero byte reads back as true.
        teamAdmin = in.readByte() != 0;
        imageThumbPath = in.readString();
        imagePath = in.readString();
        firstname = in.readString();
        lastname = in.readString();
        email = in.readString();
        // The status travels by ordinal, so reordering or inserting constants changes what a
        // parcelled participant reads back as; an out-of-range number throws.
        invitationStatus = InvitationStatus.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userId);
        dest.writeInt(peopleId);
        dest.writeByte((byte) (teamAdmin ? 1 : 0));
        dest.writeString(imageThumbPath);
        dest.writeString(imagePath);
        dest.writeString(firstname);
        dest.writeString(lastname);
        dest.writeString(email);
        dest.writeInt(invitationStatus.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this static field by name to rebuild participants from a Parcel.
     */
    public static final Creator<Participant> CREATOR = new Creator<Participant>() {
        @Override
        public Participant createFromParcel(Parcel in) {
            return new Participant(in);
        }

        @Override
        public Participant[] newArray(int size) {
            return new Participant[size];
        }
    };
}
