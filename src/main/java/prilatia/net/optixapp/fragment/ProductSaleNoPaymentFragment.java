/*
 * Holds one product sale read from a GraphQL response and can write it back out. Mapper reads the
 * ten fields in $responseFields by index. It hands the nested product and account objects to
 * Product.Mapper and Account.Mapper, which pass the fragment spread on to the ProductFragment and
 * AccountFragment mappers through their Fragments holders. FieldMarshaller writes the same indexes
 * in the same order and calls the nested marshallers for product and account. Every field is
 * final, and toString and hashCode are computed on first use and cached in transient volatile
 * fields.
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

import prilatia.net.optixapp.type.CustomType;

public class ProductSaleNoPaymentFragment implements GraphqlFragment {
    /**
     * Mapper and FieldMarshaller address these descriptors by position 0 to 9, so reordering the
     * array changes which value each index reads and writes. The boolean argument marks a field as
     * nullable: here that is only number and notes, which matches the constructor, the one place
     * that skips the null check for them.
     */
    static final ResponseField[] $responseFields = {ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()), ResponseField.forCustomType("product_sale_id", "product_sale_id", null, false, CustomType.ID, Collections.<ResponseField.Condition>emptyList()), ResponseField.forObject("product", "product", null, false, Collections.<ResponseField.Condition>emptyList()), ResponseField.forObject("account", "account", null, false, Collections.<ResponseField.Condition>emptyList()), ResponseField.forString("number", "number", null, true, Collections.<ResponseField.Condition>emptyList()), ResponseField.forString("notes", "notes", null, true, Collections.<ResponseField.Condition>emptyList()), ResponseField.forInt("quantity", "quantity", null, false, Collections.<ResponseField.Condition>emptyList()), ResponseField.forDouble("unit_amount", "unit_amount", null, false, Collections.<ResponseField.Condition>emptyList()), ResponseField.forDouble("total", "total", null, false, Collections.<ResponseField.Condition>emptyList()), ResponseField.forInt("created_timestamp", "created_timestamp", null, false, Collections.<ResponseField.Condition>emptyList())};
    /**
     * GraphQL text for the fragment. Its top-level field list matches $responseFields, and the
     * product and account selections spread ProductFragment and AccountFragment.
     */
    public static final String FRAGMENT_DEFINITION = "fragment ProductSaleNoPaymentFragment on ProductSale {\n  __typename\n  product_sale_id\n  product {\n    __typename\n    ... ProductFragment\n  }\n  account {\n    __typename\n    ... AccountFragment\n  }\n  number\n  notes\n  quantity\n  unit_amount\n  total\n  created_timestamp\n}";
    final Account account;
    /**
     * Kept as a primitive int, so it can never hold null.
     */
    final int created_timestamp;
    final String __typename;
    final String number;
    final String notes;
    final Product product;
    final String product_sale_id;
    final int quantity;
    final double total;
    final double unit_amount;
    /**
     * $hashCodeMemoized is a separate flag so that a hash that works out to 0 is still cached;
     * checking $hashCode against 0 could not tell a computed 0 from one not yet computed.
     */
    private transient volatile int $hashCode;
    private transient volatile boolean $hashCodeMemoized;
    /**
     * The fields it is built from are final, so the cached string never goes stale. Two threads
     * racing on the first call at worst build the same string twice.
     */
    private transient volatile String $toString;

    class FieldMarshaller implements ResponseFieldMarshaller {
        FieldMarshaller() {
        }

        /**
         * Writes in the same index order that Mapper.map reads. Product and account are written as
         * nested objects through their own marshallers, so the constructor's non-null guarantee
         * for them is what keeps these calls from failing.
         */
        public void marshal(ResponseWriter writer) {
            writer.writeString(ProductSaleNoPaymentFragment.$responseFields[0], ProductSaleNoPaymentFragment.this.__typename);
            writer.writeCustom((ResponseField.CustomTypeField) ProductSaleNoPaymentFragment.$responseFields[1], ProductSaleNoPaymentFragment.this.product_sale_id);
            writer.writeObject(ProductSaleNoPaymentFragment.$responseFields[2], ProductSaleNoPaymentFragment.this.product.marshaller());
            writer.writeObject(ProductSaleNoPaymentFragment.$responseFields[3], ProductSaleNoPaymentFragment.this.account.marshaller());
            writer.writeString(ProductSaleNoPaymentFragment.$responseFields[4], ProductSaleNoPaymentFragment.this.number);
            writer.writeString(ProductSaleNoPaymentFragment.$responseFields[5], ProductSaleNoPaymentFragment.this.notes);
            writer.writeInt(ProductSaleNoPaymentFragment.$responseFields[6], ProductSaleNoPaymentFragment.this.quantity);
            writer.writeDouble(ProductSaleNoPaymentFragment.$responseFields[7], ProductSaleNoPaymentFragment.this.unit_amount);
            writer.writeDouble(ProductSaleNoPaymentFragment.$responseFields[8], ProductSaleNoPaymentFragment.this.total);
            writer.writeInt(ProductSaleNoPaymentFragment.$responseFields[9], ProductSaleNoPaymentFragment.this.created_timestamp);
        }
    }

    /**
     * The product selection: its __typename plus a Fragments holder that carries the
     * ProductFragment spread read from the same object.
     */
    public static class Product {
        static final ResponseField[] $responseFields = {ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()), ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList())};

        final String __typename;
        private transient volatile int $hashCode;
        private transient volatile boolean $hashCodeMemoized;
        private transient volatile String $toString;
        private final Fragments fragments;

        class ProductMarshaller implements ResponseFieldMarshaller {
            ProductMarshaller() {
            }

            public void marshal(ResponseWriter writer) {
                writer.writeString(Product.$responseFields[0], Product.this.__typename);
                // Delegates to the fragments marshaller on the same writer, so the ProductFragment
                // fields land in the product object next to __typename rather than under a key of
                // their own.
                Product.this.fragments.marshaller().marshal(writer);
            }
        }

        public static final class Mapper implements ResponseFieldMapper<Product> {
            final Fragments.Mapper fragmentsFieldMapper = new Fragments.Mapper();

            public Product map(ResponseReader reader) {
                // Reads __typename first, then lets Fragments.Mapper read the ProductFragment
                // fields from the same reader at this object's level.
                return new Product(reader.readString(Product.$responseFields[0]), this.fragmentsFieldMapper.map(reader));
            }
        }

        public static class Fragments {
            /**
             * Required; the Fragments constructor refuses null, so code using a Fragments never
             * needs a null check here.
             */
            final ProductFragment productFragment;
            private transient volatile int $hashCode;
            private transient volatile boolean $hashCodeMemoized;
            private transient volatile String $toString;

            class FragmentsMarshaller implements ResponseFieldMarshaller {
                FragmentsMarshaller() {
                }

                public void marshal(ResponseWriter writer) {
                    writer.writeFragment(Fragments.this.productFragment.marshaller());
                }
            }

            public static final class Mapper implements ResponseFieldMapper<Fragments> {
                /**
                 * Descriptor handed to readFragment for the ProductFragment spread at the product
                 * object's level.
                 */
                static final ResponseField[] $responseFields = {ResponseField.forFragment("__typename", "__typename", Collections.<ResponseField.Condition>emptyList())};
                final ProductFragment.Mapper productFragmentFieldMapper = new ProductFragment.Mapper();

                /**
                 * Adapts the shared productFragmentFieldMapper to the ObjectReader callback that
                 * readFragment expects; a new adapter is made per map call, but the mapper behind
                 * it is reused.
                 */
                class ProductFragmentReader implements ResponseReader.ObjectReader<ProductFragment> {
                    ProductFragmentReader() {
                    }

                    public ProductFragment read(ResponseReader reader) {
                        return Mapper.this.productFragmentFieldMapper.map(reader);
                    }
                }

                public Fragments map(ResponseReader reader) {
                    // If readFragment yields null, the Fragments constructor throws a
                    // NullPointerException rather than building a holder with no ProductFragment.
                    return new Fragments(reader.readFragment($responseFields[0], new ProductFragmentReader()));
                }
            }

            public Fragments(ProductFragment productFragment) {
                this.productFragment = Utils.checkNotNull(productFragment, "productFragment == null");
            }

            public ProductFragment productFragment() {
                return this.productFragment;
            }

            public ResponseFieldMarshaller marshaller() {
                return new FragmentsMarshaller();
            }

            public String toString() {
                if (this.$toString == null) {
                    this.$toString = "Fragments{productFragment=" + this.productFragment + "}";
                }
                return this.$toString;
            }

            public boolean equals(Object o) {
                if (o == this) {
                    return true;
                }
                if (o instanceof Fragments) {
                    return this.productFragment.equals(((Fragments) o).productFragment);
                }
                return false;
            }

            public int hashCode() {
                if (!this.$hashCodeMemoized) {
                    // Mixes in the constant the same way as the outer hashCode methods, so for
                    // example a productFragment hash of 0 gives 1000003.
                    this.$hashCode = this.productFragment.hashCode() ^ 1000003;
                    this.$hashCodeMemoized = true;
                }
                return this.$hashCode;
            }
        }

        public Product(String __typename, Fragments fragments) {
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.fragments = Utils.checkNotNull(fragments, "fragments == null");
        }

        public String __typename() {
            return this.__typename;
        }

        public Fragments fragments() {
            return this.fragments;
        }

        public ResponseFieldMarshaller marshaller() {
            return new ProductMarshaller();
        }

        public String toString() {
            if (this.$toString == null) {
                this.$toString = "Product{__typename=" + this.__typename + ", fragments=" + this.fragments + "}";
            }
            return this.$toString;
        }

        public boolean equals(Object o) {
            boolean z = true;
            if (o == this) {
                return true;
            }
            if (o instanceof Product) {
                Product that = (Product) o;
                // Compares __typename and fragments with plain equals and no null guard, which
                // works because the constructor rejects null for both.
                if (!(this.__typename.equals(that.__typename) && this.fragments.equals(that.fragments))) {
                    z = false;
                }
                return z;
            }
            return false;
        }

        public int hashCode() {
            if (!this.$hashCodeMemoized) {
                // Int arithmetic wraps on overflow. For example, with __typename and fragments
                // both hashing to 0, the result is 1000003 * 1000003 = 1000006000009, which wraps
                // to -721379959.
                this.$hashCode = ((this.__typename.hashCode() ^ 1000003) * 1000003) ^ this.fragments.hashCode();
                this.$hashCodeMemoized = true;
            }
            return this.$hashCode;
        }
    }

    /**
     * One Product.Mapper and one Account.Mapper are created per Mapper and reused on every map
     * call. ProductReader and AccountReader only adapt them to the ObjectReader callback that
     * readObject takes.
     */
    public static final class Mapper implements ResponseFieldMapper<ProductSaleNoPaymentFragment> {
        final Product.Mapper productFieldMapper = new Product.Mapper();
        final Account.Mapper accountFieldMapper = new Account.Mapper();

        class ProductReader implements ResponseReader.ObjectReader<Product> {
            ProductReader() {
            }

            public Product read(ResponseReader reader) {
                return Mapper.this.productFieldMapper.map(reader);
            }
        }

        class AccountReader implements ResponseReader.ObjectReader<Account> {
            AccountReader() {
            }

            public Account read(ResponseReader reader) {
                return Mapper.this.accountFieldMapper.map(reader);
            }
        }

        public ProductSaleNoPaymentFragment map(ResponseReader reader) {
            // Reads the ten fields in index order and passes them straight to the constructor. The
            // ID custom value is cast to String, so the reader's adapter for CustomType.ID must
            // yield a String or a ClassCastException follows. If the reader returns null for
            // quantity, unit_amount, total or created_timestamp, unboxing throws a
            // NullPointerException, and the constructor throws for a null __typename,
            // product_sale_id, product or account.
            return new ProductSaleNoPaymentFragment(reader.readString(ProductSaleNoPaymentFragment.$responseFields[0]), (String) reader.readCustomType((ResponseField.CustomTypeField) ProductSaleNoPaymentFragment.$responseFields[1]), reader.readObject(ProductSaleNoPaymentFragment.$responseFields[2], new ProductReader()), reader.readObject(ProductSaleNoPaymentFragment.$responseFields[3], new AccountReader()), reader.readString(ProductSaleNoPaymentFragment.$responseFields[4]), reader.readString(ProductSaleNoPaymentFragment.$responseFields[5]), reader.readInt(ProductSaleNoPaymentFragment.$responseFields[6]).intValue(), reader.readDouble(ProductSaleNoPaymentFragment.$responseFields[7]).doubleValue(), reader.readDouble(ProductSaleNoPaymentFragment.$responseFields[8]).doubleValue(), reader.readInt(ProductSaleNoPaymentFragment.$responseFields[9]).intValue());
        }
    }

    /**
     * Same layout as Product, but for the account selection with the AccountFragment spread.
     */
    public static class Account {
        static final ResponseField[] $responseFields = {ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()), ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList())};

        final String __typename;
        private transient volatile int $hashCode;
        private transient volatile boolean $hashCodeMemoized;
        private transient volatile String $toString;
        private final Fragments fragments;

        class AccountMarshaller implements ResponseFieldMarshaller {
            AccountMarshaller() {
            }

            public void marshal(ResponseWriter writer) {
                writer.writeString(Account.$responseFields[0], Account.this.__typename);
                // As in Product, the AccountFragment fields are written at this object's level,
                // after __typename.
                Account.this.fragments.marshaller().marshal(writer);
            }
        }

        public static final class Mapper implements ResponseFieldMapper<Account> {
            final Fragments.Mapper fragmentsFieldMapper = new Fragments.Mapper();

            public Account map(ResponseReader reader) {
                // Reads __typename first, then the AccountFragment fields from the same reader at
                // this object's level.
                return new Account(reader.readString(Account.$responseFields[0]), this.fragmentsFieldMapper.map(reader));
            }
        }

        public static class Fragments {
            final AccountFragment accountFragment;
            private transient volatile int $hashCode;
            private transient volatile boolean $hashCodeMemoized;
            private transient volatile String $toString;

            class FragmentsMarshaller implements ResponseFieldMarshaller {
                FragmentsMarshaller() {
                }

                public void marshal(ResponseWriter writer) {
                    writer.writeFragment(Fragments.this.accountFragment.marshaller());
                }
            }

            public static final class Mapper implements ResponseFieldMapper<Fragments> {
                static final ResponseField[] $responseFields = {ResponseField.forFragment("__typename", "__typename", Collections.<ResponseField.Condition>emptyList())};
                final AccountFragment.Mapper accountFragmentFieldMapper = new AccountFragment.Mapper();

                class AccountFragmentReader implements ResponseReader.ObjectReader<AccountFragment> {
                    AccountFragmentReader() {
                    }

                    public AccountFragment read(ResponseReader reader) {
                        return Mapper.this.accountFragmentFieldMapper.map(reader);
                    }
                }

                public Fragments map(ResponseReader reader) {
                    // If readFragment yields null, the Fragments constructor throws instead of
                    // building a holder with no AccountFragment.
                    return new Fragments(reader.readFragment($responseFields[0], new AccountFragmentReader()));
                }
            }

            public Fragments(AccountFragment accountFragment) {
                this.accountFragment = Utils.checkNotNull(accountFragment, "accountFragment == null");
            }

            public AccountFragment accountFragment() {
                return this.accountFragment;
            }

            public ResponseFieldMarshaller marshaller() {
                return new FragmentsMarshaller();
            }

            public String toString() {
                if (this.$toString == null) {
                    this.$toString = "Fragments{accountFragment=" + this.accountFragment + "}";
                }
                return this.$toString;
            }

            public boolean equals(Object o) {
                if (o == this) {
                    return true;
                }
                if (o instanceof Fragments) {
                    return this.accountFragment.equals(((Fragments) o).accountFragment);
                }
                return false;
            }

            public int hashCode() {
                if (!this.$hashCodeMemoized) {
                    // Same mixing as Product.Fragments, so an accountFragment hash of 0 gives
                    // 1000003.
                    this.$hashCode = this.accountFragment.hashCode() ^ 1000003;
                    this.$hashCodeMemoized = true;
                }
                return this.$hashCode;
            }
        }

        public Account(String __typename, Fragments fragments) {
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.fragments = Utils.checkNotNull(fragments, "fragments == null");
        }

        public String __typename() {
            return this.__typename;
        }

        public Fragments fragments() {
            return this.fragments;
        }

        public ResponseFieldMarshaller marshaller() {
            return new AccountMarshaller();
        }

        public String toString() {
            if (this.$toString == null) {
                this.$toString = "Account{__typename=" + this.__typename + ", fragments=" + this.fragments + "}";
            }
            return this.$toString;
        }

        public boolean equals(Object o) {
            boolean z = true;
            if (o == this) {
                return true;
            }
            if (o instanceof Account) {
                Account that = (Account) o;
                // No null guard is needed; the constructor guarantees that both fields are
                // non-null.
                if (!(this.__typename.equals(that.__typename) && this.fragments.equals(that.fragments))) {
                    z = false;
                }
                return z;
            }
            return false;
        }

        public int hashCode() {
            if (!this.$hashCodeMemoized) {
                this.$hashCode = ((this.__typename.hashCode() ^ 1000003) * 1000003) ^ this.fragments.hashCode();
                this.$hashCodeMemoized = true;
            }
            return this.$hashCode;
        }
    }

    /**
     * Only number and notes may be null. The other reference fields are checked, and the four
     * numeric fields are primitives.
     */
    public ProductSaleNoPaymentFragment(String __typename, String product_sale_id, Product product, Account account, String number, String notes, int quantity, double unit_amount, double total, int created_timestamp) {
        this.__typename = Utils.checkNotNull(__typename, "__typename == null");
        this.product_sale_id = Utils.checkNotNull(product_sale_id, "product_sale_id == null");
        this.product = Utils.checkNotNull(product, "product == null");
        this.account = Utils.checkNotNull(account, "account == null");
        this.number = number;
        this.notes = notes;
        this.quantity = quantity;
        this.unit_amount = unit_amount;
        this.total = total;
        this.created_timestamp = created_timestamp;
    }

    public String __typename() {
        return this.__typename;
    }

    public String product_sale_id() {
        return this.product_sale_id;
    }

    public Product product() {
        return this.product;
    }

    public Account account() {
        return this.account;
    }

    public String number() {
        return this.number;
    }

    public String notes() {
        return this.notes;
    }

    public int quantity() {
        return this.quantity;
    }

    public double unit_amount() {
        return this.unit_amount;
    }

    public double total() {
        return this.total;
    }

    public int created_timestamp() {
        return this.created_timestamp;
    }

    public ResponseFieldMarshaller marshaller() {
        return new FieldMarshaller();
    }

    public String toString() {
        if (this.$toString == null) {
            // Pulls in the nested Product and Account strings, each of which is itself built once
            // and cached.
            this.$toString = "ProductSaleNoPaymentFragment{__typename=" + this.__typename + ", product_sale_id=" + this.product_sale_id + ", product=" + this.product + ", account=" + this.account + ", number=" + this.number + ", notes=" + this.notes + ", quantity=" + this.quantity + ", unit_amount=" + this.unit_amount + ", total=" + this.total + ", created_timestamp=" + this.created_timestamp + "}";
        }
        return this.$toString;
    }

    public boolean equals(Object o) {
        boolean z = true;
        if (o == this) {
            return true;
        }
        if (o instanceof ProductSaleNoPaymentFragment) {
            ProductSaleNoPaymentFragment that = (ProductSaleNoPaymentFragment) o;
            // Uses a null-aware comparison only for number and notes. Doubles are compared by
            // their doubleToLongBits, so NaN equals NaN and 0.0 differs from -0.0, unlike with ==;
            // this matches Double.hashCode used below, so equal objects hash alike.
            if (this.__typename.equals(that.__typename) && this.product_sale_id.equals(that.product_sale_id) && this.product.equals(that.product) && this.account.equals(that.account) && ((this.number == null ? that.number == null : this.number.equals(that.number)) && ((this.notes == null ? that.notes == null : this.notes.equals(that.notes)) && this.quantity == that.quantity && Double.doubleToLongBits(this.unit_amount) == Double.doubleToLongBits(that.unit_amount) && Double.doubleToLongBits(this.total) == Double.doubleToLongBits(that.total) && this.created_timestamp == that.created_timestamp))) {
                return z;
            }
            z = false;
            return z;
        }
        return false;
    }

    public int hashCode() {
        if (!this.$hashCodeMemoized) {
            // Folds the fields in declaration order. It starts from the __typename hash XOR
            // 1000003, then for each next field multiplies by 1000003 and XORs in that field's
            // hash, with int overflow wrapping. A null number or notes adds 0, and quantity and
            // created_timestamp add their own int value.
            this.$hashCode = ((((((((((((((((((this.__typename.hashCode() ^ 1000003) * 1000003) ^ this.product_sale_id.hashCode()) * 1000003) ^ this.product.hashCode()) * 1000003) ^ this.account.hashCode()) * 1000003) ^ (this.number == null ? 0 : this.number.hashCode())) * 1000003) ^ (this.notes == null ? 0 : this.notes.hashCode())) * 1000003) ^ this.quantity) * 1000003) ^ Double.valueOf(this.unit_amount).hashCode()) * 1000003) ^ Double.valueOf(this.total).hashCode()) * 1000003) ^ this.created_timestamp;
            this.$hashCodeMemoized = true;
        }
        return this.$hashCode;
    }
}
