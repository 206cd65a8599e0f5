package stub.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** One REST call: method, path parameters, query and form fields, headers, and the caller. */
public final class Request {
    public final String method;
    public final String path;
    public final Map<String, String> pathParams = new HashMap<>();
    public final Map<String, String> query;
    public final Map<String, String> form;
    public final Map<String, String> headers;
    public final String body;
    /** The signed-in user whose token the call carries in access_token, or null. */
    public final Map<String, Object> user;

    Request(String method, String path, Map<String, String> query, Map<String, String> form,
            Map<String, String> headers, String body, Map<String, Object> user) {
        this.method = method;
        this.path = path;
        this.query = query;
        this.form = form;
        this.headers = headers;
        this.body = body;
        this.user = user;
    }

    /** A path, query or form value, in that order. */
    public String param(String name) {
        if (pathParams.containsKey(name)) return pathParams.get(name);
        if (query.containsKey(name)) return query.get(name);
        return form.get(name);
    }

    public long longParam(String name, long fallback) {
        String value = param(name);
        try {
            return value == null || value.isEmpty() ? fallback : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static Map<String, String> parseForm(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return values;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            values.put(key, value);
        }
        return values;
    }
}
