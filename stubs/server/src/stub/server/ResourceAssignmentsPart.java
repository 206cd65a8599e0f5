package stub.server;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Resources assigned to the accounts of the member (their own and their teams'), by status, and one of them in full. */
final class ResourceAssignmentsPart {
    private ResourceAssignmentsPart() {
    }

    static void register(StandInServer server) {
        Store store = server.store();
        Graph graph = server.graph();

        graph.field("Query", "assignments", env -> {
            Map<String, Object> user = Graph.requireUser(env);
            Object organizationId = env.getArgument("organization_id");
            Set<String> accountIds = CommonPart.accountsOf(store, user, organizationId).stream()
                    .map(a -> Store.str(a.get("account_id"))).collect(Collectors.toSet());
            List<String> statuses = env.getArgument("status");
            List<Map<String, Object>> assignments = store.where("assignments", a -> Store.same(a.get("organization_id"), organizationId)
                    && accountIds.contains(Store.str(a.get("account_id"))) && (statuses == null || statuses.contains(status(a))));
            Comparator<Map<String, Object>> byStart = Comparator.comparingLong(a -> ((Number) a.get("start_timestamp")).longValue());
            assignments.sort("FIRST_OCCURRENCE_START_TIMESTAMP_DESC".equals(env.getArgument("order")) ? byStart.reversed() : byStart);
            return CommonPart.page(assignments, env.getArgument("limit"), env.getArgument("page"));
        });
        graph.field("Query", "assignment", env -> {
            Map<String, Object> user = Graph.requireUser(env);
            Map<String, Object> assignment = store.byId("assignments", env.getArgument("assignment_id"));
            if (assignment == null || CommonPart.accountsOf(store, user, assignment.get("organization_id")).stream()
                    .noneMatch(a -> Store.same(a.get("account_id"), assignment.get("account_id")))) {
                throw new Graph.GraphError("not_found", "Assignment not found.");
            }
            return assignment;
        });
        graph.field("Assignment", "account", env -> store.byId("accounts", env.<Map<String, Object>>getSource().get("account_id")));
        graph.field("Assignment", "status", env -> status(env.getSource()));
        graph.field("Assignment", "resource", env -> store.byId("resources", env.<Map<String, Object>>getSource().get("resource_id")));
    }

    /** UPCOMING before its start, ENDED from its end on, ACTIVE in between (or with no end). */
    private static String status(Map<String, Object> assignment) {
        long now = System.currentTimeMillis() / 1000;
        Object end = assignment.get("end_timestamp");
        if (((Number) assignment.get("start_timestamp")).longValue() > now) return "UPCOMING";
        return end != null && ((Number) end).longValue() <= now ? "ENDED" : "ACTIVE";
    }
}
