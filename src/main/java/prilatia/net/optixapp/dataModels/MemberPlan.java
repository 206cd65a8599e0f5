/*
 * Builds a plan either from a server plan object or from a Parcel, and turns its period into
 * labels. The JSON constructor reads every field with a fallback: a missing id stays -1, missing
 * text is an empty string and missing numbers are 0. The subscribers and access arrays fill the
 * two lists in the order the server sends them. writeToParcel and the Parcel constructor must
 * handle the same fields in the same order, and CREATOR joins them when Android rebuilds a plan.
 * The four period helpers all read the single period string.
 */
package prilatia.net.optixapp.dataModels;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import prilatia.net.optixapp.plans.model.SubscriberKotlin;

/**
 * A plan of the REST plan calls: a plan that the venue offers, or one that a member (mpId) or a
 * team (opId, orgId, teamName) holds, with its price per period and the access it gives. The JSON
 * keys are those of the server's plan objects (see PlanKotlin).
 */
public class MemberPlan implements Parcelable {
    public static final int MEMBERPLAN_PENDING = 2;

    public enum Type {
        ORGANIZATION,
        MEMBER,
        NO_PLAN
    }

    /**
     * -1 marks a plan with no id: the no-argument constructor keeps it, and the JSON constructor
     * falls back to it.
     */
    private int planId = -1;
    private String planName = "";
    private String planNameShort = "";
    private String description = "";
    private float price;
    private float total;
    private String period = "";
    private int venueId;
    /**
     * Each of the three holder ids stays -1 when the plan is not held that way; the JSON
     * constructor keeps -1 for a missing key.
     */
    private int mpId = -1;
    private int opId = -1;
    private int orgId = -1;
    private String teamName = "";
    private int individualUsage;
    private int status;
    private int effectiveDate;
    private int expiryDate;
    private int privatePlan;
    private float credit;
    /**
     * Stays CAD until the JSON constructor or setCreditUnit changes it; the Parcel code stores it
     * by enum name.
     */
    private Access.CreditUnit creditUnit = Access.CreditUnit.CAD;
    private List<SubscriberKotlin> subscriberArrayList = new ArrayList<>();
    private List<Access> accessArrayList = new ArrayList<>();

    public MemberPlan() {
    }

    public MemberPlan(JSONObject json) {
        planId = json.optInt("planId", -1);
        planName = json.optString("name");
        // Read after planName, which is its fallback: a plan named "Gold" with no shortName gets
        // "Gold" for both.
        planNameShort = json.optString("shortName", planName);
        description = json.optString("description");
        price = (float) json.optDouble("price", 0);
        // Must follow price: with a price of 100 and no total key, total is 100 too.
        total = (float) json.optDouble("total", price);
        period = json.optString("period");
        venueId = json.optInt("venueId");
        mpId = json.optInt("mpId", -1);
        opId = json.optInt("opId", -1);
        orgId = json.optInt("orgId", -1);
        teamName = json.optString("teamName");
        individualUsage = json.optInt("individualUsage");
        status = json.optInt("status");
        // Both timestamps are read as ints and are 0 when the key is missing.
        effectiveDate = json.optInt("start_timestamp");
        expiryDate = json.optInt("end_timestamp");
        privatePlan = json.optInt("private");
        // The credit comes as a string, and Access turns it into a number.
        credit = Access.Companion.creditOf(json.optString("credit"));
        creditUnit = unitToEnum(json.optString("unit"));
        JSONArray subscribers = json.optJSONArray("subscribers");
        // A missing subscribers array leaves the list empty; a missing field of an entry gives 0
        // or an empty string.
        for (int i = 0; subscribers != null && i < subscribers.length(); i++) {
            JSONObject s = subscribers.optJSONObject(i);
            subscriberArrayList.add(new SubscriberKotlin(s.optInt("opId"), s.optInt("peopleId"), s.optInt("startTimestamp"),
                    s.optInt("endTimestamp"), s.optInt("userId"), s.optString("name"), s.optString("surname"), s.optString("email")));
        }
        JSONArray access = json.optJSONArray("access");
        // Access entries keep the server's order.
        for (int i = 0; access != null && i < access.length(); i++) {
            accessArrayList.add(Access.Companion.fromJson(access.optJSONObject(i)));
        }
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them; a change on one side
     * only shifts every later value.
     */
    protected MemberPlan(Parcel in) {
        planId = in.readInt();
        planName = in.readString();
        planNameShort = in.readString();
        description = in.readString();
        price = in.readFloat();
        total = in.readFloat();
        period = in.readString();
        venueId = in.readInt();
        mpId = in.readInt();
        opId = in.readInt();
        orgId = in.readInt();
        teamName = in.readString();
        individualUsage = in.readInt();
        status = in.readInt();
        effectiveDate = in.readInt();
        expiryDate = in.readInt();
        privatePlan = in.readInt();
        credit = in.readFloat();
        // valueOf needs the exact constant name that writeToParcel stored, and throws on any
        // other.
        creditUnit = Access.CreditUnit.valueOf(in.readString());
        subscriberArrayList = in.createTypedArrayList(SubscriberKotlin.CREATOR);
        accessArrayList = in.createTypedArrayList(Access.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(planId);
        dest.writeString(planName);
        dest.writeString(planNameShort);
        dest.writeString(description);
        dest.writeFloat(price);
        dest.writeFloat(total);
        dest.writeString(period);
        dest.writeInt(venueId);
        dest.writeInt(mpId);
        dest.writeInt(opId);
        dest.writeInt(orgId);
        dest.writeString(teamName);
        dest.writeInt(individualUsage);
        dest.writeInt(status);
        dest.writeInt(effectiveDate);
        dest.writeInt(expiryDate);
        dest.writeInt(privatePlan);
        dest.writeFloat(credit);
        dest.writeString(creditUnit.name());
        dest.writeTypedList(subscriberArrayList);
        dest.writeTypedList(accessArrayList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this static field by name to rebuild plans from a Parcel, as in an Intent
     * extra.
     */
    public static final Creator<MemberPlan> CREATOR = new Creator<MemberPlan>() {
        @Override
        public MemberPlan createFromParcel(Parcel in) {
            return new MemberPlan(in);
        }

        @Override
        public MemberPlan[] newArray(int size) {
            return new MemberPlan[size];
        }
    };

    /** "days" and "hours" count time; any other unit counts money. */
    public Access.CreditUnit unitToEnum(String unit) {
        return Access.Companion.unitOf(unit);
    }

    public boolean isMonthlyPlan() {
        // Only the exact lowercase word counts: "Month" or "monthly" is neither monthly nor
        // one-off, and timePeriod shows it as it stands.
        return "month".equals(period);
    }

    public boolean isYearlyPlan() {
        return "year".equals(period);
    }

    /** A plan without a period is paid once. */
    public boolean isOneOffPlan() {
        return period == null || period.isEmpty();
    }

    /** For example "Monthly", or "One-off" for a plan paid once. */
    public String timePeriod() {
        // One-off is tested first, so a null or empty period gives "One-off"; a period such as
        // "week" is returned unchanged.
        return isOneOffPlan() ? "One-off" : isMonthlyPlan() ? "Monthly" : isYearlyPlan() ? "Yearly" : period;
    }

    /** The period after a price, as in "$100/month". */
    public String timePeriodShort() {
        // Empty for a one-off plan, so a price such as "$100" shows with no suffix.
        return isOneOffPlan() ? "" : period;
    }

    /** For example "Per month", or "One-off" for a plan paid once. */
    public String timePeriodPer() {
        // Tests one-off first, so a null period gives "One-off" instead of "Per null" from the
        // concatenation.
        return isOneOffPlan() ? "One-off" : "Per " + period;
    }

    public int getPlanId() {
        return planId;
    }

    public void setPlanId(int planId) {
        this.planId = planId;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public float getCredit() {
        return credit;
    }

    public void setCredit(float credit) {
        this.credit = credit;
    }

    public Access.CreditUnit getCreditUnit() {
        return creditUnit;
    }

    public void setCreditUnit(Access.CreditUnit creditUnit) {
        this.creditUnit = creditUnit;
    }

    public String getPlanNameShort() {
        return planNameShort;
    }

    public String getDescription() {
        return description;
    }

    public float getPrice() {
        return price;
    }

    public float getTotal() {
        return total;
    }

    public String getPeriod() {
        return period;
    }

    public int getVenueId() {
        return venueId;
    }

    public int getMpId() {
        return mpId;
    }

    public int getOpId() {
        return opId;
    }

    public int getOrgId() {
        return orgId;
    }

    public String getTeamName() {
        return teamName;
    }

    public int getIndividualUsage() {
        return individualUsage;
    }

    public int getStatus() {
        return status;
    }

    public int getEffectiveDate() {
        return effectiveDate;
    }

    public int getExpiryDate() {
        return expiryDate;
    }

    public int getPrivatePlan() {
        return privatePlan;
    }

    /**
     * Returns the list itself, not a copy, so changes made through it change this plan and what it
     * parcels.
     */
    public List<SubscriberKotlin> getSubscriberArrayList() {
        return subscriberArrayList;
    }

    public List<Access> getAccessArrayList() {
        return accessArrayList;
    }
}
