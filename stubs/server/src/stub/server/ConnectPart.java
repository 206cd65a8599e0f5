/*
 * Builds conversations by grouping the caller's messages by the other user's id and uses message
 * ids as sequence numbers. messageCreate inserts one message row for each recipient. The
 * members/directory and connect/groups routes filter active, listed members by skills, open
 * check-ins or primary location.
 */
package stub.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Connect: one-to-one conversations between users. A message is a row of "messages" (sender
 * user_id, to_user_id, organization_id, read). Seen from the caller, a conversation is named by the
 * other user's id, and the sequences are message ids: "from" asks for what came after it. Also the
 * member directory, by skills and by presence (an open check-in at one of the locations), and each
 * location's connect home.
 */
final class ConnectPart {
    private ConnectPart() {
    }

    static void register(StandInServer server) {
        Store store = server.store();
        Graph graph = server.graph();

        graph.field("Query", "conversations", env -> {
            Map<String, Object> viewer = Graph.requireUser(env);
            long from = sequence(env.getArgument("conversation_sequence_from"));
            Integer limit = env.getArgument("limit");
            List<Map<String, Object>> mine = messages(store, viewer, env.getArgument("organization_id"), null);
            Map<Object, List<Map<String, Object>>> byOther = new LinkedHashMap<>();
            for (Map<String, Object> message : mine) {
                byOther.computeIfAbsent(other(viewer, message), o -> new ArrayList<>()).add(message);
            }
            List<Map<String, Object>> changed = new ArrayList<>();
            int unreadConversations = 0;
            int unreadMessages = 0;
            for (Map.Entry<Object, List<Map<String, Object>>> entry : byOther.entrySet()) {
                Map<String, Object> conversation = conversation(store, viewer, entry.getKey(), entry.getValue());
                int unread = (int) conversation.get("unread_messages");
                unreadMessages += unread;
                if (unread > 0) unreadConversations++;
                if (entry.getValue().stream().anyMatch(m -> id(m) > from)) changed.add(conversation);
            }
            changed.sort(Comparator.comparing(c -> -((Number) c.get("last_message_timestamp")).longValue()));
            boolean hasMore = limit != null && changed.size() > limit;
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("conversation_sequence_up_to", String.valueOf(mine.stream().mapToLong(ConnectPart::id).max().orElse(from)));
            result.put("unread_conversations", unreadConversations);
            result.put("unread_messages", unreadMessages);
            result.put("total", byOther.size());
            result.put("has_more", hasMore);
            result.put("data", hasMore ? changed.subList(0, limit) : changed);
            return result;
        });

        graph.field("Query", "conversation", env -> {
            Map<String, Object> viewer = Graph.requireUser(env);
            Map<String, Object> other = store.byId("users", env.getArgument("conversation_id"));
            if (other == null) throw new Graph.GraphError("not_found", "This conversation does not exist.");
            long from = sequence(env.getArgument("message_sequence_from"));
            Integer limit = env.getArgument("limit");
            List<Map<String, Object>> all = messages(store, viewer, env.getArgument("organization_id"), other.get("user_id"));
            if (Boolean.TRUE.equals(env.getArgument("mark_as_read"))) {
                all.stream().filter(m -> Store.same(m.get("to_user_id"), viewer.get("user_id"))).forEach(m -> m.put("read", true));
            }
            List<Map<String, Object>> after = all.stream().filter(m -> id(m) > from).collect(Collectors.toList());
            boolean hasMore = limit != null && after.size() > limit;
            List<Map<String, Object>> page = hasMore ? after.subList(0, limit) : after;
            Map<String, Object> conversation = conversation(store, viewer, other.get("user_id"), all);
            conversation.put("message_sequence_up_to", page.isEmpty() ? (from > 0 ? String.valueOf(from) : "")
                    : String.valueOf(id(page.get(page.size() - 1))));
            conversation.put("has_more", hasMore);
            conversation.put("messages", page);
            return conversation;
        });

        graph.field("Mutation", "messageCreate", env -> {
            Map<String, Object> sender = Graph.requireUser(env);
            String text = env.getArgument("message");
            if (text == null || text.trim().isEmpty()) throw new Graph.GraphError("validation", "The message is empty.");
            Map<String, Object> target = env.getArgument("target");
            List<?> recipients = target.get("user_id") instanceof List ? (List<?>) target.get("user_id") : List.of();
            if (recipients.isEmpty()) throw new Graph.GraphError("validation", "Nobody to send the message to.");
            Map<String, Object> created = null;
            for (Object recipient : recipients) {
                Map<String, Object> to = store.byId("users", recipient);
                if (to == null) throw new Graph.GraphError("not_found", "This member does not exist.");
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("organization_id", env.getArgument("organization_id"));
                row.put("user_id", sender.get("user_id"));
                row.put("to_user_id", to.get("user_id"));
                row.put("message", text);
                row.put("timestamp", System.currentTimeMillis() / 1000);
                row.put("read", false);
                created = store.insert("messages", row);
            }
            return created;
        });

        server.route("GET", "members/directory", req -> {
            if (req.user == null) throw new ApiError(401, "You need to log in again.");
            List<String> locationIds = values(req.param("location_ids"));
            List<String> skills = values(req.param("skills"));
            return CommonPart.ok(store.where("members", m -> Store.same(m.get("organization_id"), req.param("venue_id"))
                            && "ACTIVE".equals(m.get("status")) && Store.same(m.get("list_on_directory"), 1)
                            && (locationIds.isEmpty() || present(store, m, locationIds)))
                    .stream().map(m -> store.byId("users", m.get("user_id")))
                    .filter(u -> CommonPart.listOrEmpty(u.get("skills")).containsAll(skills))
                    .map(u -> Map.of("full_name", CommonPart.fullName(u), "email", u.get("email")))
                    .collect(Collectors.toList()));
        });

        // The location's connect home: who is checked in there now, the members based there, the
        // calls to action and the articles configured for it.
        server.route("GET", "connect/groups", req -> {
            if (req.user == null) throw new ApiError(401, "You need to log in again.");
            Map<String, Object> location = store.byId("locations", req.param("location_id"));
            if (location == null) throw new ApiError(404, "This location does not exist.");
            Object locationId = location.get("location_id");
            List<Map<String, Object>> others = store.where("members", m -> Store.same(m.get("organization_id"), location.get("organization_id"))
                    && "ACTIVE".equals(m.get("status")) && Store.same(m.get("list_on_directory"), 1) && !Store.same(m.get("user_id"), req.user.get("user_id")));
            List<Object> articles = new ArrayList<>();
            store.where("content_groups", g -> Store.same(g.get("organization_id"), location.get("organization_id")) && HomePart.atLocation(g, locationId))
                    .forEach(g -> CommonPart.listOrEmpty(g.get("sections")).stream().map(section -> (Map<?, ?>) section)
                            .filter(section -> "ContentGroupSectionArticles".equals(section.get("__typename")))
                            .forEach(section -> articles.addAll(CommonPart.listOrEmpty(section.get("items")))));
            List<Map<String, Object>> groups = new ArrayList<>();
            addGroup(groups, "profile-thumbnail", others.stream().filter(m -> present(store, m, List.of(Store.str(locationId))))
                    .map(m -> profile(store, m)).collect(Collectors.toList()));
            addGroup(groups, "profile-card", others.stream().filter(m -> Store.same(m.get("primary_location_id"), locationId))
                    .map(m -> profile(store, m)).collect(Collectors.toList()));
            addGroup(groups, "actions", store.where("connect_actions", a -> Store.same(a.get("organization_id"), location.get("organization_id"))
                    && HomePart.atLocation(a, locationId)));
            addGroup(groups, "articles", articles);
            return CommonPart.ok(groups);
        });

        graph.field("Conversation", "user", env -> store.byId("users", env.<Map<String, Object>>getSource().get("conversation_id")));
    }

    /** Whether the member has an open check-in at one of the locations. */
    private static boolean present(Store store, Map<String, Object> member, List<String> locationIds) {
        return !store.where("checkins", c -> Store.same(c.get("user_id"), member.get("user_id")) && c.get("checkout_timestamp") == null
                && locationIds.contains(Store.str(c.get("location_id")))).isEmpty();
    }

    private static Map<String, Object> profile(Store store, Map<String, Object> member) {
        Map<String, Object> user = store.byId("users", member.get("user_id"));
        Map<String, Object> profile = new LinkedHashMap<>();
        for (String key : new String[]{"user_id", "name", "surname", "title", "image"}) profile.put(key, user.get(key));
        return profile;
    }

    private static void addGroup(List<Map<String, Object>> groups, String type, List<?> items) {
        if (!items.isEmpty()) groups.add(Map.of("type", type, "items", items));
    }

    /** The caller's messages, oldest first, in the organisation if one is named, with one user if named. */
    private static List<Map<String, Object>> messages(Store store, Map<String, Object> viewer, Object organizationId, Object otherId) {
        Object me = viewer.get("user_id");
        return store.where("messages", m -> (Store.same(m.get("user_id"), me) || Store.same(m.get("to_user_id"), me))
                && (organizationId == null || Store.same(m.get("organization_id"), organizationId))
                && (otherId == null || Store.same(other(viewer, m), otherId)))
                .stream().sorted(Comparator.comparingLong(ConnectPart::id)).collect(Collectors.toList());
    }

    private static Map<String, Object> conversation(Store store, Map<String, Object> viewer, Object otherId, List<Map<String, Object>> messages) {
        Map<String, Object> last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
        Map<String, Object> conversation = new LinkedHashMap<>();
        conversation.put("conversation_id", Store.str(otherId));
        conversation.put("unread_messages", (int) messages.stream()
                .filter(m -> Store.same(m.get("to_user_id"), viewer.get("user_id")) && !Boolean.TRUE.equals(m.get("read"))).count());
        conversation.put("last_message", last == null ? "" : last.get("message"));
        conversation.put("last_message_timestamp", last == null ? 0L : last.get("timestamp"));
        return conversation;
    }

    private static Object other(Map<String, Object> viewer, Map<String, Object> message) {
        return Store.same(message.get("user_id"), viewer.get("user_id")) ? message.get("to_user_id") : message.get("user_id");
    }

    private static long id(Map<String, Object> message) {
        return Long.parseLong(Store.str(message.get("message_id")));
    }

    private static List<String> values(String commaSeparated) {
        return commaSeparated == null || commaSeparated.isEmpty() ? List.of() : List.of(commaSeparated.split(","));
    }

    private static long sequence(String value) {
        return value == null || value.isEmpty() ? 0 : Long.parseLong(value);
    }
}
