package stub.server;

import graphql.GraphQLError;
import graphql.GraphqlErrorBuilder;
import graphql.execution.DataFetcherResult;
import graphql.schema.DataFetchingEnvironment;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Resources and their bookings: the organisation's resource types, resources and filters, when
 * each resource is free (its location's opening hours, or the whole day when it can be booked
 * outside them, less the bookings that take it, from the current quarter hour on), drafts and
 * commits of booking sets (a new booking, with its repetitions, is priced for each account the
 * member pays from, paid from a plan or pass allowance that covers the resource or else charged on
 * the account's invoice, and then takes its times), cancelling, ending and changing a booking,
 * the member's bookings, and answers to invitations.
 */
final class BookingsPart {
    private static final long QUARTER_HOUR = 900;
    private static final int MAX_OCCURRENCES = 100;

    private BookingsPart() {
    }

    static void register(StandInServer server) {
        Store store = server.store();
        Graph graph = server.graph();

        graph.field("Query", "resourceTypes", env -> Map.of("data", store.where("resource_types",
                t -> Store.same(t.get("organization_id"), env.getArgument("organization_id")) && anyOrAll(env.getArgument("resource_type_id"), t.get("resource_type_id")))));
        graph.field("Query", "resource", env -> {
            Graph.requireUser(env);
            return store.byId("resources", env.getArgument("resource_id"));
        });
        graph.field("Query", "resources", env -> {
            Graph.requireUser(env);
            List<Map<String, Object>> resources = store.where("resources", r -> Store.same(r.get("organization_id"), env.getArgument("organization_id"))
                    && anyOrAll(env.getArgument("location_id"), r.get("location_id"))
                    && anyOrAll(env.getArgument("resource_type_ids"), r.get("resource_type_id"))
                    && anyOrAll(env.getArgument("resource_type_group_ids"), r.get("resource_type_group_id"))
                    && (env.getArgument("is_bookable") == null || Objects.equals(policy(r).get("is_bookable"), env.getArgument("is_bookable")))
                    && (env.getArgument("is_bookable_by_admins_only") == null
                    || Objects.equals(Boolean.TRUE.equals(policy(r).get("is_bookable_by_admins_only")), env.getArgument("is_bookable_by_admins_only"))));
            Integer limit = env.getArgument("limit");
            return Map.of("data", limit == null ? resources : resources.subList(0, Math.min(limit, resources.size())));
        });
        graph.field("Query", "resourceFilters", env -> filters(store, env));
        graph.field("Resource", "is_favorite", env -> {
            Map<String, Object> user = Graph.user(env);
            return user != null && !store.where("favorite_resources", f -> Store.same(f.get("user_id"), user.get("user_id"))
                    && Store.same(f.get("resource_id"), source(env).get("resource_id"))).isEmpty();
        });
        graph.field("Resource", "type_group", env -> store.byId("resource_type_groups", source(env).get("resource_type_group_id")));
        graph.field("ResourceTypeGroup", "resource_count", env -> store.where("resources",
                r -> Store.same(r.get("resource_type_group_id"), source(env).get("resource_type_group_id"))).size());
        graph.field("ResourceTypeGroup", "main_image", env -> CommonPart.listOrEmpty(source(env).get("image_urls")).stream()
                .findFirst().map(url -> Map.of("url", url)).orElse(null));
        graph.field("ResourceTypeGroup", "images", env -> CommonPart.listOrEmpty(source(env).get("image_urls")).stream()
                .map(url -> Map.of("url", url)).collect(Collectors.toList()));

        graph.field("Query", "resourceAvailabilityGroups", env -> {
            Graph.requireUser(env);
            return availabilityGroups(store, env);
        });

        graph.field("Query", "bookingsDraft", env -> bookingSet(store, env, false));
        graph.field("Mutation", "bookingsCommit", env -> bookingSet(store, env, true));
        graph.field("Query", "bookings", env -> bookings(store, env));
        graph.field("Query", "booking", env -> visibleBooking(store, Graph.requireUser(env), env.getArgument("booking_id")));
        graph.field("Mutation", "bookingSetInviteeStatus", env -> {
            Map<String, Object> user = Graph.requireUser(env);
            if (!Store.same(user.get("user_id"), env.getArgument("user_id"))) {
                throw new Graph.GraphError("authorization", "You can only answer your own invitations.");
            }
            Map<String, Object> booking = visibleBooking(store, user, env.getArgument("booking_id"));
            Map<String, Object> invitee = invitee(booking, user);
            if (invitee == null) throw new Graph.GraphError("validation", "You are not invited to this booking.");
            invitee.put("status", String.valueOf((Object) env.getArgument("status")));
            return booking;
        });
        graph.field("Booking", "resource_id", env -> List.of(Store.str(source(env).get("resource_id"))));
        graph.field("Booking", "resources", env -> List.of(store.byId("resources", source(env).get("resource_id"))));

        // The day's bookings of one resource, for its time line.
        server.route("GET", "bookings/", req -> {
            if (req.user == null) throw new ApiError(401, "You need to log in again.");
            long from = req.longParam("utc_check_in_timestamp_from", 0);
            long to = req.longParam("utc_check_in_timestamp_to", Long.MAX_VALUE);
            List<Map<String, Object>> bookings = new ArrayList<>();
            for (Map<String, Object> booking : store.where("bookings", b -> Store.same(b.get("resource_id"), req.param("ws_id"))
                    && Store.same(b.get("organization_id"), req.param("venue_id")) && !cancelled(b)
                    && start(b) >= from && start(b) <= to)) {
                Map<String, Object> user = store.byId("users", booking.get("user_id"));
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("booking_id", booking.get("booking_id"));
                json.put("title", booking.get("title"));
                json.put("utc_check_in_timestamp", start(booking));
                json.put("utc_check_out_timestamp", end(booking));
                json.put("user", user == null ? null : Map.of("name", user.get("name"), "surname", user.get("surname")));
                bookings.add(json);
            }
            bookings.sort(Comparator.comparingLong(b -> ((Number) b.get("utc_check_in_timestamp")).longValue()));
            return CommonPart.ok(Map.of("bookings", bookings));
        });
    }

    // Availability

    /**
     * When the resource is free between from and to: its service hours (the location's opening
     * hours each day, or whole days when it can be booked outside them), less the bookings that
     * take it (but the excluded one), from the current quarter hour on; with the bookings, the
     * service hours, and for a time-slot type the slots that are free.
     */
    static Map<String, Object> availability(Store store, Map<String, Object> resource, long from, long to, Object excludeBookingId) {
        long notBefore = Math.max(from, now() - now() % QUARTER_HOUR);
        List<long[]> serviceHours = serviceHours(store, resource, from, to);
        List<Map<String, Object>> bookings = takenBy(store, resource, from, to, excludeBookingId);
        List<long[]> free = new ArrayList<>();
        for (long[] hours : serviceHours) {
            free.addAll(subtract(new long[]{Math.max(hours[0], notBefore), hours[1]}, bookings));
        }
        List<Map<String, Object>> booked = new ArrayList<>();
        for (Map<String, Object> booking : bookings) {
            Map<String, Object> interval = interval(start(booking), end(booking));
            Map<String, Object> account = store.byId("accounts", booking.get("account_id"));
            Map<String, Object> owner = store.byId("users", booking.get("user_id"));
            interval.put("account_name", account == null ? null : account.get("name"));
            interval.put("owner_name", owner == null ? null : CommonPart.fullName(owner));
            booked.add(interval);
        }
        Map<String, Object> availability = new LinkedHashMap<>();
        availability.put("resource", resource);
        availability.put("available_time_intervals", free.stream().map(i -> interval(i[0], i[1])).collect(Collectors.toList()));
        availability.put("booked", booked);
        availability.put("assigned", List.of());
        availability.put("blocked", List.of());
        availability.put("buffer", List.of());
        availability.put("service_hours", serviceHours.stream().map(h -> interval(h[0], h[1])).collect(Collectors.toList()));
        availability.put("available_time_slots", freeSlots(store, resource, from, to, free));
        return availability;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> availabilityGroups(Store store, DataFetchingEnvironment env) {
        Map<String, Object> input = env.getArgument("input");
        Map<String, Object> search = (Map<String, Object>) input.get("resource");
        long from = ((Number) input.get("start_timestamp")).longValue();
        long to = ((Number) input.get("end_timestamp")).longValue();
        Integer minDuration = (Integer) input.get("min_duration_sec");
        Integer quantity = env.getArgument("quantity_from");
        Integer limit = env.getArgument("limit");
        Integer groupLimit = env.getArgument("group_limit");
        Map<String, Object> user = Graph.user(env);
        Map<Object, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        for (Map<String, Object> resource : store.where("resources", r -> Store.same(r.get("organization_id"), env.getArgument("organization_id"))
                && matches(store, r, search, user))) {
            Map<String, Object> availability = availability(store, resource, from, to, env.getArgument("exclude_booking_id"));
            List<Map<String, Object>> free = ((List<Map<String, Object>>) availability.get("available_time_intervals")).stream()
                    .filter(i -> minDuration == null || end(i) - start(i) >= minDuration).collect(Collectors.toList());
            if (free.isEmpty()) continue;
            availability.put("available_time_intervals", free);
            Object key = resource.get("resource_type_group_id") == null ? "resource " + resource.get("resource_id")
                    : "group " + Store.str(resource.get("resource_type_group_id"));
            List<Map<String, Object>> members = groups.computeIfAbsent(key, k -> new ArrayList<>());
            if (groupLimit == null || members.size() < groupLimit) members.add(availability);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (List<Map<String, Object>> members : groups.values()) {
            Map<String, Object> first = (Map<String, Object>) members.get(0).get("resource");
            Map<String, Object> typeGroup = store.byId("resource_type_groups", first.get("resource_type_group_id"));
            List<long[]> together = freeTogether(members, Math.max(1, quantity == null ? 1 : quantity));
            if (together.isEmpty() || (limit != null && result.size() >= limit)) continue;
            Map<String, Object> group = new LinkedHashMap<>();
            group.put("name", typeGroup == null ? first.get("name") : typeGroup.get("name"));
            group.put("resources", members);
            group.put("available_time_intervals", together.stream().map(i -> interval(i[0], i[1])).collect(Collectors.toList()));
            group.put("available_time_slots", freeSlots(store, first, from, to, together));
            result.add(group);
        }
        return result;
    }

    /** Whether the resource answers the search of the availability input. */
    @SuppressWarnings("unchecked")
    private static boolean matches(Store store, Map<String, Object> resource, Map<String, Object> search, Map<String, Object> user) {
        Map<String, Object> policy = policy(resource);
        double hourly = hourlyPrice(store, resource);
        Object name = search.get("name");
        Object capacity = search.get("capacity_from");
        return anyOrAll(search.get("location_id"), resource.get("location_id"))
                && anyOrAll(search.get("resource_id"), resource.get("resource_id"))
                && anyOrAll(search.get("resource_group_id"), resource.get("resource_type_group_id"))
                && anyOrAll(search.get("resource_type_id"), resource.get("resource_type_id"))
                && CommonPart.listOrEmpty(search.get("amenity_id")).stream().allMatch(a -> CommonPart.listOrEmpty(resource.get("amenity_ids"))
                .stream().anyMatch(id -> Store.same(id, a)))
                && (search.get("is_bookable") == null || Objects.equals(policy.get("is_bookable"), search.get("is_bookable")))
                && (search.get("is_bookable_by_admins_only") == null
                || Objects.equals(Boolean.TRUE.equals(policy.get("is_bookable_by_admins_only")), search.get("is_bookable_by_admins_only")))
                && (!Boolean.TRUE.equals(search.get("only_favorite")) || user != null && !store.where("favorite_resources",
                f -> Store.same(f.get("user_id"), user.get("user_id")) && Store.same(f.get("resource_id"), resource.get("resource_id"))).isEmpty())
                && (search.get("price_hour_from") == null || hourly >= ((Number) search.get("price_hour_from")).doubleValue())
                && (search.get("price_hour_to") == null || hourly <= ((Number) search.get("price_hour_to")).doubleValue())
                && (name == null || String.valueOf(resource.get("name")).toLowerCase(Locale.ROOT).contains(name.toString().toLowerCase(Locale.ROOT)))
                && (capacity == null || ((Number) resource.get("capacity")).intValue() >= (Integer) capacity);
    }

    /** The times at which at least quantity of the group's resources are free. */
    @SuppressWarnings("unchecked")
    private static List<long[]> freeTogether(List<Map<String, Object>> members, int quantity) {
        List<List<Map<String, Object>>> frees = members.stream()
                .map(a -> (List<Map<String, Object>>) a.get("available_time_intervals")).collect(Collectors.toList());
        TreeSet<Long> bounds = new TreeSet<>();
        frees.forEach(list -> list.forEach(i -> {
            bounds.add(start(i));
            bounds.add(end(i));
        }));
        List<long[]> together = new ArrayList<>();
        Long previous = null;
        for (long bound : bounds) {
            if (previous != null) {
                long a = previous;
                long count = frees.stream().filter(list -> list.stream().anyMatch(i -> start(i) <= a && end(i) >= bound)).count();
                if (count >= quantity) {
                    if (!together.isEmpty() && together.get(together.size() - 1)[1] == a) together.get(together.size() - 1)[1] = bound;
                    else together.add(new long[]{a, bound});
                }
            }
            previous = bound;
        }
        return together;
    }

    /** Each day's opening hours of the resource's location (every weekday 1 = Sunday), or the whole days, within from and to. */
    private static List<long[]> serviceHours(Store store, Map<String, Object> resource, long from, long to) {
        Map<String, Object> location = store.byId("locations", resource.get("location_id"));
        ZoneId zone = ZoneId.of(String.valueOf(location.get("timezone")));
        boolean allDay = Boolean.TRUE.equals(policy(resource).get("is_bookable_outside_service_hours"));
        List<long[]> hours = new ArrayList<>();
        for (LocalDate day = Instant.ofEpochSecond(from).atZone(zone).toLocalDate(); day.atStartOfDay(zone).toEpochSecond() < to; day = day.plusDays(1)) {
            long dayStart = day.atStartOfDay(zone).toEpochSecond();
            int weekday = day.getDayOfWeek().getValue() % 7 + 1;
            if (allDay) {
                hours.add(new long[]{dayStart, day.plusDays(1).atStartOfDay(zone).toEpochSecond()});
            } else {
                for (Object h : CommonPart.listOrEmpty(location.get("hours"))) {
                    Map<?, ?> open = (Map<?, ?>) h;
                    if (Store.same(open.get("weekday"), weekday)) {
                        hours.add(new long[]{dayStart + ((Number) open.get("opening_at")).longValue() * 60,
                                dayStart + ((Number) open.get("closing_at")).longValue() * 60});
                    }
                }
            }
        }
        return hours.stream().map(h -> new long[]{Math.max(h[0], from), Math.min(h[1], to)}).filter(h -> h[0] < h[1])
                .collect(Collectors.toList());
    }

    /** The slots of the resource's type (time-slot types only) that fall wholly into the free times. */
    private static List<Map<String, Object>> freeSlots(Store store, Map<String, Object> resource, long from, long to, List<long[]> free) {
        Map<String, Object> type = store.byId("resource_types", resource.get("resource_type_id"));
        List<Map<String, Object>> slots = new ArrayList<>();
        if (!"TIME_SLOTS".equals(type.get("time_selection_type"))) return slots;
        ZoneId zone = zone(store, resource);
        for (LocalDate day = Instant.ofEpochSecond(from).atZone(zone).toLocalDate(); day.atStartOfDay(zone).toEpochSecond() < to; day = day.plusDays(1)) {
            long dayStart = day.atStartOfDay(zone).toEpochSecond();
            int weekday = day.getDayOfWeek().getValue() % 7 + 1;
            for (Object s : CommonPart.listOrEmpty(type.get("time_slots"))) {
                Map<?, ?> slot = (Map<?, ?>) s;
                long start = dayStart + ((Number) slot.get("start_time")).longValue() * 60;
                long end = dayStart + ((Number) slot.get("end_time")).longValue() * 60;
                if (CommonPart.listOrEmpty(slot.get("weekdays")).stream().anyMatch(w -> Store.same(w, weekday))
                        && free.stream().anyMatch(i -> i[0] <= start && i[1] >= end)) {
                    Map<String, Object> interval = interval(start, end);
                    interval.put("name", slot.get("name"));
                    slots.add(interval);
                }
            }
        }
        return slots;
    }

    /** The bookings that take the resource between from and to, soonest first. */
    private static List<Map<String, Object>> takenBy(Store store, Map<String, Object> resource, long from, long to, Object excludeBookingId) {
        List<Map<String, Object>> bookings = store.where("bookings", b -> Store.same(b.get("resource_id"), resource.get("resource_id"))
                && !cancelled(b) && !Store.same(b.get("booking_id"), excludeBookingId) && start(b) < to && end(b) > from);
        bookings.sort(Comparator.comparingLong(BookingsPart::start));
        return bookings;
    }

    private static List<long[]> subtract(long[] hours, List<Map<String, Object>> bookings) {
        List<long[]> free = new ArrayList<>();
        long from = hours[0];
        for (Map<String, Object> booking : bookings) {
            if (start(booking) > from && from < hours[1]) free.add(new long[]{from, Math.min(start(booking), hours[1])});
            from = Math.max(from, end(booking));
        }
        if (from < hours[1]) free.add(new long[]{from, hours[1]});
        return free;
    }

    private static Map<String, Object> filters(Store store, DataFetchingEnvironment env) {
        Graph.requireUser(env);
        List<Map<String, Object>> resources = store.where("resources", r -> Store.same(r.get("organization_id"), env.getArgument("organization_id"))
                && Store.same(r.get("location_id"), env.getArgument("location_id")) && anyOrAll(env.getArgument("resource_type_id"), r.get("resource_type_id")));
        Map<Object, Long> groups = resources.stream().filter(r -> r.get("resource_type_group_id") != null)
                .collect(Collectors.groupingBy(r -> Store.str(r.get("resource_type_group_id")), LinkedHashMap::new, Collectors.counting()));
        Map<String, Object> location = store.byId("locations", env.getArgument("location_id"));
        Map<String, Object> filters = new LinkedHashMap<>();
        filters.put("resource_type_groups", groups.values().stream().map(count -> Map.of("quantity", count.intValue())).collect(Collectors.toList()));
        filters.put("capacity", resources.stream().map(r -> ((Number) r.get("capacity")).intValue()).distinct().sorted().collect(Collectors.toList()));
        filters.put("price_hour", resources.stream().map(r -> hourlyPrice(store, r)).distinct().sorted().collect(Collectors.toList()));
        filters.put("amenities", resources.stream().flatMap(r -> CommonPart.listOrEmpty(r.get("amenity_ids")).stream()).map(Store::str).distinct()
                .map(id -> store.byId("amenities", id)).collect(Collectors.toList()));
        filters.put("time_slots", resources.stream().map(r -> Store.str(r.get("resource_type_id"))).distinct()
                .flatMap(id -> CommonPart.listOrEmpty(store.byId("resource_types", id).get("time_slots")).stream()).collect(Collectors.toList()));
        filters.put("time_within_week_days", location == null ? List.of() : CommonPart.listOrEmpty(location.get("hours")).stream().map(h -> {
            Map<?, ?> open = (Map<?, ?>) h;
            return Map.of("name", DayOfWeek.of((((Number) open.get("weekday")).intValue() + 5) % 7 + 1).getDisplayName(TextStyle.FULL, Locale.US),
                    "weekdays", List.of(open.get("weekday")), "start_time", open.get("opening_at"), "end_time", open.get("closing_at"));
        }).collect(Collectors.toList()));
        return filters;
    }

    // Booking sets: drafts and commits

    /**
     * Drafts or commits the set: new bookings (each element and each repetition of it) are checked
     * to be free and priced; elements naming a booking cancel, end or change it. A repetition that
     * is not free is an error with its start_timestamp; a draft still answers with the others.
     */
    @SuppressWarnings("unchecked")
    private static Object bookingSet(Store store, DataFetchingEnvironment env, boolean commit) {
        Map<String, Object> user = Graph.requireUser(env);
        Object organizationId = env.getArgument("organization_id");
        Map<String, Object> input = env.getArgument("input");
        Map<String, Object> recurrence = (Map<String, Object>) input.get("recurrence");
        List<Map<String, Object>> results = new ArrayList<>();
        List<GraphQLError> conflicts = new ArrayList<>();
        List<Map<String, Object>> toCreate = new ArrayList<>();
        String rule = null;
        for (Object e : CommonPart.listOrEmpty(input.get("bookings"))) {
            Map<String, Object> element = (Map<String, Object>) e;
            Map<String, Object> existing = element.get("booking_id") == null ? null : ownBooking(store, user, element.get("booking_id"));
            if (existing != null && commit) {
                results.addAll(change(store, user, existing, element, input, recurrence));
                continue;
            }
            Map<String, Object> resource = store.byId("resources", existing != null && resourceOf(element) == null
                    ? existing.get("resource_id") : resourceOf(element));
            if (resource == null || !Store.same(resource.get("organization_id"), organizationId) || !Boolean.TRUE.equals(policy(resource).get("is_bookable"))) {
                throw new Graph.GraphError("validation", "This resource can't be booked.");
            }
            long start = element.get("start_timestamp") != null ? ((Number) element.get("start_timestamp")).longValue() : start(existing);
            long end = element.get("end_timestamp") != null ? ((Number) element.get("end_timestamp")).longValue() : end(existing);
            checkDuration(resource, start, end);
            List<long[]> occurrences = existing != null || recurrence == null ? List.<long[]>of(new long[]{start, end})
                    : occurrences(zone(store, resource), start, end, (Map<String, Object>) recurrence.get("parts"),
                    CommonPart.listOrEmpty(recurrence.get("skipped_timestamps")));
            if (existing == null && recurrence != null) rule = rule((Map<String, Object>) recurrence.get("parts"));
            Map<String, Object> account = account(store, user, organizationId, (Map<String, Object>) input.get("account"));
            Map<String, Object> payment = (Map<String, Object>) element.get("payment");
            for (long[] times : occurrences) {
                if (existing == null && times[0] < now() - now() % QUARTER_HOUR
                        || !isFree(store, resource, times[0], times[1], existing == null ? null : existing.get("booking_id"))) {
                    conflicts.add(GraphqlErrorBuilder.newError(env).message("%s is not free at this time.", resource.get("name"))
                            .extensions(Map.of("category", "booking", "start_timestamp", times[0])).build());
                    continue;
                }
                // A change of a booking costs the time it adds, from the booking's account.
                long[] priced = existing == null ? times : added(existing, times[0], times[1]);
                List<Map<String, Object>> options = payments(store, user, organizationId, resource, priced[0], priced[1]);
                Map<String, Object> chosen = chosenPayment(options, existing == null ? account : store.byId("accounts", existing.get("account_id")),
                        payment != null && "NO_ALLOWANCE".equals(payment.get("calculate")));
                Map<String, Object> booking = new LinkedHashMap<>();
                booking.put("booking_id", existing == null ? 0 : existing.get("booking_id"));
                booking.put("organization_id", resource.get("organization_id"));
                booking.put("location_id", resource.get("location_id"));
                booking.put("resource_id", resource.get("resource_id"));
                booking.put("user_id", user.get("user_id"));
                booking.put("account_id", ((Map<String, Object>) chosen.get("account")).get("account_id"));
                booking.put("title", input.get("title"));
                booking.put("notes", input.get("notes"));
                booking.put("start_timestamp", times[0]);
                booking.put("end_timestamp", times[1]);
                booking.put("ended_timestamp", null);
                booking.put("status", "APPROVED");
                booking.put("total_amount", chosen.get("total"));
                booking.put("invitees", invitees(store, element));
                booking.put("online_meeting", Boolean.TRUE.equals(element.get("create_online_meeting")) ? List.of() : null);
                booking.put("payment", chosen);
                booking.put("available_payments", options);
                toCreate.add(booking);
            }
        }
        Map<String, Object> set = new LinkedHashMap<>();
        set.put("recurrence", rule);
        if (commit) {
            if (!conflicts.isEmpty()) {
                throw new Graph.GraphError("booking", conflicts.get(0).getMessage()).with("start_timestamp", conflicts.get(0).getExtensions().get("start_timestamp"));
            }
            Object series = null;
            for (Map<String, Object> booking : toCreate) {
                Map<String, Object> stored = create(store, booking, rule, series);
                if (rule != null && series == null) series = stored.get("booking_id");
                Map<String, Object> answer = new LinkedHashMap<>(stored);
                answer.put("available_payments", booking.get("available_payments"));
                results.add(answer);
            }
        } else {
            results.addAll(toCreate);
        }
        set.put("bookings", results);
        return DataFetcherResult.newResult().data(results.isEmpty() && !conflicts.isEmpty() ? null : set).errors(conflicts).build();
    }

    /** Stores the booking, spends the allowance or bills the account, and returns the stored row. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> create(Store store, Map<String, Object> draft, String rule, Object series) {
        Map<String, Object> row = new LinkedHashMap<>(draft);
        row.remove("booking_id");
        row.remove("available_payments");
        row.put("recurrence", rule);
        row.put("series_id", series);
        Map<String, Object> stored = store.insert("bookings", row);
        if (stored.get("online_meeting") != null) {
            stored.put("online_meeting", List.of(Map.of("join_url", "https://meet.loftoffice.example/booking/" + stored.get("booking_id"))));
        }
        charge(store, stored, (Map<String, Object>) draft.get("payment"), start(row));
        return stored;
    }

    /** Spends the payment's allowance, or bills its total on the account's invoice, for the booking's time from start. */
    @SuppressWarnings("unchecked")
    private static void charge(Store store, Map<String, Object> booking, Map<String, Object> payment, long start) {
        Map<String, Object> source = allowanceSource(store, payment);
        if (source != null) {
            source.put("allowance_used", PaymentsPart.number(source.get("allowance_used")) + PaymentsPart.number(payment.get("allowance_used")));
        }
        if (PaymentsPart.number(payment.get("total")) > 0) {
            Map<String, Object> resource = store.byId("resources", booking.get("resource_id"));
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", resource.get("name"));
            item.put("description", "Booking " + ZonedDateTime.ofInstant(Instant.ofEpochSecond(start), zone(store, resource))
                    .toLocalDateTime().truncatedTo(ChronoUnit.MINUTES) + ", " + payment.get("price_description"));
            item.put("price", payment.get("total"));
            booking.putIfAbsent("invoice_id", PaymentsPart.issue(store, PaymentsPart.invoice((Map<String, Object>) payment.get("account"),
                    List.of(item), start)).get("invoice_id"));
        }
    }

    /** The time from start to end that is longer than the booking now is: the end part of it, or none. */
    private static long[] added(Map<String, Object> booking, long start, long end) {
        return new long[]{Math.min(end, start + end(booking) - start(booking)), end};
    }

    /** Cancels (with the following repetitions when asked), ends or changes an existing booking; a longer one is charged the added time. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> change(Store store, Map<String, Object> user, Map<String, Object> booking, Map<String, Object> element,
                                                    Map<String, Object> input, Map<String, Object> recurrence) {
        boolean following = recurrence != null && "FOLLOWING".equals(String.valueOf(recurrence.get("scope")));
        if (Boolean.TRUE.equals(element.get("is_cancelled"))) {
            List<Map<String, Object>> cancelled = following && series(booking) != null
                    ? store.where("bookings", b -> !cancelled(b) && start(b) >= start(booking) && (b == booking
                    || series(b) != null && Objects.equals(series(b), series(booking))))
                    : List.of(booking);
            cancelled.forEach(b -> cancel(store, b));
            return cancelled;
        }
        if (Boolean.TRUE.equals(element.get("is_ended_manually"))) {
            if (start(booking) > now()) throw new Graph.GraphError("booking", "This booking has not started yet.");
            booking.put("ended_timestamp", now());
            booking.put("end_timestamp", Math.min(end(booking), Math.max(start(booking), now())));
            return List.of(booking);
        }
        Map<String, Object> resource = store.byId("resources", booking.get("resource_id"));
        long start = element.get("start_timestamp") != null ? ((Number) element.get("start_timestamp")).longValue() : start(booking);
        long end = element.get("end_timestamp") != null ? ((Number) element.get("end_timestamp")).longValue() : end(booking);
        checkDuration(resource, start, end);
        if (!isFree(store, resource, start, end, booking.get("booking_id"))) {
            throw new Graph.GraphError("booking", resource.get("name") + " is not free at this time.").with("start_timestamp", start)
                    .with("booking_id", booking.get("booking_id"));
        }
        long[] added = added(booking, start, end);
        if (added[1] > added[0]) {
            Map<String, Object> payment = chosenPayment(payments(store, user, booking.get("organization_id"), resource, added[0], added[1]),
                    store.byId("accounts", booking.get("account_id")), false);
            charge(store, booking, payment, added[0]);
            booking.put("total_amount", PaymentsPart.number(booking.get("total_amount")) + PaymentsPart.number(payment.get("total")));
        }
        booking.put("start_timestamp", start);
        booking.put("end_timestamp", end);
        if (input.get("title") != null) booking.put("title", input.get("title"));
        if (input.get("notes") != null) booking.put("notes", input.get("notes"));
        if (element.get("invitees") != null) booking.put("invitees", invitees(store, element));
        return List.of(booking);
    }

    /** Marks the booking cancelled, gives back the allowance it used and voids its invoice while unpaid. */
    @SuppressWarnings("unchecked")
    private static void cancel(Store store, Map<String, Object> booking) {
        booking.put("status", "CANCELLED");
        Map<String, Object> payment = (Map<String, Object>) booking.get("payment");
        Map<String, Object> source = payment == null ? null : allowanceSource(store, payment);
        if (source != null) {
            source.put("allowance_used", PaymentsPart.number(source.get("allowance_used")) - PaymentsPart.number(payment.get("allowance_used")));
        }
        Map<String, Object> invoice = store.byId("invoices", booking.get("invoice_id"));
        if (invoice != null && !"PAID".equals(invoice.get("status"))) {
            invoice.put("status", "VOID");
            invoice.put("balance", 0.0);
        }
    }

    private static boolean isFree(Store store, Map<String, Object> resource, long start, long end, Object excludeBookingId) {
        if (end <= now()) return false;
        List<long[]> free = new ArrayList<>();
        serviceHours(store, resource, start, end).forEach(h -> free.addAll(subtract(h, takenBy(store, resource, start, end, excludeBookingId))));
        return free.stream().anyMatch(i -> i[0] <= start && i[1] >= end);
    }

    private static void checkDuration(Map<String, Object> resource, long start, long end) {
        Map<String, Object> policy = policy(resource);
        Number min = (Number) policy.get("min_booking_duration_sec");
        Number max = (Number) policy.get("max_booking_duration_sec");
        if (end <= start || min != null && end - start < min.longValue() || max != null && end - start > max.longValue()) {
            throw new Graph.GraphError("booking", "This booking is too short or too long for " + resource.get("name") + ".")
                    .with("start_timestamp", start);
        }
    }

    // Prices and allowances

    /**
     * What the booking would cost from each account the user pays from: an allowance of the
     * account (a current plan's or a pass's) that covers the resource pays it at the access's
     * discount and is used by one use, the hours or the amount; else the resource's price per
     * hour is charged, at most its daily maximum per day. Ways with an allowance come first.
     */
    private static List<Map<String, Object>> payments(Store store, Map<String, Object> user, Object organizationId,
                                                      Map<String, Object> resource, long start, long end) {
        double hours = (end - start) / 3600.0;
        double price = hourlyPrice(store, resource);
        double days = Math.ceil((end - start) / 86400.0);
        Map<?, ?> currency = CommonPart.listOrEmpty(resource.get("prices")).stream().map(p -> (Map<?, ?>) p)
                .filter(p -> "CURRENCY".equals(store.byId("units", p.get("unit_id")).get("type"))).findFirst().orElse(null);
        Double dailyMax = currency == null || currency.get("price_max") == null ? null : ((Number) currency.get("price_max")).doubleValue();
        double full = dailyMax == null ? price * hours : Math.min(price * hours, dailyMax * days);
        Object symbol = store.byId("organizations", organizationId).get("currency_symbol");
        List<Map<String, Object>> payments = new ArrayList<>();
        for (Map<String, Object> account : CommonPart.accountsOf(store, user, organizationId)) {
            Map<String, Object> allowance = allowance(store, account, resource, hours, full);
            Map<String, Object> payment = new LinkedHashMap<>();
            double discount = allowance == null ? 0 : PaymentsPart.number(allowance.get("discount_pct"));
            payment.put("account", account);
            payment.put("quantity", hours);
            payment.put("unit_amount", price * (100 - discount) / 100);
            payment.put("unit_amount_without_discount", price);
            payment.put("price_description", String.format(Locale.US, "%s%.2f per hour", symbol, price));
            for (String key : new String[]{"tax_rate", "inclusive_tax_rate", "tax", "included_tax"}) payment.put(key, 0.0);
            payment.put("total", full * (100 - discount) / 100);
            payment.put("discount_pct", discount);
            payment.put("unlimited_allowance", allowance != null && allowance.get("available") == null);
            payment.put("allowance_unit", allowance == null ? null : allowance.get("unit"));
            payment.put("allowance_available", allowance == null ? null : allowance.get("available"));
            payment.put("allowance_used", allowance == null ? null : allowance.get("use"));
            Map<?, ?> unit = allowance == null ? null : (Map<?, ?>) allowance.get("unit");
            payment.put("allowance_used_description", allowance == null ? null
                    : unit == null ? "Unlimited" : Store.str(allowance.get("use")) + " " + unit.get("name_plural"));
            List<Map<String, Object>> accesses = new ArrayList<>();
            if (allowance != null) {
                Map<String, Object> access = new LinkedHashMap<>();
                access.put("type", "RESOURCE");
                access.put("unit", unit);
                access.put("allowance_used", allowance.get("use"));
                access.put("discount_pct", discount);
                accesses.add(access);
            }
            payment.put("accesses", accesses);
            payment.put("product_sale_id", allowance == null ? null : allowance.get("product_sale_id"));
            payment.put("account_plan_id", allowance == null ? null : allowance.get("account_plan_id"));
            payment.put("charge", full);
            payments.add(payment);
        }
        if (payments.isEmpty()) throw new Graph.GraphError("authorization", "You are not a member of this organization.");
        payments.sort(Comparator.comparing(p -> ((List<?>) p.get("accesses")).isEmpty()));
        return payments;
    }

    /** The account's first allowance that covers the resource and has enough left: its access, unit, use and what is left. */
    private static Map<String, Object> allowance(Store store, Map<String, Object> account, Map<String, Object> resource, double hours, double amount) {
        Map<String, Object> search = Map.of("resource_id", List.of(Store.str(resource.get("resource_id"))));
        List<Map<String, Object>> sources = new ArrayList<>();
        for (Map<String, Object> plan : store.where("account_plans", p -> Store.same(p.get("account_id"), account.get("account_id"))
                && List.of("ACTIVE", "IN_TRIAL").contains(PlansPart.status(store, p)))) {
            for (Object access : CommonPart.listOrEmpty(store.byId("plan_templates", plan.get("plan_template_id")).get("accesses"))) {
                Map<?, ?> a = (Map<?, ?>) access;
                Double total = a.get("allowance") == null ? null : PaymentsPart.number(a.get("allowance"));
                sources.add(source(a, "account_plan_id", plan.get("account_plan_id"),
                        total == null ? null : total - PaymentsPart.number(plan.get("allowance_used"))));
            }
        }
        long now = now();
        for (Map<String, Object> sale : store.where("product_sales", s -> Store.same(s.get("account_id"), account.get("account_id"))
                && s.get("allowance_total") != null && ProductsPart.hasAllowanceLeft(s, now))) {
            double left = PaymentsPart.number(sale.get("allowance_total")) - PaymentsPart.number(sale.get("allowance_used"));
            for (Object access : CommonPart.listOrEmpty(store.byId("products", sale.get("product_id")).get("accesses"))) {
                sources.add(source((Map<?, ?>) access, "product_sale_id", sale.get("product_sale_id"), left));
            }
        }
        for (Map<String, Object> source : sources) {
            Map<?, ?> access = (Map<?, ?>) source.get("access");
            boolean unlimited = Boolean.TRUE.equals(access.get("unlimited_allowance"));
            if (!PlansPart.grants(store, search, access) || !unlimited && access.get("allowance") == null) continue;
            Map<String, Object> unit = store.byId("units", access.get("unit_id"));
            String unitType = unit == null ? "USES" : String.valueOf(unit.get("type"));
            double use = "HOURS".equals(unitType) ? hours : "CURRENCY".equals(unitType) ? amount : 1;
            Object available = unlimited ? null : source.get("left");
            if (available != null && (Double) available < use) continue;
            source.put("discount_pct", access.get("discount_pct"));
            source.put("unit", unit);
            source.put("use", unlimited ? 0.0 : use);
            source.put("available", available);
            return source;
        }
        return null;
    }

    private static Map<String, Object> source(Map<?, ?> access, String key, Object id, Double left) {
        Map<String, Object> source = new LinkedHashMap<>();
        source.put("access", access);
        source.put(key, id);
        source.put("left", left);
        return source;
    }

    /** The plan or pass whose allowance the payment uses, or null. */
    private static Map<String, Object> allowanceSource(Store store, Map<String, Object> payment) {
        if (payment.get("product_sale_id") != null) return store.byId("product_sales", payment.get("product_sale_id"));
        return payment.get("account_plan_id") == null ? null : store.byId("account_plans", payment.get("account_plan_id"));
    }

    /** The way to pay from the account: its allowance unless none is to be used, else the charge. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> chosenPayment(List<Map<String, Object>> options, Map<String, Object> account, boolean noAllowance) {
        Map<String, Object> chosen = account == null ? options.get(0) : options.stream()
                .filter(p -> Store.same(((Map<String, Object>) p.get("account")).get("account_id"), account.get("account_id"))).findFirst()
                .orElseThrow(() -> new Graph.GraphError("authorization", "You can't pay from this account."));
        if (!noAllowance || ((List<?>) chosen.get("accesses")).isEmpty()) return chosen;
        Map<String, Object> charged = new LinkedHashMap<>(chosen);
        charged.put("total", chosen.get("charge"));
        charged.put("unit_amount", chosen.get("unit_amount_without_discount"));
        charged.put("discount_pct", 0.0);
        for (String key : new String[]{"allowance_unit", "allowance_available", "allowance_used", "allowance_used_description", "product_sale_id", "account_plan_id"}) {
            charged.put(key, null);
        }
        charged.put("unlimited_allowance", false);
        charged.put("accesses", List.of());
        return charged;
    }

    /** The account the set names (by id or by member), which must be one the user pays from; or none. */
    private static Map<String, Object> account(Store store, Map<String, Object> user, Object organizationId, Map<String, Object> input) {
        if (input == null) return null;
        return CommonPart.accountsOf(store, user, organizationId).stream()
                .filter(a -> input.get("account_id") != null ? Store.same(a.get("account_id"), input.get("account_id"))
                        : "MEMBER".equals(a.get("type")) && Store.same(a.get("member_id"), input.get("member_id")))
                .findFirst().orElseThrow(() -> new Graph.GraphError("authorization", "You can't pay from this account."));
    }

    private static double hourlyPrice(Store store, Map<String, Object> resource) {
        return CommonPart.listOrEmpty(resource.get("prices")).stream().map(p -> (Map<?, ?>) p)
                .filter(p -> "CURRENCY".equals(store.byId("units", p.get("unit_id")).get("type")))
                .mapToDouble(p -> PaymentsPart.number(p.get("price"))).findFirst().orElse(0);
    }

    // Repetitions

    /** The start and end of each repetition of the booking, at the same time of day, but the skipped ones. */
    @SuppressWarnings("unchecked")
    private static List<long[]> occurrences(ZoneId zone, long start, long end, Map<String, Object> parts, List<Object> skipped) {
        LocalDateTime first = LocalDateTime.ofInstant(Instant.ofEpochSecond(start), zone);
        String freq = String.valueOf(parts.get("freq"));
        int interval = parts.get("interval") == null ? 1 : Math.max(1, (Integer) parts.get("interval"));
        Integer count = (Integer) parts.get("count");
        Integer until = (Integer) parts.get("until");
        List<String> byDay = (List<String>) parts.get("byday");
        List<Integer> byMonthDay = (List<Integer>) parts.get("bymonthday");
        List<LocalDateTime> starts = new ArrayList<>();
        for (int period = 0; starts.size() < (count == null ? MAX_OCCURRENCES : Math.min(count, MAX_OCCURRENCES)) && period < 1000; period++) {
            List<LocalDateTime> candidates = new ArrayList<>();
            switch (freq) {
                case "DAILY":
                    candidates.add(first.plusDays((long) period * interval));
                    break;
                case "WEEKLY":
                    LocalDateTime week = first.plusWeeks((long) period * interval).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                    if (byDay == null || byDay.isEmpty()) candidates.add(first.plusWeeks((long) period * interval));
                    else byDay.forEach(d -> candidates.add(week.with(TemporalAdjusters.nextOrSame(weekday(d)))));
                    break;
                case "MONTHLY":
                    LocalDateTime month = first.plusMonths((long) period * interval).withDayOfMonth(1);
                    if (byMonthDay != null && !byMonthDay.isEmpty()) {
                        byMonthDay.stream().filter(d -> d <= month.toLocalDate().lengthOfMonth()).forEach(d -> candidates.add(month.withDayOfMonth(d)));
                    } else if (byDay != null && !byDay.isEmpty()) {
                        byDay.forEach(d -> {
                            int nth = d.length() > 2 ? Integer.parseInt(d.substring(0, d.length() - 2)) : 1;
                            LocalDateTime day = nth > 0 ? month.with(TemporalAdjusters.dayOfWeekInMonth(nth, weekday(d)))
                                    : month.with(TemporalAdjusters.lastInMonth(weekday(d)));
                            if (day.getMonth() == month.getMonth()) candidates.add(day);
                        });
                    } else if (first.getDayOfMonth() <= month.toLocalDate().lengthOfMonth()) {
                        candidates.add(month.withDayOfMonth(first.getDayOfMonth()));
                    }
                    break;
                case "YEARLY":
                    candidates.add(first.plusYears((long) period * interval));
                    break;
                default:
                    throw new Graph.GraphError("validation", "This repetition is not supported.");
            }
            candidates.sort(Comparator.naturalOrder());
            for (LocalDateTime candidate : candidates) {
                if (candidate.isBefore(first) || until != null && candidate.atZone(zone).toEpochSecond() > until) continue;
                if (count != null && starts.size() >= count) break;
                starts.add(candidate);
            }
            if (until != null && !candidates.isEmpty() && candidates.get(candidates.size() - 1).atZone(zone).toEpochSecond() > until) break;
        }
        return starts.stream().map(s -> s.atZone(zone).toEpochSecond())
                .filter(s -> skipped.stream().noneMatch(k -> ((Number) k).longValue() == s))
                .map(s -> new long[]{s, s + end - start}).collect(Collectors.toList());
    }

    private static DayOfWeek weekday(String byDay) {
        String code = byDay.substring(byDay.length() - 2);
        return DayOfWeek.of(List.of("MO", "TU", "WE", "TH", "FR", "SA", "SU").indexOf(code) + 1);
    }

    /** The repetition as the rule text that bookings carry. */
    @SuppressWarnings("unchecked")
    private static String rule(Map<String, Object> parts) {
        StringBuilder rule = new StringBuilder("FREQ=" + parts.get("freq") + ";INTERVAL=" + (parts.get("interval") == null ? 1 : parts.get("interval")));
        if (parts.get("byday") != null && !((List<Object>) parts.get("byday")).isEmpty()) rule.append(";BYDAY=").append(String.join(",", (List<String>) parts.get("byday")));
        if (parts.get("bymonthday") != null && !((List<Object>) parts.get("bymonthday")).isEmpty()) {
            rule.append(";BYMONTHDAY=").append(((List<Object>) parts.get("bymonthday")).stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        if (parts.get("count") != null) rule.append(";COUNT=").append(parts.get("count"));
        if (parts.get("until") != null) rule.append(";UNTIL=").append(parts.get("until"));
        return rule.toString();
    }

    // The member's bookings

    private static Map<String, Object> bookings(Store store, DataFetchingEnvironment env) {
        Map<String, Object> user = Graph.requireUser(env);
        long now = now();
        Map<String, Object> a = env.getArguments();
        List<Map<String, Object>> bookings = store.where("bookings", b -> Store.same(b.get("organization_id"), a.get("organization_id"))
                && (Store.same(b.get("user_id"), user.get("user_id")) || invitee(b, user) != null)
                && (cancelled(b) ? Boolean.TRUE.equals(a.get("include_cancelled"))
                : end(b) <= now ? !Boolean.FALSE.equals(a.get("include_completed")) : !Boolean.FALSE.equals(a.get("include_approved")))
                && anyOrAll(a.get("resource_id"), b.get("resource_id")) && anyOrAll(a.get("location_id"), b.get("location_id"))
                && CommonPart.listOrEmpty(a.get("invited")).stream().allMatch(id -> invitee(b, Map.of("user_id", id)) != null)
                && (a.get("booked_as") == null || "UNKNOWN".equals(String.valueOf(a.get("booked_as")))
                || String.valueOf(a.get("booked_as")).equals(store.byId("resource_types", store.byId("resources", b.get("resource_id")).get("resource_type_id")).get("booked_as")))
                && (!Boolean.TRUE.equals(a.get("in_progress")) || start(b) <= now && end(b) > now)
                && (a.get("start_timestamp_from") == null || start(b) >= ((Number) a.get("start_timestamp_from")).longValue())
                && (a.get("start_timestamp_to") == null || start(b) <= ((Number) a.get("start_timestamp_to")).longValue())
                && (a.get("end_timestamp_from") == null || end(b) >= ((Number) a.get("end_timestamp_from")).longValue()));
        Comparator<Map<String, Object>> order = Comparator.comparingLong(BookingsPart::start);
        bookings.sort("START_TIMESTAMP_DESC".equals(String.valueOf(a.get("order"))) ? order.reversed() : order);
        return CommonPart.page(bookings, (Integer) a.get("limit"), (Integer) a.get("page"));
    }

    /** A booking that the user made or is invited to. */
    private static Map<String, Object> visibleBooking(Store store, Map<String, Object> user, Object bookingId) {
        Map<String, Object> booking = store.byId("bookings", bookingId);
        if (booking == null || !Store.same(booking.get("user_id"), user.get("user_id")) && invitee(booking, user) == null) {
            throw new Graph.GraphError("not_found", "This booking does not exist.");
        }
        return booking;
    }

    private static Map<String, Object> ownBooking(Store store, Map<String, Object> user, Object bookingId) {
        Map<String, Object> booking = store.byId("bookings", bookingId);
        if (booking == null || !Store.same(booking.get("user_id"), user.get("user_id"))) {
            throw new Graph.GraphError("booking", "This booking does not exist.").with("booking_id", bookingId);
        }
        if (cancelled(booking)) throw new Graph.GraphError("booking", "This booking is cancelled.").with("booking_id", bookingId);
        return booking;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> invitee(Map<String, Object> booking, Map<String, Object> user) {
        return CommonPart.listOrEmpty(booking.get("invitees")).stream().map(i -> (Map<String, Object>) i)
                .filter(i -> Store.same(i.get("user_id"), user.get("user_id"))).findFirst().orElse(null);
    }

    /** The invitees that the element names by e-mail, each pending: a user by their id, a guest by the address as sent. */
    private static List<Map<String, Object>> invitees(Store store, Map<String, Object> element) {
        List<Map<String, Object>> invitees = new ArrayList<>();
        for (Object i : CommonPart.listOrEmpty(element.get("invitees"))) {
            Object email = ((Map<?, ?>) i).get("email");
            Map<String, Object> user = store.find("users", "email", email);
            invitees.add(new LinkedHashMap<>(user != null ? Map.of("user_id", user.get("user_id"), "status", "PENDING") : Map.of("email", email, "status", "PENDING")));
        }
        return invitees;
    }

    // Rows

    private static Object resourceOf(Map<String, Object> element) {
        List<Object> ids = CommonPart.listOrEmpty(element.get("resource_id"));
        return ids.isEmpty() ? null : ids.get(0);
    }

    private static Object series(Map<String, Object> booking) {
        return booking.get("series_id") != null ? booking.get("series_id") : booking.get("recurrence") == null ? null : booking.get("booking_id");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> policy(Map<String, Object> resource) {
        return (Map<String, Object>) resource.get("booking_policy");
    }

    private static ZoneId zone(Store store, Map<String, Object> resource) {
        return ZoneId.of(String.valueOf(store.byId("locations", resource.get("location_id")).get("timezone")));
    }

    private static boolean anyOrAll(Object wanted, Object value) {
        List<Object> ids = CommonPart.listOrEmpty(wanted);
        return ids.isEmpty() || ids.stream().anyMatch(id -> Store.same(id, value));
    }

    private static boolean cancelled(Map<String, Object> booking) {
        return "CANCELLED".equals(booking.get("status"));
    }

    private static long start(Map<String, Object> row) {
        return ((Number) row.get("start_timestamp")).longValue();
    }

    private static long end(Map<String, Object> row) {
        return ((Number) row.get("end_timestamp")).longValue();
    }

    private static Map<String, Object> interval(long start, long end) {
        Map<String, Object> interval = new LinkedHashMap<>();
        interval.put("start_timestamp", start);
        interval.put("end_timestamp", end);
        return interval;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> source(DataFetchingEnvironment env) {
        return (Map<String, Object>) env.getSource();
    }

    private static long now() {
        return PaymentsPart.now();
    }
}
