/*
 * Shared helpers for the other parts, which call them: resolvers for the User, Price, Access and
 * AccessTemplate fields, a full name, an image set, a list coercion, the caller's accounts in an
 * organisation, the ok envelope and 1-based paging.
 */
package stub.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Types that every part returns: users, accounts, units, images, locations. */
final class CommonPart {
    private CommonPart() {
    }

    static void register(StandInServer server) {
        Store store = server.store();
        Graph graph = server.graph();
        graph.field("User", "fullname", env -> fullName(env.getSource()));
        graph.field("User", "image", env -> imageSet(env.<Map<String, Object>>getSource().get("image")));
        graph.field("Price", "unit", env -> store.byId("units", env.<Map<String, Object>>getSource().get("unit_id")));
        graph.field("Access", "unit", env -> store.byId("units", env.<Map<String, Object>>getSource().get("unit_id")));
        graph.field("Access", "access_template",
                env -> store.byId("access_templates", env.<Map<String, Object>>getSource().get("access_template_id")));
        graph.field("AccessTemplate", "rules", env -> listOrEmpty(env.<Map<String, Object>>getSource().get("rules")));
    }

    static String fullName(Map<String, Object> user) {
        Object surname = user.get("surname");
        return (user.get("name") + (surname == null || surname.toString().isEmpty() ? "" : " " + surname)).trim();
    }

    /** An ImageSet from a stored image address, or the empty set. */
    static Map<String, Object> imageSet(Object url) {
        Map<String, Object> image = new LinkedHashMap<>();
        image.put("has_image", url != null);
        for (String size : new String[]{"thumb", "thumb_2x", "large", "large_2x", "xlarge", "xlarge_2x", "round", "round_2x"}) {
            image.put(size, url);
        }
        return image;
    }

    @SuppressWarnings("unchecked")
    static List<Object> listOrEmpty(Object value) {
        return value instanceof List ? (List<Object>) value : new ArrayList<>();
    }

    /** The accounts that the user pays from in the organization: their own and their teams'. */
    static List<Map<String, Object>> accountsOf(Store store, Map<String, Object> user, Object organizationId) {
        List<Map<String, Object>> accounts = new ArrayList<>();
        for (Map<String, Object> member : store.where("members", m -> Store.same(m.get("user_id"), user.get("user_id"))
                && Store.same(m.get("organization_id"), organizationId))) {
            accounts.addAll(store.where("accounts", a -> Store.same(a.get("member_id"), member.get("member_id"))));
            for (Object teamId : listOrEmpty(member.get("team_ids"))) {
                accounts.addAll(store.where("accounts", a -> "TEAM".equals(a.get("type")) && Store.same(a.get("team_id"), teamId)));
            }
        }
        return accounts;
    }

    /** The REST envelope of an accepted call. */
    static Map<String, Object> ok(Object data) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", true);
        body.put("data", data);
        return body;
    }

    /** One page (1-based) of the rows, with the total before paging. */
    static Map<String, Object> page(List<Map<String, Object>> rows, Integer limit, Integer page) {
        int size = limit == null || limit <= 0 ? rows.size() : limit;
        int from = Math.min(rows.size(), Math.max(0, ((page == null ? 1 : page) - 1) * size));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("total", rows.size());
        result.put("data", rows.subList(from, Math.min(rows.size(), from + size)));
        return result;
    }
}
