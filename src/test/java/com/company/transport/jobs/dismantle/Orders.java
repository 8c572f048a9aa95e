package com.company.transport.jobs.dismantle;

import com.company.transport.TestApp;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Orders as the app makes them: a second company publishes a source (batchIssue), the signed-in company takes it. */
final class Orders {
    private static final OkHttpClient HTTP = new OkHttpClient();

    private Orders() {}

    /** Calls the backend replacement as the given user's app does; the envelope's data (or the whole reply). */
    static JsonObject call(String token, String method, String path, String json) throws Exception {
        RequestBody body = json == null ? null : RequestBody.create(json, MediaType.get("application/json"));
        Request request = new Request.Builder().url(TestApp.server().url() + path).header("jiujiutoken", token).method(method, body).build();
        try (Response response = HTTP.newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    static String day(int days) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    /** Publishes a 公开直摘 source of `tons` t coal in `trains` trains, Beijing → Tianjin-like route; its serial number. */
    static String publish(String ownerToken, int trains, int tons, String unloadName) throws Exception {
        String contract = "{\"products\":[{\"productType\":\"001\",\"productName\":\"001001\",\"num\":\"" + tons + "\",\"unit\":1}],"
                + "\"transport\":{\"trainNumber\":\"" + trains + "\",\"vehicleType\":\"001\",\"vehicleVariety\":\"201\",\"poundBill\":\"1\"},"
                + "\"transportLines\":{\"loadAddress\":\"110000,110100,110101\",\"loadAddressName\":\"北京市 北京市 东城区\",\"loadFullAddress\":\"北京市东城区一号库\","
                + "\"unloadAddress\":\"110000,110100,110105\",\"unloadAddressName\":\"北京市 北京市 " + unloadName + "\",\"unloadFullAddress\":\"北京市" + unloadName + "二号库\","
                + "\"mileage\":100,\"timeCost\":5,\"linePrice\":\"300\",\"transportType\":2,\"startTime\":\"" + day(6).substring(0, 10) + "\",\"endTime\":\"" + day(10).substring(0, 10) + "\"},"
                + "\"breakInfo\":{\"bespokeType\":\"2\",\"bespokePercent\":\"5\",\"breakType\":\"2\",\"breakPercent\":\"10\"},"
                + "\"issue\":{\"issueWay\":1,\"orderDeadline\":\"" + day(2) + "\",\"signDeadline\":\"" + day(4).substring(0, 10) + "\",\"payDeadline\":\"" + day(15).substring(0, 10) + "\"}}";
        JsonObject reply = call(ownerToken, "POST", "/product/compApp/v1/contracts/products/batchIssue", "[{\"contractInfoVo\":[" + contract + "]}]");
        return reply.getAsJsonObject("success").getAsJsonArray("data").get(0).getAsString();
    }

    /** The taker's order {serialNumber TP_ORDER…, psn TP_CONTINUE…, productSerialNumber}. */
    static JsonObject take(String takerToken, String product) throws Exception {
        JsonObject reply = call(takerToken, "PUT", "/product/compApp/v1/contracts/receive?productSerialNumber=" + product, "{}");
        return reply.getAsJsonObject("success").getAsJsonObject("data");
    }

    /** Logs in as the app does; the session token. */
    static String login(String mobile) throws Exception {
        JsonObject reply = call("", "POST", "/oauth/compApp/v1/login", "{\"mobile\":\"" + mobile + "\",\"password\":\"" + backend.Backend.md5("abc123") + "\"}");
        return reply.getAsJsonObject("success").getAsJsonObject("data").get("token").getAsString();
    }

    /** Publishes a split of `trains` trains of the taken order (product, cargo key psn), as the split form does. */
    static void split(String token, String product, String psn, int trains) throws Exception {
        split(token, product, psn, trains, null, "/product/compApp/v1/contracts/products/batchIssue");
    }

    /** The same, assigned to `assign` (issueWay 3) when given, posted to `path` (batchIssue publishes, contract saves). */
    static void split(String token, String product, String psn, int trains, JsonObject assign, String path) throws Exception {
        JsonObject detail = call(token, "GET", "/product/compApp/v1/contract/detail?serialNumber=" + product + "&psn=" + psn, null)
                .getAsJsonObject("success").getAsJsonObject("data");
        JsonObject c = detail.getAsJsonArray("contractInfoVo").get(0).getAsJsonObject();
        c.getAsJsonObject("transport").addProperty("trainNumber", String.valueOf(trains));
        c.getAsJsonArray("products").get(0).getAsJsonObject().addProperty("num", String.valueOf(trains * 25));
        if (assign != null) {
            c.getAsJsonObject("issue").addProperty("issueWay", 3);
            c.add("contractAssignVo", assign);
        }
        JsonObject entity = new JsonObject();
        entity.addProperty("serialNumber", "");
        entity.addProperty("psn", psn);
        com.google.gson.JsonArray one = new com.google.gson.JsonArray();
        one.add(c);
        entity.add("contractInfoVo", one);
        JsonObject reply = call(token, "POST", path, "[" + entity + "]");
        if (!reply.has("success") || reply.getAsJsonObject("success").get("code").getAsInt() != 200) throw new AssertionError(reply.toString());
    }

    /** A fleet of the company of `mobile` with one driver (a new user, mobile prefix + index) and car of `type` per driver; its id. */
    static long fleet(String mobile, String name, int isVirtual, String type, int drivers, String driverPrefix) {
        backend.Store store = TestApp.server().store();
        synchronized (store) {
            int company = store.userByMobile(mobile).companyId;
            com.google.gson.JsonArray members = new com.google.gson.JsonArray();
            for (int i = 0; i < drivers; i++) {
                int driver = TestApp.server().createUser(driverPrefix + String.format("%02d", i), "abc123");
                JsonObject car = new JsonObject();
                car.addProperty("mark", "京C" + driverPrefix.substring(7) + String.format("%02d", i));
                car.addProperty("load", 20);
                car.addProperty("transportationType", type);
                car.addProperty("transportationCategory", "2轴-4.2米厢车");
                car.addProperty("userId", driver);
                car.addProperty("companyId", company);
                JsonObject member = new JsonObject();
                member.addProperty("userId", driver);
                member.addProperty("transportationId", store.table("vehicles").add(car).get("id").getAsLong());
                members.add(member);
            }
            JsonObject f = new JsonObject();
            f.addProperty("companyId", company);
            f.addProperty("name", name);
            f.addProperty("serialNumber", "TD" + driverPrefix);
            f.addProperty("isVirtual", isVirtual);
            f.add("members", members);
            return store.table("fleets").add(f).get("id").getAsLong();
        }
    }

    /** A finger pulling the list up from its middle by `distance` px, slowly (no fling). */
    static void pullUp(android.view.View list, int distance) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = list.getHeight() / 2f;
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= distance / 20; i++)
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 50L, android.view.MotionEvent.ACTION_MOVE, x, y - i * 20, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + (distance / 20 + 20) * 50L, android.view.MotionEvent.ACTION_UP, x, y - distance / 20 * 20, 0));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** Before each test: the view-model factory caches the first test's Application (and so its session) in a static; forget it. */
    static void freshViewModels() {
        TestApp.freshViewModels();
    }

    /** settle, letting the clock run so frames (RecyclerView layouts after new data) happen too. */
    static boolean until(java.util.function.BooleanSupplier done) {
        return TestApp.settle(() -> {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            return done.getAsBoolean();
        });
    }

    /** The app's onClick ignores a second tap on the same view within 1 s (by the wall clock): let it pass. */
    static void tapGuard() {
        long from = System.currentTimeMillis();
        TestApp.settle(() -> System.currentTimeMillis() - from > 1100);
    }
}
