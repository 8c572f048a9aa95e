// Part of the backend replacement: a small stand-in for the app's own servers, which can't be had here.
// One received request as handlers see it: path variables, query, JSON body, the jiujiutoken user.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

public final class Req {
    public final Backend backend;
    public final Store store;
    public final String method, path, query;
    public final byte[] bytes;
    public final Map<String, String> headers;   // lower-case names, first value
    public final Map<String, String> params;    // decoded query; a bare key ("?jiujiutoken") maps to ""
    public Map<String, String> vars = Map.of(); // path variables of the matched pattern
    private JsonElement parsed;

    Req(Backend backend, String method, String path, String query, byte[] bytes, Map<String, String> headers) {
        this.backend = backend;
        this.store = backend.store();
        this.method = method;
        this.path = path;
        this.query = query == null ? "" : query;
        this.bytes = bytes;
        this.headers = headers;
        this.params = new LinkedHashMap<>();
        for (String kv : this.query.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            params.putIfAbsent(dec(k), dec(v));
        }
    }

    public String body() { return new String(bytes, StandardCharsets.UTF_8); }

    public JsonElement jsonBody() {
        if (parsed == null) parsed = Json.parse(body());
        return parsed;
    }

    /** The body as an object ({} when empty or not an object). */
    public JsonObject json() { return jsonBody().isJsonObject() ? jsonBody().getAsJsonObject() : new JsonObject(); }

    /** The body as an array (some callers post [entity]); an object body is wrapped. */
    public JsonArray jsonArray() {
        JsonElement e = jsonBody();
        if (e.isJsonArray()) return e.getAsJsonArray();
        JsonArray a = new JsonArray();
        if (e.isJsonObject()) a.add(e);
        return a;
    }

    /** Path variable, else query parameter, else body field; null when none. */
    public String param(String name) {
        if (vars.containsKey(name)) return vars.get(name);
        if (params.containsKey(name)) return params.get(name);
        JsonObject b = json();
        return b.has(name) && !b.get(name).isJsonNull() ? Json.str(b, name) : null;
    }

    public String str(String name) { String v = param(name); return v == null ? "" : v.trim(); }

    public int intParam(String name, int def) {
        try { return str(name).isEmpty() ? def : (int) Double.parseDouble(str(name)); } catch (NumberFormatException e) { return def; }
    }

    public int page() { return Math.max(1, intParam("page", 1)); }

    public int pageSize() { return Math.max(1, intParam("pageSize", 10)); }

    public String token() { return headers.getOrDefault("jiujiutoken", "").trim(); }

    /** The logged-in user, or null. */
    public Store.User userOrNull() { return store.userByToken(token()); }

    /** The logged-in user; refuses with 401 when the token is missing or unknown. */
    public Store.User user() {
        Store.User u = userOrNull();
        if (u == null) throw new Refused(401, "登录已失效，请重新登录");
        return u;
    }

    private static String dec(String s) {
        try { return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }
}
