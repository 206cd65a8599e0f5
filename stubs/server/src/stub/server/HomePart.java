package stub.server;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The member's home screen: the organisation's configured groups of sections (content_groups),
 * each filled from the store when asked: the member's upcoming bookings at the location, the
 * location's resources with their free time today, passes, product collections and plan
 * templates on sale there, and the configured canvases; action, article and list items are
 * served as configured. Also the fields of resources and bookings that the home screen reads
 * (the caller, me, is UserPart's).
 */
final class HomePart {
    private HomePart() {
    }

    static void register(StandInServer server) {
        Store store = server.store();
        Graph graph = server.graph();

        graph.field("Query", "mobileHomeScreen", env -> {
            Map<String, Object> user = Graph.requireUser(env);
            Map<String, Object> location = store.byId("locations", env.getArgument("location_id"));
            if (location == null) throw new Graph.GraphError("validation", "This location does not exist.");
            Object organizationId = location.get("organization_id");
            if (store.where("members", m -> Store.same(m.get("user_id"), user.get("user_id"))
                    && Store.same(m.get("organization_id"), organizationId) && "ACTIVE".equals(m.get("status"))).isEmpty()) {
                throw new Graph.GraphError("authorization", "You are not a member of this organization.");
            }
            List<Map<String, Object>> groups = new ArrayList<>();
            for (Map<String, Object> group : store.where("content_groups", g -> Store.same(g.get("organization_id"), organizationId)
                    && (g.get("location_ids") == null || CommonPart.listOrEmpty(g.get("location_ids")).stream()
                    .anyMatch(id -> Store.same(id, location.get("location_id")))))) {
                List<Map<String, Object>> sections = new ArrayList<>();
                for (Object section : CommonPart.listOrEmpty(group.get("sections"))) {
                    @SuppressWarnings("unchecked") Map<String, Object> config = (Map<String, Object>) section;
                    sections.add(section(store, config, location, user));
                }
                groups.add(Map.of("sections", sections));
            }
            return Map.of("groups", groups);
        });

        graph.field("Resource", "location", env -> store.byId("locations", env.<Map<String, Object>>getSource().get("location_id")));
        graph.field("Resource", "type", env -> store.byId("resource_types", env.<Map<String, Object>>getSource().get("resource_type_id")));
        graph.field("Resource", "prices", env -> CommonPart.listOrEmpty(env.<Map<String, Object>>getSource().get("prices")));
        graph.field("Resource", "images", env -> CommonPart.listOrEmpty(env.<Map<String, Object>>getSource().get("image_urls"))
                .stream().map(url -> Map.of("url", url)).collect(Collectors.toList()));
        graph.field("Resource", "amenities", env -> CommonPart.listOrEmpty(env.<Map<String, Object>>getSource().get("amenity_ids"))
                .stream().map(id -> store.byId("amenities", id)).collect(Collectors.toList()));
        graph.field("Booking", "user", env -> store.byId("users", env.<Map<String, Object>>getSource().get("user_id")));
        graph.field("Booking", "location", env -> store.byId("locations", env.<Map<String, Object>>getSource().get("location_id")));
        graph.field("Booking", "resource", env -> store.byId("resources", env.<Map<String, Object>>getSource().get("resource_id")));
        graph.field("Booking", "cost", env -> Map.of("total_amount", env.<Map<String, Object>>getSource().getOrDefault("total_amount", 0.0)));
        graph.field("Booking", "invitees", env -> CommonPart.listOrEmpty(env.<Map<String, Object>>getSource().get("invitees")));
        // A guest invited by e-mail alone is no user of the store: a user with that address, no id (0) and no name.
        graph.field("Invitee", "user", env -> env.<Map<String, Object>>getSource().get("user_id") == null
                ? Map.of("user_id", 0, "name", "", "surname", "", "email", env.<Map<String, Object>>getSource().get("email"))
                : store.byId("users", env.<Map<String, Object>>getSource().get("user_id")));
    }

    /** A configured section with its items: computed ones from the store, the others as configured. */
    private static Map<String, Object> section(Store store, Map<String, Object> config, Map<String, Object> location,
                                               Map<String, Object> user) {
        Map<String, Object> section = new LinkedHashMap<>(config);
        section.putIfAbsent("pinned", false);
        Object organizationId = location.get("organization_id");
        Object locationId = location.get("location_id");
        switch (String.valueOf(config.get("__typename"))) {
            case "ContentGroupSectionBookings":
                section.put("items", upcomingBookings(store, location, user).stream()
                        .map(b -> Map.of("booking", b)).collect(Collectors.toList()));
                break;
            case "ContentGroupSectionAvailability":
                section.put("items", availableToday(store, config, location).stream()
                        .map(a -> Map.of("resource_availability", a)).collect(Collectors.toList()));
                break;
            case "ContentGroupSectionPasses":
                section.put("items", store.where("products", p -> Store.same(p.get("organization_id"), organizationId)
                        && "PASS".equals(p.get("type")) && !Boolean.TRUE.equals(p.get("is_deleted"))
                        && Boolean.TRUE.equals(p.get("non_onboarding_enabled")) && atLocation(p, locationId)).stream()
                        .map(p -> Map.of("title", p.get("name"), "product", p)).collect(Collectors.toList()));
                break;
            case "ContentGroupSectionProducts":
                section.put("items", store.where("product_collections", c -> Store.same(c.get("organization_id"), organizationId)
                        && Boolean.TRUE.equals(c.get("is_public")) && atLocation(c, locationId)).stream()
                        .map(c -> Map.of("product_collection", c)).collect(Collectors.toList()));
                break;
            case "ContentGroupSectionPlanTemplates":
                section.put("items", store.where("plan_templates", t -> Store.same(t.get("organization_id"), organizationId)
                        && Boolean.TRUE.equals(t.get("is_public")) && Boolean.TRUE.equals(t.get("non_onboarding_enabled"))).stream()
                        .map(t -> Map.of("title", t.get("name"), "plan_template", t)).collect(Collectors.toList()));
                break;
            case "ContentGroupSectionCanvases":
                List<Object> identifications = CommonPart.listOrEmpty(config.get("canvas_identifications"));
                section.put("items", store.where("app_canvases", c -> Store.same(c.get("organization_id"), organizationId)
                        && identifications.contains(c.get("identification"))).stream()
                        .map(c -> Map.of("canvas", c)).collect(Collectors.toList()));
                break;
            default:
                section.put("items", CommonPart.listOrEmpty(config.get("items")));
        }
        return section;
    }

    static boolean atLocation(Map<String, Object> row, Object locationId) {
        return row.get("location_ids") == null
                || CommonPart.listOrEmpty(row.get("location_ids")).stream().anyMatch(id -> Store.same(id, locationId));
    }

    /** The caller's bookings at the location that have not ended, as owner or invitee, soonest first. */
    private static List<Map<String, Object>> upcomingBookings(Store store, Map<String, Object> location, Map<String, Object> user) {
        long now = System.currentTimeMillis() / 1000;
        List<Map<String, Object>> bookings = store.where("bookings", b -> Store.same(b.get("location_id"), location.get("location_id"))
                && !"CANCELLED".equals(b.get("status")) && b.get("ended_timestamp") == null
                && ((Number) b.get("end_timestamp")).longValue() > now
                && (Store.same(b.get("user_id"), user.get("user_id")) || CommonPart.listOrEmpty(b.get("invitees")).stream()
                .anyMatch(i -> Store.same(((Map<?, ?>) i).get("user_id"), user.get("user_id")))));
        bookings.sort(Comparator.comparingLong(b -> ((Number) b.get("start_timestamp")).longValue()));
        return bookings;
    }

    /**
     * The location's resources (of the configured types, if any) that are free at some time left
     * today, with their availability for today.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> availableToday(Store store, Map<String, Object> config, Map<String, Object> location) {
        ZoneId zone = ZoneId.of(String.valueOf(location.get("timezone")));
        LocalDate today = LocalDate.now(zone);
        long dayStart = today.atStartOfDay(zone).toEpochSecond();
        long dayEnd = today.plusDays(1).atStartOfDay(zone).toEpochSecond();
        List<Object> typeIds = CommonPart.listOrEmpty(config.get("resource_type_ids"));
        return store.where("resources", r -> Store.same(r.get("location_id"), location.get("location_id"))
                && (typeIds.isEmpty() || typeIds.stream().anyMatch(id -> Store.same(id, r.get("resource_type_id"))))).stream()
                .map(resource -> BookingsPart.availability(store, resource, dayStart, dayEnd, null))
                .filter(a -> !((List<Object>) a.get("available_time_intervals")).isEmpty())
                .collect(Collectors.toList());
    }
}
