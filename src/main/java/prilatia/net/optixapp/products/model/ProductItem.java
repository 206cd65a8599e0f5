/*
 * Holds one product as an immutable snapshot built from a ProductFragment, plus a mutable
 * selectedAccountId, and carries it between screens as a Parcelable. fromQueryProductFragment
 * builds it from query data. The Parcel constructor rebuilds it on the other side, reading fields
 * in exactly the order writeToParcel writes them. Any field added must be written and read at the
 * same position in both.
 */
package prilatia.net.optixapp.products.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import prilatia.net.optixapp.fragment.AccessFragment;
import prilatia.net.optixapp.fragment.ProductFragment;
import prilatia.net.optixapp.type.ProductType;

/**
 * A product or pass that a member can buy, as the product GraphQL queries return it, with the
 * account that the member picked to buy it with (empty for the member's own).
 */
public class ProductItem implements Parcelable {
    private final String id;
    private final String name;
    /**
     * Never null when built from a fragment: a missing description becomes an empty string.
     */
    private final String description;
    /**
     * Null when the product has no image.
     */
    private final String imageUrl;
    private final ProductType type;
    private final String backgroundColor;
    private final double cost;
    /**
     * Boxed so it can be null; the parcel code uses writeValue and readValue to keep null apart
     * from zero.
     */
    private final Integer allowanceExpireDays;
    private final List<Access> accesses;
    private final String terms;
    /**
     * Starts empty rather than null, so it can be written to the parcel and checked with
     * isNullOrEmpty.
     */
    private String selectedAccountId = "";

    /** What a pass gives access to, as the product describes it. */
    public static class Access implements Parcelable {
        private final String description;

        public Access(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(description);
        }

        /**
         * Reads back the single string that writeToParcel writes.
         */
        public static final Creator<Access> CREATOR = new Creator<Access>() {
            @Override
            public Access createFromParcel(Parcel in) {
                return new Access(in.readString());
            }

            @Override
            public Access[] newArray(int size) {
                return new Access[size];
            }
        };
    }

    /**
     * Each access becomes an Access, with null descriptions turned into empty strings. The image
     * URL is taken through the nested image fragment only when an image exists. The selected
     * account stays empty.
     */
    public static ProductItem fromQueryProductFragment(ProductFragment fragment) {
        List<Access> accesses = new ArrayList<>();
        for (ProductFragment.Access access : fragment.accesses()) {
            AccessFragment accessFragment = access.fragments().accessFragment();
            accesses.add(new Access(accessFragment.description() == null ? "" : accessFragment.description()));
        }
        ProductFragment.Image image = fragment.image();
        return new ProductItem(fragment.product_id(), fragment.name(), fragment.description() == null ? "" : fragment.description(),
                image == null ? null : image.fragments().imageFragment().url(), fragment.type(), fragment.appearance(),
                fragment.unit_amount(), fragment.allowance_expire_days(), accesses, fragment.terms());
    }

    /**
     * Leaves selectedAccountId at its empty default; the Parcel constructor sets it afterwards.
     */
    private ProductItem(String id, String name, String description, String imageUrl, ProductType type, String backgroundColor,
                        double cost, Integer allowanceExpireDays, List<Access> accesses, String terms) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.imageUrl = imageUrl;
        this.type = type;
        this.backgroundColor = backgroundColor;
        this.cost = cost;
        this.allowanceExpireDays = allowanceExpireDays;
        this.accesses = accesses;
        this.terms = terms;
    }

    /**
     * Reads are in write order. The type is rebuilt from its raw value with safeValueOf. The
     * selected account is read last, after the delegated constructor, because the constructor does
     * not take it.
     */
    protected ProductItem(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), ProductType.safeValueOf(in.readString()),
                in.readString(), in.readDouble(), (Integer) in.readValue(Integer.class.getClassLoader()),
                in.createTypedArrayList(Access.CREATOR), in.readString());
        selectedAccountId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(imageUrl);
        // The type must be non-null here, since rawValue is called on it.
        dest.writeString(type.rawValue());
        dest.writeString(backgroundColor);
        dest.writeDouble(cost);
        dest.writeValue(allowanceExpireDays);
        // Pairs with createTypedArrayList(Access.CREATOR) in the Parcel constructor.
        dest.writeTypedList(accesses);
        dest.writeString(terms);
        dest.writeString(selectedAccountId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProductItem> CREATOR = new Creator<ProductItem>() {
        @Override
        public ProductItem createFromParcel(Parcel in) {
            return new ProductItem(in);
        }

        @Override
        public ProductItem[] newArray(int size) {
            return new ProductItem[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public ProductType getType() {
        return type;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public double getCost() {
        return cost;
    }

    public Integer getAllowanceExpireDays() {
        return allowanceExpireDays;
    }

    /**
     * Returns the stored list itself, so callers that change it change this item.
     */
    public List<Access> getAccesses() {
        return accesses;
    }

    public String getTerms() {
        return terms;
    }

    public String getSelectedAccountId() {
        return selectedAccountId;
    }

    /**
     * This is the only mutable field. It is parcelled, so a choice made before the item is passed
     * to another screen travels with it.
     */
    public void setSelectedAccountId(String selectedAccountId) {
        this.selectedAccountId = selectedAccountId;
    }
}
