package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The stand-in server's data: named tables of rows (JSON objects), loaded from a seed file at
 * start and changed by the requests. Each table's rows carry an id under the key named
 * "(singular table name)_id", e.g. product_sales rows have product_sale_id; new rows get the next
 * number, above every row's that was or is there. Access tokens handed out at sign-in map to user ids.
 */
public final class Store {
    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .serializeNulls().create();

    private final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    /** Per table, the highest id that a deleted row had: ids are not given out again. */
    private final Map<String, Long> deletedIds = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static Store load(Path seed) throws IOException {
        Store store = new Store();
        try (Reader reader = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            Map<String, List<Map<String, Object>>> data = GSON.fromJson(reader,
                    new TypeToken<Map<String, List<Map<String, Object>>>>() { }.getType());
            data.forEach((name, rows) -> store.tables.put(name, new ArrayList<>(rows)));
        }
        return store;
    }

    public synchronized List<Map<String, Object>> rows(String table) {
        return new ArrayList<>(tables.computeIfAbsent(table, t -> new ArrayList<>()));
    }

    public synchronized List<Map<String, Object>> where(String table, Predicate<Map<String, Object>> filter) {
        return rows(table).stream().filter(filter).collect(Collectors.toList());
    }

    public synchronized Map<String, Object> find(String table, String key, Object value) {
        String wanted = String.valueOf(value);
        return rows(table).stream().filter(row -> wanted.equals(str(row.get(key)))).findFirst().orElse(null);
    }

    public Map<String, Object> byId(String table, Object id) {
        return id == null ? null : find(table, idKey(table), id);
    }

    /** Adds the row with the next free id (unless it brings its own), and returns it. */
    public synchronized Map<String, Object> insert(String table, Map<String, Object> row) {
        String key = idKey(table);
        Map<String, Object> stored = new LinkedHashMap<>();
        if (!row.containsKey(key)) {
            stored.put(key, Math.max(deletedIds.getOrDefault(table, 0L),
                    rows(table).stream().mapToLong(r -> Long.parseLong(str(r.get(key)))).max().orElse(0)) + 1);
        }
        stored.putAll(row);
        tables.computeIfAbsent(table, t -> new ArrayList<>()).add(stored);
        return stored;
    }

    public synchronized void delete(String table, Map<String, Object> row) {
        if (tables.computeIfAbsent(table, t -> new ArrayList<>()).remove(row) && row.get(idKey(table)) != null) {
            deletedIds.merge(table, Long.parseLong(str(row.get(idKey(table)))), Math::max);
        }
    }

    public synchronized String issueToken(long userId) {
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.put(token, userId);
        return token;
    }

    /** The user that the token was issued to, or null. */
    public synchronized Map<String, Object> userForToken(String token) {
        Long userId = token == null ? null : tokens.get(token);
        return userId == null ? null : byId("users", userId);
    }

    public static String idKey(String table) {
        String singular = table.endsWith("ies") ? table.substring(0, table.length() - 3) + "y"
                : table.endsWith("sses") ? table.substring(0, table.length() - 2)
                : table.endsWith("s") ? table.substring(0, table.length() - 1) : table;
        return singular + "_id";
    }

    public static String str(Object value) {
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return value == null ? null : String.valueOf(value);
    }

    public static boolean same(Object a, Object b) {
        return Objects.equals(str(a), str(b));
    }
}
