package stub.server;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Plans: the organization's plan templates and the plans its accounts hold ("account_plans"), in
 * both forms the app reads them: REST (v1 plan objects, priced and subscribed to per member) and
 * GraphQL (plan templates, account plans, sign-up draft and commit, allowance wallets). Signing up
 * creates the account plan and an invoice for its first period, and activates the member.
 */
final class PlansPart {
    private PlansPart() {
    }

    static void register(StandInServer server) {
        Store store = server.store();
        Graph graph = server.graph();

        server.route("GET", "venues/get/{venueId}/", req -> {
            if (!"plans".equals(req.param("scope"))) return null;
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("venue_id", req.param("venueId"));
            data.put("plans", store.where("plan_templates", t -> Store.same(t.get("organization_id"), req.param("venueId"))
                    && Boolean.TRUE.equals(t.get("is_public"))).stream().map(t -> v1Plan(store, t, null)).collect(Collectors.toList()));
            return CommonPart.ok(data);
        });
        server.route("GET", "members/get/{memberId}/", req -> {
            if (req.param("scope") == null || !req.param("scope").contains("organization_plans")) return null;
            Map<String, Object> member = ownMember(store, req, req.param("memberId"));
            List<Map<String, Object>> accounts = store.where("accounts", a -> Store.same(a.get("member_id"), member.get("member_id")));
            for (Object teamId : CommonPart.listOrEmpty(member.get("team_ids"))) {
                accounts.addAll(store.where("accounts", a -> "TEAM".equals(a.get("type")) && Store.same(a.get("team_id"), teamId)));
            }
            List<Map<String, Object>> plans = new ArrayList<>();
            for (Map<String, Object> account : accounts) {
                for (Map<String, Object> plan : store.where("account_plans", p -> Store.same(p.get("account_id"), account.get("account_id")))) {
                    plans.add(v1Plan(store, store.byId("plan_templates", plan.get("plan_template_id")), plan));
                }
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("member_id", member.get("member_id"));
            data.put("plans", plans);
            return CommonPart.ok(data);
        });
        server.route("POST", "plans/members/getPrice/", req -> {
            Map<String, Object> account = memberAccount(store, ownMember(store, req, req.param("member_id")));
            Map<String, Object> template = restTemplate(store, account, req.param("plan_id"));
            long start = date(store, account, req.param("start_date"));
            return CommonPart.ok(Map.of("invoice", PaymentsPart.invoice(account, List.of(item(template)), due(template, start))));
        });
        server.route("POST", "plans/members/selfSubscribe/", req -> {
            Map<String, Object> member = ownMember(store, req, req.param("member_id"));
            Map<String, Object> invoice = null;
            if (req.param("plan_id") != null) {
                Map<String, Object> account = memberAccount(store, member);
                Map<String, Object> template = restTemplate(store, account, req.param("plan_id"));
                long start = date(store, account, req.param("start_date"));
                Long end = "false".equals(req.param("no_end")) ? date(store, account, req.param("end_date")) : null;
                invoice = subscribe(store, account, template, start, end);
            }
            member.put("status", "ACTIVE");
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("invoice", invoice);
            return CommonPart.ok(data);
        });

        graph.field("Query", "accountPlans", env -> {
            Map<String, Object> user = Graph.requireUser(env);
            List<String> accounts = CommonPart.accountsOf(store, user, env.getArgument("organization_id")).stream()
                    .map(a -> Store.str(a.get("account_id"))).collect(Collectors.toList());
            List<String> statuses = env.getArgument("status");
            List<Map<String, Object>> plans = store.where("account_plans", p -> accounts.contains(Store.str(p.get("account_id")))
                    && (statuses == null || statuses.contains(status(store, p))));
            Comparator<Map<String, Object>> byStart = Comparator.comparingDouble(p -> PaymentsPart.number(p.get("start_timestamp")));
            plans.sort("START_TIMESTAMP_DESC".equals(env.getArgument("order")) ? byStart.reversed() : byStart);
            return CommonPart.page(plans, env.getArgument("limit"), 1);
        });
        graph.field("AccountPlan", "status", env -> status(store, env.getSource()));
        graph.field("AccountPlan", "plan_template", env -> store.byId("plan_templates", env.<Map<String, Object>>getSource().get("plan_template_id")));
        graph.field("Query", "planTemplates", env -> {
            Object organizationId = env.getArgument("organization_id");
            Boolean onboarding = env.getArgument("onboarding_enabled");
            Boolean nonOnboarding = env.getArgument("non_onboarding_enabled");
            Map<String, Object> access = env.getArgument("access");
            List<Map<String, Object>> templates = store.where("plan_templates", t -> Store.same(t.get("organization_id"), organizationId)
                    && Boolean.TRUE.equals(t.get("is_public"))
                    && (onboarding == null || onboarding.equals(t.get("onboarding_enabled")))
                    && (nonOnboarding == null || nonOnboarding.equals(t.get("non_onboarding_enabled")))
                    && (access == null || CommonPart.listOrEmpty(t.get("accesses")).stream().anyMatch(a -> grants(store, access, (Map<?, ?>) a))));
            return CommonPart.page(templates, env.getArgument("limit"), 1);
        });
        graph.field("PlanTemplate", "image", env -> {
            Object url = env.<Map<String, Object>>getSource().get("image_url");
            return url == null ? null : Map.of("url", url);
        });
        graph.field("Query", "userSignupDraft", env -> signup(store, env.getArgument("organization_id"),
                env.getArgument("plan"), env.getArgument("product"), Graph.requireUser(env), false));
        graph.field("Mutation", "userSignupCommit", env -> signup(store, env.getArgument("organization_id"),
                env.getArgument("plan"), env.getArgument("product"), Graph.requireUser(env), true));
        graph.field("UserSignupInvoice", "invoice_due_timestamp", env -> env.<Map<String, Object>>getSource().get("due_timestamp"));
        graph.field("Query", "accountWallets", env -> {
            Map<String, Object> user = Graph.requireUser(env);
            Object organizationId = env.getArgument("organization_id");
            return CommonPart.accountsOf(store, user, organizationId).stream().map(account -> {
                Map<String, Object> wallet = new LinkedHashMap<>();
                wallet.put("type", "TEAM".equals(account.get("type")) ? "TEAM" : "USER");
                wallet.put("name", account.get("name"));
                wallet.put("image", null);
                wallet.put("accesses", walletAccesses(store, account));
                return wallet;
            }).collect(Collectors.toList());
        });
    }

    /**
     * Prices (draft) or makes (commit) the sign-up of the caller to a plan template and/or a
     * product: one invoice per billed account. Committing with neither activates the member alone.
     */
    private static Map<String, Object> signup(Store store, Object organizationId, Map<String, Object> plan,
                                              Map<String, Object> product, Map<String, Object> user, boolean commit) {
        Map<String, Object> member = store.where("members", m -> Store.same(m.get("user_id"), user.get("user_id"))
                && Store.same(m.get("organization_id"), organizationId)).stream().findFirst()
                .orElseThrow(() -> new Graph.GraphError("not_found", "You are not a member of this organization."));
        Map<String, List<Map<String, Object>>> lines = new LinkedHashMap<>();
        Map<String, Long> dues = new LinkedHashMap<>();
        List<Map<String, Object>> invoices = new ArrayList<>();
        if (plan != null) {
            Map<String, Object> account = chosenAccount(store, user, member, plan.get("account_id"));
            Map<String, Object> template = publicTemplate(store, account, plan.get("plan_template_id"));
            if (template == null) throw new Graph.GraphError("not_found", "Plan not found.");
            long now = PaymentsPart.now();
            if (commit) {
                Map<String, Object> invoice = subscribe(store, account, template, now, null);
                if (invoice != null) invoices.add(invoice);
            } else if (PaymentsPart.number(template.get("price")) > 0) {
                lines.computeIfAbsent(Store.str(account.get("account_id")), k -> new ArrayList<>()).add(item(template));
                dues.put(Store.str(account.get("account_id")), due(template, now));
            }
        }
        if (product != null) {
            Map<String, Object> account = chosenAccount(store, user, member, product.get("account_id"));
            Map<String, Object> sold = store.byId("products", product.get("product_id"));
            if (sold == null || !Store.same(sold.get("organization_id"), organizationId)) {
                throw new Graph.GraphError("not_found", "Product not found.");
            }
            int quantity = product.get("quantity") == null ? 1 : ((Number) product.get("quantity")).intValue();
            if (commit) {
                Map<String, Object> sale = ProductsPart.sell(store, account, sold, quantity, null, user, true);
                if (sale.get("invoice_id") != null) invoices.add(store.byId("invoices", sale.get("invoice_id")));
            } else {
                Map<String, Object> item = ProductsPart.item(store, account, sold, quantity, true);
                if (PaymentsPart.number(item.get("price")) > 0) {
                    lines.computeIfAbsent(Store.str(account.get("account_id")), k -> new ArrayList<>()).add(item);
                    dues.putIfAbsent(Store.str(account.get("account_id")), PaymentsPart.now());
                }
            }
        }
        lines.forEach((accountId, items) -> invoices.add(PaymentsPart.invoice(store.byId("accounts", accountId), items, dues.get(accountId))));
        if (commit) member.put("status", "ACTIVE");
        return Map.of("invoices", invoices);
    }

    /**
     * Gives the account the plan from start: the account plan, and its first invoice when the plan
     * is paid (null for a free plan).
     */
    private static Map<String, Object> subscribe(Store store, Map<String, Object> account, Map<String, Object> template, long start, Long end) {
        Map<String, Object> plan = new LinkedHashMap<>();
        plan.put("organization_id", account.get("organization_id"));
        plan.put("account_id", account.get("account_id"));
        plan.put("plan_template_id", template.get("plan_template_id"));
        plan.put("start_timestamp", start);
        plan.put("end_timestamp", end);
        store.insert("account_plans", plan);
        if (PaymentsPart.number(template.get("price")) <= 0) return null;
        return PaymentsPart.issue(store, PaymentsPart.invoice(account, List.of(item(template)), due(template, start)));
    }

    private static Map<String, Object> item(Map<String, Object> template) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("name", template.get("name"));
        item.put("description", period(template).isEmpty() ? "One-off plan" : "Plan, per " + period(template));
        item.put("price", PaymentsPart.number(template.get("price")));
        return item;
    }

    /** The first invoice falls due when the free trial, if any, ends. */
    private static long due(Map<String, Object> template, long start) {
        return start + (long) PaymentsPart.number(template.get("free_trial_days")) * 86400;
    }

    /** UPCOMING before its start, ENDED after its end, IN_TRIAL during the free trial, else ACTIVE. */
    static String status(Store store, Map<String, Object> plan) {
        long now = PaymentsPart.now();
        long start = (long) PaymentsPart.number(plan.get("start_timestamp"));
        Object end = plan.get("end_timestamp");
        if (start > now) return "UPCOMING";
        if (end != null && PaymentsPart.number(end) < now) return "ENDED";
        Map<String, Object> template = store.byId("plan_templates", plan.get("plan_template_id"));
        return due(template, start) > now ? "IN_TRIAL" : "ACTIVE";
    }

    /** Whether a plan access grants what the search asks: a resource, a product, check-ins, an allowance. */
    static boolean grants(Store store, Map<String, Object> search, Map<?, ?> access) {
        if (Boolean.TRUE.equals(search.get("allowance")) && access.get("allowance") == null && !Boolean.TRUE.equals(access.get("unlimited_allowance"))) {
            return false;
        }
        Map<String, Object> template = store.byId("access_templates", access.get("access_template_id"));
        return CommonPart.listOrEmpty(template.get("rules")).stream().map(r -> (Map<?, ?>) r).anyMatch(rule ->
                (search.get("resource_id") == null || Boolean.TRUE.equals(rule.get("all_resources"))
                        || CommonPart.listOrEmpty(search.get("resource_id")).stream().anyMatch(id -> Store.same(id, rule.get("resource_id"))))
                && (search.get("product_id") == null || Boolean.TRUE.equals(rule.get("all_products"))
                        || CommonPart.listOrEmpty(search.get("product_id")).stream().anyMatch(id -> Store.same(id, rule.get("product_id"))))
                && (!Boolean.TRUE.equals(search.get("checkins")) || Boolean.TRUE.equals(rule.get("checkins"))));
    }

    /**
     * The allowances that an account can spend: those of its current plans, at their full amount
     * per period, and those left on its passes.
     */
    private static List<Map<String, Object>> walletAccesses(Store store, Map<String, Object> account) {
        List<Map<String, Object>> accesses = new ArrayList<>();
        for (Map<String, Object> plan : store.where("account_plans", p -> Store.same(p.get("account_id"), account.get("account_id")))) {
            if (!List.of("ACTIVE", "IN_TRIAL").contains(status(store, plan))) continue;
            Map<String, Object> template = store.byId("plan_templates", plan.get("plan_template_id"));
            for (Object access : CommonPart.listOrEmpty(template.get("accesses"))) {
                Map<?, ?> a = (Map<?, ?>) access;
                accesses.add(walletAccess(store, a, a.get("allowance") == null ? null : PaymentsPart.number(a.get("allowance")), null));
            }
        }
        long now = PaymentsPart.now();
        for (Map<String, Object> sale : store.where("product_sales", s -> Store.same(s.get("account_id"), account.get("account_id"))
                && s.get("allowance_total") != null && ProductsPart.hasAllowanceLeft(s, now))) {
            Map<String, Object> product = store.byId("products", sale.get("product_id"));
            double left = PaymentsPart.number(sale.get("allowance_total")) - PaymentsPart.number(sale.get("allowance_used"));
            for (Object access : CommonPart.listOrEmpty(product.get("accesses"))) {
                accesses.add(walletAccess(store, (Map<?, ?>) access, left, store.byId("users", sale.get("access_usage_user_id"))));
            }
        }
        return accesses;
    }

    private static Map<String, Object> walletAccess(Store store, Map<?, ?> access, Double available, Map<String, Object> user) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("access_template", store.byId("access_templates", access.get("access_template_id")));
        List<Map<String, Object>> allowances = new ArrayList<>();
        if (available != null) {
            allowances.add(Map.of("available", available, "unit", store.byId("units", access.get("unit_id"))));
        }
        entry.put("allowances", allowances);
        entry.put("unlimited_allowance", Boolean.TRUE.equals(access.get("unlimited_allowance")));
        entry.put("discount_pct", PaymentsPart.number(access.get("discount_pct")));
        entry.put("access_usage_user", user);
        return entry;
    }

    /** A v1 (REST) plan object; with an account plan, the member's (mpId) or team's (opId) plan. */
    static Map<String, Object> v1Plan(Store store, Map<String, Object> template, Map<String, Object> plan) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("planId", template.get("plan_template_id"));
        json.put("name", template.get("name"));
        json.put("description", template.get("description"));
        json.put("price", template.get("price"));
        json.put("total", template.get("price"));
        json.put("period", period(template));
        json.put("private", Boolean.TRUE.equals(template.get("is_public")) ? 0 : 1);
        json.put("venueId", template.get("organization_id"));
        List<Map<String, Object>> access = new ArrayList<>();
        for (Object item : CommonPart.listOrEmpty(template.get("accesses"))) {
            Map<?, ?> a = (Map<?, ?>) item;
            Map<String, Object> unit = store.byId("units", a.get("unit_id"));
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("name", store.byId("access_templates", a.get("access_template_id")).get("name"));
            line.put("locationId", -1);
            line.put("credit", Boolean.TRUE.equals(a.get("unlimited_allowance")) ? "unlimited" : Store.str(a.get("allowance")));
            line.put("unit", unit == null ? "" : "HOURS".equals(unit.get("type")) ? "hours" : "USES".equals(unit.get("type")) ? "days" : "");
            access.add(line);
        }
        json.put("access", access);
        if (plan != null) {
            Map<String, Object> account = store.byId("accounts", plan.get("account_id"));
            boolean team = "TEAM".equals(account.get("type"));
            json.put(team ? "opId" : "mpId", plan.get("account_plan_id"));
            if (team) {
                json.put("orgId", account.get("team_id"));
                json.put("teamName", store.byId("teams", account.get("team_id")).get("name"));
            }
            json.put("status", 1);
            json.put("start_timestamp", plan.get("start_timestamp"));
            json.put("end_timestamp", plan.get("end_timestamp") == null ? 0 : plan.get("end_timestamp"));
        }
        return json;
    }

    /** "month", "year", or "" for a plan paid once. */
    private static String period(Map<String, Object> template) {
        Object frequency = template.get("price_frequency");
        return "MONTHLY".equals(frequency) ? "month" : "YEARLY".equals(frequency) ? "year" : "";
    }

    /** The caller's member named by member_id in a REST call. */
    private static Map<String, Object> ownMember(Store store, Request req, String memberId) {
        if (req.user == null) throw new ApiError(401, "You need to log in again.");
        Map<String, Object> member = store.byId("members", memberId);
        if (member == null || !Store.same(member.get("user_id"), req.user.get("user_id"))) {
            throw new ApiError(403, "You can only see and change your own plans.");
        }
        return member;
    }

    private static Map<String, Object> memberAccount(Store store, Map<String, Object> member) {
        return store.find("accounts", "member_id", member.get("member_id"));
    }

    /** The account named (one of the caller's), or the member's own when none or "" is named. */
    private static Map<String, Object> chosenAccount(Store store, Map<String, Object> user, Map<String, Object> member, Object accountId) {
        if (accountId == null || Store.str(accountId).isEmpty()) return memberAccount(store, member);
        return CommonPart.accountsOf(store, user, member.get("organization_id")).stream()
                .filter(a -> Store.same(a.get("account_id"), accountId)).findFirst()
                .orElseThrow(() -> new Graph.GraphError("validation", "You can't bill this account."));
    }

    /** A public plan template of the account's organization, or null. */
    private static Map<String, Object> publicTemplate(Store store, Map<String, Object> account, Object templateId) {
        Map<String, Object> template = store.byId("plan_templates", templateId);
        return template != null && Store.same(template.get("organization_id"), account.get("organization_id"))
                && Boolean.TRUE.equals(template.get("is_public")) ? template : null;
    }

    private static Map<String, Object> restTemplate(Store store, Map<String, Object> account, Object templateId) {
        Map<String, Object> template = publicTemplate(store, account, templateId);
        if (template == null) throw new ApiError(404, "Plan not found.");
        return template;
    }

    /** A yyyy-MM-dd date at midnight in the organization's time zone, or now when absent. */
    private static long date(Store store, Map<String, Object> account, String value) {
        if (value == null || value.isEmpty()) return PaymentsPart.now();
        String zone = String.valueOf(store.byId("organizations", account.get("organization_id")).get("timezone"));
        try {
            return LocalDate.parse(value).atStartOfDay(ZoneId.of(zone)).toEpochSecond();
        } catch (DateTimeParseException e) {
            throw new ApiError(400, "Dates must be written as yyyy-MM-dd.");
        }
    }
}
