package stub.server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Presence: the app reports where a member's device is. A member who lets the organisation track
 * them (anonymous_tracking 1) gets a presence report kept, at the organisation's location whose
 * radius (in metres) holds the reported point, or at none.
 */
final class PresencePart {
    private PresencePart() {
    }

    static void register(StandInServer server) {
        Store store = server.store();
        server.route("POST", "members/presence/report/", req -> {
            if (req.user == null) throw new ApiError(401, "You need to log in again.");
            Object venueId = req.param("venue_id");
            Map<String, Object> member = store.where("members", m -> Store.same(m.get("user_id"), req.user.get("user_id"))
                    && Store.same(m.get("organization_id"), venueId)).stream().findFirst()
                    .orElseThrow(() -> new ApiError(404, "You are not a member of this organization."));
            if (!Store.same(member.getOrDefault("anonymous_tracking", 1), 1)) return CommonPart.ok(false);
            Map<String, Object> report = new LinkedHashMap<>();
            report.put("member_id", member.get("member_id"));
            report.put("device_id", req.param("device_id"));
            report.put("measured_at", req.longParam("measured_at", 0));
            report.put("location_id", null);
            if (req.param("latitude") != null && req.param("longitude") != null) {
                double latitude = Double.parseDouble(req.param("latitude"));
                double longitude = Double.parseDouble(req.param("longitude"));
                store.where("locations", l -> Store.same(l.get("organization_id"), venueId)
                                && VenuePart.distanceKm(latitude, longitude, ((Number) l.get("latitude")).doubleValue(),
                                ((Number) l.get("longitude")).doubleValue()) * 1000 <= ((Number) l.getOrDefault("radius", 0)).doubleValue())
                        .stream().findFirst().ifPresent(l -> report.put("location_id", l.get("location_id")));
            }
            return CommonPart.ok(store.insert("presence_reports", report));
        });
    }
}
