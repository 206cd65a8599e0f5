/*
 * REST routes for location feeds. Posts are listed newest first below created_lt, and a like is
 * stored at most once per user. Create takes an optional base64 photo that is stored beside the
 * post. Delete also removes the post's likes and images, and an image route serves the decoded
 * bytes.
 */
package stub.server;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The feed: posts rows (post_id, user_id, organization_id, message, created in seconds,
 * location_ids, image_id), likes rows (post_id, user_id) and images rows (post_id, data in base64,
 * served at feed/images/{id}/). A location's feed is the posts that name it, newest first.
 */
final class FeedPart {
    private FeedPart() {
    }

    static void register(StandInServer server) {
        Store store = server.store();

        server.route("GET", "feed/me/", req -> {
            Map<String, Object> user = signedIn(req);
            long before = req.longParam("created_lt", Long.MAX_VALUE);
            return CommonPart.ok(store.where("posts", p -> ((Number) p.get("created")).longValue() < before
                    && CommonPart.listOrEmpty(p.get("location_ids")).stream().anyMatch(id -> Store.same(id, req.param("location_id"))))
                    .stream().sorted(Comparator.comparingLong(p -> -((Number) p.get("created")).longValue()))
                    .limit(req.longParam("limit", 20)).map(p -> item(store, req, p, user)).collect(Collectors.toList()));
        });
        server.route("POST", "feed/like/", req -> {
            Map<String, Object> user = signedIn(req);
            Map<String, Object> post = post(store, req);
            if (like(store, post, user) == null) store.insert("likes", Map.of("post_id", post.get("post_id"), "user_id", user.get("user_id")));
            return CommonPart.ok(item(store, req, post, user));
        });
        server.route("POST", "feed/unlike/", req -> {
            Map<String, Object> user = signedIn(req);
            Map<String, Object> post = post(store, req);
            Map<String, Object> like = like(store, post, user);
            if (like != null) store.delete("likes", like);
            return CommonPart.ok(item(store, req, post, user));
        });
        server.route("POST", "feed/create/", req -> {
            Map<String, Object> user = signedIn(req);
            String message = req.param("message") == null ? "" : req.param("message").trim();
            if (message.isEmpty()) throw new ApiError(400, "Write something to post.");
            if (store.where("members", m -> Store.same(m.get("user_id"), user.get("user_id"))
                    && Store.same(m.get("organization_id"), req.param("venue_id"))).isEmpty()) {
                throw new ApiError(403, "You are not a member of this organization.");
            }
            List<Object> locationIds = new ArrayList<>();
            for (int i = 0; req.param("location_id[" + i + "]") != null; i++) {
                Map<String, Object> location = store.byId("locations", Long.parseLong(req.param("location_id[" + i + "]")));
                if (location == null || !Store.same(location.get("organization_id"), req.param("venue_id"))) {
                    throw new ApiError(400, "Unknown location.");
                }
                locationIds.add(location.get("location_id"));
            }
            // Without locations the post goes to all of the organization's locations.
            if (locationIds.isEmpty()) {
                store.where("locations", l -> Store.same(l.get("organization_id"), req.param("venue_id")))
                        .forEach(l -> locationIds.add(l.get("location_id")));
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("user_id", user.get("user_id"));
            row.put("organization_id", Long.parseLong(req.param("venue_id")));
            row.put("message", message);
            row.put("created", System.currentTimeMillis() / 1000);
            row.put("location_ids", locationIds);
            String photo = req.param("images[0][data]");
            if (photo != null) Base64.getDecoder().decode(photo);
            Map<String, Object> post;
            // The post shows with its photo, or not at all.
            synchronized (store) {
                post = store.insert("posts", row);
                if (photo != null) post.put("image_id", store.insert("images", Map.of("post_id", post.get("post_id"), "data", photo)).get("image_id"));
            }
            return CommonPart.ok(item(store, req, post, user));
        });
        server.route("POST", "feed/delete/", req -> {
            Map<String, Object> user = signedIn(req);
            Map<String, Object> post = post(store, req);
            if (!Store.same(post.get("user_id"), user.get("user_id"))) throw new ApiError(403, "You can only delete your own posts.");
            store.delete("posts", post);
            store.where("likes", l -> Store.same(l.get("post_id"), post.get("post_id"))).forEach(l -> store.delete("likes", l));
            store.where("images", i -> Store.same(i.get("post_id"), post.get("post_id"))).forEach(i -> store.delete("images", i));
            return CommonPart.ok(Map.of("deleted", true));
        });
        server.route("GET", "feed/images/{id}", req -> {
            Map<String, Object> image = store.byId("images", req.longParam("id", 0));
            if (image == null) throw new ApiError(404, "No such image.");
            return Base64.getDecoder().decode((String) image.get("data"));
        });
    }

    private static Map<String, Object> signedIn(Request req) {
        if (req.user == null) throw new ApiError(401, "You need to log in again.");
        return req.user;
    }

    private static Map<String, Object> post(Store store, Request req) {
        Map<String, Object> post = store.byId("posts", req.longParam("post_id", 0));
        if (post == null) throw new ApiError(404, "This post has been deleted.");
        return post;
    }

    private static Map<String, Object> like(Store store, Map<String, Object> post, Map<String, Object> user) {
        return store.where("likes", l -> Store.same(l.get("post_id"), post.get("post_id"))
                && Store.same(l.get("user_id"), user.get("user_id"))).stream().findFirst().orElse(null);
    }

    /** A post as the feed lists it (type "post"), with its author, likes and the photo's address. */
    private static Map<String, Object> item(Store store, Request req, Map<String, Object> post, Map<String, Object> viewer) {
        Map<String, Object> author = store.byId("users", post.get("user_id"));
        Map<String, Object> item = new LinkedHashMap<>(post);
        item.put("type", "post");
        item.put("author_name", CommonPart.fullName(author));
        item.put("author_image", author.get("image"));
        item.put("image", post.get("image_id") == null ? null : "http://" + req.headers.get("host") + "/api/feed/images/" + post.get("image_id") + "/");
        item.put("likes", store.where("likes", l -> Store.same(l.get("post_id"), post.get("post_id"))).size());
        item.put("liked", like(store, post, viewer) != null);
        return item;
    }
}
