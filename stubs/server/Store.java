// Stand-in for the app's backend server (not available): the in-memory data of the local HTTP stand-in.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Everything the stand-in knows, in memory: named tables of rows (JSON objects whose keys are
 * the app's PascalCase field names, e.g. "users", "libraries", "books", "borrows"), one "Config"
 * object and the issued tokens. Filled from class path JSON files: every top-level array is a
 * table (rows are appended), the top-level "Config" object is merged into config(). A string
 * "@now", "@now-3d", "@now+2h" or "@now-30m" in a seed file becomes that time in epoch ms.
 * Image fields hold names relative to the server ("img/book-1.png"); imageUrl() makes them
 * absolute. Handlers run one at a time (BackendServer serialises them), so no locking here.
 */
public class Store {

    private static final Pattern NOW = Pattern.compile("@now(?:([+-]\\d+)([dhm]))?");

    private final Map<String, List<JsonObject>> tables = new LinkedHashMap<String, List<JsonObject>>();
    private final JsonObject config = new JsonObject();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final SecureRandom random = new SecureRandom();
    private String baseUrl = "";

    /** Reads one JSON file from the class path, e.g. "/server/seed.json", into the tables. */
    public void load(String resource) {
        InputStream in = Store.class.getResourceAsStream(resource);
        if (in == null) {
            throw new IllegalStateException("seed resource not found: " + resource);
        }
        try {
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            resolveTimes(root);
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                if (e.getValue().isJsonArray()) {
                    List<JsonObject> rows = table(e.getKey());
                    for (JsonElement row : e.getValue().getAsJsonArray()) {
                        rows.add(row.getAsJsonObject());
                    }
                } else if (e.getKey().equals("Config") && e.getValue().isJsonObject()) {
                    for (Map.Entry<String, JsonElement> c : e.getValue().getAsJsonObject().entrySet()) {
                        config.add(c.getKey(), c.getValue());
                    }
                }
            }
        } finally {
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static JsonElement resolveTimes(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) {
                c.setValue(resolveTimes(c.getValue()));
            }
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                a.set(i, resolveTimes(a.get(i)));
            }
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = NOW.matcher(e.getAsString());
            if (m.matches()) {
                long t = now();
                if (m.group(1) != null) {
                    long n = Long.parseLong(m.group(1).replace("+", ""));
                    long unit = m.group(2).equals("d") ? 86400000L : m.group(2).equals("h") ? 3600000L : 60000L;
                    t += n * unit;
                }
                return new JsonPrimitive(t);
            }
        }
        return e;
    }

    void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    // ---- tables ----

    /** The rows of a table, created empty on first use. The list is live: add/remove change the store. */
    public List<JsonObject> table(String name) {
        List<JsonObject> rows = tables.get(name);
        if (rows == null) {
            rows = new ArrayList<JsonObject>();
            tables.put(name, rows);
        }
        return rows;
    }

    /** The seed's "Config" object (app settings, texts); live. */
    public JsonObject config() {
        return config;
    }

    /** First row whose field equals value (compared as text), or null. */
    public JsonObject find(String table, String key, Object value) {
        for (JsonObject row : table(table)) {
            if (same(row.get(key), value)) return row;
        }
        return null;
    }

    /** All rows whose field equals value (compared as text), in table order. */
    public List<JsonObject> where(String table, String key, Object value) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject row : table(table)) {
            if (same(row.get(key), value)) found.add(row);
        }
        return found;
    }

    /** Appends a row, giving it the next SysNo when it has none; returns the row. */
    public JsonObject insert(String table, JsonObject row) {
        if (!row.has("SysNo")) {
            row.addProperty("SysNo", nextId(table));
        }
        table(table).add(row);
        return row;
    }

    /** One more than the largest numeric SysNo in the table (1 for an empty table). */
    public int nextId(String table) {
        int max = 0;
        for (JsonObject row : table(table)) {
            max = Math.max(max, num(row, "SysNo"));
        }
        return max + 1;
    }

    /** Removes every row whose field equals value; true when one was removed. */
    public boolean delete(String table, String key, Object value) {
        boolean removed = false;
        for (Iterator<JsonObject> it = table(table).iterator(); it.hasNext(); ) {
            if (same(it.next().get(key), value)) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    // ---- users and tokens ----

    public JsonObject user(String fancyId) {
        return fancyId == null ? null : find("users", "FancyId", fancyId);
    }

    /** A new random token for the user; the user's earlier tokens stay valid. */
    public String issueToken(JsonObject user) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        String token = sb.toString();
        tokens.put(token, str(user, "FancyId"));
        return token;
    }

    public JsonObject userByToken(String token) {
        if (token == null || token.length() == 0) return null;
        return user(tokens.get(token));
    }

    public void dropToken(String token) {
        tokens.remove(token);
    }

    // ---- values ----

    /** "http://127.0.0.1:PORT/img/x.png" for "img/x.png"; absolute URLs and "" are kept. */
    public String imageUrl(String name) {
        if (name == null || name.length() == 0 || name.startsWith("http://") || name.startsWith("https://")) {
            return name == null ? "" : name;
        }
        return baseUrl + (name.startsWith("/") ? name.substring(1) : name);
    }

    /** imageUrl() of each name in an array (or of a single name), as a new array. */
    public JsonArray imageUrls(JsonElement names) {
        JsonArray urls = new JsonArray();
        if (names == null || names.isJsonNull()) return urls;
        if (names.isJsonArray()) {
            for (JsonElement n : names.getAsJsonArray()) {
                urls.add(imageUrl(n.getAsString()));
            }
        } else {
            urls.add(imageUrl(names.getAsString()));
        }
        return urls;
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /** "yyyy-MM-dd HH:mm:ss" of an epoch-ms time. */
    public static String date(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    /** A field as text; "" when missing or null. */
    public static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** A field as int; 0 when missing, null or not a number. */
    public static int num(JsonObject o, String key) {
        return (int) time(o, key);
    }

    /** A field as long (e.g. an epoch-ms time); 0 when missing, null or not a number. */
    public static long time(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) return 0;
        try {
            return e.getAsJsonPrimitive().isNumber() ? e.getAsLong() : Long.parseLong(e.getAsString().trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /** The rows ordered on a time or number field, largest (newest) first; a new list. */
    public static List<JsonObject> descending(List<JsonObject> rows, final String key) {
        List<JsonObject> sorted = new ArrayList<JsonObject>(rows);
        Collections.sort(sorted, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(time(b, key), time(a, key));
            }
        });
        return sorted;
    }

    /** A new object with just the given fields of src (deep copies, missing ones left out). */
    public static JsonObject copy(JsonObject src, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) {
            if (src.has(k)) o.add(k, src.get(k).deepCopy());
        }
        return o;
    }

    /** True when the element, as text, equals value as text (numbers compare by value). */
    public static boolean same(JsonElement e, Object value) {
        if (e == null || e.isJsonNull() || value == null || !e.isJsonPrimitive()) return false;
        String a = e.getAsString();
        String b = String.valueOf(value);
        if (a.equals(b)) return true;
        try {
            return Double.parseDouble(a) == Double.parseDouble(b);
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /** True when an array field holds value (compared as text). */
    public static boolean contains(JsonObject o, String key, Object value) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonArray()) return false;
        for (JsonElement x : e.getAsJsonArray()) {
            if (same(x, value)) return true;
        }
        return false;
    }
}
