package stub.server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * What the log-in calls besides the user routes: the stand-in reCAPTCHA, whose tokens sign-up and
 * access requests spend, and the social sign-in (SSO) page, which checks the person against the
 * store and gives the app a one-time token for users/login/social/.
 */
final class LoginPart {
    private LoginPart() {
    }

    static void register(StandInServer server) {
        Store store = server.store();
        server.route("POST", "recaptcha/token/", req -> {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("token", UUID.randomUUID().toString());
            row.put("site_key", req.param("site_key"));
            store.insert("recaptcha_tokens", row);
            return CommonPart.ok(Map.of("token", row.get("token")));
        });
        for (String page : new String[]{"auth/web/social", "auth/web/anonsocial"}) {
            server.route("GET", page, req -> signInPage(req.param("state"), ""));
            server.route("POST", page, req -> {
                Map<String, Object> user = store.find("users", "email", req.param("email"));
                if (user == null || user.get("password") == null || !user.get("password").equals(req.param("password"))) {
                    return signInPage(req.param("state"), "<p>The e-mail or password is incorrect.</p>");
                }
                String state = req.param("state");
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("token", UUID.randomUUID().toString());
                row.put("email", user.get("email"));
                row.put("provider", state.substring(state.indexOf(':') + 1));
                store.insert("social_tokens", row);
                String done = "done?provider=" + encode(row.get("provider")) + "&token=" + encode(row.get("token"))
                        + "&email=" + encode(user.get("email")) + "&firstname=" + encode(user.get("name"))
                        + "&lastname=" + encode(user.get("surname"));
                return "<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + done + "\"></head><body></body></html>";
            });
        }
    }

    /** The provider's sign-in form; it posts back to the page, carrying the state ("venueId:provider"). */
    private static String signInPage(String state, String message) {
        return "<html><body><h1>Sign in with " + state.substring(state.indexOf(':') + 1) + "</h1>" + message
                + "<form method=\"post\"><input type=\"hidden\" name=\"state\" value=\"" + state + "\">"
                + "<input type=\"email\" name=\"email\"><input type=\"password\" name=\"password\">"
                + "<button type=\"submit\">Sign in</button></form></body></html>";
    }

    private static String encode(Object value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    /** Spends a token that the stand-in reCAPTCHA issued; false when there is none such. */
    static boolean spendRecaptcha(Store store, String token) {
        return spend(store, "recaptcha_tokens", store.find("recaptcha_tokens", "token", token));
    }

    /** Spends a token that the SSO page issued for that e-mail; false when there is none such. */
    static boolean spendSocialToken(Store store, String token, String email) {
        Map<String, Object> row = store.find("social_tokens", "token", token);
        return row != null && row.get("email").equals(email) && spend(store, "social_tokens", row);
    }

    private static boolean spend(Store store, String table, Map<String, Object> row) {
        if (row == null) return false;
        store.delete(table, row);
        return true;
    }
}
