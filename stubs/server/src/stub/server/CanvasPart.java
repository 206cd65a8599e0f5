package stub.server;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * The organisation's canvases (app_canvases): each member's personal token for them, and their
 * pages (canvas/{identification}), computed for the member whose token the address carries. A
 * page greets the member at the location and offers what its bridge (OptixCanvas.postMessage)
 * can do: open the location's website in the browser, open each modal canvas, and go to the
 * member's latest invoice that is due. A modal page sets the action link, and asks to be closed
 * when it is tapped.
 */
final class CanvasPart {
    private CanvasPart() {
    }

    static void register(StandInServer server) {
        Store store = server.store();
        server.graph().field("AppCanvas", "personal_token", env -> {
            Map<String, Object> user = Graph.user(env);
            if (user == null) return null;
            Map<String, Object> row = store.find("canvas_tokens", "user_id", user.get("user_id"));
            if (row == null) {
                row = new LinkedHashMap<>();
                row.put("user_id", user.get("user_id"));
                row.put("token", UUID.randomUUID().toString());
                row = store.insert("canvas_tokens", row);
            }
            return row.get("token");
        });
        server.route("GET", "canvas/{identification}", req -> page(store, req));
    }

    private static String page(Store store, Request req) {
        Map<String, Object> token = store.find("canvas_tokens", "token", req.param("token"));
        Map<String, Object> location = store.byId("locations", req.param("location_id"));
        if (token == null || location == null) throw new ApiError(401, "Please open this page from the app.");
        Map<String, Object> user = store.byId("users", token.get("user_id"));
        Object organizationId = location.get("organization_id");
        Map<String, Object> canvas = store.where("app_canvases", c -> Store.same(c.get("organization_id"), organizationId)
                && Store.same(c.get("identification"), req.param("identification"))).stream().findFirst()
                .orElseThrow(() -> new ApiError(404, "No such page."));

        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>").append(canvas.get("title"))
                .append("</title></head><body><h1>").append(canvas.get("title")).append("</h1><p>Hello ").append(user.get("name"))
                .append(", at ").append(location.get("name")).append("</p>");
        for (Map.Entry<String, String> value : req.query.entrySet()) {
            if (!value.getKey().equals("token") && !value.getKey().equals("location_id")) {
                html.append("<p>").append(value.getKey()).append(": ").append(value.getValue()).append("</p>");
            }
        }
        if ("MOBILE_MODAL".equals(canvas.get("type"))) {
            html.append("<script>send({command: 'setActionLink', payload: {text: 'Done', disabled: false}});")
                    .append(" function actionLinkClicked() { send({command: 'close'}); }</script>");
        } else {
            button(html, "Our website", "{\"command\":\"openUrlInBrowser\",\"payload\":{\"url\":\"" + location.get("website") + "\"}}");
            for (Map<String, Object> modal : store.where("app_canvases", c -> Store.same(c.get("organization_id"), organizationId)
                    && "MOBILE_MODAL".equals(c.get("type")))) {
                button(html, String.valueOf(modal.get("title")), "{\"command\":\"openCanvas\",\"payload\":{\"client_id\":\""
                        + ((Map<?, ?>) modal.get("app")).get("client_id") + "\",\"identifier\":\"" + modal.get("identification")
                        + "\",\"context\":{\"from\":\"" + canvas.get("identification") + "\"}}}");
            }
            List<Object> accounts = CommonPart.accountsOf(store, user, organizationId).stream().map(a -> a.get("account_id"))
                    .collect(Collectors.toList());
            store.where("invoices", i -> "DUE".equals(i.get("status")) && accounts.stream().anyMatch(a -> Store.same(a, i.get("account_id")))).stream()
                    .max(Comparator.comparingLong(i -> ((Number) i.get("created_timestamp")).longValue()))
                    .ifPresent(invoice -> button(html, "Invoice " + invoice.get("number"),
                            "{\"command\":\"openDeepLink\",\"payload\":{\"url\":\"invoice/?invoice_id=" + invoice.get("invoice_id") + "\"}}"));
        }
        return html.insert(html.indexOf("<h1>"), "<script>function send(command) { OptixCanvas.postMessage(JSON.stringify(command)); }</script>")
                .append("</body></html>").toString();
    }

    /** A button that hands the command to the app. */
    private static void button(StringBuilder html, String text, String command) {
        html.append("<p><button onclick='send(").append(command).append(")'>").append(text).append("</button></p>");
    }
}
