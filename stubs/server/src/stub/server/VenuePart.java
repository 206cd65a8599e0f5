package stub.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Organisations (venues) and their locations: venue details for the signed-in caller, locations,
 * networks, memberships by e-mail, venues near a point, amenities, profile options, reported
 * issues; GraphQL appCanvases and mobileAppCheck.
 */
final class VenuePart {
    private static final Pattern PART = Pattern.compile("name=\"([^\"]+)\"(?:; filename=\"[^\"]*\")?\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n(.*?)\\r\\n--", Pattern.DOTALL);

    private VenuePart() {
    }

    static void register(StandInServer server) {
        Store store = server.store();
        Graph graph = server.graph();

        server.route("GET", "venues/get/{venue_id}/", req -> ok(venue(store, organization(store, req.param("venue_id")), req.user)));
        server.route("GET", "venues/options/profileFields/", req -> ok(organization(store, req.param("venue_id")).get("profile_fields")));
        server.route("GET", "locations/", req -> ok(locations(store, organization(store, req.param("venue_id")).get("organization_id"))));
        server.route("GET", "locations/get/{location_id}/", req -> {
            Map<String, Object> location = store.byId("locations", req.param("location_id"));
            if (location == null) throw new ApiError(404, "This location does not exist.");
            Map<String, Object> body = ok(null);
            body.remove("data");
            body.put("response", location(store, location));
            return body;
        });
        server.route("GET", "networks/venue/", req -> {
            Object venueId = organization(store, req.param("venue_id")).get("organization_id");
            Map<String, Object> network = store.rows("networks").stream()
                    .filter(n -> CommonPart.listOrEmpty(n.get("venue_ids")).stream().anyMatch(id -> Store.same(id, venueId)))
                    .findFirst().orElse(null);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("network", network == null ? null : network(store, network, req.user));
            return ok(data);
        });
        server.route("GET", "members/memberships/", req -> {
            Map<String, Object> user = store.find("users", "email", req.param("email"));
            List<Map<String, Object>> venues = new ArrayList<>();
            if (user != null) {
                for (Map<String, Object> member : store.where("members", m -> Store.same(m.get("user_id"), user.get("user_id")))) {
                    boolean pending = "PENDING".equals(member.get("status"));
                    if (pending && !"1".equals(req.param("requested_access"))) continue;
                    Map<String, Object> item = listItem(store, store.byId("organizations", member.get("organization_id")), user);
                    item.put("requested_timestamp", pending ? member.get("requested_timestamp") : 0);
                    venues.add(item);
                }
            }
            return ok(venues);
        });
        server.route("GET", "venues/", req -> {
            String[] point = String.valueOf(req.param("geo_coordinates")).split(",");
            double latitude = Double.parseDouble(point[0]);
            double longitude = Double.parseDouble(point[1]);
            List<Map<String, Object>> venues = new ArrayList<>();
            for (Map<String, Object> organization : store.rows("organizations")) {
                if (!matches(organization, "status", req.param("status")) || !matches(organization, "has_optix", req.param("has_optix"))
                        || !matches(organization, "onboardable", req.param("onboardable"))) continue;
                Map<String, Object> item = listItem(store, organization, req.user);
                for (Object location : (List<?>) item.get("locations")) {
                    @SuppressWarnings("unchecked") Map<String, Object> l = (Map<String, Object>) location;
                    l.put("distance", distanceKm(latitude, longitude, ((Number) l.get("latitude")).doubleValue(), ((Number) l.get("longitude")).doubleValue()));
                }
                item.put("distance", ((List<?>) item.get("locations")).stream()
                        .mapToDouble(l -> ((Number) ((Map<?, ?>) l).get("distance")).doubleValue()).min().orElse(Double.MAX_VALUE));
                venues.add(item);
            }
            venues.sort(Comparator.comparingDouble(v -> (Double) v.get("distance")));
            long limit = req.longParam("limit", venues.size());
            return ok(venues.stream().limit(limit).collect(Collectors.toList()));
        });
        server.route("GET", "amenities/workspace/", req -> {
            requireUser(req);
            return ok(store.where("amenities", a -> Boolean.TRUE.equals(a.get("workspace"))));
        });
        server.route("POST", "venues/issues/create/", req -> {
            Map<String, Object> user = requireUser(req);
            Map<String, String> form = multipart(req);
            Map<String, Object> location = store.byId("locations", form.get("location_id"));
            if (location == null || !Store.same(location.get("organization_id"), form.get("venue_id"))) {
                throw new ApiError(400, "Please choose a location of this organization.");
            }
            Map<String, Object> issue = new LinkedHashMap<>();
            issue.put("organization_id", location.get("organization_id"));
            issue.put("location_id", location.get("location_id"));
            issue.put("user_id", user.get("user_id"));
            issue.put("category1", form.get("category1"));
            issue.put("category2", form.get("category2"));
            issue.put("notes", form.get("notes"));
            issue.put("resource_id", form.get("ws_id"));
            issue.put("has_image", form.containsKey("image"));
            issue.put("created_timestamp", System.currentTimeMillis() / 1000);
            return ok(store.insert("issues", issue));
        });

        graph.field("Query", "appCanvases", env -> store.where("app_canvases",
                c -> Store.same(c.get("organization_id"), env.getArgument("organization_id"))));
        graph.field("Query", "mobileAppCheck", env -> mobileAppCheck(store, env.getArguments()));
    }

    /**
     * What the app must do at start: upgrade when its version is below the stored minimum, show
     * the stored notice, sign in again when its token is no longer valid, choose an organisation
     * it is no member of, or choose a location of the organisation.
     */
    private static Map<String, Object> mobileAppCheck(Store store, Map<String, Object> args) {
        Map<String, Object> settings = store.rows("app_settings").stream()
                .filter(s -> Store.same(s.get("package_name"), args.get("app_package_name")) && Store.same(s.get("platform"), args.get("app_platform")))
                .findFirst().orElse(new LinkedHashMap<>());
        Map<String, Object> check = new LinkedHashMap<>();
        for (String key : new String[]{"message", "message_title", "message_canvas_url", "message_dismissible", "message_link_to",
                "message_link_text", "message_do_not_repeat_until"}) {
            check.put(key, settings.get(key));
        }
        check.put("message_screen", settings.get("message_screen"));
        if (settings.get("min_version") != null && compareVersions(String.valueOf(args.get("app_version")), String.valueOf(settings.get("min_version"))) < 0) {
            check.put("message_screen", "UPDATE_APP");
        }
        Map<String, Object> user = args.get("auth_token") == null ? null : store.userForToken(String.valueOf(args.get("auth_token")));
        check.put("should_authenticate", args.get("auth_token") != null && user == null);
        Object organizationId = args.get("organization_id");
        check.put("should_select_organization", user != null && organizationId != null
                && store.where("members", m -> Store.same(m.get("user_id"), user.get("user_id"))
                && Store.same(m.get("organization_id"), organizationId) && "ACTIVE".equals(m.get("status"))).isEmpty());
        Map<String, Object> location = args.get("location_id") == null ? null : store.byId("locations", args.get("location_id"));
        check.put("should_select_location", args.get("location_id") != null
                && (location == null || organizationId != null && !Store.same(location.get("organization_id"), organizationId)));
        return check;
    }

    private static int compareVersions(String version, String minimum) {
        String[] a = version.split("\\D+");
        String[] b = minimum.split("\\D+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length && !a[i].isEmpty() ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length && !b[i].isEmpty() ? Integer.parseInt(b[i]) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    private static Map<String, Object> organization(Store store, Object id) {
        Map<String, Object> organization = store.byId("organizations", id);
        if (organization == null) throw new ApiError(404, "This organization does not exist.");
        return organization;
    }

    /** The venue as venues/get/ gives it, with its membership terms and the caller's status. */
    private static Map<String, Object> venue(Store store, Map<String, Object> organization, Map<String, Object> user) {
        Map<String, Object> venue = new LinkedHashMap<>(organization);
        venue.remove("organization_id");
        venue.put("venue_id", organization.get("organization_id"));
        venue.put("membership", membership(store, organization, user));
        return venue;
    }

    /**
     * The venue's membership terms (features, their versions, specialities) with the status of
     * the given user's membership: 1 when active, else 0 (also when no user is known).
     */
    private static Map<String, Object> membership(Store store, Map<String, Object> organization, Map<String, Object> user) {
        Map<String, Object> member = user == null ? null : store.where("members", m -> Store.same(m.get("user_id"), user.get("user_id"))
                && Store.same(m.get("organization_id"), organization.get("organization_id"))).stream().findFirst().orElse(null);
        int status = member != null && "ACTIVE".equals(member.get("status")) ? 1 : 0;
        Map<String, Object> membership = new LinkedHashMap<>();
        membership.put("member_id", member == null ? null : member.get("member_id"));
        membership.put("status", status);
        membership.put("member_status", status);
        membership.put("require_custom_terms", organization.get("custom_terms") != null
                && (member == null || !Boolean.TRUE.equals(member.get("terms_agreed"))) ? 1 : 0);
        membership.put("features", organization.get("features"));
        membership.put("features_version", organization.get("features_version"));
        membership.put("specialities", organization.get("specialities"));
        return membership;
    }

    /** A venue in an organisation list: the basics, the caller's membership and the locations. */
    private static Map<String, Object> listItem(Store store, Map<String, Object> organization, Map<String, Object> user) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("venue_id", organization.get("organization_id"));
        item.put("name", organization.get("name"));
        item.put("status", organization.get("status"));
        item.put("custom_terms", organization.get("custom_terms"));
        item.put("requested_timestamp", 0);
        item.put("membership", membership(store, organization, user));
        item.put("locations", locations(store, organization.get("organization_id")));
        return item;
    }

    private static Map<String, Object> network(Store store, Map<String, Object> network, Map<String, Object> user) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("network_id", network.get("network_id"));
        result.put("name", network.get("name"));
        List<Map<String, Object>> venues = new ArrayList<>();
        for (Object venueId : CommonPart.listOrEmpty(network.get("venue_ids"))) {
            Map<String, Object> venue = venue(store, organization(store, venueId), user);
            venue.put("locations", locations(store, venueId));
            venues.add(venue);
        }
        result.put("venues", venues);
        return result;
    }

    private static List<Map<String, Object>> locations(Store store, Object organizationId) {
        return store.where("locations", l -> Store.same(l.get("organization_id"), organizationId)).stream()
                .map(l -> location(store, l)).collect(Collectors.toList());
    }

    /** A location with its hours, gallery, amenities, host and Wi-Fi. */
    private static Map<String, Object> location(Store store, Map<String, Object> row) {
        Map<String, Object> location = new LinkedHashMap<>(row);
        location.put("venue_id", row.get("organization_id"));
        location.put("full_address", row.get("address") + ", " + row.get("city"));
        location.put("gallery", CommonPart.listOrEmpty(row.get("gallery")).stream()
                .map(url -> Map.of("image", Map.of("large", url, "thumb", url))).collect(Collectors.toList()));
        location.put("amenities", Map.of("free", CommonPart.listOrEmpty(row.get("amenity_ids")).stream()
                .map(id -> store.byId("amenities", id)).collect(Collectors.toList())));
        location.put("wifi_ip", Map.of("ssids", CommonPart.listOrEmpty(row.get("wifi_ssids"))));
        Map<String, Object> host = store.byId("users", row.get("host_user_id"));
        if (host != null) {
            Map<String, Object> contact = new LinkedHashMap<>();
            for (String key : new String[]{"user_id", "name", "surname", "email", "phone"}) contact.put(key, host.get(key));
            contact.put("round_image", host.get("image"));
            location.put("host", contact);
        }
        location.put("marketplace", Map.of("collection_count",
                store.where("product_collections", c -> Store.same(c.get("organization_id"), row.get("organization_id"))).size()));
        return location;
    }

    private static Map<String, Object> requireUser(Request req) {
        if (req.user == null) throw new ApiError(401, "You need to log in again.");
        return req.user;
    }

    private static boolean matches(Map<String, Object> row, String key, String wanted) {
        if (wanted == null) return true;
        Object value = row.get(key);
        return Store.same(value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value, wanted);
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The fields of a multipart/form-data body (a file part gives its content as text). */
    private static Map<String, String> multipart(Request req) {
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher matcher = PART.matcher(req.body);
        while (matcher.find()) {
            fields.put(matcher.group(1), matcher.group(2));
        }
        return fields;
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", true);
        body.put("data", data);
        return body;
    }
}
