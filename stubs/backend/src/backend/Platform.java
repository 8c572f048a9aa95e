// Part of the backend replacement: a small stand-in for the app's own servers, which can't be had here.
// The platform data (regions, dictionaries, categories, banks, version…) from /backend/platform-data.json.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Platform {
    private final JsonObject data;

    /** Loads the data file; "${server}" in it becomes the server URL (images and pages served here). */
    Platform(String serverUrl) {
        try (InputStream in = Platform.class.getResourceAsStream("/backend/platform-data.json")) {
            if (in == null) throw new IllegalStateException("/backend/platform-data.json not on the classpath");
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("${server}", serverUrl);
            data = Json.parse(text).getAsJsonObject();
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    /** A copy of a top-level entry (e.g. "banks", "vehicleCategories", "productCategories"), or null. */
    public JsonElement get(String key) { return data.has(key) ? data.get(key).deepCopy() : null; }

    /** A dictionary's items [{value, label, …}], or null when the code is unknown. */
    public JsonArray dictionary(String code) {
        JsonObject d = data.getAsJsonObject("dictionaries");
        return d.has(code) ? d.getAsJsonArray(code).deepCopy() : null;
    }

    /** The label of a dictionary value, "" when unknown. */
    public String label(String code, String value) {
        JsonArray items = dictionary(code);
        if (items != null) for (JsonElement e : items) if (Json.str(e.getAsJsonObject(), "value").equals(value)) return Json.str(e.getAsJsonObject(), "label");
        return "";
    }

    /** The region tree: provinces → cities → districts, each {name, code, lat, lng, sub}. */
    public JsonArray regions() { return data.getAsJsonArray("regions"); }

    /** Every region node with its level (1 province, 2 city, 3 district) and its parents' names. */
    public List<Region> regionList() {
        List<Region> out = new ArrayList<>();
        for (JsonElement p : regions()) {
            JsonObject po = p.getAsJsonObject();
            out.add(new Region(po, 1, Json.str(po, "name"), "", ""));
            for (JsonElement c : po.getAsJsonArray("sub")) {
                JsonObject co = c.getAsJsonObject();
                out.add(new Region(co, 2, Json.str(po, "name"), Json.str(co, "name"), ""));
                for (JsonElement d : co.getAsJsonArray("sub"))
                    out.add(new Region(d.getAsJsonObject(), 3, Json.str(po, "name"), Json.str(co, "name"), Json.str(d.getAsJsonObject(), "name")));
            }
        }
        return out;
    }

    public record Region(JsonObject node, int level, String province, String city, String district) {
        public String name() { return Json.str(node, "name"); }
        public String code() { return Json.str(node, "code"); }
        public double lat() { return Json.num(node, "lat", 0); }
        public double lng() { return Json.num(node, "lng", 0); }
    }

    /** Named places [{name, address, province, city, district, lat, lng}]. */
    public JsonArray places() { return data.getAsJsonArray("places"); }
}
