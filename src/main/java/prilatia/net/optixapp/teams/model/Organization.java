/*
 * Maps the team JSON onto public fields named by SerializedName. Gson fills every field directly
 * except members, which goes through UsersFromJson. The Parcelable side writes every field in
 * declaration order, and the Parcel constructor reads them back in that same order. A new field
 * has to be added to both at the same position. The Gson path and the parcel path do not depend on
 * each other.
 */
package prilatia.net.optixapp.teams.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import prilatia.net.optixapp.dataModels.User;

/**
 * A team (the API calls it an organization): its profile, billing details, members and venue
 * memberships, and what the signed-in user is in it (admin "1", membershipStatus "1" for an
 * active membership). Read from the server's JSON by Gson and handed between screens as the
 * "team" extra.
 */
public class Organization implements Parcelable {
    @SerializedName("organization_id") public int organizationId;
    /**
     * The "" default applies only to objects built with the int constructor. The class has no
     * no-argument constructor, so Gson creates instances without running field initializers, and a
     * JSON without a name leaves it null.
     */
    @SerializedName("name") public String name = "";
    @SerializedName("profile") public String profile;
    @SerializedName("website") public String website;
    @SerializedName("twitter") public String twitter;
    @SerializedName("industry") public String industry;
    @SerializedName("headquarter") public String headquarter;
    @SerializedName("specialties") public List<String> specialties;
    @SerializedName("logo") public String logo;
    /**
     * Both reading and writing go through UsersFromJson.
     */
    @SerializedName("members") @JsonAdapter(UsersFromJson.class) public List<User> members;
    @SerializedName("memberships") public List<TeamMembership> memberShips;
    /**
     * This comes from the server on its own and is not derived from the members list.
     */
    @SerializedName("member_size") public int memberSize;
    @SerializedName("admin") public String admin;
    @SerializedName("membership_status") public String membershipStatus;
    @SerializedName("payment_method_exempt") public String paymentMethodExempt;
    @SerializedName("tax_number") public String taxNumber;
    @SerializedName("address") public String address;
    @SerializedName("address2") public String address2;
    @SerializedName("city") public String city;
    @SerializedName("postcode") public String postcode;
    @SerializedName("country") public String country;

    /**
     * Builds a team that knows only its id. name is "", the other references are null and
     * memberSize is 0.
     */
    public Organization(int organizationId) {
        this.organizationId = organizationId;
    }

    /**
     * The reads must follow writeToParcel exactly. One read out of order shifts every field after
     * it.
     */
    protected Organization(Parcel in) {
        organizationId = in.readInt();
        name = in.readString();
        profile = in.readString();
        website = in.readString();
        twitter = in.readString();
        industry = in.readString();
        headquarter = in.readString();
        // createStringArrayList returns null when writeStringList was given null, so a null list
        // round-trips as null. The two typed lists below behave the same way.
        specialties = in.createStringArrayList();
        logo = in.readString();
        // These depend on User's and TeamMembership's own parcel code matching their CREATORs.
        members = in.createTypedArrayList(User.CREATOR);
        memberShips = in.createTypedArrayList(TeamMembership.CREATOR);
        memberSize = in.readInt();
        admin = in.readString();
        membershipStatus = in.readString();
        paymentMethodExempt = in.readString();
        taxNumber = in.readString();
        address = in.readString();
        address2 = in.readString();
        city = in.readString();
        postcode = in.readString();
        country = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(organizationId);
        dest.writeString(name);
        dest.writeString(profile);
        dest.writeString(website);
        dest.writeString(twitter);
        dest.writeString(industry);
        dest.writeString(headquarter);
        dest.writeStringList(specialties);
        dest.writeString(logo);
        dest.writeTypedList(members);
        dest.writeTypedList(memberShips);
        dest.writeInt(memberSize);
        dest.writeString(admin);
        dest.writeString(membershipStatus);
        dest.writeString(paymentMethodExempt);
        dest.writeString(taxNumber);
        dest.writeString(address);
        dest.writeString(address2);
        dest.writeString(city);
        dest.writeString(postcode);
        dest.writeString(country);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    /**
     * Members come from the server as its user objects (with user_id), which User reads itself; a
     * team that the app stores with Gson holds them in Gson's own form.
     */
    static class UsersFromJson implements JsonDeserializer<List<User>>, JsonSerializer<List<User>> {
        @Override
        public List<User> deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            List<User> users = new ArrayList<>();
            // getAsJsonArray throws if members is not an array.
            for (JsonElement user : json.getAsJsonArray()) {
                try {
                    // An object with a user_id key is read by User's JSONObject constructor from
                    // the element's text. Any other object goes through Gson's default mapping.
                    // For example, {"user_id":5} takes the first path and {"name":"A"} the second.
                    users.add(user.getAsJsonObject().has("user_id") ? new User(new JSONObject(user.toString()))
                            : context.deserialize(user, User.class));
                } catch (JSONException e) {
                    // The exception is wrapped so Gson's caller sees a JsonParseException.
                    throw new JsonParseException(e);
                }
            }
            return users;
        }

        @Override
        public JsonElement serialize(List<User> users, Type type, JsonSerializationContext context) {
            JsonArray json = new JsonArray();
            // Each user is written with Gson's default mapping. Reading the result back takes the
            // user_id path only if that mapping produces a user_id key.
            for (User user : users) json.add(context.serialize(user));
            return json;
        }
    }

    /**
     * Parcelable readers use this to rebuild instances through the Parcel constructor.
     */
    public static final Creator<Organization> CREATOR = new Creator<Organization>() {
        @Override
        public Organization createFromParcel(Parcel in) {
            return new Organization(in);
        }

        @Override
        public Organization[] newArray(int size) {
            return new Organization[size];
        }
    };
}
