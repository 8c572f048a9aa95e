// Part of the backend replacement: a small stand-in for the app's own servers, which can't be had here.
// Gson helpers shared by every area.
package backend;

import com.google.gson.*;
import java.util.List;

public final class Json {
    /** serializeNulls keeps "data": null in the envelope (the app needs the key present). */
    public static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private Json() {}

    /** obj("a", 1, "b", "x") → {"a":1,"b":"x"}; values go through Gson. */
    public static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.add((String) kv[i], tree(kv[i + 1]));
        return o;
    }

    public static JsonArray arr(List<?> items) {
        JsonArray a = new JsonArray();
        for (Object x : items) a.add(tree(x));
        return a;
    }

    public static JsonElement tree(Object o) {
        if (o == null) return JsonNull.INSTANCE;
        if (o instanceof JsonElement e) return e;
        return GSON.toJsonTree(o);
    }

    public static JsonElement parse(String s) {
        if (s == null || s.isBlank()) return JsonNull.INSTANCE;
        try { return JsonParser.parseString(s); } catch (JsonParseException e) { return JsonNull.INSTANCE; }
    }

    /** Field as text: "" when absent or null; numbers and booleans as their text. */
    public static String str(JsonObject o, String k) {
        if (o == null || !o.has(k) || o.get(k).isJsonNull()) return "";
        JsonElement e = o.get(k);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public static double num(JsonObject o, String k, double def) {
        String s = str(o, k).trim();
        try { return s.isEmpty() ? def : Double.parseDouble(s); } catch (NumberFormatException e) { return def; }
    }

    public static int integer(JsonObject o, String k, int def) { return (int) num(o, k, def); }

    /** Copies of template with every key the record also holds taken from the record. */
    public static JsonObject pick(JsonObject template, JsonObject rec) {
        JsonObject out = template.deepCopy();
        for (String k : template.keySet()) if (rec.has(k) && !rec.get(k).isJsonNull()) out.add(k, rec.get(k).deepCopy());
        return out;
    }
}
