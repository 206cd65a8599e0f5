/*
 * Builds a venue from the venues/get JSON. Plain fields are read directly, and each nested object
 * goes through part, which lets Gson map it onto one of the static nested classes by their
 * SerializedName keys. membership and appConfig stay null when their object is missing, while
 * payoutGateway and settings fall back to empty instances, so their lists can be read without a
 * null check. All fields are final and are set once in the constructor.
 */
package prilatia.net.optixapp.dataModels;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** An organisation (venue), as venues/get/{id}/ returns it. */
public class Venue {
    /**
     * One Gson serves every nested object of every venue.
     */
    private static final Gson GSON = new Gson();

    public final int venueId;
    public final String name;
    public final String currencySymbol;
    public final String timezone;
    public final String logoImageUrl;
    public final boolean skypeBusiness;
    /** The signed-in user's membership of this venue, or null. */
    public final Membership membership;
    public final AppConfig appConfig;
    public final PayoutGateway payoutGateway;
    public final Settings settings;
    /** The venue's current terms and conditions and their version. */
    public final String termsVersion;
    public final String termsAndConditions;

    public Venue(JSONObject json) {
        venueId = json.optInt("venue_id", -1);
        name = json.optString("name", "");
        // isNull is true for a missing key as well as for JSON null, so both give null here.
        currencySymbol = json.isNull("currency_symbol") ? null : json.optString("currency_symbol");
        timezone = json.optString("timezone", "UTC");
        logoImageUrl = json.isNull("logo_image_url") ? null : json.optString("logo_image_url");
        skypeBusiness = json.optBoolean("skype_business", false);
        membership = part(json, "membership", Membership.class);
        appConfig = part(json, "app_config", AppConfig.class);
        PayoutGateway gateway = part(json, "payment_gateway", PayoutGateway.class);
        payoutGateway = gateway == null ? new PayoutGateway() : gateway;
        Settings venueSettings = part(json, "settings", Settings.class);
        settings = venueSettings == null ? new Settings() : venueSettings;
        termsVersion = json.isNull("terms_version") ? null : json.optString("terms_version");
        termsAndConditions = json.isNull("terms_and_conditions") ? null : json.optString("terms_and_conditions");
    }

    private static <T> T part(JSONObject json, String key, Class<T> type) {
        JSONObject part = json.optJSONObject(key);
        // Passes the object's text to Gson; a key holding no object, such as an array or a string,
        // gives null.
        return part == null ? null : GSON.fromJson(part.toString(), type);
    }

    public static class Membership {
        @SerializedName("status")
        public int status;
        @SerializedName("member_status")
        public int memberStatus;
        @SerializedName("require_custom_terms")
        public int requireCustomTerms;
        /**
         * These empty defaults remain when the key is absent from the membership object.
         */
        @SerializedName("features")
        public Map<String, Boolean> features = new HashMap<>();
        @SerializedName("features_version")
        public Map<String, String> featuresVersion = new HashMap<>();
        @SerializedName("specialities")
        public Map<String, Boolean> specialities = new HashMap<>();
    }

    public static class AppConfig {
        @SerializedName("is_network")
        private boolean network;
        @SerializedName("logo_url")
        public String logoUrl;

        public boolean isNetwork() {
            return network;
        }
    }

    /** The ways members can add a payment method at this venue. */
    public static class PayoutGateway {
        @SerializedName("payout_methods")
        public ArrayList<String> payoutMethods = new ArrayList<>();
    }

    public static class Settings {
        @SerializedName("member_tracking_level")
        public int memberTrackingLevel;
        @SerializedName("payment_methods")
        public List<String> paymentMethods = new ArrayList<>();
    }
}
