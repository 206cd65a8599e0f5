/*
 * Copies the few fields of a GraphQL plan template that plan screens need, and carries them
 * between screens through a Parcel. Both fragment constructors end up copying the same four
 * fields; the account-plan one first reaches into the nested template. selectedAccountId starts
 * empty and is the only field that can change after construction. The Parcel constructor reads in
 * the order writeToParcel writes.
 */
package prilatia.net.optixapp.dataModels;

import android.os.Parcel;
import android.os.Parcelable;

import prilatia.net.optixapp.fragment.AccountPlanFragment;
import prilatia.net.optixapp.fragment.PlanTemplateFragment;

/**
 * A plan of the GraphQL plan calls: a plan template that the organization offers, or the template
 * of a plan that an account holds, with the account that the member picked to sign up with (empty
 * for the member's own).
 */
public class MemberPlanV2 implements Parcelable {
    private final String plan_template_id;
    private final String name;
    private final Double price;
    private final String price_frequency;
    /**
     * Empty until a caller sets it; it is parcelled along with the template fields.
     */
    private String selectedAccountId = "";

    public MemberPlanV2(AccountPlanFragment fragment) {
        // Unwraps the held plan down to its template fragment, so both kinds of plan carry the
        // same fields.
        this(fragment.plan_template().fragments().planTemplateFragment());
    }

    public MemberPlanV2(PlanTemplateFragment fragment) {
        plan_template_id = fragment.plan_template_id();
        name = fragment.name();
        price = fragment.price();
        price_frequency = fragment.price_frequency();
    }

    protected MemberPlanV2(Parcel in) {
        plan_template_id = in.readString();
        name = in.readString();
        // price is a boxed Double that may be null, so it travels through writeValue and
        // readValue, which keep the null where writeDouble could not.
        price = (Double) in.readValue(Double.class.getClassLoader());
        price_frequency = in.readString();
        selectedAccountId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(plan_template_id);
        dest.writeString(name);
        dest.writeValue(price);
        dest.writeString(price_frequency);
        dest.writeString(selectedAccountId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this static field by name to rebuild plans from a Parcel.
     */
    public static final Creator<MemberPlanV2> CREATOR = new Creator<MemberPlanV2>() {
        @Override
        public MemberPlanV2 createFromParcel(Parcel in) {
            return new MemberPlanV2(in);
        }

        @Override
        public MemberPlanV2[] newArray(int size) {
            return new MemberPlanV2[size];
        }
    };

    public String getPlan_template_id() {
        return plan_template_id;
    }

    public String getName() {
        return name;
    }

    public Double getPrice() {
        return price;
    }

    public String getPrice_frequency() {
        return price_frequency;
    }

    public String getSelectedAccountId() {
        return selectedAccountId;
    }

    public void setSelectedAccountId(String selectedAccountId) {
        this.selectedAccountId = selectedAccountId;
    }
}
