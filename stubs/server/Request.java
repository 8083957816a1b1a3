// Stand-in for the app's backend server (not available): one parsed request to the local HTTP stand-in.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A request as the handlers see it: the path after "api/", the parameters from the query string
 * and the body (form-encoded, a JSON object, or multipart text fields), the uploaded files, the
 * X-FANCY-* headers and the user their token belongs to.
 */
public class Request {

    /** One uploaded file of a multipart body. */
    public static class Upload {
        public final String field;
        public final String fileName;
        public final String contentType;
        public final byte[] data;

        Upload(String field, String fileName, String contentType, byte[] data) {
            this.field = field;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    /** Path after "api/" as sent, e.g. "User/Login". */
    public final String path;
    /** The part of the path after a "prefix/*" route, e.g. "12" for borrow/delay/12; "" otherwise. */
    String rest = "";
    public final Store store;
    public final Map<String, String> params = new LinkedHashMap<String, String>();
    public final Map<String, Upload> files = new LinkedHashMap<String, Upload>();
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    Request(String path, Store store) {
        this.path = path;
        this.store = store;
    }

    public String rest() {
        return rest;
    }

    /** Header value (case-insensitive name) or "" when absent. */
    public String header(String name) {
        String v = headers.get(name.toLowerCase());
        return v == null ? "" : v;
    }

    void putHeader(String name, String value) {
        headers.put(name.toLowerCase(), value);
    }

    /** Parameter value or null when absent. Names match case-insensitively when no exact match. */
    public String param(String name) {
        String v = params.get(name);
        if (v != null) return v;
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        }
        return null;
    }

    public String param(String name, String def) {
        String v = param(name);
        return v == null || v.length() == 0 ? def : v;
    }

    public int intParam(String name, int def) {
        String v = param(name);
        if (v == null) return def;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A required parameter; a missing or empty one answers Code "ParamError". */
    public String need(String name) throws ApiException {
        String v = param(name);
        if (v == null || v.trim().length() == 0) {
            throw new ApiException("ParamError", "缺少参数" + name);
        }
        return v.trim();
    }

    /** The user whose token came in X-FANCY-USERTOKEN, or null for a guest or an unknown token. */
    public JsonObject user() {
        return store.userByToken(header("X-FANCY-USERTOKEN"));
    }

    /** The signed-in user; without one the answer is HTTP 403, which makes the app log in again. */
    public JsonObject requireUser() throws ApiException {
        JsonObject u = user();
        if (u == null) {
            throw new ApiException(403, "Unauthorized", "用户登录验证失败");
        }
        return u;
    }

    /**
     * One page of a list as the app's paged screens read it: {"TValues":[...],"TotalCount":n,
     * "PageIndex":i,"PageSize":s}, from the PageIndex (1-based) and PageSize parameters.
     */
    public JsonObject page(List<? extends JsonElement> all) {
        int index = Math.max(1, intParam("PageIndex", 1));
        int size = Math.max(1, intParam("PageSize", 10));
        JsonArray values = new JsonArray();
        for (int i = (index - 1) * size; i < all.size() && i < index * size; i++) {
            values.add(all.get(i));
        }
        JsonObject page = new JsonObject();
        page.add("TValues", values);
        page.addProperty("TotalCount", all.size());
        page.addProperty("PageIndex", index);
        page.addProperty("PageSize", size);
        return page;
    }

    // ---- body parsing ----

    void parseQuery(String query) {
        parseForm(query);
    }

    void parseBody(String contentType, byte[] body) {
        if (body.length == 0) return;
        String type = contentType == null ? "" : contentType.toLowerCase();
        if (type.startsWith("multipart/")) {
            parseMultipart(contentType, body);
            return;
        }
        String text = new String(body, StandardCharsets.UTF_8);
        if (type.contains("json") || text.trim().startsWith("{")) {
            parseJson(text);
        } else {
            parseForm(text);
        }
    }

    private void parseForm(String text) {
        if (text == null || text.length() == 0) return;
        for (String pair : text.split("&")) {
            if (pair.length() == 0) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(name), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private void parseJson(String text) {
        try {
            JsonObject o = JsonParser.parseString(text).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                JsonElement v = e.getValue();
                if (v.isJsonNull()) continue;
                params.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
            }
        } catch (RuntimeException e) {
            parseForm(text);
        }
    }

    private void parseMultipart(String contentType, byte[] body) {
        String boundary = null;
        for (String part : contentType.split(";")) {
            part = part.trim();
            if (part.toLowerCase().startsWith("boundary=")) {
                boundary = part.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) return;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start = skipLineEnd(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end -= 1;
            readPart(Arrays.copyOfRange(body, start, Math.max(start, end)));
            pos = next;
        }
    }

    private void readPart(byte[] part) {
        int split = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        int skip = 4;
        if (split < 0) {
            split = indexOf(part, "\n\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            skip = 2;
        }
        if (split < 0) return;
        String head = new String(part, 0, split, StandardCharsets.UTF_8);
        byte[] data = Arrays.copyOfRange(part, split + skip, part.length);
        String name = null, fileName = null, type = "";
        for (String line : head.split("\r?\n")) {
            String lower = line.toLowerCase();
            if (lower.startsWith("content-disposition:")) {
                name = attribute(line, "name");
                fileName = attribute(line, "filename");
            } else if (lower.startsWith("content-type:")) {
                type = line.substring(13).trim();
            }
        }
        if (name == null) return;
        if (fileName != null) {
            files.put(name, new Upload(name, fileName, type, data));
        } else {
            params.put(name, new String(data, StandardCharsets.UTF_8));
        }
    }

    private static String attribute(String line, String attr) {
        for (String piece : line.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase().startsWith(attr + "=")) {
                return piece.substring(attr.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int skipLineEnd(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') i++;
        if (i < b.length && b[i] == '\n') i++;
        return i;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
