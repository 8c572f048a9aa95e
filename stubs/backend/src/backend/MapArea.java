// Part of the backend replacement: a small stand-in for the map service (https://map.example), which can't be had
// here. The app's CityRepository calls these; every answer comes from the gazetteer in platform-data.json.
// Replies use the map service's own shape {"status":0,…} (status 1 + message on failure), not the envelope.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.List;

final class MapArea implements Area {
    static final double ROAD_FACTOR = 1.3, KMH = 60;

    @Override
    public void register(Router r) {
        r.get("/map/v1/district", this::district);
        r.get("/map/v1/geocoder/reverse", this::reverse);
        r.get("/map/v1/coord/translate", this::translate);
        r.get("/map/v1/place/search", this::search);
        r.get("/map/v1/geocoder", this::geocode);
        r.get("/map/v1/driving", this::driving);
    }

    private static Reply fail(String message) { return Reply.json(Json.obj("status", 1, "message", message)); }

    private static Reply ok(String key, Object result) { return Reply.json(Json.obj("status", 0, "message", "query ok", key, result)); }

    /** The region tree [{name, code, sub:[…]}]; with keyword=NAME|CODE only the matching nodes (any level) with their subtrees. */
    Object district(Req q) {
        String kw = q.str("keyword");
        JsonArray out = new JsonArray();
        if (kw.isEmpty()) for (JsonElement p : q.backend.platform().regions()) out.add(tree(p.getAsJsonObject()));
        else for (Platform.Region r : q.backend.platform().regionList())
            if (r.name().contains(kw) || r.code().equals(kw)) out.add(tree(r.node()));
        return ok("result", out);
    }

    private static JsonObject tree(JsonObject n) {
        JsonObject o = Json.obj("name", Json.str(n, "name"), "code", Json.str(n, "code"));
        if (n.has("sub")) {
            JsonArray sub = new JsonArray();
            for (JsonElement c : n.getAsJsonArray("sub")) sub.add(tree(c.getAsJsonObject()));
            o.add("sub", sub);
        }
        return o;
    }

    /** The nearest district; the address names a gazetteer place when one lies within 2 km. */
    Object reverse(Req q) {
        double[] at = latLng(q.str("location"));
        if (at == null) return fail("location 格式应为 lat,lng");
        Platform.Region best = null;
        for (Platform.Region r : q.backend.platform().regionList())
            if (r.level() == 3 && (best == null || dist(at, r.lat(), r.lng()) < dist(at, best.lat(), best.lng()))) best = r;
        String address = best.province() + best.city() + best.district();
        for (JsonElement e : q.backend.platform().places()) {
            JsonObject p = e.getAsJsonObject();
            if (dist(at, Json.num(p, "lat", 0), Json.num(p, "lng", 0)) < 2000) { address = Json.str(p, "address") + Json.str(p, "name"); break; }
        }
        return ok("result", Json.obj("address", address, "location", Json.obj("lat", at[0], "lng", at[1]),
                "addressComponent", Json.obj("province", best.province(), "city", best.city(), "district", best.district(), "adcode", best.code())));
    }

    /** Identity conversion: the gazetteer and the app use one coordinate system here, so nothing needs translating. */
    Object translate(Req q) {
        JsonArray out = new JsonArray();
        for (String s : q.str("locations").split(";")) {
            double[] at = latLng(s);
            if (at == null) return fail("locations 格式应为 lat,lng;lat,lng");
            out.add(Json.obj("x", at[0], "y", at[1]));
        }
        return ok("result", out);
    }

    /** Places and regions whose name (or a place's address) contains query, within region when given. */
    Object search(Req q) {
        String query = q.str("query"), region = q.str("region");
        if (query.isEmpty()) return fail("query 不能为空");
        JsonArray out = new JsonArray();
        for (JsonElement e : q.backend.platform().places()) {
            JsonObject p = e.getAsJsonObject();
            if ((Json.str(p, "name").contains(query) || Json.str(p, "address").contains(query)) && in(region, Json.str(p, "province"), Json.str(p, "city"), Json.str(p, "district")))
                out.add(place(Json.str(p, "name"), Json.str(p, "address"), Json.num(p, "lat", 0), Json.num(p, "lng", 0), Json.str(p, "province"), Json.str(p, "city"), Json.str(p, "district")));
        }
        for (Platform.Region r : q.backend.platform().regionList())
            if (r.name().contains(query) && in(region, r.province(), r.city(), r.district()))
                out.add(place(r.name(), r.province() + r.city() + r.district(), r.lat(), r.lng(), r.province(), r.city(), r.district()));
        return Reply.json(Json.obj("status", 0, "message", "query ok", "count", out.size(), "results", out));
    }

    private static boolean in(String region, String... names) {
        if (region.isEmpty() || region.equals("全国")) return true;
        for (String n : names) if (!n.isEmpty() && (n.contains(region) || region.contains(n))) return true;
        return false;
    }

    private static JsonObject place(String name, String address, double lat, double lng, String province, String city, String area) {
        return Json.obj("name", name, "address", address, "location", Json.obj("lat", lat, "lng", lng), "province", province, "city", city, "area", area);
    }

    /** A gazetteer place named in (or naming) the address, else the most precise region named in it. */
    Object geocode(Req q) {
        String address = q.str("address");
        if (address.isEmpty()) return fail("address 不能为空");
        for (JsonElement e : q.backend.platform().places()) {
            JsonObject p = e.getAsJsonObject();
            if (address.contains(Json.str(p, "name")) || Json.str(p, "address").equals(address))
                return ok("result", Json.obj("location", Json.obj("lng", Json.num(p, "lng", 0), "lat", Json.num(p, "lat", 0)), "title", Json.str(p, "name")));
        }
        Platform.Region best = null;
        List<Platform.Region> all = q.backend.platform().regionList();
        for (Platform.Region r : all)
            if (address.contains(r.name()) && (best == null || r.level() > best.level())) best = r;
        if (best == null) return fail("地址无法解析：" + address);
        return ok("result", Json.obj("location", Json.obj("lng", best.lng(), "lat", best.lat()), "title", best.name()));
    }

    /** Distance = great-circle distance × a road factor; duration at a steady speed. */
    Object driving(Req q) {
        double[] a = latLng(q.str("origin")), b = latLng(q.str("destination"));
        if (a == null || b == null) return fail("origin / destination 格式应为 lat,lng");
        // The length is the straight-line haversine distance stretched by ROAD_FACTOR, not a route
        // along roads as a driving-route service gives; points 100 km apart come back as 130000 m,
        // and at KMH 60 (about 16.67 m/s) as 7800 s.
        long meters = Math.round(dist(a, b[0], b[1]) * ROAD_FACTOR);
        long seconds = Math.round(meters / (KMH * 1000 / 3600));
        return ok("result", Json.obj("routes", Json.arr(List.of(Json.obj("distance", meters, "duration", seconds)))));
    }

    static double[] latLng(String s) {
        String[] p = s.split(",");
        if (p.length != 2) return null;
        try {
            double lat = Double.parseDouble(p[0].trim()), lng = Double.parseDouble(p[1].trim());
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (NumberFormatException e) { return null; }
    }

    /** Haversine distance in meters. */
    static double dist(double[] a, double lat, double lng) {
        double r = 6371000, dLat = Math.toRadians(lat - a[0]), dLng = Math.toRadians(lng - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(lat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(h));
    }
}
