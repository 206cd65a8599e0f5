package stub.server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The card-entry page that onboarding shows in a web view, standing in for the payment processor's
 * tokenising page: a plain form (card or bank account) whose submit turns the entry into a token
 * and posts it back, which stores it as the default payment method of the member's account
 * (member_id) or the team's (org_id). The caller is named by the access_token in the address. The
 * page tells the app through the JavaScript object OptixPayment, when the app provides one:
 * finishedAddingPaymentMethod() or failedAddingPaymentMethod() once the entry is posted.
 */
final class OnboardingPart {
    private OnboardingPart() {
    }

    static void register(StandInServer server) {
        Store store = server.store();
        server.route("GET", "payments/webview/", req -> {
            account(store, req);
            boolean card = !"bank_account".equals(req.param("type"));
            String query = "?access_token=" + req.param("access_token") + "&venue_id=" + req.param("venue_id")
                    + (req.param("org_id") != null ? "&org_id=" + req.param("org_id") : "&member_id=" + req.param("member_id"));
            return "<html><body><form id=\"payment\" method=\"post\" action=\"" + query + "\">"
                    + "<input name=\"number\" placeholder=\"" + (card ? "Card number" : "Account number") + "\">"
                    + (card ? "<input name=\"expiry\" placeholder=\"MM/YY\">" : "")
                    + "<input type=\"hidden\" name=\"type\" value=\"" + (card ? "card" : "bank_account") + "\">"
                    + "<input type=\"hidden\" name=\"payment_method_token\">"
                    + ("1".equals(req.param("hide_button")) ? "" : "<button type=\"button\" onclick=\"submitPaymentForm()\">Save</button>")
                    + "</form><script>function submitPaymentForm() {"
                    + " var form = document.getElementById('payment');"
                    + " form.payment_method_token.value = 'tok_' + form.number.value.replace(/\\D/g, '');"
                    + " form.submit(); }</script></body></html>";
        });
        server.route("POST", "payments/webview/", req -> {
            Map<String, Object> account = account(store, req);
            String token = req.param("payment_method_token");
            String digits = token == null || !token.startsWith("tok_") ? "" : token.substring(4);
            if (digits.length() < 4) return page("failedAddingPaymentMethod", "Please check the number.");
            store.where("payment_methods", pm -> Store.same(pm.get("account_id"), account.get("account_id")))
                    .forEach(pm -> pm.put("is_default", false));
            boolean card = !"bank_account".equals(req.param("type"));
            Map<String, Object> method = new LinkedHashMap<>();
            method.put("account_id", account.get("account_id"));
            method.put("processor_id", 1);
            method.put("type", card ? "card" : "bank_account");
            method.put("card_brand", card ? brand(digits) : null);
            method.put("card_last_four_digits", card ? digits.substring(digits.length() - 4) : null);
            method.put("bank_account_display_digits", card ? null : digits.substring(digits.length() - 4));
            method.put("is_default", true);
            method.put("is_verified", card);
            store.insert("payment_methods", method);
            return page("finishedAddingPaymentMethod", "Payment method saved.");
        });
    }

    /** The caller's own account (member_id) or their team's (org_id) in the organization venue_id. */
    private static Map<String, Object> account(Store store, Request req) {
        Map<String, Object> user = store.userForToken(req.param("access_token"));
        if (user == null) throw new ApiError(401, "You need to log in again.");
        String teamId = req.param("org_id");
        return CommonPart.accountsOf(store, user, req.param("venue_id")).stream()
                .filter(a -> teamId != null ? "TEAM".equals(a.get("type")) && Store.same(a.get("team_id"), teamId)
                        : Store.same(a.get("member_id"), req.param("member_id")))
                .findFirst().orElseThrow(() -> new ApiError(403, "You can't manage the payment methods of this account."));
    }

    /** The card's brand by its first digits, as the app names brands: visa, mastercard, amex, else other. */
    private static String brand(String digits) {
        return digits.startsWith("4") ? "visa" : digits.matches("5[1-5].*|2[2-7].*") ? "mastercard" : digits.matches("3[47].*") ? "amex" : "other";
    }

    private static String page(String callback, String text) {
        return "<html><body><p>" + text + "</p><script>if (window.OptixPayment) OptixPayment." + callback + "();</script></body></html>";
    }
}
