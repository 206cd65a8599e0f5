package stub.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The coworking space's own billing: its members' and teams' stored payment methods and auto-pay
 * (REST), and their invoices (GraphQL): listing, drafts of the next invoice, paying with a stored
 * method or on the organization's checkout page (offered when its settings' payment_methods name
 * "checkout"), and sending by e-mail. Invoices are rows of "invoices" billed to an account; a
 * PENDING row with an expected_invoicing_timestamp is the draft of an invoice not yet issued. An
 * invoice with an access_token can also be read by that token alone (the link of an invoice
 * e-mail, and its checkout page).
 */
final class PaymentsPart {
    private static final Pattern SPREAD = Pattern.compile("\\.\\.\\.\\s*(\\w+)");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final List<String> PAYABLE = List.of("PENDING", "UPCOMING", "DUE", "OVERDUE");

    private PaymentsPart() {
    }

    static void register(StandInServer server) {
        Store store = server.store();
        Graph graph = server.graph();

        server.route("GET", "payments/getPaymentMethods/", req -> {
            Map<String, Object> account = restAccount(store, req);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("payment_methods", methodsOf(store, account).stream().map(PaymentsPart::restMethod).collect(Collectors.toList()));
            data.put("autopayments", Boolean.TRUE.equals(account.get("autopayments")) ? 1 : 0);
            return CommonPart.ok(data);
        });
        server.route("POST", "payments/update/", req -> {
            Map<String, Object> method = ownMethod(store, req);
            if ("1".equals(req.param("is_default"))) {
                for (Map<String, Object> other : store.where("payment_methods", pm -> Store.same(pm.get("account_id"), method.get("account_id")))) {
                    other.put("is_default", other == method);
                }
            }
            return CommonPart.ok(restMethod(method));
        });
        server.route("POST", "payments/delete/", req -> {
            store.delete("payment_methods", ownMethod(store, req));
            return CommonPart.ok(true);
        });
        server.route("POST", "members/setAutoPayment/", req -> setAutoPayment(store, req));
        server.route("POST", "organizations/setAutoPayment/", req -> setAutoPayment(store, req));

        server.route("POST", "graphql", req -> {
            String token = req.headers.get("access_token");
            Map<String, Object> invoice = token == null ? null : store.find("invoices", "access_token", token);
            if (invoice == null) throw new ApiError(404, "This invoice link is no longer valid.");
            Map<String, Object> query = Map.of("query", document("InvoiceDetail"),
                    "variables", Map.of("invoice_id", Store.str(invoice.get("invoice_id"))));
            return graph.execute(Store.GSON.toJson(query), payer(store, store.byId("accounts", invoice.get("account_id"))));
        });
        graph.field("Query", "accountInvoices", env -> {
            Map<String, Object> user = Graph.requireUser(env);
            Object organizationId = env.getArgument("organization_id");
            List<String> ids = accountIds(store, user, organizationId);
            List<String> statuses = env.getArgument("status");
            Integer dueTo = env.getArgument("invoice_due_timestamp_to");
            List<Map<String, Object>> invoices = store.where("invoices", i -> Store.same(i.get("organization_id"), organizationId)
                    && ids.contains(Store.str(i.get("account_id")))
                    && (statuses == null || statuses.contains(String.valueOf(i.get("status"))))
                    && (dueTo == null || number(i.get("due_timestamp")) <= dueTo));
            invoices.sort(Comparator.comparingDouble((Map<String, Object> i) -> number(i.get("due_timestamp"))).reversed());
            return CommonPart.page(invoices, env.getArgument("limit"), env.getArgument("page"));
        });
        graph.field("Query", "invoice", env -> ownInvoice(store, Graph.requireUser(env), env.getArgument("invoice_id")));
        graph.field("Query", "invoiceDraft", env -> {
            Map<String, Object> user = Graph.requireUser(env);
            Map<String, Object> account = billedAccount(store, user, env.getArgument("organization_id"),
                    env.getArgument("member_id"), env.getArgument("team_id"));
            return draft(store, account, env.getArgument("expected_invoicing_timestamp"));
        });
        graph.field("Mutation", "invoicePay", env -> {
            Map<String, Object> invoice = ownInvoice(store, Graph.requireUser(env), env.getArgument("invoice_id"));
            return pay(store, invoice, env.getArgument("pm_id"));
        });
        graph.field("Mutation", "invoiceDraftPay", env -> {
            Map<String, Object> user = Graph.requireUser(env);
            Map<String, Object> input = env.getArgument("account");
            Map<String, Object> account = billedAccount(store, user, input.get("organization_id"), input.get("member_id"), input.get("team_id"));
            return pay(store, draft(store, account, env.getArgument("expected_invoicing_timestamp")), env.getArgument("pm_id"));
        });
        graph.field("Mutation", "invoiceSend", env -> {
            Map<String, Object> invoice = ownInvoice(store, Graph.requireUser(env), env.getArgument("invoice_id"));
            String email = env.getArgument("email");
            if (!EMAIL.matcher(email).matches()) {
                throw new Graph.GraphError("validation", "Enter a valid e-mail address.");
            }
            List<Object> sent = new ArrayList<>(CommonPart.listOrEmpty(invoice.get("sent_to")));
            sent.add(Map.of("email", email, "timestamp", now()));
            invoice.put("sent_to", sent);
            return invoice;
        });

        graph.field("Invoice", "organization", env -> store.byId("organizations", source(env).get("organization_id")));
        graph.field("Invoice", "member", env -> {
            Map<String, Object> account = store.byId("accounts", source(env).get("account_id"));
            return store.byId("members", account.get("member_id"));
        });
        graph.field("Invoice", "team", env -> {
            Map<String, Object> account = store.byId("accounts", source(env).get("account_id"));
            return store.byId("teams", account.get("team_id"));
        });
        graph.field("Invoice", "is_payable", env -> isPayable(source(env)));
        graph.field("Invoice", "from", env -> {
            Map<String, Object> organization = store.byId("organizations", source(env).get("organization_id"));
            Map<String, Object> from = new LinkedHashMap<>();
            from.put("payment_instructions", organization.get("payment_instructions"));
            from.put("tax_number", organization.get("tax_number"));
            return from;
        });
        graph.field("Invoice", "payment_options", env -> {
            Map<String, Object> invoice = source(env);
            if (!isPayable(invoice)) return List.of();
            List<Map<String, Object>> options = methodsOf(store, store.byId("accounts", invoice.get("account_id"))).stream()
                    .map(pm -> option("STORED", label(pm), null, pm)).collect(Collectors.toList());
            Map<?, ?> settings = (Map<?, ?>) store.byId("organizations", invoice.get("organization_id")).get("settings");
            if (settings != null && CommonPart.listOrEmpty(settings.get("payment_methods")).contains("checkout")) {
                invoice.putIfAbsent("access_token", UUID.randomUUID().toString());
                options.add(option("CHECKOUT", "Pay online", server.url() + "api/checkout/" + invoice.get("access_token") + "/", null));
            }
            return options;
        });
        server.route("GET", "checkout/{token}/", req -> {
            Map<String, Object> invoice = checkoutInvoice(store, req);
            if (!isPayable(invoice)) return "<html><body><p>This invoice is paid.</p></body></html>";
            return "<html><body><h1>Invoice " + numberOf(invoice) + "</h1><p>Amount due: "
                    + store.byId("organizations", invoice.get("organization_id")).get("currency_symbol") + invoice.get("balance")
                    + "</p><form method=\"post\"><input name=\"number\" placeholder=\"Card number\">"
                    + "<button type=\"submit\">Pay</button></form></body></html>";
        });
        server.route("POST", "checkout/{token}/", req -> {
            Map<String, Object> invoice = checkoutInvoice(store, req);
            String digits = String.valueOf(req.param("number")).replaceAll("\\D", "");
            if (!isPayable(invoice)) return "<html><body><p>This invoice is paid.</p></body></html>";
            if (digits.length() < 4) return "<html><body><p>Please check the number.</p></body></html>";
            settle(invoice, "Payment online with card ending in " + digits.substring(digits.length() - 4));
            return "<html><body><p>Thank you, the invoice is paid.</p></body></html>";
        });
        graph.field("PaymentMethod", "id", env -> source(env).get("payment_method_id"));
        graph.field("Member", "user", env -> store.byId("users", source(env).get("user_id")));
    }

    /** The user who pays the account's invoices: the member's, or the first member of the team. */
    private static Map<String, Object> payer(Store store, Map<String, Object> account) {
        Map<String, Object> member = "TEAM".equals(account.get("type"))
                ? store.where("members", m -> CommonPart.listOrEmpty(m.get("team_ids")).stream().anyMatch(t -> Store.same(t, account.get("team_id"))))
                        .stream().findFirst().orElse(null)
                : store.byId("members", account.get("member_id"));
        return member == null ? null : store.byId("users", member.get("user_id"));
    }

    /** The app's own operation document (src/main/graphql), with the fragments that it spreads. */
    private static String document(String operation) {
        Path root = Graph.SCHEMA.getParent();
        StringBuilder document = new StringBuilder(read(root.resolve(operation + ".graphql")));
        Set<String> added = new HashSet<>();
        for (int at = 0; at < document.length(); ) {
            Matcher spread = SPREAD.matcher(document);
            if (!spread.find(at)) break;
            at = spread.end();
            Path fragment = root.resolve("fragments").resolve(spread.group(1) + ".graphql");
            if (Files.exists(fragment) && added.add(spread.group(1))) document.append('\n').append(read(fragment));
        }
        return document.toString();
    }

    private static String read(Path file) {
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A new invoice, not yet stored, billing the items to the account. */
    static Map<String, Object> invoice(Map<String, Object> account, List<Map<String, Object>> items, long due) {
        double total = items.stream().mapToDouble(item -> number(item.get("price"))).sum();
        Map<String, Object> invoice = new LinkedHashMap<>();
        invoice.put("organization_id", account.get("organization_id"));
        invoice.put("account_id", account.get("account_id"));
        invoice.put("number", null);
        invoice.put("status", "DUE");
        invoice.put("subtotal", total);
        invoice.put("total", total);
        invoice.put("balance", total);
        invoice.put("due_timestamp", due);
        invoice.put("created_timestamp", now());
        invoice.put("paid_timestamp", null);
        invoice.put("expected_invoicing_timestamp", null);
        invoice.put("items", items);
        invoice.put("tax_summary", List.of());
        invoice.put("transaction_summary", List.of());
        return invoice;
    }

    /** Stores the invoice with the next number and returns the stored row. */
    static Map<String, Object> issue(Store store, Map<String, Object> invoice) {
        Map<String, Object> stored = store.insert("invoices", invoice);
        stored.put("number", numberOf(stored));
        return stored;
    }

    /** The invoice's number or, for one not numbered yet (a draft, or one being issued), the number it gets: "INV-" and its id. */
    private static Object numberOf(Map<String, Object> invoice) {
        return Objects.requireNonNullElse(invoice.get("number"), "INV-" + invoice.get("invoice_id"));
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static double number(Object value) {
        return value == null ? 0 : ((Number) value).doubleValue();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> source(graphql.schema.DataFetchingEnvironment env) {
        return (Map<String, Object>) env.getSource();
    }

    private static boolean isPayable(Map<String, Object> invoice) {
        return PAYABLE.contains(String.valueOf(invoice.get("status"))) && number(invoice.get("balance")) > 0;
    }

    /** Pays the invoice in full with a stored payment method of the account it bills. */
    private static Map<String, Object> pay(Store store, Map<String, Object> invoice, Object pmId) {
        if (!isPayable(invoice)) {
            throw new Graph.GraphError("validation", "This invoice has nothing left to pay.");
        }
        Map<String, Object> method = store.byId("payment_methods", pmId);
        if (method == null || !Store.same(method.get("account_id"), invoice.get("account_id"))) {
            throw new Graph.GraphError("validation", "This payment method can't pay this invoice.");
        }
        if (!Boolean.TRUE.equals(method.get("is_verified"))) {
            throw new Graph.GraphError("validation", "This payment method is not verified yet.");
        }
        settle(invoice, "Payment with " + label(method));
        invoice.put("payment_method_id", method.get("payment_method_id"));
        return invoice;
    }

    /** Records the payment of the whole balance and marks the invoice paid, numbered if it was a draft. */
    private static void settle(Map<String, Object> invoice, String description) {
        invoice.put("number", numberOf(invoice));
        List<Object> transactions = new ArrayList<>(CommonPart.listOrEmpty(invoice.get("transaction_summary")));
        Map<String, Object> transaction = new LinkedHashMap<>();
        transaction.put("description", description);
        transaction.put("total", invoice.get("balance"));
        transactions.add(transaction);
        invoice.put("transaction_summary", transactions);
        invoice.put("balance", 0.0);
        invoice.put("status", "PAID");
        invoice.put("paid_timestamp", now());
    }

    /** The invoice that a checkout page's address names by its access token. */
    private static Map<String, Object> checkoutInvoice(Store store, Request req) {
        Map<String, Object> invoice = store.find("invoices", "access_token", req.param("token"));
        if (invoice == null) throw new ApiError(404, "This payment page is no longer valid.");
        return invoice;
    }

    private static Map<String, Object> option(String type, String name, String url, Map<String, Object> method) {
        Map<String, Object> option = new LinkedHashMap<>();
        option.put("type", type);
        option.put("name", name);
        option.put("url", url);
        option.put("is_default", method != null && Boolean.TRUE.equals(method.get("is_default")));
        option.put("is_verified", method == null || Boolean.TRUE.equals(method.get("is_verified")));
        option.put("stored_pm", method);
        return option;
    }

    /** The draft (PENDING invoice) of the account that will be issued at that time. */
    private static Map<String, Object> draft(Store store, Map<String, Object> account, Object expected) {
        return store.where("invoices", i -> Store.same(i.get("account_id"), account.get("account_id"))
                && "PENDING".equals(i.get("status")) && Store.same(i.get("expected_invoicing_timestamp"), expected))
                .stream().findFirst()
                .orElseThrow(() -> new Graph.GraphError("not_found", "There is no pending invoice for that date."));
    }

    private static Map<String, Object> ownInvoice(Store store, Map<String, Object> user, Object invoiceId) {
        Map<String, Object> invoice = store.byId("invoices", invoiceId);
        if (invoice == null || !accountIds(store, user, invoice.get("organization_id")).contains(Store.str(invoice.get("account_id")))) {
            throw new Graph.GraphError("not_found", "Invoice not found.");
        }
        return invoice;
    }

    private static List<String> accountIds(Store store, Map<String, Object> user, Object organizationId) {
        return CommonPart.accountsOf(store, user, organizationId).stream()
                .map(a -> Store.str(a.get("account_id"))).collect(Collectors.toList());
    }

    /**
     * The caller's team account when a team id (above 0) is given, else the caller's member
     * account; without an organization, the organization is the member's.
     */
    private static Map<String, Object> billedAccount(Store store, Map<String, Object> user, Object organizationId, Object memberId, Object teamId) {
        boolean team = teamId != null && Store.str(teamId).matches("[1-9][0-9]*");
        Map<String, Object> member = organizationId == null ? store.byId("members", memberId) : null;
        return CommonPart.accountsOf(store, user, member == null ? organizationId : member.get("organization_id")).stream()
                .filter(a -> team ? Store.same(a.get("team_id"), teamId) : "MEMBER".equals(a.get("type"))
                        && (memberId == null || Store.same(a.get("member_id"), memberId)))
                .findFirst().orElseThrow(() -> new Graph.GraphError("not_found", "Account not found."));
    }

    private static List<Map<String, Object>> methodsOf(Store store, Map<String, Object> account) {
        return store.where("payment_methods", pm -> Store.same(pm.get("account_id"), account.get("account_id")));
    }

    /** For example "Visa ending in 4242". */
    private static String label(Map<String, Object> method) {
        if ("bank_account".equals(method.get("type"))) {
            return "Bank account ending in " + method.get("bank_account_display_digits");
        }
        String brand = String.valueOf(method.get("card_brand"));
        return brand.substring(0, 1).toUpperCase() + brand.substring(1) + " ending in " + method.get("card_last_four_digits");
    }

    private static Map<String, Object> restMethod(Map<String, Object> method) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("pm_id", method.get("payment_method_id"));
        json.put("processor_id", method.get("processor_id"));
        json.put("is_default", Boolean.TRUE.equals(method.get("is_default")) ? 1 : 0);
        json.put("type", method.get("type"));
        json.put("card_brand", method.get("card_brand"));
        json.put("card_last_four_digits", method.get("card_last_four_digits"));
        json.put("bank_account_display_digits", method.get("bank_account_display_digits"));
        json.put("is_verified", Boolean.TRUE.equals(method.get("is_verified")) ? 1 : 0);
        return json;
    }

    /**
     * The account of a REST payments call: the team's for org_id (the caller must be in the team),
     * else the caller's own for member_id, in the organization venue_id.
     */
    private static Map<String, Object> restAccount(Store store, Request req) {
        if (req.user == null) throw new ApiError(401, "You need to log in again.");
        String teamId = req.param("org_id");
        String memberId = req.param("member_id");
        return CommonPart.accountsOf(store, req.user, req.param("venue_id")).stream()
                .filter(a -> teamId != null ? "TEAM".equals(a.get("type")) && Store.same(a.get("team_id"), teamId)
                        : Store.same(a.get("member_id"), memberId))
                .findFirst().orElseThrow(() -> new ApiError(403, "You can't manage the payment methods of this account."));
    }

    /** A stored method of one of the caller's accounts, named by pm_id and processor_id. */
    private static Map<String, Object> ownMethod(Store store, Request req) {
        if (req.user == null) throw new ApiError(401, "You need to log in again.");
        Map<String, Object> method = store.byId("payment_methods", req.param("pm_id"));
        if (method == null || !Store.same(method.get("processor_id"), req.param("processor_id"))
                || !accountIds(store, req.user, req.param("venue_id")).contains(Store.str(method.get("account_id")))) {
            throw new ApiError(404, "Payment method not found.");
        }
        return method;
    }

    private static Object setAutoPayment(Store store, Request req) {
        Map<String, Object> account = restAccount(store, req);
        account.put("autopayments", "1".equals(req.param("autopayments")));
        return CommonPart.ok(true);
    }
}
