package stub.server;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Products, passes, their collections and their sales: browsing, pricing and buying them. */
final class ProductsPart {
    private ProductsPart() {
    }

    static void register(StandInServer server) {
        Store store = server.store();
        Graph graph = server.graph();

        graph.field("Query", "productSales", env -> {
            Map<String, Object> user = Graph.requireUser(env);
            Object organizationId = env.getArgument("organization_id");
            Set<String> accountIds = CommonPart.accountsOf(store, user, organizationId).stream()
                    .map(a -> Store.str(a.get("account_id"))).collect(Collectors.toSet());
            List<String> types = env.getArgument("type");
            Boolean allowanceLeft = env.getArgument("has_allowance_left");
            long now = System.currentTimeMillis() / 1000;
            List<Map<String, Object>> sales = store.where("product_sales", sale -> {
                Map<String, Object> product = store.byId("products", sale.get("product_id"));
                return Store.same(sale.get("organization_id"), organizationId)
                        && accountIds.contains(Store.str(sale.get("account_id")))
                        && (types == null || types.contains(String.valueOf(product.get("type"))))
                        && (allowanceLeft == null || allowanceLeft == hasAllowanceLeft(sale, now));
            });
            Comparator<Map<String, Object>> byCreated = Comparator.comparingLong(s -> ((Number) s.get("created_timestamp")).longValue());
            sales.sort("CREATED_TIMESTAMP_ASC".equals(env.getArgument("order")) ? byCreated : byCreated.reversed());
            return CommonPart.page(sales, env.getArgument("limit"), env.getArgument("page"));
        });
        graph.field("ProductSale", "product", env -> store.byId("products", env.<Map<String, Object>>getSource().get("product_id")));
        graph.field("ProductSale", "account", env -> store.byId("accounts", env.<Map<String, Object>>getSource().get("account_id")));
        graph.field("ProductSale", "access_usage_user",
                env -> store.byId("users", env.<Map<String, Object>>getSource().get("access_usage_user_id")));
        graph.field("Product", "image", env -> {
            Object url = env.<Map<String, Object>>getSource().get("image_url");
            return url == null ? null : Map.of("url", url);
        });
        graph.field("Product", "accesses", env -> CommonPart.listOrEmpty(env.<Map<String, Object>>getSource().get("accesses")));
        graph.field("Product", "prices", env -> CommonPart.listOrEmpty(env.<Map<String, Object>>getSource().get("prices")));
        graph.field("Query", "products", env -> {
            Object organizationId = env.getArgument("organization_id");
            String name = env.getArgument("name");
            Boolean onboarding = env.getArgument("onboarding_enabled");
            Boolean nonOnboarding = env.getArgument("non_onboarding_enabled");
            List<String> locations = env.getArgument("location_id");
            List<String> types = env.getArgument("type");
            Map<String, Object> access = env.getArgument("access");
            List<Map<String, Object>> products = store.where("products", p -> Store.same(p.get("organization_id"), organizationId)
                    && !Boolean.TRUE.equals(p.get("is_deleted"))
                    && (name == null || String.valueOf(p.get("name")).toLowerCase().contains(name.toLowerCase()))
                    && (onboarding == null || onboarding.equals(p.get("onboarding_enabled")))
                    && (nonOnboarding == null || nonOnboarding.equals(p.get("non_onboarding_enabled")))
                    && (locations == null || CommonPart.listOrEmpty(p.get("location_ids")).stream().anyMatch(l -> locations.contains(Store.str(l))))
                    && (types == null || types.contains(String.valueOf(p.get("type"))))
                    && (access == null || CommonPart.listOrEmpty(p.get("accesses")).stream().anyMatch(a -> PlansPart.grants(store, access, (Map<?, ?>) a))));
            products.sort(Comparator.comparing(p -> String.valueOf(p.get("name"))));
            return CommonPart.page(products, env.getArgument("limit"), env.getArgument("page"));
        });
        graph.field("Query", "productCollections", env -> {
            Object location = env.getArgument("location_id");
            List<String> types = env.getArgument("type");
            List<Map<String, Object>> collections = store.where("product_collections", c -> Store.same(c.get("organization_id"), env.getArgument("organization_id"))
                    && availableAt(c, location) && (types == null || types.contains(String.valueOf(c.get("type")))));
            return CommonPart.page(collections, env.getArgument("limit"), env.getArgument("page"));
        });
        graph.field("Query", "productCollection", env -> {
            Map<String, Object> collection = store.byId("product_collections", env.getArgument("product_collection_id"));
            return collection != null && availableAt(collection, env.getArgument("location_id")) ? collection : null;
        });
        graph.field("ProductCollection", "image", env -> {
            Object url = env.<Map<String, Object>>getSource().get("image_url");
            return url == null ? null : Map.of("url", url);
        });
        graph.field("ProductCollection", "product_groups", env -> CommonPart.listOrEmpty(env.<Map<String, Object>>getSource().get("product_groups"))
                .stream().map(g -> {
                    Map<?, ?> group = (Map<?, ?>) g;
                    return Map.of("name", group.get("name"), "products", CommonPart.listOrEmpty(group.get("product_ids")).stream()
                            .map(id -> store.byId("products", id)).filter(p -> !Boolean.TRUE.equals(p.get("is_deleted")))
                            .collect(Collectors.toList()));
                }).collect(Collectors.toList()));
        graph.field("ProductCollection", "product_count", env -> (int) CommonPart.listOrEmpty(env.<Map<String, Object>>getSource().get("product_groups"))
                .stream().flatMap(g -> CommonPart.listOrEmpty(((Map<?, ?>) g).get("product_ids")).stream())
                .filter(id -> !Boolean.TRUE.equals(store.byId("products", id).get("is_deleted"))).count());
        graph.field("Query", "productSaleDraft", env -> {
            Map<String, Object> user = Graph.requireUser(env);
            Map<String, Object> account = saleAccount(store, user, env.getArgument("organization_id"), env.getArgument("account_id"));
            Map<String, Object> product = saleProduct(store, env.getArgument("organization_id"), env.getArgument("location_id"), env.getArgument("product_id"));
            int quantity = quantity(env.getArgument("quantity"));
            return Map.of("available_payments", List.of(payment(store, account, product, quantity, !Boolean.FALSE.equals(env.getArgument("use_allowance")))));
        });
        graph.field("Mutation", "productSaleCommit", env -> {
            Map<String, Object> user = Graph.requireUser(env);
            Map<String, Object> account = saleAccount(store, user, env.getArgument("organization_id"), env.getArgument("account_id"));
            Map<String, Object> product = saleProduct(store, env.getArgument("organization_id"), env.getArgument("location_id"), env.getArgument("product_id"));
            Object usageUser = env.getArgument("access_usage_user_id");
            return sell(store, account, product, quantity(env.getArgument("quantity")), env.getArgument("notes"),
                    usageUser == null ? user : store.byId("users", usageUser), !Boolean.FALSE.equals(env.getArgument("use_allowance")));
        });
        graph.field("Product", "locations", env -> CommonPart.listOrEmpty(env.<Map<String, Object>>getSource().get("location_ids"))
                .stream().map(id -> Map.of("location_id", id)).collect(Collectors.toList()));
    }

    /**
     * Records the sale of the product to the account, and issues its invoice when it costs
     * anything. A pass carries the allowance of its accesses times the quantity.
     */
    static Map<String, Object> sell(Store store, Map<String, Object> account, Map<String, Object> product, int quantity,
                                    String notes, Map<String, Object> usageUser, boolean useAllowance) {
        Map<String, Object> payment = payment(store, account, product, quantity, useAllowance);
        long now = PaymentsPart.now();
        Map<String, Object> sale = new LinkedHashMap<>();
        sale.put("organization_id", account.get("organization_id"));
        sale.put("product_id", product.get("product_id"));
        sale.put("account_id", account.get("account_id"));
        sale.put("notes", notes);
        sale.put("quantity", quantity);
        sale.put("unit_amount", payment.get("unit_amount"));
        sale.put("total", payment.get("total"));
        sale.put("created_timestamp", now);
        Object days = product.get("allowance_expire_days");
        sale.put("expiration_timestamp", days == null ? null : now + ((Number) days).longValue() * 86400);
        sale.put("access_usage_user_id", usageUser == null ? null : usageUser.get("user_id"));
        boolean pass = "PASS".equals(product.get("type"));
        sale.put("allowance_total", pass ? quantity * CommonPart.listOrEmpty(product.get("accesses")).stream()
                .mapToDouble(a -> PaymentsPart.number(((Map<?, ?>) a).get("allowance"))).sum() : null);
        sale.put("allowance_used", pass ? 0 : null);
        sale.put("payment", payment);
        Map<String, Object> stored = store.insert("product_sales", sale);
        stored.put("number", "S-" + stored.get("product_sale_id"));
        if (PaymentsPart.number(payment.get("total")) > 0) {
            stored.put("invoice_id", PaymentsPart.issue(store, PaymentsPart.invoice(account, List.of(item(store, account, product, quantity, useAllowance)), now)).get("invoice_id"));
        }
        return stored;
    }

    /** The invoice line of a sale to the account, at the price it pays. */
    static Map<String, Object> item(Store store, Map<String, Object> account, Map<String, Object> product, int quantity, boolean useAllowance) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("name", product.get("name"));
        item.put("description", quantity + " x " + product.get("name"));
        item.put("price", payment(store, account, product, quantity, useAllowance).get("total"));
        return item;
    }

    /**
     * How the account pays for the quantity: the price, less the best discount that a current
     * plan of the account gives on this product when allowances may be used.
     */
    private static Map<String, Object> payment(Store store, Map<String, Object> account, Map<String, Object> product, int quantity, boolean useAllowance) {
        double discount = 0;
        if (useAllowance) {
            Map<String, Object> search = Map.of("product_id", List.of(Store.str(product.get("product_id"))));
            for (Map<String, Object> plan : store.where("account_plans", p -> Store.same(p.get("account_id"), account.get("account_id")))) {
                if (!List.of("ACTIVE", "IN_TRIAL").contains(PlansPart.status(store, plan))) continue;
                for (Object access : CommonPart.listOrEmpty(store.byId("plan_templates", plan.get("plan_template_id")).get("accesses"))) {
                    if (PlansPart.grants(store, search, (Map<?, ?>) access)) {
                        discount = Math.max(discount, PaymentsPart.number(((Map<?, ?>) access).get("discount_pct")));
                    }
                }
            }
        }
        double price = PaymentsPart.number(product.get("unit_amount"));
        double unit = price * (100 - discount) / 100;
        Map<String, Object> payment = new LinkedHashMap<>();
        payment.put("account", account);
        payment.put("quantity", (double) quantity);
        payment.put("unit_amount", unit);
        payment.put("unit_amount_without_discount", price);
        Object currency = store.byId("organizations", account.get("organization_id")).get("currency_symbol");
        payment.put("price_description", String.format(Locale.US, "%s%.2f each", currency, unit));
        payment.put("tax_rate", 0.0);
        payment.put("inclusive_tax_rate", 0.0);
        payment.put("tax", 0.0);
        payment.put("included_tax", 0.0);
        payment.put("total", unit * quantity);
        payment.put("allowance_unit", null);
        payment.put("allowance_available", null);
        payment.put("allowance_used", 0.0);
        payment.put("allowance_used_description", null);
        payment.put("unlimited_allowance", false);
        payment.put("discount_pct", discount);
        payment.put("accesses", List.of());
        return payment;
    }

    private static boolean availableAt(Map<String, Object> row, Object locationId) {
        return locationId == null || row.get("location_ids") == null
                || CommonPart.listOrEmpty(row.get("location_ids")).stream().anyMatch(l -> Store.same(l, locationId));
    }

    private static int quantity(Integer quantity) {
        if (quantity == null || quantity < 1 || quantity > 1000) {
            throw new Graph.GraphError("validation", "The quantity must be between 1 and 1000.");
        }
        return quantity;
    }

    /** One of the caller's accounts in the organization. */
    private static Map<String, Object> saleAccount(Store store, Map<String, Object> user, Object organizationId, Object accountId) {
        return CommonPart.accountsOf(store, user, organizationId).stream().filter(a -> Store.same(a.get("account_id"), accountId))
                .findFirst().orElseThrow(() -> new Graph.GraphError("validation", "You can't buy with this account."));
    }

    /** A product of the organization that is sold at the location. */
    private static Map<String, Object> saleProduct(Store store, Object organizationId, Object locationId, Object productId) {
        Map<String, Object> product = store.byId("products", productId);
        if (product == null || !Store.same(product.get("organization_id"), organizationId) || Boolean.TRUE.equals(product.get("is_deleted"))
                || !availableAt(product, locationId)) {
            throw new Graph.GraphError("not_found", "This product is not sold here.");
        }
        return product;
    }

    /** A pass has allowance left while it is not expired and not all its uses are spent. */
    static boolean hasAllowanceLeft(Map<String, Object> sale, long now) {
        Object expires = sale.get("expiration_timestamp");
        if (expires != null && ((Number) expires).longValue() < now) return false;
        Object total = sale.get("allowance_total");
        Object used = sale.get("allowance_used");
        return total == null || ((Number) total).doubleValue() > (used == null ? 0 : ((Number) used).doubleValue());
    }
}
