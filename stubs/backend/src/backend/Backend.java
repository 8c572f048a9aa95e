// The backend replacement: one small working stand-in for the app's own servers (api.transport.example,
// api.backend.example, api.example, …, object storage, maps, OCR), which can't be had here. JDK HttpServer + Gson,
// in-memory data, platform data from /backend/platform-data.json. Started in-process by the tests and the start.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Backend {
    /** Every area of endpoints, registered once at start. Add a new area here. */
    static List<Area> areas() {
        return List.of(new LoginArea(), new CoreArea(), new StorageArea(), new MapArea(), new OcrArea(),
                new UserArea(), new PublishArea(), new FreightArea(), new WalletArea());
    }

    /** One received request, for tests: method, path, decoded query, body text ("<N bytes>" for binary bodies). */
    public record Recorded(String method, String path, String query, String body) {}

    private final HttpServer server;
    private final ExecutorService pool;
    private final Router router = new Router();
    private final Store store = new Store();
    private final Platform platform;
    private final List<Recorded> recorded = Collections.synchronizedList(new ArrayList<>());
    private final String url;

    private Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        platform = new Platform(url);
        for (Area a : areas()) a.register(router);
        pool = Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on a free loopback port. */
    public static Backend start() {
        try { return new Backend(0); } catch (IOException e) { throw new IllegalStateException(e); }
    }

    /** Starts on the port given (default 8089) and blocks. */
    public static void main(String[] args) throws Exception {
        Backend b = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("[backend] listening on " + b.url());
        Thread.currentThread().join();
    }

    /** e.g. "http://127.0.0.1:PORT" (no trailing slash). */
    public String url() { return url; }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    public Store store() { return store; }

    public Platform platform() { return platform; }

    // ---- test hooks (plain Java, never reachable over HTTP) ----

    /** Every request received so far, oldest first. */
    public List<Recorded> requests() { synchronized (recorded) { return new ArrayList<>(recorded); } }

    /** The last SMS code issued for the mobile and not yet used, or null. */
    public String lastSmsCode(String mobile) { synchronized (store) { return store.smsCodes.get(mobile); } }

    /** Creates a user with this plain password (stored MD5-hashed, as the app sends it); returns the user id. */
    public int createUser(String mobile, String password) {
        synchronized (store) {
            if (store.userByMobile(mobile) != null) throw new IllegalStateException("mobile already registered: " + mobile);
            return store.addUser(mobile, password == null ? null : md5(password)).id;
        }
    }

    /** Test setup: the user (by mobile) is real-name certified as holder and owns the certified company; returns its id. */
    public int certifyCompany(String mobile, String holder, String company, boolean transport) {
        synchronized (store) { return UserArea.certify(store, store.userByMobile(mobile), holder, company, transport); }
    }

    /** Publishes a new app version: apps reporting an older appVersion are offered it with this forceUpdate (1 or 2). */
    public void publishVersion(String version, int forceUpdate) {
        synchronized (store) {
            store.table("settings").add(Json.obj("id", 1, "version", version, "forceUpdate", forceUpdate));
        }
    }

    /** MD5 as 32 lower-case hex digits, as the app's encode() sends passwords. */
    public static String md5(String s) { return md5hex(s.getBytes(StandardCharsets.UTF_8)); }

    static String md5hex(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            URI uri = ex.getRequestURI();
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> headers = new HashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), v.isEmpty() ? "" : v.get(0)));
            Req q = new Req(this, method, uri.getPath(), uri.getRawQuery(), body, headers);
            recorded.add(new Recorded(method, q.path, uri.getQuery() == null ? "" : uri.getQuery(), text(body)));
            Reply reply;
            try {
                Router.Match m = router.find(method.equals("HEAD") ? "GET" : method, q.path);
                if (m == null) reply = fallback(q);
                else {
                    q.vars = m.vars();
                    Object out;
                    synchronized (store) { out = m.route().handler().handle(q); }
                    reply = out instanceof Reply r ? r : Reply.ok(out);
                }
            } catch (Refused r) {
                reply = Reply.fail(r.code, r.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                reply = Reply.fail(500, "服务器内部错误：" + e);
            }
            reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            if (reply.contentType != null) ex.getResponseHeaders().set("Content-Type", reply.contentType);
            boolean empty = method.equals("HEAD") || reply.body == null || reply.body.length == 0;
            ex.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
            if (!empty) try (OutputStream os = ex.getResponseBody()) { os.write(reply.body); }
        }
    }

    /** Static pages (*.html on the contract/docs hosts) get a plain page; anything else is unknown. */
    private Reply fallback(Req q) {
        if (q.method.equals("GET") && q.path.endsWith(".html")) {
            String name = q.path.substring(q.path.lastIndexOf('/') + 1).replace(".html", "");
            return Reply.html("<html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body><h2>" + name
                    + "</h2><p>本页由替代服务器提供：原文档服务器在此环境中无法访问，正文未收录。</p></body></html>");
        }
        System.err.println("[backend] no handler for " + q.method + " " + q.path);
        return Reply.envelope(404, "接口不存在：" + q.method + " " + q.path, null);
    }

    private static String text(byte[] body) {
        for (byte b : body) if (b == 0) return "<" + body.length + " bytes>";
        return new String(body, StandardCharsets.UTF_8);
    }

    /** A plain grey PNG served for pictures the platform has no art for. */
    static byte[] placeholderPng() {
        try {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, 0xDDDDDD);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) { throw new IllegalStateException(e); }
    }
}
