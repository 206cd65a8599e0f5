/*
 * Builds, sends and decodes one GraphQL query that fetches a page of product sales for an
 * organization, newest first, with admin_mode fixed to false. Callers set the filters through
 * Builder, which wraps optional ones in Input so that "left out" stays distinct from "explicit
 * null". The constructor freezes them into Variables, whose valueMap and marshaller emit only
 * inputs that are defined. A response is decoded by Data.Mapper, which descends into ProductSales,
 * then into each Data1 list item, whose Fragments hands the sale's own fields to
 * ProductSaleFragment. Every value class is immutable once built and lazily caches its toString
 * and hashCode.
 */
package prilatia.net.optixapp;

import com.apollographql.apollo.api.Input;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.Query;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ScalarTypeAdapters;
import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.InputFieldWriter;
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer;
import com.apollographql.apollo.api.internal.QueryDocumentMinifier;
import com.apollographql.apollo.api.internal.ResponseFieldMapper;
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller;
import com.apollographql.apollo.api.internal.ResponseReader;
import com.apollographql.apollo.api.internal.ResponseWriter;
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser;
import com.apollographql.apollo.api.internal.UnmodifiableMapBuilder;
import com.apollographql.apollo.api.internal.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okio.Buffer;
import okio.BufferedSource;
import okio.ByteString;

import prilatia.net.optixapp.fragment.ProductSaleFragment;
import prilatia.net.optixapp.type.CustomType;
import prilatia.net.optixapp.type.ProductType;

/**
 * Data serves as both the raw and the wrapped result type, which is why wrapData can return its
 * argument unchanged; Variables carries the inputs for one request.
 */
public final class ProductSalesQuery implements Query<ProductSalesQuery.Data, ProductSalesQuery.Data, ProductSalesQuery.Variables> {
  /**
   * Fixed identifier returned by operationId(); when automatic persisted queries are requested,
   * the request body composer can send it in place of the document text.
   */
  public static final String OPERATION_ID = "b9cee0f321a75b9a9566c0814ceaec4fab18961abe39dfeedf205cf4dfff07ff";

  /**
   * Minified once at class load. Each fragment the query spreads, directly or through other
   * fragments, is defined in the same string so the server receives a self-contained document.
   * admin_mode and order are written as literals rather than variables, so no caller input can
   * change them. Spreads written with or without a space after the dots are the same GraphQL
   * syntax.
   */
  public static final String QUERY_DOCUMENT = QueryDocumentMinifier.minify(
    "query ProductSales($organization_id: ID!, $type: [ProductType!], $has_allowance_left: Boolean, $limit: Int, $page: Int) {\n"
        + "  productSales(organization_id: $organization_id, type: $type, has_allowance_left: $has_allowance_left, admin_mode: false, limit: $limit, page: $page, order: CREATED_TIMESTAMP_DESC) {\n"
        + "    __typename\n"
        + "    total\n"
        + "    data {\n"
        + "      __typename\n"
        + "      ... ProductSaleFragment\n"
        + "    }\n"
        + "  }\n"
        + "}\n"
        + "fragment ProductSaleFragment on ProductSale {\n"
        + "  __typename\n"
        + "  product_sale_id\n"
        + "  product {\n"
        + "    __typename\n"
        + "    ... ProductFragment\n"
        + "  }\n"
        + "  account {\n"
        + "    __typename\n"
        + "    ... AccountFragment\n"
        + "  }\n"
        + "  number\n"
        + "  notes\n"
        + "  quantity\n"
        + "  unit_amount\n"
        + "  total\n"
        + "  created_timestamp\n"
        + "  expiration_timestamp\n"
        + "  payment {\n"
        + "    __typename\n"
        + "    ... PaymentFragment\n"
        + "  }\n"
        + "  access_usage_user {\n"
        + "    __typename\n"
        + "    ... UserFragment\n"
        + "  }\n"
        + "}\n"
        + "fragment ProductFragment on Product {\n"
        + "  __typename\n"
        + "  product_id\n"
        + "  name\n"
        + "  description\n"
        + "  terms\n"
        + "  image {\n"
        + "    __typename\n"
        + "    ... ImageFragment\n"
        + "  }\n"
        + "  appearance\n"
        + "  is_deleted\n"
        + "  unit_amount\n"
        + "  prices {\n"
        + "    __typename\n"
        + "    ... PriceFragment\n"
        + "  }\n"
        + "  created_timestamp\n"
        + "  tags\n"
        + "  onboarding_enabled\n"
        + "  non_onboarding_enabled\n"
        + "  type\n"
        + "  accesses {\n"
        + "    __typename\n"
        + "    ... AccessFragment\n"
        + "  }\n"
        + "  allowance_expire_days\n"
        + "  locations {\n"
        + "    __typename\n"
        + "    ...LocationFragment\n"
        + "  }\n"
        + "}\n"
        + "fragment ImageFragment on FileData {\n"
        + "  __typename\n"
        + "  url\n"
        + "}\n"
        + "fragment PriceFragment on Price {\n"
        + "  __typename\n"
        + "  unit {\n"
        + "    __typename\n"
        + "    ... PriceUnitFragment\n"
        + "  }\n"
        + "  price\n"
        + "  price_max\n"
        + "}\n"
        + "fragment PriceUnitFragment on Unit {\n"
        + "  __typename\n"
        + "  unit_id\n"
        + "  name\n"
        + "  name_plural\n"
        + "  type\n"
        + "  currency_symbol\n"
        + "}\n"
        + "fragment AccessFragment on Access {\n"
        + "  __typename\n"
        + "  access_id\n"
        + "  description\n"
        + "  access_template {\n"
        + "    __typename\n"
        + "    ... AccessTemplateFragment\n"
        + "  }\n"
        + "  discount_pct\n"
        + "  allowance\n"
        + "  unlimited_allowance\n"
        + "  unit {\n"
        + "    __typename\n"
        + "    ... PriceUnitFragment\n"
        + "  }\n"
        + "}\n"
        + "fragment AccessTemplateFragment on AccessTemplate {\n"
        + "  __typename\n"
        + "  access_template_id\n"
        + "  name\n"
        + "  type\n"
        + "  rules {\n"
        + "    __typename\n"
        + "    ... AccessTemplateRulesFragment\n"
        + "  }\n"
        + "}\n"
        + "fragment AccessTemplateRulesFragment on AccessTemplateRules {\n"
        + "  __typename\n"
        + "  location_id\n"
        + "  all_resources\n"
        + "  resource_id\n"
        + "  resource_type_id\n"
        + "  all_products\n"
        + "  product_id\n"
        + "  product_collection_id\n"
        + "  checkins\n"
        + "}\n"
        + "fragment LocationFragment on Location {\n"
        + "  __typename\n"
        + "  location_id\n"
        + "}\n"
        + "fragment AccountFragment on Account {\n"
        + "  __typename\n"
        + "  account_id\n"
        + "  name\n"
        + "  type\n"
        + "  team_id\n"
        + "}\n"
        + "fragment PaymentFragment on Payment {\n"
        + "  __typename\n"
        + "  account {\n"
        + "    __typename\n"
        + "    ...AccountFragment\n"
        + "  }\n"
        + "  quantity\n"
        + "  unit_amount\n"
        + "  unit_amount_without_discount\n"
        + "  price_description\n"
        + "  tax_rate\n"
        + "  inclusive_tax_rate\n"
        + "  tax\n"
        + "  included_tax\n"
        + "  total\n"
        + "  allowance_unit {\n"
        + "    __typename\n"
        + "    ... PriceUnitFragment\n"
        + "  }\n"
        + "  allowance_available\n"
        + "  allowance_used\n"
        + "  allowance_used_description\n"
        + "  unlimited_allowance\n"
        + "  discount_pct\n"
        + "  accesses {\n"
        + "    __typename\n"
        + "    type\n"
        + "    unit {\n"
        + "      __typename\n"
        + "      ... PriceUnitFragment\n"
        + "    }\n"
        + "    allowance_used\n"
        + "    discount_pct\n"
        + "  }\n"
        + "}\n"
        + "fragment UserFragment on User {\n"
        + "  __typename\n"
        + "  user_id\n"
        + "  name\n"
        + "  surname\n"
        + "  fullname\n"
        + "  email\n"
        + "  image {\n"
        + "    __typename\n"
        + "    ... ImageSetFragment\n"
        + "  }\n"
        + "}\n"
        + "fragment ImageSetFragment on ImageSet {\n"
        + "  __typename\n"
        + "  has_image\n"
        + "  thumb\n"
        + "  thumb_2x\n"
        + "  large\n"
        + "  large_2x\n"
        + "  xlarge\n"
        + "  xlarge_2x\n"
        + "  round\n"
        + "  round_2x\n"
        + "}"
  );

  /**
   * Single shared instance; its name matches the operation name declared in QUERY_DOCUMENT.
   */
  public static final OperationName OPERATION_NAME = new OperationName() {
    @Override
    public String name() {
      return "ProductSales";
    }
  };

  /**
   * Built once in the constructor and never replaced, so a query object always sends the same
   * variables.
   */
  private final ProductSalesQuery.Variables variables;

  /**
   * Every Input argument must be non-null: pass Input.absent() to omit a filter. organization_id
   * is required because the document declares it as ID!.
   */
  public ProductSalesQuery(String organization_id, Input<List<ProductType>> type,
      Input<Boolean> has_allowance_left, Input<Integer> limit, Input<Integer> page) {
    Utils.checkNotNull(organization_id, "organization_id == null");
    Utils.checkNotNull(type, "type == null");
    Utils.checkNotNull(has_allowance_left, "has_allowance_left == null");
    Utils.checkNotNull(limit, "limit == null");
    Utils.checkNotNull(page, "page == null");
    // The Variables are built only after all checks pass, so their constructor never dereferences
    // a null Input.
    variables = new ProductSalesQuery.Variables(organization_id, type, has_allowance_left, limit, page);
  }

  @Override
  public String queryDocument() {
    return QUERY_DOCUMENT;
  }

  @Override
  public ProductSalesQuery.Variables variables() {
    return variables;
  }

  @Override
  public ResponseFieldMapper<Data> responseFieldMapper() {
    // Returns a fresh mapper on each call; each mapper builds and reuses the mappers for the
    // nested objects.
    return new Data.Mapper();
  }

  /**
   * The builder starts with every optional input absent; organization_id must be set before
   * build().
   */
  public static Builder builder() {
    return new Builder();
  }

  @Override
  public OperationName name() {
    return OPERATION_NAME;
  }

  @Override
  public Response<Data> parse(BufferedSource source,
      ScalarTypeAdapters scalarTypeAdapters) throws IOException {
    // Every other parse overload ends here: the ByteString forms wrap their bytes in a Buffer, and
    // the forms without adapters pass ScalarTypeAdapters.DEFAULT.
    return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
  }

  @Override
  public Response<Data> parse(ByteString byteString,
      ScalarTypeAdapters scalarTypeAdapters) throws IOException {
    // Copying the bytes into an okio Buffer lets a single BufferedSource path do all the parsing.
    return parse(new Buffer().write(byteString), scalarTypeAdapters);
  }

  @Override
  public Response<Data> parse(BufferedSource source) throws IOException {
    return parse(source, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public Response<Data> parse(ByteString byteString) throws IOException {
    return parse(byteString, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public ByteString composeRequestBody(ScalarTypeAdapters scalarTypeAdapters) {
    // Automatic persisted queries are off and the full document is included, so a default request
    // always carries QUERY_DOCUMENT as text.
    return OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters);
  }

  @Override
  public ByteString composeRequestBody() {
    return OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public ByteString composeRequestBody(boolean autoPersistQueries, boolean withQueryDocument,
      ScalarTypeAdapters scalarTypeAdapters) {
    // Caller-chosen form; for example, autoPersistQueries true with withQueryDocument false lets
    // the body rely on OPERATION_ID instead of the document text.
    return OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters);
  }

  @Override
  public String operationId() {
    return OPERATION_ID;
  }

  @Override
  public Data wrapData(Data data) {
    // Data is already the wrapped type, so no conversion is needed.
    return data;
  }

  /**
   * Mutable, single-use assembler whose setters return this for chaining. The plain setters take
   * raw values; the *Input setters take an Input directly, so a filter can be switched back to
   * absent.
   */
  public static final class Builder {
    /**
     * Stays null until set; build() rejects a null value.
     */
    private String organization_id;

    /**
     * Absent by default, so the $type key is left out of the variables entirely unless a setter
     * defines it.
     */
    private Input<List<ProductType>> type = Input.absent();

    private Input<Boolean> has_allowance_left = Input.absent();

    private Input<Integer> limit = Input.absent();

    private Input<Integer> page = Input.absent();

    Builder() {
    }

    public ProductSalesQuery.Builder organization_id(String organization_id) {
      this.organization_id = organization_id;
      return this;
    }

    /**
     * Input.fromNullable marks the input as defined even when the argument is null. type(null)
     * therefore sends an explicit null for $type rather than leaving it out; use
     * typeInput(Input.absent()) to omit it again. The three setters below behave the same way.
     */
    public ProductSalesQuery.Builder type(List<ProductType> type) {
      this.type = Input.fromNullable(type);
      return this;
    }

    public ProductSalesQuery.Builder has_allowance_left(Boolean has_allowance_left) {
      this.has_allowance_left = Input.fromNullable(has_allowance_left);
      return this;
    }

    public ProductSalesQuery.Builder limit(Integer limit) {
      this.limit = Input.fromNullable(limit);
      return this;
    }

    public ProductSalesQuery.Builder page(Integer page) {
      this.page = Input.fromNullable(page);
      return this;
    }

    /**
     * A null Input is rejected at once with a NullPointerException, which keeps the invariant that
     * no Input field is ever null.
     */
    public ProductSalesQuery.Builder typeInput(Input<List<ProductType>> type) {
      this.type = Utils.checkNotNull(type, "type == null");
      return this;
    }

    public ProductSalesQuery.Builder has_allowance_leftInput(Input<Boolean> has_allowance_left) {
      this.has_allowance_left = Utils.checkNotNull(has_allowance_left, "has_allowance_left == null");
      return this;
    }

    public ProductSalesQuery.Builder limitInput(Input<Integer> limit) {
      this.limit = Utils.checkNotNull(limit, "limit == null");
      return this;
    }

    public ProductSalesQuery.Builder pageInput(Input<Integer> page) {
      this.page = Utils.checkNotNull(page, "page == null");
      return this;
    }

    /**
     * Only organization_id needs checking here: the Input fields start as absent and no setter can
     * store a null Input. The constructor repeats every check anyway.
     */
    public ProductSalesQuery build() {
      Utils.checkNotNull(organization_id, "organization_id == null");
      return new ProductSalesQuery(organization_id, type, has_allowance_left, limit, page);
    }
  }

  /**
   * Holds one request's inputs and, built once, the name-to-value map the request body is composed
   * from.
   */
  public static final class Variables extends Operation.Variables {
    private final String organization_id;

    private final Input<List<ProductType>> type;

    private final Input<Boolean> has_allowance_left;

    private final Input<Integer> limit;

    private final Input<Integer> page;

    /**
     * A LinkedHashMap keeps the keys in insertion order: organization_id first, then whichever
     * optional inputs are defined, in declaration order.
     */
    private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

    Variables(String organization_id, Input<List<ProductType>> type,
        Input<Boolean> has_allowance_left, Input<Integer> limit, Input<Integer> page) {
      this.organization_id = organization_id;
      this.type = type;
      this.has_allowance_left = has_allowance_left;
      this.limit = limit;
      this.page = page;
      // organization_id is always present. Each optional input is added only when defined, so a
      // builder given just limit(20) yields the keys organization_id and limit. A defined input
      // holding null adds its key with a null value.
      this.valueMap.put("organization_id", organization_id);
      if (type.defined) {
        this.valueMap.put("type", type.value);
      }
      if (has_allowance_left.defined) {
        this.valueMap.put("has_allowance_left", has_allowance_left.value);
      }
      if (limit.defined) {
        this.valueMap.put("limit", limit.value);
      }
      if (page.defined) {
        this.valueMap.put("page", page.value);
      }
    }

    public String organization_id() {
      return organization_id;
    }

    public Input<List<ProductType>> type() {
      return type;
    }

    public Input<Boolean> has_allowance_left() {
      return has_allowance_left;
    }

    public Input<Integer> limit() {
      return limit;
    }

    public Input<Integer> page() {
      return page;
    }

    @Override
    public Map<String, Object> valueMap() {
      // Callers get a read-only view, so the stored values cannot be changed after construction.
      return Collections.unmodifiableMap(valueMap);
    }

    @Override
    public InputFieldMarshaller marshaller() {
      // Writes the same keys as valueMap, but through type-aware writers: organization_id as the
      // custom ID scalar and each ProductType as its raw string.
      return new InputFieldMarshaller() {
        @Override
        public void marshal(InputFieldWriter writer) throws IOException {
          writer.writeCustom("organization_id", CustomType.ID, organization_id);
          if (type.defined) {
            // The defined check decides whether the key appears at all; a defined but null list is
            // then passed on as a null ListWriter instead of an item writer.
            writer.writeList("type", type.value != null ? new InputFieldWriter.ListWriter() {
              @Override
              public void write(InputFieldWriter.ListItemWriter listItemWriter) throws IOException {
                for (ProductType $item : type.value) {
                  // Each enum is written as its rawValue string, so a two-item list writes two
                  // strings; a null item is written as null.
                  listItemWriter.writeString($item != null ? $item.rawValue() : null);
                }
              }
            } : null);
          }
          if (has_allowance_left.defined) {
            // The value may be null when the input was set through the nullable setter; it is
            // passed to the writer as is, and the same holds for limit and page.
            writer.writeBoolean("has_allowance_left", has_allowance_left.value);
          }
          if (limit.defined) {
            writer.writeInt("limit", limit.value);
          }
          if (page.defined) {
            writer.writeInt("page", page.value);
          }
        }
      };
    }
  }

  /**
   * Root of a decoded response; it holds the single top-level productSales field.
   */
  public static class Data implements Operation.Data {
    /**
     * Describes the productSales field for readers and writers. The arguments map mirrors the
     * document: each "Variable" entry names the operation variable that supplies an argument,
     * while admin_mode and order hold their literal values. The initial capacity of 7 matches the
     * seven arguments. The false flag marks the field as non-optional.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forObject("productSales", "productSales", new UnmodifiableMapBuilder<String, Object>(7)
        .put("organization_id", new UnmodifiableMapBuilder<String, Object>(2)        .put("kind", "Variable")
        .put("variableName", "organization_id")
        .build())
      .put("type", new UnmodifiableMapBuilder<String, Object>(2)        .put("kind", "Variable")
        .put("variableName", "type")
        .build())
      .put("has_allowance_left", new UnmodifiableMapBuilder<String, Object>(2)        .put("kind", "Variable")
        .put("variableName", "has_allowance_left")
        .build())
      .put("admin_mode", false)
      .put("limit", new UnmodifiableMapBuilder<String, Object>(2)        .put("kind", "Variable")
        .put("variableName", "limit")
        .build())
      .put("page", new UnmodifiableMapBuilder<String, Object>(2)        .put("kind", "Variable")
        .put("variableName", "page")
        .build())
      .put("order", "CREATED_TIMESTAMP_DESC")
      .build(), false, Collections.<com.apollographql.apollo.api.ResponseField.Condition>emptyList())
    };

    /**
     * Never null; the constructor enforces this.
     */
    final ProductSales productSales;

    /**
     * Cached lazily. Because the field is volatile, another thread sees either null or a complete
     * string; a race only builds the same string twice.
     */
    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public Data(ProductSales productSales) {
      this.productSales = Utils.checkNotNull(productSales, "productSales == null");
    }

    public ProductSales productSales() {
      return this.productSales;
    }

    @Override
    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeObject($responseFields[0], productSales.marshaller());
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "Data{"
          + "productSales=" + productSales
          + "}";
      }
      return $toString;
    }

    /**
     * Two Data objects are equal exactly when their productSales values are equal.
     */
    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Data) {
        Data that = (Data) o;
        return this.productSales.equals(that.productSales);
      }
      return false;
    }

    @Override
    public int hashCode() {
      // The separate flag is needed because 0 is a valid hash value. $hashCode is written before
      // the volatile flag is set, so a thread that sees the flag as true also sees the stored
      // value. The result is (1 * 1000003) ^ productSales.hashCode().
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= productSales.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    /**
     * Keeps one ProductSales.Mapper and reuses it for every response it maps.
     */
    public static final class Mapper implements ResponseFieldMapper<Data> {
      final ProductSales.Mapper productSalesFieldMapper = new ProductSales.Mapper();

      @Override
      public Data map(ResponseReader reader) {
        // readObject opens the nested JSON object and hands a reader positioned inside it to the
        // child mapper.
        final ProductSales productSales = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<ProductSales>() {
              @Override
              public ProductSales read(ResponseReader reader) {
                return productSalesFieldMapper.map(reader);
              }
            });
        return new Data(productSales);
      }
    }
  }

  /**
   * One page of results: the total count reported by the server and the sale entries of this page.
   */
  public static class ProductSales {
    /**
     * Both the marshaller and the mapper address these descriptors by index (0 = __typename, 1 =
     * total, 2 = data), so their order must match that code.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<com.apollographql.apollo.api.ResponseField.Condition>emptyList()),
      ResponseField.forInt("total", "total", null, false, Collections.<com.apollographql.apollo.api.ResponseField.Condition>emptyList()),
      ResponseField.forList("data", "data", null, false, Collections.<com.apollographql.apollo.api.ResponseField.Condition>emptyList())
    };

    final String __typename;

    /**
     * Held as a primitive, so it has no null state.
     */
    final int total;

    final List<Data1> data;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    /**
     * The list itself must be non-null; its elements are not checked here.
     */
    public ProductSales(String __typename, int total, List<Data1> data) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.total = total;
      this.data = Utils.checkNotNull(data, "data == null");
    }

    public String __typename() {
      return this.__typename;
    }

    public int total() {
      return this.total;
    }

    public List<Data1> data() {
      return this.data;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          writer.writeInt($responseFields[1], total);
          // Each list element is written as a nested object through its own marshaller; the raw
          // List parameter is cast back to List<Data1>.
          writer.writeList($responseFields[2], data, new ResponseWriter.ListWriter() {
              @Override
              public void write(List items, ResponseWriter.ListItemWriter writer) {
                for (Data1 $item : (List<Data1>) items) {
                  writer.writeObject($item.marshaller());
                }
              }
            });
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "ProductSales{"
          + "__typename=" + __typename + ", "
          + "total=" + total + ", "
          + "data=" + data
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof ProductSales) {
        ProductSales that = (ProductSales) o;
        return this.__typename.equals(that.__typename)
         && this.total == that.total
         && this.data.equals(that.data);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        // Same mixing scheme as Data.hashCode: multiply by 1000003, then XOR in the next field.
        // The int total is XORed in directly, with no hashCode call.
        h ^= total;
        h *= 1000003;
        h ^= data.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    /**
     * Reads the fields in the same order as $responseFields and reuses one Data1 mapper for every
     * list element.
     */
    public static final class Mapper implements ResponseFieldMapper<ProductSales> {
      final Data1.Mapper data1FieldMapper = new Data1.Mapper();

      @Override
      public ProductSales map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        final int total = reader.readInt($responseFields[1]);
        // The list reader is called once per element; each element is read as an object and
        // decoded by the shared data1FieldMapper.
        final List<Data1> data = reader.readList($responseFields[2], new ResponseReader.ListReader<Data1>() {
              @Override
              public Data1 read(ResponseReader.ListItemReader reader) {
                return reader.readObject(new ResponseReader.ObjectReader<Data1>() {
                  @Override
                  public Data1 read(ResponseReader reader) {
                    return data1FieldMapper.map(reader);
                  }
                });
              }
        });
        return new ProductSales(__typename, total, data);
      }
    }
  }

  /**
   * One sale entry in the data list: its __typename plus the sale's own fields, reached through
   * Fragments.
   */
  public static class Data1 {
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<com.apollographql.apollo.api.ResponseField.Condition>emptyList()),
      ResponseField.forString("__typename", "__typename", null, false, Collections.<com.apollographql.apollo.api.ResponseField.Condition>emptyList())
    };

    final String __typename;

    private final Fragments fragments;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public Data1(String __typename, Fragments fragments) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.fragments = Utils.checkNotNull(fragments, "fragments == null");
    }

    public String __typename() {
      return this.__typename;
    }

    public Fragments fragments() {
      return this.fragments;
    }

    /**
     * The fragment's fields are written into the same JSON object as __typename, not into a nested
     * one, because a fragment spread adds its fields to the surrounding selection.
     */
    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          final ResponseFieldMarshaller $fieldMarshaller = fragments.marshaller();
          $fieldMarshaller.marshal(writer);

        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "Data1{"
          + "__typename=" + __typename + ", "
          + "fragments=" + fragments
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Data1) {
        Data1 that = (Data1) o;
        return this.__typename.equals(that.__typename)
         && this.fragments.equals(that.fragments);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= fragments.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<Data1> {
      final Fragments.Mapper fragmentsFieldMapper = new Fragments.Mapper();

      @Override
      public Data1 map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        // The fragment mapper reads from the same reader as __typename, since the fragment's
        // fields sit in the same JSON object.
        final Fragments fragments = fragmentsFieldMapper.map(reader);
        return new Data1(__typename, fragments);
      }
    }

    /**
     * Wraps the ProductSaleFragment decoded from a sale entry's JSON object; it must be non-null.
     */
    public static class Fragments {
      final ProductSaleFragment productSaleFragment;

      private transient volatile String $toString;

      private transient volatile int $hashCode;

      private transient volatile boolean $hashCodeMemoized;

      public Fragments(ProductSaleFragment productSaleFragment) {
        this.productSaleFragment = Utils.checkNotNull(productSaleFragment, "productSaleFragment == null");
      }

      public ProductSaleFragment productSaleFragment() {
        return this.productSaleFragment;
      }

      public ResponseFieldMarshaller marshaller() {
        return new ResponseFieldMarshaller() {
          @Override
          public void marshal(ResponseWriter writer) {
            final ResponseFieldMarshaller $fieldMarshaller = productSaleFragment.marshaller();
            // writeFragment merges the fragment's fields into the object currently being written.
            writer.writeFragment($fieldMarshaller);

          }
        };
      }

      @Override
      public String toString() {
        if ($toString == null) {
          $toString = "Fragments{"
            + "productSaleFragment=" + productSaleFragment
            + "}";
        }
        return $toString;
      }

      /**
       * Equality and hashing depend only on the wrapped fragment, using the same scheme as the
       * outer classes.
       */
      @Override
      public boolean equals(Object o) {
        if (o == this) {
          return true;
        }
        if (o instanceof Fragments) {
          Fragments that = (Fragments) o;
          return this.productSaleFragment.equals(that.productSaleFragment);
        }
        return false;
      }

      @Override
      public int hashCode() {
        if (!$hashCodeMemoized) {
          int h = 1;
          h *= 1000003;
          h ^= productSaleFragment.hashCode();
          $hashCode = h;
          $hashCodeMemoized = true;
        }
        return $hashCode;
      }

      public static final class Mapper implements ResponseFieldMapper<Fragments> {
        /**
         * With an empty condition list, the fragment is read for every entry, keyed on the
         * __typename field.
         */
        static final ResponseField[] $responseFields = {
          ResponseField.forFragment("__typename", "__typename", Collections.<com.apollographql.apollo.api.ResponseField.Condition>emptyList())
        };

        final ProductSaleFragment.Mapper productSaleFragmentFieldMapper = new ProductSaleFragment.Mapper();

        @Override
        public Fragments map(ResponseReader reader) {
          // If readFragment yields null, the Fragments constructor's null check throws, so an
          // entry cannot be built without its sale fields.
          final ProductSaleFragment productSaleFragment = reader.readFragment($responseFields[0], new ResponseReader.ObjectReader<ProductSaleFragment>() {
                @Override
                public ProductSaleFragment read(ResponseReader reader) {
                  return productSaleFragmentFieldMapper.map(reader);
                }
              });
          return new Fragments(productSaleFragment);
        }
      }
    }
  }
}
