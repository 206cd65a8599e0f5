package stub.server;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Products, passes and their sales. */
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
        graph.field("Product", "locations", env -> CommonPart.listOrEmpty(env.<Map<String, Object>>getSource().get("location_ids"))
                .stream().map(id -> Map.of("location_id", id)).collect(Collectors.toList()));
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
