/*
 * Each route handler gets rows from the shared Store, checks the caller through member() and
 * requireAdmin(), and edits the rows in place before it replies through CommonPart.ok. A refusal
 * is an ApiError that carries an HTTP status. A membership is held in two places: the member's
 * team_ids list, which setTeam rewrites, and a people row. people() inserts that row the first
 * time it is asked for one, so even teamJson, personJson and isAdmin can add people rows. A delete
 * removes the team's people rows, its id from every member and its accounts before the team
 * itself.
 */
package stub.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Teams, which the app's API calls organizations: profiles, the venue's team directory, the
 * user's teams, their plans, members and admins. A team row's organization_id is its venue; its
 * id goes out as organization_id. A new team gets its TEAM account, which bears its name. Members
 * rows list their teams in team_ids; each membership has a people row (people_id, team_id,
 * member_id, is_admin), made when first needed.
 */
final class TeamsPart {
    private static final String[] FIELDS = {"name", "profile", "website", "twitter", "industry", "headquarter",
            "tax_number", "address", "address2", "city", "postcode", "country"};

    private TeamsPart() {
    }

    static void register(StandInServer server) {
        Store store = server.store();

        server.route("GET", "organizations/get/{id}", req -> {
            Map<String, Object> team = team(store, req.param("id"));
            return CommonPart.ok(teamJson(store, team, member(store, req, team.get("organization_id"))));
        });
        server.route("GET", "organizations/directory", req -> {
            Map<String, Object> viewer = member(store, req, req.param("venue_id"));
            return CommonPart.ok(store.where("teams", t -> Store.same(t.get("organization_id"), req.param("venue_id"))
                    && Boolean.TRUE.equals(t.get("list_on_directory")))
                    .stream().map(t -> teamJson(store, t, viewer)).collect(Collectors.toList()));
        });
        server.route("GET", "organizations/availableSpecialties", req -> {
            member(store, req, req.param("venue_id"));
            String search = req.param("search") == null ? "" : req.param("search").toLowerCase(Locale.ROOT);
            Map<String, Integer> counts = new TreeMap<>();
            for (Map<String, Object> team : store.where("teams", t -> Store.same(t.get("organization_id"), req.param("venue_id")))) {
                for (Object specialty : CommonPart.listOrEmpty(team.get("specialties"))) {
                    if (specialty.toString().toLowerCase(Locale.ROOT).contains(search)) counts.merge(specialty.toString(), 1, Integer::sum);
                }
            }
            return CommonPart.ok(counts.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .limit(req.longParam("limit", Long.MAX_VALUE))
                    .map(e -> Map.of("specialty", e.getKey(), "count", e.getValue())).collect(Collectors.toList()));
        });
        server.route("POST", "venues/organizations/update", req -> {
            Map<String, Object> team = adminTeam(store, req);
            team.put("list_on_directory", "1".equals(req.param("list_on_directory")));
            return CommonPart.ok(true);
        });
        server.route("GET", "organizations/user", req -> {
            Map<String, Object> viewer = member(store, req, req.param("venue_id"));
            boolean onlyAdmin = "1".equals(req.param("only_admin"));
            return CommonPart.ok(CommonPart.listOrEmpty(viewer.get("team_ids")).stream().map(id -> store.byId("teams", id))
                    .filter(t -> t != null && (!onlyAdmin || isAdmin(store, viewer, t)))
                    .map(t -> teamJson(store, t, viewer)).collect(Collectors.toList()));
        });
        server.route("GET", "organizations/plans/{id}", req -> {
            Map<String, Object> team = team(store, req.param("id"));
            if (!inTeam(member(store, req, team.get("organization_id")), team.get("team_id"))) {
                throw new ApiError(403, "You are not in this team.");
            }
            return CommonPart.ok(store.where("accounts", a -> "TEAM".equals(a.get("type")) && Store.same(a.get("team_id"), team.get("team_id")))
                    .stream().flatMap(a -> store.where("account_plans", p -> Store.same(p.get("account_id"), a.get("account_id"))).stream())
                    .map(p -> PlansPart.v1Plan(store, store.byId("plan_templates", p.get("plan_template_id")), p))
                    .collect(Collectors.toList()));
        });
        server.route("POST", "organizations/create", req -> {
            Map<String, Object> creator = member(store, req, req.param("venue_id"));
            String name = req.param("name") == null ? "" : req.param("name").trim();
            if (name.isEmpty()) throw new ApiError(400, "Please enter a name for the team.");
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("organization_id", creator.get("organization_id"));
            row.put("name", name);
            row.put("specialties", new ArrayList<>());
            row.put("list_on_directory", false);
            Map<String, Object> team = store.insert("teams", row);
            join(store, creator, team.get("team_id")).put("is_admin", true);
            Map<String, Object> account = new LinkedHashMap<>();
            account.put("organization_id", team.get("organization_id"));
            account.put("type", "TEAM");
            account.put("member_id", null);
            account.put("team_id", team.get("team_id"));
            account.put("name", name);
            store.insert("accounts", account);
            return CommonPart.ok(teamJson(store, team, creator));
        });
        server.route("POST", "organizations/update", req -> {
            Map<String, Object> team = adminTeam(store, req);
            if (req.param("name") == null || req.param("name").trim().isEmpty()) {
                throw new ApiError(400, "Please enter a name for the team.");
            }
            for (String field : FIELDS) team.put(field, req.param(field));
            store.where("accounts", a -> "TEAM".equals(a.get("type")) && Store.same(a.get("team_id"), team.get("team_id")))
                    .forEach(a -> a.put("name", team.get("name")));
            List<Object> specialties = new ArrayList<>();
            for (int i = 0; req.param("specialties[" + i + "]") != null; i++) specialties.add(req.param("specialties[" + i + "]"));
            team.put("specialties", specialties);
            return CommonPart.ok(true);
        });
        server.route("POST", "organizations/delete", req -> {
            Map<String, Object> team = adminTeam(store, req);
            for (Map<String, Object> people : store.where("people", p -> Store.same(p.get("team_id"), team.get("team_id")))) {
                store.delete("people", people);
            }
            for (Map<String, Object> member : store.rows("members")) setTeam(member, team.get("team_id"), false);
            for (Map<String, Object> account : store.where("accounts", a -> Store.same(a.get("team_id"), team.get("team_id")))) {
                store.delete("accounts", account);
            }
            store.delete("teams", team);
            return CommonPart.ok(true);
        });
        server.route("POST", "organizations/logo", req -> {
            Map<String, Object> team = adminTeam(store, req);
            String logo = req.param("logo");
            if (logo == null || logo.isBlank()) throw new ApiError(400, "The picture could not be read.");
            team.put("logo", "data:image/jpeg;base64," + logo.replaceAll("\\s", ""));
            return CommonPart.ok(Map.of("logo", team.get("logo")));
        });
        server.route("POST", "organizations/people/add", req -> {
            Map<String, Object> team = adminTeam(store, req);
            List<Map<String, Object>> joining = new ArrayList<>();
            for (int i = 0; req.param("people[" + i + "][user_id]") != null; i++) {
                long userId = req.longParam("people[" + i + "][user_id]", -1);
                String email = req.param("people[" + i + "][email]");
                Map<String, Object> user = userId > 0 ? store.byId("users", userId) : store.find("users", "email", email);
                Map<String, Object> member = user == null ? null : venueMember(store, user, team.get("organization_id"));
                if (member == null) throw new ApiError(404, "No member of this venue has the e-mail " + email + ".");
                joining.add(member);
            }
            for (Map<String, Object> member : joining) join(store, member, team.get("team_id"));
            return CommonPart.ok(true);
        });
        server.route("POST", "organizations/people/delete", req -> {
            Map<String, Object> people = store.byId("people", req.param("people_id"));
            if (people == null) throw new ApiError(404, "This person is not in the team.");
            Map<String, Object> team = team(store, people.get("team_id"));
            requireAdmin(store, req, team);
            setTeam(store.byId("members", people.get("member_id")), team.get("team_id"), false);
            store.delete("people", people);
            return CommonPart.ok(true);
        });
        server.route("POST", "organizations/admins/set", req -> setAdmin(store, req, true));
        server.route("POST", "organizations/admins/revoke", req -> setAdmin(store, req, false));
    }

    private static Object setAdmin(Store store, Request req, boolean admin) {
        Map<String, Object> team = adminTeam(store, req);
        Map<String, Object> user = store.byId("users", req.param("user_id"));
        Map<String, Object> member = user == null ? null : venueMember(store, user, team.get("organization_id"));
        if (member == null || !inTeam(member, team.get("team_id"))) throw new ApiError(404, "This person is not in the team.");
        people(store, member, team.get("team_id")).put("is_admin", admin);
        return CommonPart.ok(true);
    }

    /** The team as the app reads it, with what the viewer (a member row, or null) is in it. */
    static Map<String, Object> teamJson(Store store, Map<String, Object> team, Map<String, Object> viewer) {
        Object teamId = team.get("team_id");
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("organization_id", teamId);
        for (String field : FIELDS) json.put(field, team.get(field));
        json.put("specialties", CommonPart.listOrEmpty(team.get("specialties")));
        json.put("logo", team.get("logo"));
        List<Map<String, Object>> members = store.where("members", m -> inTeam(m, teamId));
        json.put("members", members.stream().map(m -> personJson(store, m, teamId)).collect(Collectors.toList()));
        json.put("member_size", members.size());
        json.put("memberships", List.of(Map.of("venue_id", team.get("organization_id"),
                "list_on_directory", Boolean.TRUE.equals(team.get("list_on_directory")))));
        json.put("admin", viewer != null && isAdmin(store, viewer, team) ? "1" : "0");
        json.put("membership_status", viewer != null && inTeam(viewer, teamId) ? "1" : "0");
        json.put("payment_method_exempt", Boolean.TRUE.equals(team.get("payment_method_exempt")) ? "1" : "0");
        return json;
    }

    /** A team member as a REST user object: the user, their member and people ids, is_admin of the team. */
    static Map<String, Object> personJson(Store store, Map<String, Object> member, Object teamId) {
        Map<String, Object> user = store.byId("users", member.get("user_id"));
        Map<String, Object> people = people(store, member, teamId);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("user_id", user.get("user_id"));
        json.put("member_id", member.get("member_id"));
        json.put("people_id", people.get("people_id"));
        json.put("name", user.get("name"));
        json.put("surname", user.get("surname"));
        json.put("email", user.get("email"));
        json.put("phone", user.get("phone"));
        json.put("image", CommonPart.imageSet(user.get("image")));
        json.put("is_admin", Boolean.TRUE.equals(people.get("is_admin")));
        return json;
    }

    private static Map<String, Object> team(Store store, Object id) {
        Map<String, Object> team = store.byId("teams", id);
        if (team == null) throw new ApiError(404, "This team no longer exists.");
        return team;
    }

    /** The caller's member row in the venue; refuses callers who are not signed in or not members there. */
    private static Map<String, Object> member(Store store, Request req, Object venueId) {
        if (req.user == null) throw new ApiError(401, "You need to log in again.");
        Map<String, Object> member = venueMember(store, req.user, venueId);
        if (member == null) throw new ApiError(403, "You are not a member of this venue.");
        return member;
    }

    private static Map<String, Object> venueMember(Store store, Map<String, Object> user, Object venueId) {
        return store.where("members", m -> Store.same(m.get("user_id"), user.get("user_id"))
                && Store.same(m.get("organization_id"), venueId)).stream().findFirst().orElse(null);
    }

    /** The team named by org_id, if the caller is one of its admins. */
    private static Map<String, Object> adminTeam(Store store, Request req) {
        Map<String, Object> team = team(store, req.param("org_id"));
        requireAdmin(store, req, team);
        return team;
    }

    private static void requireAdmin(Store store, Request req, Map<String, Object> team) {
        if (!isAdmin(store, member(store, req, team.get("organization_id")), team)) {
            throw new ApiError(403, "Only the team's admins can change it.");
        }
    }

    static boolean isAdmin(Store store, Map<String, Object> member, Map<String, Object> team) {
        return inTeam(member, team.get("team_id")) && Boolean.TRUE.equals(people(store, member, team.get("team_id")).get("is_admin"));
    }

    private static boolean inTeam(Map<String, Object> member, Object teamId) {
        return CommonPart.listOrEmpty(member.get("team_ids")).stream().anyMatch(id -> Store.same(id, teamId));
    }

    /** Adds the member to the team, and gives their people row. */
    private static Map<String, Object> join(Store store, Map<String, Object> member, Object teamId) {
        setTeam(member, teamId, true);
        return people(store, member, teamId);
    }

    private static void setTeam(Map<String, Object> member, Object teamId, boolean in) {
        List<Object> teamIds = new ArrayList<>(CommonPart.listOrEmpty(member.get("team_ids")));
        teamIds.removeIf(id -> Store.same(id, teamId));
        if (in) teamIds.add(teamId);
        member.put("team_ids", teamIds);
    }

    /** The people row of the member's membership of the team, made when it has none yet. */
    private static synchronized Map<String, Object> people(Store store, Map<String, Object> member, Object teamId) {
        return store.where("people", p -> Store.same(p.get("member_id"), member.get("member_id"))
                && Store.same(p.get("team_id"), teamId)).stream().findFirst().orElseGet(() -> {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("team_id", teamId);
                    row.put("member_id", member.get("member_id"));
                    row.put("is_admin", false);
                    return store.insert("people", row);
                });
    }
}
