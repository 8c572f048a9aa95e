// Part of the backend replacement: a small stand-in for the app's own servers, which can't be had here.
// Routes by method and path only (the app's many hosts all land here). "{name}" matches one path segment;
// when several patterns match, the one with more literal segments wins.
package backend;

import java.util.*;

public final class Router {
    /** A handler answers a Reply, or any other value (incl. null), which is sent as the data of a 200 envelope. */
    @FunctionalInterface
    public interface Handler { Object handle(Req q) throws Exception; }

    record Route(String method, String pattern, String[] segs, int literals, Handler handler) {}

    record Match(Route route, Map<String, String> vars) {}

    private final List<Route> routes = new ArrayList<>();

    public void get(String pattern, Handler h) { add("GET", pattern, h); }
    public void post(String pattern, Handler h) { add("POST", pattern, h); }
    public void put(String pattern, Handler h) { add("PUT", pattern, h); }
    public void delete(String pattern, Handler h) { add("DELETE", pattern, h); }

    /** Throws if the same method and pattern is registered twice (two areas claiming one endpoint). */
    public void add(String method, String pattern, Handler h) {
        String[] segs = split(pattern);
        for (Route r : routes)
            if (r.method.equals(method) && Arrays.equals(norm(r.segs), norm(segs)))
                throw new IllegalStateException("route registered twice: " + method + " " + pattern);
        int lit = 0;
        for (String s : segs) if (!s.startsWith("{")) lit++;
        routes.add(new Route(method, pattern, segs, lit, h));
    }

    Match find(String method, String path) {
        String[] p = split(path);
        Match best = null;
        for (Route r : routes) {
            if (!r.method.equals(method) || r.segs.length != p.length) continue;
            Map<String, String> vars = new HashMap<>();
            boolean ok = true;
            for (int i = 0; i < p.length && ok; i++) {
                if (r.segs[i].startsWith("{")) vars.put(r.segs[i].substring(1, r.segs[i].length() - 1), p[i]);
                else ok = r.segs[i].equals(p[i]);
            }
            if (ok && (best == null || r.literals > best.route.literals)) best = new Match(r, vars);
        }
        return best;
    }

    List<String> list() {
        List<String> out = new ArrayList<>();
        for (Route r : routes) out.add(r.method + " " + r.pattern);
        return out;
    }

    private static String[] split(String path) {
        return Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    private static String[] norm(String[] segs) {
        return Arrays.stream(segs).map(s -> s.startsWith("{") ? "{}" : s).toArray(String[]::new);
    }
}
