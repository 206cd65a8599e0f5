/*
 * Holds one tax summary item read from a GraphQL response and writes it back out. Mapper reads the
 * five descriptors in $responseFields by index and turns the tax_mode string into a TaxMode
 * through TaxMode.safeValueOf. FieldMarshaller writes the values back in the same order, turning
 * the enum back into its rawValue. Only __typename is required, so nulls pass through both paths,
 * and equals and hashCode treat null as a value of its own.
 */
package prilatia.net.optixapp.fragment;

import com.apollographql.apollo.api.GraphqlFragment;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.internal.ResponseFieldMapper;
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller;
import com.apollographql.apollo.api.internal.ResponseReader;
import com.apollographql.apollo.api.internal.ResponseWriter;
import com.apollographql.apollo.api.internal.Utils;

import java.util.Collections;

import prilatia.net.optixapp.type.TaxMode;

public class TaxSummaryItemFragment implements GraphqlFragment {
    /**
     * Shared by index between Mapper and FieldMarshaller. tax_mode is described as a plain string
     * because the enum conversion is done by hand on each side.
     */
    static final ResponseField[] $responseFields = {ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()), ResponseField.forString("tax_mode", "tax_mode", null, true, Collections.<ResponseField.Condition>emptyList()), ResponseField.forDouble("tax_rate", "tax_rate", null, true, Collections.<ResponseField.Condition>emptyList()), ResponseField.forDouble("total_amount", "total_amount", null, true, Collections.<ResponseField.Condition>emptyList()), ResponseField.forDouble("total_tax", "total_tax", null, true, Collections.<ResponseField.Condition>emptyList())};
    public static final String FRAGMENT_DEFINITION = "fragment TaxSummaryItemFragment on TaxSummaryItem {\n  __typename\n  tax_mode\n  tax_rate\n  total_amount\n  total_tax\n}";

    final String __typename;
    /**
     * Boxed Double rather than double, so an absent value stays null instead of turning into 0.0.
     */
    final Double tax_rate;
    final TaxMode tax_mode;
    final Double total_amount;
    final Double total_tax;
    private transient volatile int $hashCode;
    private transient volatile boolean $hashCodeMemoized;
    private transient volatile String $toString;

    class FieldMarshaller implements ResponseFieldMarshaller {
        FieldMarshaller() {
        }

        public void marshal(ResponseWriter writer) {
            writer.writeString(TaxSummaryItemFragment.$responseFields[0], TaxSummaryItemFragment.this.__typename);
            // A null tax_mode is written as null without calling rawValue on it.
            writer.writeString(TaxSummaryItemFragment.$responseFields[1], TaxSummaryItemFragment.this.tax_mode != null ? TaxSummaryItemFragment.this.tax_mode.rawValue() : null);
            writer.writeDouble(TaxSummaryItemFragment.$responseFields[2], TaxSummaryItemFragment.this.tax_rate);
            writer.writeDouble(TaxSummaryItemFragment.$responseFields[3], TaxSummaryItemFragment.this.total_amount);
            writer.writeDouble(TaxSummaryItemFragment.$responseFields[4], TaxSummaryItemFragment.this.total_tax);
        }
    }

    public static final class Mapper implements ResponseFieldMapper<TaxSummaryItemFragment> {
        public TaxSummaryItemFragment map(ResponseReader reader) {
            String __typename = reader.readString(TaxSummaryItemFragment.$responseFields[0]);
            String taxModeRaw = reader.readString(TaxSummaryItemFragment.$responseFields[1]);
            // The null check on taxModeRaw keeps an absent mode null; any non-null string goes
            // through TaxMode.safeValueOf. The Double values are passed on boxed, so nulls from
            // the reader survive into the object.
            return new TaxSummaryItemFragment(__typename, taxModeRaw != null ? TaxMode.safeValueOf(taxModeRaw) : null, reader.readDouble(TaxSummaryItemFragment.$responseFields[2]), reader.readDouble(TaxSummaryItemFragment.$responseFields[3]), reader.readDouble(TaxSummaryItemFragment.$responseFields[4]));
        }
    }

    public TaxSummaryItemFragment(String __typename, TaxMode tax_mode, Double tax_rate, Double total_amount, Double total_tax) {
        this.__typename = Utils.checkNotNull(__typename, "__typename == null");
        this.tax_mode = tax_mode;
        this.tax_rate = tax_rate;
        this.total_amount = total_amount;
        this.total_tax = total_tax;
    }

    public String __typename() {
        return this.__typename;
    }

    public TaxMode tax_mode() {
        return this.tax_mode;
    }

    public Double tax_rate() {
        return this.tax_rate;
    }

    public Double total_amount() {
        return this.total_amount;
    }

    public Double total_tax() {
        return this.total_tax;
    }

    public ResponseFieldMarshaller marshaller() {
        return new FieldMarshaller();
    }

    public String toString() {
        if (this.$toString == null) {
            this.$toString = "TaxSummaryItemFragment{__typename=" + this.__typename + ", tax_mode=" + this.tax_mode + ", tax_rate=" + this.tax_rate + ", total_amount=" + this.total_amount + ", total_tax=" + this.total_tax + "}";
        }
        return this.$toString;
    }

    public boolean equals(Object o) {
        boolean z = true;
        if (o == this) {
            return true;
        }
        if (o instanceof TaxSummaryItemFragment) {
            TaxSummaryItemFragment that = (TaxSummaryItemFragment) o;
            // Each nullable field counts two nulls as equal and null against non-null as unequal;
            // total_tax gets the same rule in the branches below. Double.equals treats NaN as
            // equal to NaN and 0.0 as different from -0.0.
            if (this.__typename.equals(that.__typename) && (this.tax_mode == null ? that.tax_mode == null : this.tax_mode.equals(that.tax_mode)) && (this.tax_rate == null ? that.tax_rate == null : this.tax_rate.equals(that.tax_rate)) && (this.total_amount == null ? that.total_amount == null : this.total_amount.equals(that.total_amount))) {
                if (this.total_tax == null) {
                    if (that.total_tax != null) {
                        z = false;
                    }
                    return z;
                } else if (this.total_tax.equals(that.total_tax)) {
                    return z;
                } else {
                    z = false;
                    return z;
                }
            }
            z = false;
            return z;
        }
        return false;
    }

    public int hashCode() {
        if (!this.$hashCodeMemoized) {
            // Same fold as the other fragments: start from the __typename hash XOR 1000003, then
            // for each field multiply by 1000003 and XOR in its hash, using 0 for null. With every
            // nullable field null and a __typename hash of 0, the result is 1000003 to the fifth
            // power, wrapped to int.
            this.$hashCode = ((((((((this.__typename.hashCode() ^ 1000003) * 1000003) ^ (this.tax_mode == null ? 0 : this.tax_mode.hashCode())) * 1000003) ^ (this.tax_rate == null ? 0 : this.tax_rate.hashCode())) * 1000003) ^ (this.total_amount == null ? 0 : this.total_amount.hashCode())) * 1000003) ^ (this.total_tax == null ? 0 : this.total_tax.hashCode());
            this.$hashCodeMemoized = true;
        }
        return this.$hashCode;
    }
}
