// Part of the backend replacement: a small stand-in for the app's own servers, which can't be had here.
// The app shell's endpoints: trade hall lists, order feed, home counts, version and update
// file, share info, package centre (H5 page, dictionary, purchases, rules), appeals, company types, joinDelegation.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves the app shell's endpoints from the in-memory Store: register binds each path to a
 * handler, and Backend.handle calls it while holding the store lock. Trade-hall lists keep only
 * ISSUED or DEALING records whose addresses match the filter, copy template fields through listed,
 * and page the rows. Version checks compare dotted numbers and offer the published version with
 * its forceUpdate. Joining a delegation checks the source and the train count, then records a
 * DEALING order. It lowers the source's remaining trains through takeTrains, which marks the
 * source DEALED once none remain, and adds a line to the order feed.
 */
final class CoreArea implements Area {
    private static final Set<String> OPEN = Set.of("ISSUED", "DEALING");
    private static final JsonObject PRODUCT_ROW = Json.obj("serialNumber", "", "psn", "", "offeredNum", 0,
            "orderStatusCode", "", "orderStatus", "", "issueName", "", "issueStar", 0, "issueHeadPortrait", "", "issueWay", 0,
            "totalProductNum", 0, "totalTrainNum", 0, "remainProductNum", 0, "remainTrainNum", 0, "productTypeName", "",
            "productNameName", "", "loadAddressName", new JsonArray(), "unloadAddressName", new JsonArray(), "mileage", 0,
            "linePrice", 0, "expectCost", 0, "yuanDun", 0, "dateBack", 0, "startTime", "", "endTime", "", "transportType", 0,
            "unit", 1, "unitName", "", "loadFullAddress", "", "unloadFullAddress", "", "transferPrice", 0,
            "transportStartTime", "", "transportEndTime", "", "bespokeCash", 0);
    private static final JsonObject TRANSPORT_ROW = Json.obj("serialNumber", "", "issueName", "", "issueStar", 0,
            "issueHeadPortrait", "", "agentType", 0, "transportationCategory", "", "transportationType", "",
            "transportStartTime", "", "transportEndTime", "", "tlId", 0, "loadAddressName", new JsonArray(),
            "unloadAddressName", new JsonArray(), "mileage", 0, "yuanChe", 0, "yuanDun", 0, "expectCost", 0, "number", 0, "dateBack", 0);

    @Override
    public void register(Router r) {
        r.post("/product/compApp/v1/hall/contracts/products", this::hallProducts);
        r.post("/transport/compApp/v1/hall/contracts/transportCapacity", this::hallCapacities);
        r.get("/bus/compApp/v1/remind/orderNotifications", q -> Json.arr(Store.page(
                q.store.orderFeed.newest(x -> true).stream().map(f -> Json.obj("content", Json.str(f, "content"), "createTime", Json.str(f, "createTime"))).toList(),
                q.page(), q.pageSize())));
        r.get("/product/compApp/v1/home/data", this::homeData);
        r.get("/datacenter/app/version", this::version);
        r.get("/file/{name}", this::updateFile);
        r.get("/datacenter/business/compApp/v1/dictionary/item/shareInfo", q -> q.backend.platform().get("shareInfo"));
        r.get("/datacenter/dictionary/{code}/items", this::dictionary);
        r.get("/member-mall/compApp/v1/userPackage/h5url", this::h5url);
        r.get("/member-mall/compApp/v1/userPackage/purchasedItems", this::purchasedItems);
        r.get("/member-mall/compApp/v1/userPackage/activityRules", q -> Json.obj("content", q.backend.platform().get("activityRules").getAsString()));
        r.get("/h5/package", this::packagePage);
        r.get("/h5/package/buy", this::packageBuy);
        r.post("/bus/compApp/v1/appeal/save", this::saveAppeal);
        r.get("/company/compApp/v1/company/type/{companyId}", this::companyTypes);
        r.put("/product/compApp/v1/contracts/joinDelegation", this::joinDelegation);
        r.get("/static/placeholder.png", q -> Reply.bytes(200, "image/png", Backend.placeholderPng()));
    }

    // ---- trade hall ----

    Object hallProducts(Req q) {
        String load = or(q.str("loadAddress"), q.str("loadFullAddress")), unload = or(q.str("unloadAddress"), q.str("unloadFullAddress"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject p : q.store.products.newest(p -> OPEN.contains(Json.str(p, "orderStatusCode"))))
            if (matches(p, "load", load) && matches(p, "unload", unload)) rows.add(listed(q, PRODUCT_ROW, p, p));
        return Json.arr(Store.page(rows, q.page(), q.pageSize()));
    }

    /** One row per route line of each open capacity (tlId = the line's id). */
    Object hallCapacities(Req q) {
        String load = or(q.str("loadAddress"), q.str("loadFullAddress")), unload = or(q.str("unloadAddress"), q.str("unloadFullAddress"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject c : q.store.capacities.newest(c -> OPEN.contains(Json.str(c, "orderStatusCode")))) {
            JsonArray lines = c.has("transportLines") && c.get("transportLines").isJsonArray() ? c.getAsJsonArray("transportLines") : new JsonArray();
            if (lines.isEmpty()) lines.add(c);
            for (JsonElement l : lines) {
                JsonObject line = l.getAsJsonObject();
                if (!matches(line, "load", load) || !matches(line, "unload", unload)) continue;
                JsonObject row = listed(q, TRANSPORT_ROW, c, line);
                row.addProperty("tlId", (long) Json.num(line, "id", 0));
                row.addProperty("serialNumber", Json.str(c, "serialNumber"));
                rows.add(row);
            }
        }
        return Json.arr(Store.page(rows, q.page(), q.pageSize()));
    }

    /** The list row: template fields from the record, then from the line; issuer from the company; dateBack from the deadline. */
    private static JsonObject listed(Req q, JsonObject template, JsonObject rec, JsonObject line) {
        JsonObject row = Json.pick(template, rec);
        if (line != rec) for (String k : template.keySet()) if (line.has(k) && !line.get(k).isJsonNull()) row.add(k, line.get(k).deepCopy());
        JsonObject co = q.store.company(Json.integer(rec, "companyId", 0));
        if (Json.str(row, "orderStatus").isEmpty() && template.has("orderStatus"))
            row.addProperty("orderStatus", q.backend.platform().label("011", Json.str(row, "orderStatusCode")));
        if (co != null && Json.str(row, "issueName").isEmpty()) row.addProperty("issueName", Json.str(co, "name"));
        if (co != null && Json.num(row, "issueStar", 0) == 0) row.addProperty("issueStar", Json.num(co, "star", 0));
        row.addProperty("dateBack", Store.secondsUntil(or(Json.str(rec, "deadline"), or(Json.str(rec, "orderDeadline"), Json.str(rec, "bespokeEndTime")))));
        return row;
    }

    /** Filter by region codes "p,c,a" (the most precise code given) or by a name contained in the record's addresses. */
    private static boolean matches(JsonObject rec, String side, String filter) {
        if (filter.isEmpty()) return true;
        String key = filter;
        if (filter.matches("[\\d,]+")) {
            String[] parts = filter.split(",");
            key = "";
            for (String p : parts) if (!p.isEmpty()) key = p;
            if (key.isEmpty()) return true;
        }
        String hay = Json.str(rec, side + "Address") + "|" + Json.str(rec, side + "FullAddress") + "|" + Json.str(rec, side + "AddressName");
        return hay.contains(key);
    }

    private static String or(String a, String b) { return a == null || a.isEmpty() ? (b == null ? "" : b) : a; }

    // ---- home counts, version, share ----

    /** msgCount: the user's unread messages; transportInviteCount: pending invitations to the company's capacities;
     *  transportCount: capacities of the company with pending invitations. */
    Object homeData(Req q) {
        Store.User u = q.user();
        int msg = q.store.reminds.count(m -> Json.integer(m, "userId", -1) == u.id && !"true".equals(Json.str(m, "isRead")));
        List<JsonObject> inv = q.store.invitations.newest(i -> u.companyId > 0 && Json.integer(i, "toCompanyId", -1) == u.companyId
                && "pending".equals(Json.str(i, "state")));
        long caps = inv.stream().map(i -> Json.str(i, "capacitySerialNumber")).distinct().count();
        return Json.obj("msgCount", msg, "transportCount", caps, "transportInviteCount", inv.size());
    }

    /** Offers the published version when the app's appVersion is older (an unparsable version is offered nothing). */
    Object version(Req q) {
        JsonObject v = q.backend.platform().get("version").getAsJsonObject();
        JsonObject set = q.store.table("settings").get(1);
        if (set != null) { v.add("version", set.get("version")); v.add("forceUpdate", set.get("forceUpdate")); }
        boolean older = compare(q.str("appVersion"), Json.str(v, "version")) < 0;
        return Json.obj("forceUpdate", older ? Json.integer(v, "forceUpdate", 1) : 0, "appName", Json.str(v, "appName"),
                "version", Json.str(v, "version"), "description", Json.str(v, "description"),
                "url", q.backend.url() + "/file/" + Json.str(v, "file"));
    }

    private static int compare(String a, String b) {
        if (!a.matches("\\d+(\\.\\d+)*")) return 0;
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    /** A generated update package (a zip, as an APK is): the real APK can't be had here. */
    Object updateFile(Req q) throws IOException {
        String name = q.vars.get("name");
        if (!name.endsWith(".apk")) return Reply.bytes(404, "text/plain", "not found".getBytes());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write(("Stand-in update package " + name + " served by the backend replacement.\n").getBytes(StandardCharsets.UTF_8));
            zip.setLevel(0);
            zip.putNextEntry(new ZipEntry("payload.bin"));
            byte[] pad = new byte[64 * 1024];
            for (int i = 0; i < pad.length; i++) pad[i] = (byte) (i * 31);
            zip.write(pad);
        }
        return Reply.bytes(200, "application/vnd.android.package-archive", out.toByteArray());
    }

    Object dictionary(Req q) {
        JsonArray items = q.backend.platform().dictionary(q.vars.get("code"));
        Refused.check(items != null, "字典不存在：" + q.vars.get("code"));
        return items;
    }

    // ---- package centre ----

    Object h5url(Req q) {
        String pic = q.backend.url() + "/static/placeholder.png", route = q.backend.url() + "/h5/package";
        return Json.obj("navigation", Json.obj("title", "购买套餐", "pic", pic, "route", route),
                "banner", Json.obj("title", "套餐优惠", "pic", pic, "route", route));
    }

    /** Paid purchases of the user in the state asked (1 使用中, 2 未激活, 3 已过期, worked out from the term). */
    Object purchasedItems(Req q) {
        Store.User u = q.user();
        String type = q.str("type"), now = Store.now();
        JsonArray out = new JsonArray();
        for (JsonObject o : q.store.packageOrders.newest(o -> Json.integer(o, "userId", -1) == u.id && "true".equals(Json.str(o, "paid")))) {
            String start = Json.str(o, "startTime"), end = Json.str(o, "endTime");
            String state = start.compareTo(now) > 0 ? "2" : end.compareTo(now) < 0 ? "3" : "1";
            if (!type.isEmpty() && !type.equals(state)) continue;
            out.add(Json.obj("typeName", q.backend.platform().label("mb_user_package_state", state), "packageName", Json.str(o, "packageName"),
                    "maxsStock", Json.str(o, "maxsStock"), "surplusStock", Json.str(o, "surplusStock"), "startTime", start, "endTime", end,
                    "timeUnit", Json.str(o, "timeUnit"), "timeNum", Json.str(o, "timeNum")));
        }
        return out;
    }

    Object packagePage(Req q) {
        Store.User u = q.store.userByToken(q.str("token"));
        StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>购买套餐</title></head><body><h3>购买套餐</h3>");
        if (u == null) return Reply.html(h.append("<p>请先登录</p></body></html>").toString());
        for (JsonElement e : q.backend.platform().get("packages").getAsJsonArray()) {
            JsonObject p = e.getAsJsonObject();
            h.append("<p>").append(Json.str(p, "name")).append(" ￥").append(Json.str(p, "price")).append(" / ").append(Json.str(p, "timeNum"))
                    .append(Json.str(p, "timeUnit")).append(" <a href=\"/h5/package/buy?token=").append(q.str("token")).append("&code=")
                    .append(Json.str(p, "code")).append("\">购买</a></p>");
        }
        return Reply.html(h.append("</body></html>").toString());
    }

    /** Creates an unpaid purchase: no payment service can be had here, only test code marks one paid. */
    Object packageBuy(Req q) {
        Store.User u = q.store.userByToken(q.str("token"));
        JsonObject p = pkg(q.backend, q.str("code"));
        if (u == null || p == null) return Reply.html("<html><head><meta charset=\"utf-8\"></head><body><p>请先登录</p></body></html>");
        JsonObject o = q.store.packageOrders.add(Json.obj("userId", u.id, "code", Json.str(p, "code"), "packageName", Json.str(p, "name"), "paid", false));
        return Reply.html("<html><head><meta charset=\"utf-8\"></head><body><p>订单 " + Json.str(o, "id") + "（" + Json.str(p, "name")
                + "）已创建，待支付。</p></body></html>");
    }

    static JsonObject pkg(Backend b, String code) {
        for (JsonElement e : b.platform().get("packages").getAsJsonArray()) if (Json.str(e.getAsJsonObject(), "code").equals(code)) return e.getAsJsonObject();
        return null;
    }

    // ---- appeals, company types, joinDelegation ----

    Object saveAppeal(Req q) {
        Store.User u = q.user();
        String type = q.str("appealType"), content = q.str("content"), pics = q.str("uploadPicUrl"), orderId = q.str("orderId");
        String typeName = q.backend.platform().label("appealType", type);
        Refused.check(!typeName.isEmpty(), "请选择问题类型");
        Refused.check(!content.isEmpty(), "请输入问题描述");
        Refused.check(!"005".equals(type) || !orderId.isEmpty(), "请输入订单编号");
        if (!pics.isEmpty()) for (String id : pics.split(","))
            Refused.check(id.trim().matches("\\d+") && q.store.files.get(Long.parseLong(id.trim())) != null, "图片不存在");
        q.store.appeals.add(Json.obj("userId", u.id, "appealType", type, "appealTypeName", typeName, "content", content,
                "uploadPicUrl", pics, "orderId", orderId, "appealState", "001",
                "appealStateName", q.backend.platform().label("appealState", "001"), "isRead", false,
                "receiveTime", Store.now(), "replies", new JsonArray()));
        return Reply.ok(null, "提交成功");
    }

    /** The company's type codes (record field typeCodes, else the platform default for a company). */
    Object companyTypes(Req q) {
        q.user();
        JsonObject c = q.store.company(q.intParam("companyId", 0));
        JsonArray out = new JsonArray();
        if (c == null) return out;
        JsonArray codes = c.has("typeCodes") ? c.getAsJsonArray("typeCodes") : q.backend.platform().get("defaultCompanyTypes").getAsJsonArray();
        for (JsonElement e : codes)
            out.add(Json.obj("typeCode", e.getAsString(), "typeName", q.backend.platform().label("companyType", e.getAsString())));
        return out;
    }

    /** Join a group cargo source (公开团摘): the parameters come as query (Retrofit, api.backend.example) or JSON body (api.transport.example). */
    Object joinDelegation(Req q) {
        Store.User u = q.user();
        JsonObject p = q.store.products.find("serialNumber", q.str("productSerialNumber"));
        Refused.check(p != null, "货源不存在");
        Refused.check(OPEN.contains(Json.str(p, "orderStatusCode")), "该货源已不可接单");
        Refused.check(u.companyId == 0 || Json.integer(p, "companyId", -1) != u.companyId, "不能承接本企业发布的货源");
        int trains = q.intParam("trainNumber", 0), remain = Json.integer(p, "remainTrainNum", 0);
        Refused.check(trains > 0, "请输入车数");
        Refused.check(trains <= remain, "剩余车数不足");
        JsonObject order = q.store.orders.add(Json.obj("serialNumber", q.store.serial("TP_ORDER"), "psn", Json.str(p, "psn"),
                "productSerialNumber", Json.str(p, "serialNumber"), "companyId", u.companyId, "userId", u.id, "trainNumber", trains,
                "startTime", q.str("startTime"), "endTime", q.str("endTime"), "orderStatusCode", "DEALING", "createTime", Store.now()));
        takeTrains(q, p, trains);
        JsonObject co = q.store.company(u.companyId);
        q.store.orderFeed.add(Json.obj("content", (co == null ? "用户" + u.mobile.substring(7) : Json.str(co, "name")) + " 参团承接 "
                + Json.str(p, "productNameName") + " " + trains + " 车", "createTime", Store.now()));
        return Json.obj("psn", Json.str(order, "psn"), "orderSerialNumber", Json.str(p, "serialNumber"));   // the detail is asked by the TP_PRODUCT number
    }

    /** Takes trains off a cargo source: remaining trains and amount go down, offeredNum up; sold out → DEALED. */
    static void takeTrains(Req q, JsonObject p, int trains) {
        int total = Math.max(1, Json.integer(p, "totalTrainNum", 1)), remain = Json.integer(p, "remainTrainNum", 0) - trains;
        double perTrain = Json.num(p, "totalProductNum", 0) / total;
        p.addProperty("remainTrainNum", remain);
        p.addProperty("remainProductNum", Math.max(0, Math.round((Json.num(p, "remainProductNum", 0) - perTrain * trains) * 100) / 100.0));
        p.addProperty("offeredNum", Json.integer(p, "offeredNum", 0) + trains);
        String status = remain <= 0 ? "DEALED" : "DEALING";
        p.addProperty("orderStatusCode", status);
        p.addProperty("orderStatus", q.backend.platform().label("011", status));
    }
}
