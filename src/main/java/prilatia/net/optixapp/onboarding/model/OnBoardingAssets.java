/*
 * Parcelable holder for everything the onboarding flow reads and writes for one member, carried
 * between screens as fragment arguments and intent extras. The static checks decide readiness:
 * isUserDetailSet tests the member's details, propertiesReady tests custom properties through the
 * two group wrappers, and checkAllRequirements combines both with the plan and payment
 * requirements to say whether any onboarding remains. The Parcel constructor must read the fields
 * in exactly the order writeToParcel writes them.
 */
package prilatia.net.optixapp.onboarding.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import prilatia.net.optixapp.Specialities;
import prilatia.net.optixapp.dataModels.Member;
import prilatia.net.optixapp.dataModels.MemberPlan;
import prilatia.net.optixapp.dataModels.MemberPlanV2;
import prilatia.net.optixapp.dataModels.PaymentMethod;
import prilatia.net.optixapp.dataModels.Property;
import prilatia.net.optixapp.dataModels.PropertyGroup;
import prilatia.net.optixapp.dataModels.UserDetail;
import prilatia.net.optixapp.products.model.ProductItem;
import prilatia.net.optixapp.teams.model.Organization;

/**
 * What the onboarding of a member needs and has: the member and their team role, the plans,
 * passes and payment methods on offer, the custom properties to fill in, and what the member has
 * picked so far. The "skip" assets (onBoardingNeeded false) say that there is nothing to do.
 */
public class OnBoardingAssets implements Parcelable {
    /**
     * Values for onboardingState; new assets start as a normal user.
     */
    public static final int ON_BOARDING_NORMAL_USER = 0;
    public static final int ON_BOARDING_TEAM_USER = 1;
    public static final int ON_BOARDING_TEAM_ADMIN = 2;

    /**
     * Set only through a constructor; the full constructor always makes it true by calling
     * this(true).
     */
    public final boolean onBoardingNeeded;
    /**
     * -1 means no member was given, as in the skip assets.
     */
    public int memberId = -1;
    public Organization primaryOrganization;
    public int onboardingState = ON_BOARDING_NORMAL_USER;
    /**
     * Parcelled by enum name, so it must be non-null when written.
     */
    public Member.MemberStatus memberStatus = Member.MemberStatus.UNKNOWN_MEMBER;
    public int memberPaymentMethodExempt;
    public boolean admin;
    public boolean primaryAdmin;
    public boolean planRequired;
    public boolean paymentRequired;
    /**
     * The lists start empty so the skip assets hold no null lists. The full constructor replaces
     * them with the given list objects without copying them.
     */
    public ArrayList<MemberPlan> plans = new ArrayList<>();
    public ArrayList<MemberPlan> memberPlans = new ArrayList<>();
    public ArrayList<MemberPlanV2> plansV2 = new ArrayList<>();
    public ArrayList<MemberPlanV2> memberPlansV2 = new ArrayList<>();
    public ArrayList<ProductItem> memberAllowances = new ArrayList<>();
    public ArrayList<ProductItem> allowances = new ArrayList<>();
    public PaymentMethod defaultPaymentMethod;
    public ArrayList<PaymentMethod> availableMethods = new ArrayList<>();
    /**
     * buildOnBoardingPageData turns each property in these groups into one page, public ones in
     * the profile section and private ones in the private details section.
     */
    public ArrayList<PropertyGroup> publicCustomPropertyGroups = new ArrayList<>();
    public ArrayList<PropertyGroup> privateCustomPropertyGroups = new ArrayList<>();
    public UserDetail userDetail;
    public boolean activeOnBoarding;

    /**
     * Any one of the three selections is enough to satisfy planRequired in checkAllRequirements.
     */
    public MemberPlan selectedPlan;
    public MemberPlanV2 selectedPlanV2;
    public ProductItem selectedAllowance;
    public boolean publicUserDetailsOriginallySet;
    public boolean privateUserDetailsOriginallySet;
    public boolean paymentOriginallySet;

    /**
     * Skip assets: every other field keeps its default, and checkAllRequirements returns false for
     * them at once.
     */
    public OnBoardingAssets(boolean onBoardingNeeded) {
        this.onBoardingNeeded = onBoardingNeeded;
    }

    public OnBoardingAssets(int memberId, Organization primaryOrganization, int onboardingState,
                            Member.MemberStatus memberStatus, int memberPaymentMethodExempt, boolean admin,
                            boolean primaryAdmin, boolean planRequired, boolean paymentRequired,
                            ArrayList<MemberPlan> plans, ArrayList<MemberPlan> memberPlans,
                            ArrayList<MemberPlanV2> plansV2, ArrayList<MemberPlanV2> memberPlansV2,
                            ArrayList<ProductItem> memberAllowances, ArrayList<ProductItem> allowances,
                            PaymentMethod defaultPaymentMethod, ArrayList<PaymentMethod> availableMethods,
                            ArrayList<PropertyGroup> publicCustomPropertyGroups,
                            ArrayList<PropertyGroup> privateCustomPropertyGroups, UserDetail userDetails,
                            boolean activeOnBoarding) {
        // this(true) must come first in Java; it sets the final flag before the other fields are
        // assigned.
        this(true);
        this.memberId = memberId;
        this.primaryOrganization = primaryOrganization;
        this.onboardingState = onboardingState;
        this.memberStatus = memberStatus;
        this.memberPaymentMethodExempt = memberPaymentMethodExempt;
        this.admin = admin;
        this.primaryAdmin = primaryAdmin;
        this.planRequired = planRequired;
        this.paymentRequired = paymentRequired;
        this.plans = plans;
        this.memberPlans = memberPlans;
        this.plansV2 = plansV2;
        this.memberPlansV2 = memberPlansV2;
        this.memberAllowances = memberAllowances;
        this.allowances = allowances;
        this.defaultPaymentMethod = defaultPaymentMethod;
        this.availableMethods = availableMethods;
        this.publicCustomPropertyGroups = publicCustomPropertyGroups;
        this.privateCustomPropertyGroups = privateCustomPropertyGroups;
        this.userDetail = userDetails;
        this.activeOnBoarding = activeOnBoarding;
    }

    /**
     * Whether the user's details that onboarding asks for are filled in: the public ones (name and
     * surname) or the private ones (the phone, where the venue requires it; with optional, also the
     * fields that the venue shows). A hidden member has nothing to fill in.
     */
    public static boolean isUserDetailSet(Context context, OnBoardingAssets assets, boolean publicDetails,
                                          boolean optional, Member.MemberStatus memberStatus) {
        // Hidden members count as done for both public and private details, which matches
        // buildOnBoardingPageData giving them no detail pages.
        if (memberStatus == Member.MemberStatus.HIDDEN_MEMBER) return true;
        UserDetail detail = assets.userDetail;
        // If no details were loaded, they count as not set, even when nothing would be asked.
        if (detail == null) return false;
        Specialities specialities = Specialities.with(context);
        if (publicDetails) {
            // Example: name "Ann", surname "Lee" and an empty company give true when optional is
            // false or show_company is off. They give false when optional is true and show_company
            // is on.
            return !detail.getName().isEmpty() && !detail.getSurname().isEmpty()
                    && (!optional || !specialities.isSpecialityEnabled("speciality.show_company") || !detail.getCompany().isEmpty());
        }
        // Without optional, only require_phone asks for the phone; with optional, show_phone does
        // too. If neither asks, the result is true whatever the phone holds.
        boolean phoneAsked = specialities.isSpecialityEnabled("speciality.require_phone")
                || (optional && specialities.isSpecialityEnabled("speciality.show_phone"));
        return !phoneAsked || !detail.getPhone().isEmpty();
    }

    /**
     * The two wrappers only choose which list of groups propertiesReady checks.
     */
    public static boolean arePublicCustomPropertyGroupsReady(OnBoardingAssets assets, boolean optional) {
        return propertiesReady(assets.publicCustomPropertyGroups, optional);
    }

    public static boolean arePrivateCustomPropertyGroupsReady(OnBoardingAssets assets, boolean optional) {
        return propertiesReady(assets.privateCustomPropertyGroups, optional);
    }

    /**
     * Whether the member has anything to do in onboarding: details or custom properties to fill
     * in, a plan to pick, or a payment method to add.
     */
    public static boolean checkAllRequirements(Context context, OnBoardingAssets assets, boolean optional) {
        // Skip assets never need onboarding, whatever their other fields hold.
        if (!assets.onBoardingNeeded) return false;
        // The && chain stops early, so later checks run only if the earlier ones pass.
        boolean detailsDone = isUserDetailSet(context, assets, true, optional, assets.memberStatus)
                && isUserDetailSet(context, assets, false, optional, assets.memberStatus)
                && arePublicCustomPropertyGroupsReady(assets, optional)
                && arePrivateCustomPropertyGroupsReady(assets, optional);
        // Example: planRequired true with only selectedPlanV2 set gives planDone true.
        // planRequired false gives true even with nothing selected.
        boolean planDone = !assets.planRequired || assets.selectedPlan != null || assets.selectedPlanV2 != null
                || assets.selectedAllowance != null;
        boolean paymentDone = !assets.paymentRequired || assets.defaultPaymentMethod != null;
        // True when any of the three parts is unfinished. Example: details and plan done,
        // paymentRequired true and no default method gives true.
        return !(detailsDone && planDone && paymentDone);
    }

    /** Each required property shown in onboarding (with optional, each shown one) has a value. */
    private static boolean propertiesReady(List<PropertyGroup> groups, boolean optional) {
        // An empty list of groups counts as ready.
        for (PropertyGroup group : groups) {
            // A group without properties is skipped, not counted as unfinished.
            if (group.getProperties() == null) continue;
            for (Property property : group.getProperties()) {
                // Properties not shown in onboarding never block. Example: a shown, not required
                // property without values blocks only when optional is true.
                boolean asked = property.displayOnboarding() && (optional || property.isRequired());
                // Stops at the first asked property that has no value.
                if (asked && property.getValues().isEmpty()) return false;
            }
        }
        return true;
    }

    /**
     * Reads in the same order and encoding as writeToParcel, with booleans stored as ints where
     * only 1 means true. A new field must go at the same position in both methods.
     */
    protected OnBoardingAssets(Parcel in) {
        // This class's loader is used for every nested Parcelable and list element.
        ClassLoader loader = getClass().getClassLoader();
        onBoardingNeeded = in.readInt() == 1;
        memberId = in.readInt();
        primaryOrganization = in.readParcelable(loader);
        onboardingState = in.readInt();
        // valueOf throws if the stored name matches no constant of MemberStatus.
        memberStatus = Member.MemberStatus.valueOf(in.readString());
        memberPaymentMethodExempt = in.readInt();
        admin = in.readInt() == 1;
        primaryAdmin = in.readInt() == 1;
        planRequired = in.readInt() == 1;
        paymentRequired = in.readInt() == 1;
        // The element types are not checked when reading, which is why list needs the unchecked
        // cast.
        plans = list(in, loader);
        memberPlans = list(in, loader);
        plansV2 = list(in, loader);
        memberPlansV2 = list(in, loader);
        memberAllowances = list(in, loader);
        allowances = list(in, loader);
        defaultPaymentMethod = in.readParcelable(loader);
        availableMethods = list(in, loader);
        publicCustomPropertyGroups = list(in, loader);
        privateCustomPropertyGroups = list(in, loader);
        userDetail = in.readParcelable(loader);
        activeOnBoarding = in.readInt() == 1;
        selectedPlan = in.readParcelable(loader);
        selectedPlanV2 = in.readParcelable(loader);
        selectedAllowance = in.readParcelable(loader);
        publicUserDetailsOriginallySet = in.readInt() == 1;
        privateUserDetailsOriginallySet = in.readInt() == 1;
        paymentOriginallySet = in.readInt() == 1;
    }

    @SuppressWarnings("unchecked")
    private static <T> ArrayList<T> list(Parcel in, ClassLoader loader) {
        // readArrayList returns null when the list was written as null.
        return in.readArrayList(loader);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the parcel format and must match the Parcel constructor
        // field for field.
        dest.writeInt(onBoardingNeeded ? 1 : 0);
        dest.writeInt(memberId);
        dest.writeParcelable(primaryOrganization, flags);
        dest.writeInt(onboardingState);
        dest.writeString(memberStatus.name());
        dest.writeInt(memberPaymentMethodExempt);
        dest.writeInt(admin ? 1 : 0);
        dest.writeInt(primaryAdmin ? 1 : 0);
        dest.writeInt(planRequired ? 1 : 0);
        dest.writeInt(paymentRequired ? 1 : 0);
        // writeList writes each element with writeValue, so elements must be types a Parcel can
        // hold.
        dest.writeList(plans);
        dest.writeList(memberPlans);
        dest.writeList(plansV2);
        dest.writeList(memberPlansV2);
        dest.writeList(memberAllowances);
        dest.writeList(allowances);
        dest.writeParcelable(defaultPaymentMethod, flags);
        dest.writeList(availableMethods);
        dest.writeList(publicCustomPropertyGroups);
        dest.writeList(privateCustomPropertyGroups);
        dest.writeParcelable(userDetail, flags);
        dest.writeInt(activeOnBoarding ? 1 : 0);
        dest.writeParcelable(selectedPlan, flags);
        dest.writeParcelable(selectedPlanV2, flags);
        dest.writeParcelable(selectedAllowance, flags);
        dest.writeInt(publicUserDetailsOriginallySet ? 1 : 0);
        dest.writeInt(privateUserDetailsOriginallySet ? 1 : 0);
        dest.writeInt(paymentOriginallySet ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel.
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild the object from an intent extra or a bundle.
     */
    public static final Creator<OnBoardingAssets> CREATOR = new Creator<OnBoardingAssets>() {
        @Override
        public OnBoardingAssets createFromParcel(Parcel in) {
            return new OnBoardingAssets(in);
        }

        @Override
        public OnBoardingAssets[] newArray(int size) {
            return new OnBoardingAssets[size];
        }
    };
}
