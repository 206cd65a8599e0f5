/*
 * register wires five REST groups and the GraphQL fields to one Store, and REST replies are
 * wrapped by ok() as status plus data. A failed check throws ApiError, and graphCall turns one
 * into a GraphError: "authorization" for 403 and "validation" otherwise. A member's status goes
 * out as its index in MEMBER_STATUSES, or -1 when there is no member row. For check-ins, payments
 * prices one check-in per account, and rows that use up a pass's allowance sort first. checkIn
 * pays from the first row, or from the named account, adds 1 to that pass's allowance_used and
 * stores an open check-in. checkOut then stamps checkout_timestamp on it.
 */
package stub.server;

import graphql.schema.DataFetchingEnvironment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Users and members: sign-in, look-ups by e-mail, profiles, devices and notifications, custom
 * properties, skills, and the members' check-ins at the locations.
 */
@SuppressWarnings("unchecked")
final class UserPart {
    private static final List<String> MEMBER_STATUSES = List.of("PENDING", "ACTIVE", "REMOVED", "HIDDEN");

    private UserPart() {
    }

    static void register(StandInServer server) {
        Store store = server.store();
        registerSession(server, store);
        registerProfile(server, store);
        registerProperties(server, store);
        registerDevices(server, store);
        registerCheckins(server, store);
        registerGraph(server.graph(), store);
    }

    // Sign-in, sign-up and access requests

    private static void registerSession(StandInServer server, Store store) {
        server.route("POST", "users/login/", req -> {
            Map<String, Object> user = userByEmail(store, req.param("email"));
            if (user == null || user.get("password") == null || !user.get("password").equals(req.param("password"))) {
                throw new ApiError(400, "The e-mail or password is incorrect.");
            }
            return session(store, user, req.param("venue_id"));
        });
        server.route("POST", "users/login/social/", req -> {
            Map<String, Object> user = userByEmail(store, req.param("email"));
            if (user == null || !LoginPart.spendSocialToken(store, req.param("token"), req.param("email"))) {
                throw new ApiError(400, "No account uses this " + req.param("provider") + " sign-in.");
            }
            return session(store, user, req.param("venue_id"));
        });
        server.route("POST", "users/password/update/", req -> {
            Map<String, Object> user = signedIn(req);
            if (user.get("password") == null || !user.get("password").equals(req.param("current_password"))) {
                throw new ApiError(400, "The current password is incorrect.");
            }
            if (req.param("password") == null || req.param("password").isEmpty()) {
                throw new ApiError(400, "Please enter a new password.");
            }
            user.put("password", req.param("password"));
            return ok(true);
        });
        server.route("POST", "users/registration/signup/", req -> {
            if (!LoginPart.spendRecaptcha(store, req.param("recaptcha_token"))) {
                throw new ApiError(400, "Please confirm that you are not a robot.");
            }
            if (userByEmail(store, req.param("email")) != null) {
                throw new ApiError(400, "An account with this e-mail already exists.");
            }
            Map<String, Object> user = store.insert("users", signUp(req));
            return ok(Map.of("user", userJson(store, user, null)));
        });
        server.route("POST", "users/registration/complete/", req -> {
            Map<String, Object> user = userByEmail(store, req.param("email"));
            if (user == null) {
                throw new ApiError(400, "There is no registration to complete for this e-mail.");
            }
            // One who has an account already completes it here with its own password.
            if (user.get("password") != null && !user.get("password").equals(req.param("password"))) {
                throw new ApiError(400, "An account with this e-mail already exists: please enter its password.");
            }
            user.putAll(signUp(req));
            return ok(Map.of("user", userJson(store, user, null)));
        });
        server.route("POST", "members/requestAccess/", req -> {
            if (!LoginPart.spendRecaptcha(store, req.param("recaptcha_token"))) {
                throw new ApiError(400, "Please confirm that you are not a robot.");
            }
            Object organizationId = req.param("venue_id");
            Map<String, Object> user = userByEmail(store, req.param("email"));
            Map<String, Object> member = user == null ? null : member(store, user, organizationId);
            if (user == null) {
                user = store.insert("users", newUser(req));
            }
            if (member == null) {
                member = new LinkedHashMap<>();
                member.put("user_id", user.get("user_id"));
                member.put("organization_id", Long.parseLong(organizationId.toString()));
                member.put("status", "PENDING");
                member.put("is_admin", false);
                member.put("team_ids", new ArrayList<>());
            } else if (!"PENDING".equals(member.get("status"))) {
                throw new ApiError(400, "You are already a member of this organization.");
            }
            // A request waits for the host's approval (status ACTIVE); asking again renews it.
            member.put("requested_timestamp", System.currentTimeMillis() / 1000);
            if (member.get("member_id") == null) {
                member = store.insert("members", member);
                // Every member has an account of their own, which bears their name.
                Map<String, Object> account = new LinkedHashMap<>();
                account.put("organization_id", member.get("organization_id"));
                account.put("type", "MEMBER");
                account.put("member_id", member.get("member_id"));
                account.put("team_id", null);
                account.put("name", (Objects.toString(user.get("name"), "") + " " + Objects.toString(user.get("surname"), "")).trim());
                store.insert("accounts", account);
            }
            return ok(true);
        });
        server.route("GET", "members/status/", req -> {
            Map<String, Object> user = userByEmail(store, req.param("email"));
            Map<String, Object> member = user == null ? null : member(store, user, req.param("venue_id"));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("user", user == null ? null : userJson(store, user, req.param("venue_id")));
            data.put("member_id", member == null ? -1 : member.get("member_id"));
            data.put("member_status", statusCode(member));
            return ok(data);
        });
        server.route("POST", "members/mobile/exists", req -> {
            Map<String, Object> user = userByEmail(store, req.param("email"));
            return ok(user != null && statusCode(member(store, user, req.param("venue_id"))) == 1);
        });
    }

    /** A new user from the sign-up form; the password is set only when the form has one. */
    private static Map<String, Object> newUser(Request req) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("email", req.param("email"));
        user.put("password", req.param("password"));
        user.put("name", req.param("name"));
        user.put("surname", req.param("surname"));
        return user;
    }

    /** A new user from the registration form, which must name them and give a password. */
    private static Map<String, Object> signUp(Request req) {
        for (String field : new String[]{"name", "surname", "password"}) {
            if (req.param(field) == null || req.param(field).isBlank()) {
                throw new ApiError(400, "Please enter your first name, last name and a password.");
            }
        }
        return newUser(req);
    }

    /** Signs the user in: a new token, and the user as the organization sees them. */
    private static Map<String, Object> session(Store store, Map<String, Object> user, Object organizationId) {
        Map<String, Object> json = userJson(store, user, organizationId);
        Map<String, Object> member = member(store, user, organizationId);
        json.put("anonymous_tracking", member == null ? 1 : member.getOrDefault("anonymous_tracking", 1));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("access_token", store.issueToken(((Number) user.get("user_id")).longValue()));
        data.put("user", json);
        return ok(data);
    }

    // Users, members, skills

    private static void registerProfile(StandInServer server, Store store) {
        server.route("GET", "users/get/{id}", req -> {
            signedIn(req);
            Map<String, Object> user = found(store.byId("users", req.param("id")));
            Map<String, Object> member = member(store, user, req.param("venue_id"));
            Map<String, Object> json = userJson(store, user, req.param("venue_id"));
            for (String key : new String[]{"city", "company", "title", "terms_version"}) {
                json.put(key, user.getOrDefault(key, ""));
            }
            json.put("skills", CommonPart.listOrEmpty(user.get("skills")));
            json.put("primary_location_id", member == null ? null : member.get("primary_location_id"));
            return ok(json);
        });
        server.route("POST", "users/update/", req -> {
            Map<String, Object> user = signedIn(req);
            for (String key : new String[]{"name", "surname", "city", "phone", "company", "title"}) {
                if (req.param(key) != null) user.put(key, req.param(key));
            }
            List<String> skills = new TreeMap<>(req.form).entrySet().stream().filter(e -> e.getKey().startsWith("skills["))
                    .map(Map.Entry::getValue).collect(Collectors.toList());
            if (!skills.isEmpty()) user.put("skills", skills);
            return ok(true);
        });
        server.route("POST", "users/picture/", req -> {
            signedIn(req).put("image", "data:image/jpeg;base64," + req.param("image"));
            return ok(true);
        });
        server.route("GET", "members/get/{id}", req -> {
            signedIn(req);
            return ok(memberJson(store, found(store.byId("members", req.param("id")))));
        });
        server.route("POST", "members/update/", req -> {
            Map<String, Object> member = found(store.byId("members", req.param("member_id")));
            if (!Store.same(member.get("user_id"), signedIn(req).get("user_id"))) {
                throw new ApiError(403, "You can only change your own membership.");
            }
            int status = (int) req.longParam("status", -1);
            if (status >= 0) member.put("status", MEMBER_STATUSES.get(status));
            for (String key : new String[]{"anonymous_tracking", "list_on_directory"}) {
                long value = req.longParam(key, -1);
                if (value >= 0) member.put(key, value);
            }
            return ok(memberJson(store, member));
        });
        server.route("POST", "members/terms/agree", req -> {
            Map<String, Object> member = found(store.byId("members", req.param("member_id")));
            if (!Store.same(member.get("user_id"), signedIn(req).get("user_id"))) {
                throw new ApiError(403, "You can only agree for yourself.");
            }
            if (!Store.same(member.get("organization_id"), req.param("venue_id"))) {
                throw new ApiError(400, "These are not the terms of this member's organization.");
            }
            member.put("terms_agreed", true);
            return ok(true);
        });
        server.route("GET", "members", req -> {
            signedIn(req);
            String search = req.param("search") == null ? "" : req.param("search").toLowerCase(Locale.ROOT);
            return ok(store.where("members", m -> Store.same(m.get("organization_id"), req.param("venue_id"))
                            && (req.param("status") == null || Store.same(statusCode(m), req.param("status"))))
                    .stream().map(m -> store.byId("users", m.get("user_id")))
                    .filter(u -> (CommonPart.fullName(u) + " " + u.get("email")).toLowerCase(Locale.ROOT).contains(search))
                    .map(u -> userJson(store, u, req.param("venue_id"))).collect(Collectors.toList()));
        });
        server.route("GET", "users/availableSkills", req -> {
            signedIn(req);
            String search = req.param("search") == null ? "" : req.param("search").toLowerCase(Locale.ROOT);
            Map<String, Long> counts = new TreeMap<>();
            for (Map<String, Object> member : store.where("members", m -> Store.same(m.get("organization_id"), req.param("venue_id")))) {
                for (Object skill : CommonPart.listOrEmpty(store.byId("users", member.get("user_id")).get("skills"))) {
                    if (skill.toString().toLowerCase(Locale.ROOT).contains(search)) counts.merge(skill.toString(), 1L, Long::sum);
                }
            }
            return ok(counts.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                    .limit(req.longParam("limit", Long.MAX_VALUE))
                    .map(e -> Map.of("skill", e.getKey(), "count", e.getValue())).collect(Collectors.toList()));
        });
        server.route("POST", "resources/favorite/", req -> {
            Object userId = signedIn(req).get("user_id");
            String resourceId = req.param("resource_id");
            store.where("favorite_resources", f -> Store.same(f.get("user_id"), userId) && Store.same(f.get("resource_id"), resourceId))
                    .forEach(f -> store.delete("favorite_resources", f));
            if (req.longParam("favorite", 0) == 1) {
                store.insert("favorite_resources", Map.of("user_id", userId, "resource_id", Long.parseLong(resourceId)));
            }
            return ok(true);
        });
    }

    // Custom properties of members

    private static void registerProperties(StandInServer server, Store store) {
        server.route("GET", "properties/values/", req -> {
            signedIn(req);
            return ok(propertyGroups(store, req, false));
        });
        server.route("GET", "properties/display/", req -> {
            signedIn(req);
            return ok(propertyGroups(store, req, true));
        });
        server.route("POST", "properties/saveValue/", req -> {
            signedIn(req);
            Object propertyId = found(store.byId("properties", req.param("property_id"))).get("property_id");
            Map<String, Map<String, String>> values = new TreeMap<>();
            req.form.forEach((key, value) -> {
                if (key.startsWith("values[")) {
                    String index = key.substring(7, key.indexOf(']'));
                    values.computeIfAbsent(index, i -> new LinkedHashMap<>()).put(key.substring(key.indexOf("][") + 2, key.length() - 1), value);
                }
            });
            values.values().stream().map(v -> v.get("reference_id")).distinct().forEach(referenceId ->
                    store.where("property_values", v -> Store.same(v.get("property_id"), propertyId) && Store.same(v.get("reference_id"), referenceId))
                            .forEach(v -> store.delete("property_values", v)));
            for (Map<String, String> value : values.values()) {
                Map<String, Object> option = store.byId("property_options", value.get("property_option_id"));
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("property_id", propertyId);
                row.put("reference_id", Long.parseLong(value.get("reference_id")));
                row.put("property_option_id", option == null ? null : option.get("property_option_id"));
                row.put("value", option == null ? value.get("value") : option.get("value"));
                store.insert("property_values", row);
            }
            return ok(true);
        });
    }

    /** The organization's properties for the reference (a member), by group, with its values. */
    private static List<Map<String, Object>> propertyGroups(Store store, Request req, boolean onlyWithValues) {
        Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        for (Map<String, Object> property : store.where("properties", p -> Store.same(p.get("organization_id"), req.param("venue_id"))
                && Store.same(p.get("reference_type"), req.param("reference_type"))
                && (req.param("is_public") == null || "1".equals(req.param("is_public")) == Boolean.TRUE.equals(p.get("is_public")))
                && (req.param("required") == null || String.valueOf(p.get("required")).equals(req.param("required"))))) {
            List<Map<String, Object>> values = store.where("property_values", v -> Store.same(v.get("property_id"), property.get("property_id"))
                    && Store.same(v.get("reference_id"), req.param("reference_id")));
            if (onlyWithValues && values.isEmpty()) continue;
            Map<String, Object> json = new LinkedHashMap<>(property);
            json.put("options", store.where("property_options", o -> Store.same(o.get("property_id"), property.get("property_id"))));
            json.put("values", values);
            groups.computeIfAbsent(String.valueOf(property.get("group")), g -> new ArrayList<>()).add(json);
        }
        return groups.entrySet().stream().map(e -> Map.<String, Object>of("name", e.getKey(), "properties", e.getValue()))
                .collect(Collectors.toList());
    }

    // Devices, notifications, surveys

    private static void registerDevices(StandInServer server, Store store) {
        server.route("POST", "users/devices/store/", req -> {
            Object userId = signedIn(req).get("user_id");
            Map<String, Object> device = store.find("devices", "device_id", req.param("device_id"));
            if (device == null) {
                device = new LinkedHashMap<>();
                device.put("device_id", req.param("device_id"));
                store.insert("devices", device);
                device = store.find("devices", "device_id", req.param("device_id"));
            }
            for (String key : new String[]{"venue_id", "device_type_id", "push_notification_token", "model", "os_version",
                    "app_version", "package_name", "location"}) {
                device.put(key, req.param(key));
            }
            device.put("user_id", userId);
            device.put("build", req.longParam("build", 0));
            return ok(true);
        });
        server.route("GET", "other/getNotifications/", req -> {
            Map<String, Object> user = signedIn(req);
            Map<String, Object> device = found(store.find("devices", "device_id", req.param("device_id")));
            Map<String, Object> organization = found(store.byId("organizations", device.get("venue_id")));
            Object minimumBuild = organization.get("min_app_build");
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("up_to_date", minimumBuild == null || ((Number) device.get("build")).longValue() >= ((Number) minimumBuild).longValue());
            data.put("alert_webview", store.where("app_alerts", a -> Store.same(a.get("organization_id"), organization.get("organization_id"))
                    && (a.get("user_id") == null || Store.same(a.get("user_id"), user.get("user_id")))).stream().findFirst().orElse(null));
            return ok(data);
        });
        server.route("GET", "users/notificationSettings/", req -> {
            Object userId = signedIn(req).get("user_id");
            return ok(store.rows("notification_types").stream().map(type -> {
                Map<String, Object> setting = store.where("notification_settings", s -> Store.same(s.get("user_id"), userId)
                        && Store.same(s.get("notification_type_id"), type.get("notification_type_id"))).stream().findFirst().orElse(type);
                Map<String, Object> json = new LinkedHashMap<>(type);
                json.put("status", setting.get("status"));
                return json;
            }).collect(Collectors.toList()));
        });
        server.route("POST", "users/notificationSettings/update/", req -> {
            Object userId = signedIn(req).get("user_id");
            Object typeId = found(store.byId("notification_types", req.param("notification_type_id"))).get("notification_type_id");
            store.where("notification_settings", s -> Store.same(s.get("user_id"), userId) && Store.same(s.get("notification_type_id"), typeId))
                    .forEach(s -> store.delete("notification_settings", s));
            store.insert("notification_settings", Map.of("user_id", userId, "notification_type_id", typeId, "status", req.longParam("status", 0)));
            return ok(true);
        });
        server.route("GET", "surveys/getQuestion/", req -> {
            Object userId = signedIn(req).get("user_id");
            Map<String, Object> question = store.where("survey_questions", q -> Store.same(q.get("organization_id"), req.param("venue_id"))
                    && store.where("survey_answers", a -> Store.same(a.get("user_id"), userId)
                    && Store.same(a.get("survey_question_id"), q.get("survey_question_id"))).isEmpty()).stream().findFirst().orElse(null);
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("status", true);
            body.put("response", question == null ? null
                    : Map.of("question", Map.of("question_id", question.get("survey_question_id"), "question", question.get("question"))));
            return body;
        });
        server.route("POST", "surveys/addAnswer/", req -> {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("user_id", signedIn(req).get("user_id"));
            answer.put("survey_question_id", found(store.byId("survey_questions", req.param("question_id"))).get("survey_question_id"));
            for (String key : new String[]{"device_id", "app_version", "answer1", "answer2", "declined"}) {
                answer.put(key, req.param(key));
            }
            store.insert("survey_answers", answer);
            return ok(true);
        });
    }

    // Check-ins: REST (plans version 1) and GraphQL give the same state

    private static void registerCheckins(StandInServer server, Store store) {
        server.route("GET", "members/checkin/status/", req -> ok(checkinJson(store, signedIn(req), req.param("location_id"))));
        server.route("POST", "members/checkin/validate/", req -> {
            Map<String, Object> user = signedIn(req);
            Map<String, Object> payment = payments(store, user, location(store, req.param("location_id"))).get(0);
            Map<String, Object> unit = (Map<String, Object>) payment.get("allowance_unit");
            Map<String, Object> cost = new LinkedHashMap<>();
            cost.put("total", payment.get("total"));
            cost.put("allowance_used", payment.get("allowance_used") == null ? 0 : payment.get("allowance_used"));
            cost.put("allowance_unit", unit == null ? null : unit.get("name"));
            return ok(cost);
        });
        server.route("POST", "members/checkin/create/", req -> {
            Map<String, Object> user = signedIn(req);
            checkIn(store, user, location(store, req.param("location_id")), null);
            return ok(checkinJson(store, user, req.param("location_id")));
        });
        server.route("POST", "members/checkin/cancel/", req -> {
            Map<String, Object> user = signedIn(req);
            checkOut(store, user, req.param("location_id"));
            return ok(checkinJson(store, user, req.param("location_id")));
        });
        server.route("GET", "members/mobile/timeline/", req -> {
            signedIn(req);
            Object userId = found(store.byId("members", req.param("member_id"))).get("user_id");
            List<Map<String, Object>> timeline = store.where("checkins", c -> Store.same(c.get("user_id"), userId)).stream()
                    .sorted(Comparator.comparingLong(c -> -((Number) c.get("checkin_timestamp")).longValue()))
                    .map(c -> Map.<String, Object>of("type", "checkin", "timestamp", c.get("checkin_timestamp"),
                            "title", "Checked in at " + store.byId("locations", c.get("location_id")).get("name")))
                    .collect(Collectors.toList());
            return ok(Map.of("timeline", timeline));
        });
    }

    private static Map<String, Object> checkinJson(Store store, Map<String, Object> user, Object locationId) {
        Map<String, Object> location = location(store, locationId);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("location_id", location.get("location_id"));
        json.put("venue_id", location.get("organization_id"));
        json.put("checked_in", activeCheckin(store, user, locationId) != null);
        return json;
    }

    private static Map<String, Object> activeCheckin(Store store, Map<String, Object> user, Object locationId) {
        return store.where("checkins", c -> Store.same(c.get("user_id"), user.get("user_id")) && Store.same(c.get("location_id"), locationId)
                && c.get("checkout_timestamp") == null).stream().findFirst().orElse(null);
    }

    private static Map<String, Object> location(Store store, Object locationId) {
        Map<String, Object> location = store.byId("locations", locationId);
        if (location == null) throw new ApiError(404, "This location doesn't exist.");
        return location;
    }

    /**
     * What checking in at the location would cost, per account the user pays from: a pass with
     * check-in allowance left pays one use, else the location's check-in price is charged.
     */
    static List<Map<String, Object>> payments(Store store, Map<String, Object> user, Map<String, Object> location) {
        long now = System.currentTimeMillis() / 1000;
        List<Map<String, Object>> payments = new ArrayList<>();
        for (Map<String, Object> account : CommonPart.accountsOf(store, user, location.get("organization_id"))) {
            Map<String, Object> payment = new LinkedHashMap<>();
            payment.put("account", account);
            payment.put("quantity", 1.0);
            for (String key : new String[]{"tax_rate", "inclusive_tax_rate", "tax", "included_tax", "discount_pct"}) {
                payment.put(key, 0.0);
            }
            payment.put("unlimited_allowance", false);
            payment.put("accesses", new ArrayList<>());
            Map<String, Object> pass = null;
            Map<String, Object> access = null;
            for (Map<String, Object> sale : store.where("product_sales", s -> Store.same(s.get("account_id"), account.get("account_id"))
                    && ProductsPart.hasAllowanceLeft(s, now))) {
                Map<String, Object> product = store.byId("products", sale.get("product_id"));
                if (!CommonPart.listOrEmpty(product.get("location_ids")).stream().anyMatch(id -> Store.same(id, location.get("location_id")))) continue;
                for (Object a : CommonPart.listOrEmpty(product.get("accesses"))) {
                    Map<String, Object> template = store.byId("access_templates", ((Map<String, Object>) a).get("access_template_id"));
                    if (template != null && CommonPart.listOrEmpty(template.get("rules")).stream()
                            .anyMatch(r -> Boolean.TRUE.equals(((Map<String, Object>) r).get("checkins")))) {
                        pass = sale;
                        access = (Map<String, Object>) a;
                    }
                }
                if (pass != null) break;
            }
            double price = location.get("checkin_price") == null ? 0 : ((Number) location.get("checkin_price")).doubleValue();
            double total = pass == null ? price : 0;
            payment.put("unit_amount", total);
            payment.put("unit_amount_without_discount", price);
            payment.put("price_description", pass == null ? "Check-in" : "Check-in with " + store.byId("products", pass.get("product_id")).get("name"));
            payment.put("total", total);
            payment.put("allowance_unit", access == null ? null : store.byId("units", access.get("unit_id")));
            payment.put("allowance_available", pass == null ? null
                    : ((Number) pass.get("allowance_total")).doubleValue() - ((Number) pass.get("allowance_used")).doubleValue());
            payment.put("allowance_used", pass == null ? null : 1.0);
            payment.put("allowance_used_description", pass == null ? null : "1 " + store.byId("units", access.get("unit_id")).get("name"));
            payment.put("product_sale_id", pass == null ? null : pass.get("product_sale_id"));
            payments.add(payment);
        }
        if (payments.isEmpty()) throw new ApiError(403, "You are not a member of this organization.");
        payments.sort(Comparator.comparing(p -> p.get("allowance_used") == null));
        return payments;
    }

    /** Checks the user in, paid from the account (or the first way to pay): uses the pass's allowance or charges the price. */
    private static Map<String, Object> checkIn(Store store, Map<String, Object> user, Map<String, Object> location, Object accountId) {
        if (activeCheckin(store, user, location.get("location_id")) != null) {
            throw new ApiError(400, "You are already checked in here.");
        }
        List<Map<String, Object>> payments = payments(store, user, location);
        Map<String, Object> payment = accountId == null ? payments.get(0) : payments.stream()
                .filter(p -> Store.same(((Map<String, Object>) p.get("account")).get("account_id"), accountId)).findFirst()
                .orElseThrow(() -> new ApiError(403, "You can't pay from this account."));
        Map<String, Object> pass = store.byId("product_sales", payment.get("product_sale_id"));
        if (pass != null) {
            pass.put("allowance_used", ((Number) pass.get("allowance_used")).doubleValue() + 1);
        }
        Map<String, Object> checkin = new LinkedHashMap<>();
        checkin.put("user_id", user.get("user_id"));
        checkin.put("organization_id", location.get("organization_id"));
        checkin.put("location_id", location.get("location_id"));
        checkin.put("account_id", ((Map<String, Object>) payment.get("account")).get("account_id"));
        checkin.put("product_sale_id", payment.get("product_sale_id"));
        checkin.put("total", payment.get("total"));
        checkin.put("checkin_timestamp", System.currentTimeMillis() / 1000);
        checkin.put("checkout_timestamp", null);
        return store.insert("checkins", checkin);
    }

    private static Map<String, Object> checkOut(Store store, Map<String, Object> user, Object locationId) {
        Map<String, Object> checkin = activeCheckin(store, user, locationId);
        if (checkin == null) throw new ApiError(400, "You are not checked in here.");
        checkin.put("checkout_timestamp", System.currentTimeMillis() / 1000);
        return checkin;
    }

    // GraphQL

    private static void registerGraph(Graph graph, Store store) {
        graph.field("Query", "me", env -> {
            Map<String, Object> me = new LinkedHashMap<>();
            me.put("organization_id", env.getArgument("organization_id"));
            me.put("user", Graph.requireUser(env));
            return me;
        });
        graph.field("Me", "user", env -> {
            Map<String, Object> me = env.getSource();
            Map<String, Object> user = new LinkedHashMap<>((Map<String, Object>) me.get("user"));
            user.put("organization_id", me.get("organization_id"));
            return user;
        });
        graph.field("Me", "account_status", env -> {
            Map<String, Object> me = env.getSource();
            Map<String, Object> user = (Map<String, Object>) me.get("user");
            boolean missing = !hasPlans(store, user, me.get("organization_id")) && !hasAccesses(store, user, me.get("organization_id"));
            return Map.of("missing_plan_and_allowance", missing);
        });
        graph.field("User", "has_plans", env -> hasPlans(store, env.getSource(), env.<Map<String, Object>>getSource().get("organization_id")));
        graph.field("User", "has_accesses", env -> hasAccesses(store, env.getSource(), env.<Map<String, Object>>getSource().get("organization_id")));
        graph.field("User", "active_checkins", env -> {
            Map<String, Object> user = env.getSource();
            List<String> locations = env.getArgument("location_id");
            return store.where("checkins", c -> Store.same(c.get("user_id"), user.get("user_id")) && c.get("checkout_timestamp") == null
                    && (user.get("organization_id") == null || Store.same(c.get("organization_id"), user.get("organization_id")))
                    && (locations == null || locations.stream().anyMatch(id -> Store.same(id, c.get("location_id")))));
        });
        graph.field("User", "account_contracts", env -> {
            Map<String, Object> user = env.getSource();
            Map<String, Object> member = member(store, user, user.get("organization_id"));
            return CommonPart.accountsOf(store, user, user.get("organization_id")).stream().map(account -> {
                Map<String, Object> contract = new LinkedHashMap<>();
                contract.put("account", account);
                contract.put("team", store.byId("teams", account.get("team_id")));
                contract.put("is_admin", "MEMBER".equals(account.get("type")) || TeamsPart.isAdmin(store, member, store.byId("teams", account.get("team_id"))));
                return contract;
            }).collect(Collectors.toList());
        });
        graph.field("Team", "users", env -> store.where("members", m -> CommonPart.listOrEmpty(m.get("team_ids")).stream()
                .anyMatch(id -> Store.same(id, env.<Map<String, Object>>getSource().get("team_id"))))
                .stream().map(m -> store.byId("users", m.get("user_id"))).collect(Collectors.toList()));
        graph.field("Query", "userProfile", env -> {
            Graph.requireUser(env);
            Map<String, Object> user = store.byId("users", env.getArgument("user_id"));
            if (user == null) return null;
            Map<String, Object> profile = new LinkedHashMap<>(user);
            Map<String, Object> member = member(store, user, env.getArgument("organization_id"));
            profile.put("member_id", member == null ? null : member.get("member_id"));
            profile.put("image", CommonPart.imageSet(user.get("image")));
            return profile;
        });
        graph.field("Query", "checkinDraft", env -> Map.of("available_payments",
                payments(store, caller(env), graphLocation(store, env))));
        graph.field("Mutation", "checkinCommit", env -> graphCall(() -> checkIn(store, caller(env), graphLocation(store, env), env.getArgument("account_id"))));
        graph.field("Mutation", "checkoutCommit", env -> graphCall(() -> checkOut(store, caller(env), env.getArgument("location_id"))));
        graph.field("Mutation", "accountUpdate", env -> {
            Map<String, Object> member = store.byId("members", env.getArgument("member_id"));
            if (member == null || !Store.same(member.get("user_id"), Graph.requireUser(env).get("user_id"))) {
                throw new Graph.GraphError("authorization", "You can only change your own account.");
            }
            if (env.getArgument("primary_location_id") != null) {
                member.put("primary_location_id", location(store, env.getArgument("primary_location_id")).get("location_id"));
            }
            return List.of(member);
        });
    }

    /** The signed-in user, who must be the user_id the call names. */
    private static Map<String, Object> caller(DataFetchingEnvironment env) {
        Map<String, Object> user = Graph.requireUser(env);
        if (!Store.same(user.get("user_id"), env.getArgument("user_id"))) {
            throw new Graph.GraphError("authorization", "You can only check yourself in or out.");
        }
        return user;
    }

    private static Map<String, Object> graphLocation(Store store, DataFetchingEnvironment env) {
        return graphCall(() -> location(store, env.getArgument("location_id")));
    }

    /** A refusal of the shared REST code, as a GraphQL error. */
    private static <T> T graphCall(Supplier<T> call) {
        try {
            return call.get();
        } catch (ApiError e) {
            throw new Graph.GraphError(e.status == 403 ? "authorization" : "validation", e.getMessage());
        }
    }

    private static boolean hasPlans(Store store, Map<String, Object> user, Object organizationId) {
        List<Object> accounts = CommonPart.accountsOf(store, user, organizationId).stream().map(a -> a.get("account_id")).collect(Collectors.toList());
        return store.where("account_plans", p -> accounts.stream().anyMatch(id -> Store.same(id, p.get("account_id")))
                && !"CANCELED".equals(p.get("status")) && !"ENDED".equals(p.get("status"))).size() > 0;
    }

    private static boolean hasAccesses(Store store, Map<String, Object> user, Object organizationId) {
        long now = System.currentTimeMillis() / 1000;
        List<Object> accounts = CommonPart.accountsOf(store, user, organizationId).stream().map(a -> a.get("account_id")).collect(Collectors.toList());
        return store.where("product_sales", s -> accounts.stream().anyMatch(id -> Store.same(id, s.get("account_id")))
                && s.get("allowance_total") != null && ProductsPart.hasAllowanceLeft(s, now)).size() > 0;
    }

    // Shared

    static Map<String, Object> ok(Object data) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", true);
        body.put("data", data);
        return body;
    }

    private static Map<String, Object> signedIn(Request req) {
        if (req.user == null) throw new ApiError(401, "You need to log in again.");
        return req.user;
    }

    private static Map<String, Object> found(Map<String, Object> row) {
        if (row == null) throw new ApiError(404, "Not found.");
        return row;
    }

    private static Map<String, Object> userByEmail(Store store, String email) {
        return email == null ? null : store.where("users", u -> email.equalsIgnoreCase(String.valueOf(u.get("email"))))
                .stream().findFirst().orElse(null);
    }

    private static Map<String, Object> member(Store store, Map<String, Object> user, Object organizationId) {
        return store.where("members", m -> Store.same(m.get("user_id"), user.get("user_id")) && Store.same(m.get("organization_id"), organizationId))
                .stream().findFirst().orElse(null);
    }

    /** The member's status as the app numbers it (MemberStatus.rawValue), -1 for none. */
    private static int statusCode(Map<String, Object> member) {
        return member == null ? -1 : MEMBER_STATUSES.indexOf(String.valueOf(member.get("status")));
    }

    /** A user as the REST calls send them, with their membership of the organization. */
    static Map<String, Object> userJson(Store store, Map<String, Object> user, Object organizationId) {
        Map<String, Object> member = organizationId == null ? null : member(store, user, organizationId);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("user_id", user.get("user_id"));
        json.put("name", user.get("name"));
        json.put("surname", user.get("surname"));
        json.put("email", user.get("email"));
        json.put("phone", user.get("phone"));
        json.put("image", CommonPart.imageSet(user.get("image")));
        json.put("member_id", member == null ? -1 : member.get("member_id"));
        json.put("member_status", statusCode(member));
        return json;
    }

    /** A member with their status, settings, home location, teams (as organizations) and plans. */
    private static Map<String, Object> memberJson(Store store, Map<String, Object> member) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("member_id", member.get("member_id"));
        json.put("user_id", member.get("user_id"));
        json.put("status", statusCode(member));
        json.put("primary_location_id", member.get("primary_location_id"));
        json.put("payment_method_exempt", member.getOrDefault("payment_method_exempt", 0));
        json.put("anonymous_tracking", member.getOrDefault("anonymous_tracking", 1));
        json.put("list_on_directory", member.getOrDefault("list_on_directory", 1));
        json.put("organizations", CommonPart.listOrEmpty(member.get("team_ids")).stream()
                .map(id -> TeamsPart.teamJson(store, store.byId("teams", id), member)).collect(Collectors.toList()));
        json.put("member_plans", store.where("member_plans", p -> Store.same(p.get("member_id"), member.get("member_id"))));
        return json;
    }
}
