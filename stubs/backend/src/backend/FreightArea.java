// Part of the backend replacement: a small stand-in for the app's own servers, which can't be had here.
// Acting on cargo and capacity orders: my capacity orders, invitations to them and their
// contracts; the hall capacity detail; inviting capacities with my cargo; my cargo orders; follows; the splittable
// inventory and the assignee fleets / drivers; pickup notes and carrier waybills with ratings. PublishArea creates the
// products and capacities (and serves unsubscribe / breach / off-shelf / delete / detail); this area acts on them.
// Records besides those Store documents (products and capacities are read flat first, then in their posted
// contractInfoVo[0] / transportInfoVos[0] sections):
//  invitations  {capacitySerialNumber, tid, productSerialNumber (the cargo key the app sends back), product (TP_PRODUCT…),
//                order ("" or the TP_ORDER… the cargo is held under), fromCompanyId, fromUserId, toCompanyId, toUserId,
//                trainNumber, bespokeCash, state pending|accepted|refused|expired, createTime, answerTime}
//  orders       made by accepting an invitation add {parentOrder, transportSerialNumber, tid, invitationId}; an order's
//                cargo key is its own psn (when it differs from its product's) else its serialNumber; split products carry
//                that key as psn. Remaining trains of an order = trainNumber − trains of its live splits and child orders.
//  capacities   isAvailable 1 once an invitation is accepted; ISSUED past bespokeEndTime turns UNSOLD.
//  follows      {userId, companyId, type "product"|"transport", serialNumber, tlId, createTime} (as PublishArea's)
//  waybills     (written by the drivers' side, not this app; tests add them) {executeDriverSn, originSn (an order's or a
//                product's serialNumber), driverUserId?, executeDriver, mobile, plateNumber, transportationCategory,
//                realNumber, realAmount, expectedShippingTime, shippingTime, isComplete 0|1, isComment, score, content}.
//                A pickup note is the waybills of one originSn; a rating also goes to UserArea's driverComments.
//  Read: UserArea's fleets / companyUsers / vehicles (through its helpers), WalletArea's cards; reminds "003" 运力邀约.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.*;

final class FreightArea implements Area {
    private static final Set<String> OPEN = Set.of("ISSUED", "DEALING"), DEAD = Set.of("UNSOLD", "OFFLINE", "COMPENSATE"),
            HELD = Set.of("DEALING", "DEALED", "UNPAID", "SIGNED", "PAID");
    private static final String[] SECTIONS = {"transportLines", "products", "transport", "breakInfo", "issue"};
    private static final Map<String, String> ISSUE_WAYS = Map.of("1", "公开直摘", "2", "公开团摘", "3", "固定指派");

    /** Cargo I can offer: a product my company published (order null) or one held under my order. */
    private record Cargo(JsonObject product, JsonObject order) {}

    @Override
    public void register(Router r) {
        r.post("/transport/compApp/v1/contracts/transports/page", this::myCapacities);
        r.delete("/transport/compApp/v1/transportCapacity/{serialNumber}", this::deleteCapacity);
        r.post("/transport/compApp/v1/contracts/thumbs", this::followCapacities);
        r.get("/transport/compApp/v1/hall/transportCapacity", this::hallCapacity);
        r.get("/transport/compApp/v1/invitation/list", this::invitationsToMe);
        r.post("/transport/compApp/v1/invitation/accept", this::answer);
        r.get("/transport/compApp/v1/contract", this::capacityContract);
        r.get("/transport/compApp/v1/contracts/product/invitation", this::offerableCargo);
        r.post("/transport/compApp/v1/hall/invitation/launch", this::inviteFromHall);
        r.post("/product/compApp/v1/contracts/products/page", this::myCargo);
        r.get("/product/compApp/v1/contracts/capacity/invitation", this::capacitiesForCargo);
        r.post("/transport/compApp/v1/invitation/launch", this::inviteCapacities);
        r.get("/product/compApp/v1/contracts/follow", this::followedProducts);
        r.get("/transport/compApp/v1/contracts/follow", this::followedCapacities);
        r.get("/product/compApp/v1/contracts/products/inventory", this::inventory);
        r.post("/company/compApp/v1/team/list/page", this::fleets);
        r.get("/company/compApp/v1/companyUser/companyDriver/{companyId}", this::drivers);
        r.get("/product/compApp/v1/contracts/product/pickUpGoods", this::pickups);
        r.get("/product/compApp/v1/contracts/product/pickUpGoods/info", this::pickup);
        r.post("/product/compApp/v1/contracts/product/carriers", this::waybills);
        r.post("/product/compApp/v1/contracts/product/comment", this::rate);
        r.get("/product/compApp/v1/contracts/product/carrier/{serialNumber}", this::waybill);
    }

    // ---- my capacity orders ----

    Object myCapacities(Req q) {
        Store.User u = q.user();
        String status = q.str("orderStatus"), load = q.str("loadAddress"), unload = q.str("unloadAddress");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject c : q.store.capacities.newest(c -> mine(u, c))) {
            String st = capStatus(q, c), sn = s(c, "serialNumber");
            if (!status.isEmpty() && !status.equals("0") && !status.equals(st)) continue;
            List<JsonObject> ls = lineList(c);
            if (ls.stream().noneMatch(l -> matches(place(l, "load"), load) && matches(place(l, "unload"), unload))) continue;
            JsonObject l = ls.get(0), o = contractOrder(q, c), p = o == null ? null : q.store.products.find("serialNumber", s(o, "productSerialNumber"));
            int pending = q.store.invitations.count(x -> sn.equals(s(x, "capacitySerialNumber")) && "pending".equals(s(x, "state")));
            String sign = p == null ? "" : ps(p, "signDeadline");
            rows.add(Json.obj("serialNumber", sn, "contractStatus", label(q, st), "contractStatusCode", st,
                    "invitationStatus", pending > 0 ? "已邀约" : o != null ? "已接受" : "待邀约", "invitationNum", pending, "isAvailable", o == null ? 0 : 1,
                    "loadAddressName", names(l, "loadAddressName"), "unloadAddressName", names(l, "unloadAddressName"), "mileage", num(n(l, "mileage")),
                    "signDeadline", sign.length() >= 10 ? sign : "暂无", "expectCost", num(ls.stream().mapToDouble(x -> n(x, "expectCost")).sum()),
                    "transportStartTime", cs(c, "transportStartTime"), "transportEndTime", cs(c, "transportEndTime"),
                    "yuanChe", num(n(l, "yuanChe")), "yuanDun", present(l, "yuanDun") ? num(n(l, "yuanDun")) : null));
        }
        return pageObj(q, rows);
    }

    Object deleteCapacity(Req q) {
        JsonObject c = myCapacity(q, q.str("serialNumber"));
        Refused.check(Set.of("NEW", "UNSOLD", "REJECTED", "OFFLINE").contains(capStatus(q, c)), "当前状态不可删除");
        String sn = s(c, "serialNumber");
        q.store.capacities.remove((long) n(c, "id"));
        for (JsonObject x : q.store.invitations.all())
            if (sn.equals(s(x, "capacitySerialNumber")) && "pending".equals(s(x, "state"))) x.addProperty("state", "expired");
        for (JsonObject f : q.store.table("follows").all())
            if ("transport".equals(s(f, "type")) && sn.equals(s(f, "serialNumber"))) q.store.table("follows").remove((long) n(f, "id"));
        return Reply.ok(null, "删除成功");
    }

    /** Follow / unfollow capacity lines: {snInfo:[{serialNumber, tid}], event 2, select}. */
    Object followCapacities(Req q) {
        Store.User u = q.user();
        JsonArray items = arr(q.json().get("snInfo"));
        Refused.check(!items.isEmpty(), "请选择运力");
        boolean select = "true".equals(q.str("select"));
        for (JsonElement e : items)
            Refused.check(!select || q.store.capacities.find("serialNumber", s(e.getAsJsonObject(), "serialNumber")) != null, "运力不存在");
        Store.Table follows = q.store.table("follows");
        for (JsonElement e : items) {
            String sn = s(e.getAsJsonObject(), "serialNumber");
            long tid = (long) n(e.getAsJsonObject(), "tid");
            JsonObject f = follow(q, u, "transport", sn, tid);
            if (select && f == null) follows.add(Json.obj("userId", u.id, "companyId", u.companyId, "type", "transport", "serialNumber", sn, "tlId", tid, "createTime", Store.now()));
            if (!select && f != null) follows.remove((long) n(f, "id"));
        }
        return Reply.ok(null, select ? "关注成功" : "取消关注成功");
    }

    /** One line of a capacity as the hall detail shows it (note "dateback", not "dateBack"). */
    Object hallCapacity(Req q) {
        Store.User u = q.user();
        JsonObject c = q.store.capacities.find("serialNumber", q.str("serialNumber"));
        Refused.check(c != null, "运力不存在");
        String st = capStatus(q, c);
        JsonObject l = line(c, lp(q, "tlId"));
        int agentType = cn(c, "agentType") == 1 ? 1 : 2;
        JsonObject out = transportRow(q, c, l);
        out.remove("dateBack");
        out.addProperty("dateback", OPEN.contains(st) ? Store.secondsUntil(cs(c, "bespokeEndTime")) : 0);
        out.addProperty("isFocus", follow(q, u, "transport", s(c, "serialNumber"), (long) n(l, "id")) == null ? 0 : 1);
        out.addProperty("canFocus", 1);
        out.addProperty("agentType", agentType);
        out.add("bespokeCash", Json.tree(num(lineCash(l, "bespokeCash"))));
        out.add("breakCash", Json.tree(num(lineCash(l, "breakCash"))));
        out.addProperty("bespokeEndTime", cs(c, "bespokeEndTime"));
        out.addProperty("orderStatusCode", st);
        out.addProperty("orderStatus", label(q, st));
        JsonObject team = team(q, c);
        if (agentType == 1) {
            JsonObject v = vehicle(q, cn(c, "agentId") > 0 ? (int) cn(c, "agentId") : i(c, "userId"));
            out.add("transportationInfo", Json.obj("icon", v == null || s(v, "transportationIcon").isEmpty() ? q.backend.url() + "/static/placeholder.png"
                    : s(v, "transportationIcon"), "mark", v == null ? "" : s(v, "mark"),
                    "transportationCategory", v == null ? cs(c, "transportationCategory") : s(v, "transportationCategory"),
                    "transportationType", v == null ? cs(c, "transportationType") : s(v, "transportationType"),
                    "load", num(v == null ? cn(c, "overallLoad") : n(v, "load"))));
        }
        out.add("teamInfo", team);
        return out;
    }

    // ---- invitations to my capacity, its contract ----

    Object invitationsToMe(Req q) {
        JsonObject c = myCapacity(q, q.str("serialNumber"));
        capStatus(q, c);
        String sn = s(c, "serialNumber");
        List<JsonObject> inv = q.store.invitations.newest(x -> sn.equals(s(x, "capacitySerialNumber")) && "pending".equals(s(x, "state"))
                && q.store.products.find("serialNumber", s(x, "product")) != null);
        JsonObject l = line(c, inv.isEmpty() ? -1 : (long) n(inv.get(0), "tid"));
        JsonObject vo = Json.obj("serialNumber", sn, "tid", (long) n(l, "id"), "loadAddressName", names(l, "loadAddressName"),
                "unloadAddressName", names(l, "unloadAddressName"), "trainNumber", vehicles(c), "transportStartTime", cs(c, "transportStartTime"),
                "transportEndTime", cs(c, "transportEndTime"), "yuanChe", num(n(l, "yuanChe")), "yuanDun", num(n(l, "yuanDun")));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject x : Store.page(inv, q.page(), q.pageSize())) rows.add(sourceInvite(q, x));
        return Json.obj("transportVo", vo, "invitationVoList", Json.arr(rows));
    }

    /** The invitation as a SourceInvite card: the cargo's numbers for the trains offered. */
    private static JsonObject sourceInvite(Req q, JsonObject x) {
        JsonObject p = q.store.products.find("serialNumber", s(x, "product"));
        int t = i(x, "trainNumber");
        JsonObject from = Json.obj("companyId", i(x, "fromCompanyId"), "userId", i(x, "fromUserId"));
        String start = ps(p, "startTime"), end = ps(p, "endTime"), remark = ps(p, "description");
        return Json.obj("serialNumber", s(p, "serialNumber"), "psn", s(x, "productSerialNumber"), "teamName", issueName(q, from),
                "userHeadPortrait", head(q, from), "star", (int) Math.round(star(q, from)), "timeDown", Store.secondsUntil(ps(p, "orderDeadline")),
                "loadAddressName", names(p, "loadAddressName"), "loadLatitudeLongitude", ps(p, "loadLatitudeLongitude"), "loadFullAddress", ps(p, "loadFullAddress"),
                "unloadAddressName", names(p, "unloadAddressName"), "unloadFullAddress", ps(p, "unloadFullAddress"),
                "unloadLatitudeLongitude", ps(p, "unloadLatitudeLongitude"), "mileage", num(pn(p, "mileage")),
                "expectCost", num(perTrain(p, "expectCost", "singleExpectCost") * t), "linePrice", num(pn(p, "linePrice")),
                "bespokeCash", num(n(x, "bespokeCash")), "breakCash", num(perTrain(p, "breakCash", "singleBreakCash") * t),
                "loadCost", num(pn(p, "loadCost")), "unloadCost", num(pn(p, "unloadCost")), "fixedDeduction", num(deduction(p, 1, "deductionMoney")),
                "increaseTonsDeduction", num(deduction(p, 3, "deductionMoney")), "increaseTonsNoDeductionTon", num(deduction(p, 3, "noDeductionTon")),
                "loseTonsDeduction", num(deduction(p, 2, "deductionMoney")), "loseTonsNoDeductionTon", num(deduction(p, 2, "noDeductionTon")),
                "transportStartTime", start.length() >= 10 ? start : null, "transportEndTime", end.length() >= 10 ? end : null,
                "productTypeName", or(ps(p, "productTypeName"), ps(p, "productNameName")), "carNumber", t + "车", "remark", remark.isEmpty() ? null : remark,
                "unitName", unitName(p), "selected", false);
    }

    /** event 1 accepts the chosen invitations (the cargo's trains go to my company as an order), 0 refuses them. */
    Object answer(Req q) {
        Store.User u = q.user();
        JsonObject b = q.json(), c = myCapacity(q, s(b, "transportSerialNumber"));
        String sn = s(c, "serialNumber");
        JsonArray keys = arr(b.get("productSerialNumbers"));
        Refused.check(!keys.isEmpty(), "请先选择被邀约信息");
        List<JsonObject> picked = new ArrayList<>();
        for (JsonElement k : keys) {
            JsonObject x = q.store.invitations.newest(y -> sn.equals(s(y, "capacitySerialNumber")) && k.getAsString().equals(s(y, "productSerialNumber"))
                    && "pending".equals(s(y, "state"))).stream().findFirst().orElse(null);
            Refused.check(x != null, "邀约不存在或已处理");
            picked.add(x);
        }
        if (Json.integer(b, "event", 0) != 1) {
            for (JsonObject x : picked) { x.addProperty("state", "refused"); x.addProperty("answerTime", Store.now()); notify(q, x, false); }
            return Reply.ok(null, "已拒绝邀约");
        }
        Refused.check(OPEN.contains(capStatus(q, c)), "该运力已不可接受邀约");
        for (JsonObject x : picked) {
            Cargo g = cargoOf(q, x);
            Refused.check(g != null, "货源不存在");
            Refused.check(remaining(q, g) > 0, "货源剩余车数不足");
        }
        JsonObject co = q.store.company(u.companyId);
        for (JsonObject x : picked) {
            Cargo g = cargoOf(q, x);
            JsonObject p = g.product();
            int t = Math.min(Math.max(1, i(x, "trainNumber")), remaining(q, g));
            JsonObject o = q.store.orders.add(Json.obj("serialNumber", q.store.serial("TP_ORDER"), "psn", q.store.serial("TP_CONTINUE"),
                    "productSerialNumber", s(p, "serialNumber"), "parentOrder", g.order() == null ? "" : s(g.order(), "serialNumber"),
                    "companyId", u.companyId, "userId", u.id, "trainNumber", t, "startTime", ps(p, "startTime"), "endTime", ps(p, "endTime"),
                    "transportSerialNumber", sn, "tid", (long) n(x, "tid"), "invitationId", (long) n(x, "id"), "createTime", Store.now()));
            setStatus(q, o, "DEALED");
            if (g.order() == null) CoreArea.takeTrains(q, p, t);
            x.addProperty("state", "accepted");
            x.addProperty("answerTime", Store.now());
            notify(q, x, true);
            q.store.orderFeed.add(Json.obj("content", (co == null ? "用户" + u.mobile.substring(Math.max(0, u.mobile.length() - 4)) : s(co, "name"))
                    + " 接受邀约承运 " + ps(p, "productNameName") + " " + t + " 车", "createTime", Store.now()));
        }
        for (JsonObject x : q.store.invitations.all())
            if (sn.equals(s(x, "capacitySerialNumber")) && "pending".equals(s(x, "state"))) x.addProperty("state", "expired");
        setStatus(q, c, "DEALED");
        c.addProperty("isAvailable", 1);
        c.addProperty("acceptTime", Store.now());
        return Reply.ok(null, "接受邀约成功");
    }

    /** The contract of my capacity: the cargo of the accepted invitation, in the trains it took. */
    Object capacityContract(Req q) {
        JsonObject c = myCapacity(q, q.str("serialNumber")), o = contractOrder(q, c);
        Refused.check(o != null, "该运力暂无合同");
        JsonObject p = q.store.products.find("serialNumber", s(o, "productSerialNumber"));
        Refused.check(p != null, "货源不存在");
        JsonObject inv = q.store.invitations.get((long) n(o, "invitationId"));
        String st = capStatus(q, c);
        JsonArray dates = new JsonArray();
        date(dates, "发布运力", or(cs(c, "issueTime"), cs(c, "createTime")));
        date(dates, "货主邀约", s(inv, "createTime"));
        date(dates, "接受邀约", s(o, "createTime"));
        date(dates, "签约截止", ps(p, "signDeadline"));
        date(dates, "运输开始", ps(p, "startTime"));
        date(dates, "运输结束", ps(p, "endTime"));
        Store.User acc = q.store.users.get(i(o, "userId"));
        JsonArray events = capacityEvents(q, c);
        JsonObject v = acc == null ? null : vehicle(q, acc.id);
        JsonArray info = new JsonArray();
        info.add(contractVo(q, p, i(o, "trainNumber")));
        return Json.obj("serialNumber", s(c, "serialNumber"), "orderSerialNumber", s(o, "serialNumber"), "orderStatus", label(q, st),
                "orderStatusCode", st, "acceptName", acc == null ? "" : or(acc.username, acc.mobile), "acceptPhone", acc == null ? "" : acc.mobile,
                "carCode", v == null ? "" : s(v, "mark"), "contractDateVos", dates, "eventVoList", events, "contractInfoVo", info);
    }

    /** What the owner may do to the capacity's contract, as eventVoList [{key}] (FreightMoreActivity, FreightMoreInviteActivity):
     *  RETURNED (退订) while the order made from its accepted invitation is held and the capacity DEALED, SIGNED (违约) once signed —
     *  the states endCapacityContract accepts. Empty for anyone else, or without such an order. PublishArea's capacity detail reads it too. */
    static JsonArray capacityEvents(Req q, JsonObject c) {
        JsonArray events = new JsonArray();
        String st = capStatus(q, c);
        if (!mine(q.user(), c) || contractOrder(q, c) == null) return events;
        if (st.equals("DEALED")) events.add(Json.obj("key", "RETURNED"));
        if (st.equals("SIGNED")) events.add(Json.obj("key", "SIGNED"));
        return events;
    }

    /** contractInfoVo[0] of a product (as posted, when kept), with the quantities and money of t trains. */
    private static JsonObject contractVo(Req q, JsonObject p, int t) {
        JsonObject base = first(p.get("contractInfoVo")), ci = base == null ? new JsonObject() : base.deepCopy();
        JsonObject prod = sec(ci, "products"), bi = sec(ci, "breakInfo"), tl = sec(ci, "transportLines"), tr = sec(ci, "transport"), is = sec(ci, "issue");
        fill(prod, p, "productNameName", "productTypeName", "productName", "productType", "unit", "description");
        prod.add("num", Json.tree(num(qty(p) / Math.max(1, trains(p)) * t)));
        prod.addProperty("unitName", unitName(p));
        bi.add("bespokeCash", Json.tree(num(perTrain(p, "bespokeCash", "singleBespokeCash") * t)));
        bi.add("breakCash", Json.tree(num(perTrain(p, "breakCash", "singleBreakCash") * t)));
        fill(tl, p, "loadFullAddress", "unloadFullAddress", "loadAddressName", "unloadAddressName", "transportType", "startTime", "endTime",
                "linePrice", "preLinePrice", "loadCost", "unloadCost", "mileage");
        tl.add("expectCost", Json.tree(num(perTrain(p, "expectCost", "singleExpectCost") * t)));
        fill(tr, p, "poundBill", "vehicleType", "vehicleVariety");
        tr.addProperty("trainNumber", t);
        tr.addProperty("specialRequire", String.join(",", strings(pv(p, "specialRequire"))));
        for (String k : List.of("specialRequireName", "vehicleTypeName", "vehicleVarietyName")) tr.add(k, Json.arr(strings(pv(p, k))));
        is.addProperty("issueWay", (int) pn(p, "issueWay"));
        fill(is, p, "orderDeadline", "signDeadline", "payDeadline");
        JsonArray prods = new JsonArray();
        prods.add(prod);
        ci.add("products", prods);
        ci.add("breakInfo", bi);
        ci.add("transportLines", tl);
        ci.add("transport", tr);
        ci.add("issue", is);
        ci.add("deductions", arr(pv(p, "deductions")).deepCopy());
        return ci;
    }

    // ---- inviting a capacity with my cargo ----

    /** My cargo that can go to one capacity line (SourceInviteActivity), and the line with my bank for the deposit. */
    Object offerableCargo(Req q) {
        Store.User u = q.user();
        JsonObject c = openCapacity(q, u, q.str("serialNumber"));
        JsonObject l = line(c, lp(q, "tid"));
        String[] bank = bank(q, u);
        JsonObject vo = Json.obj("serialNumber", s(c, "serialNumber"), "tid", (long) n(l, "id"), "loadAddressName", names(l, "loadAddressName"),
                "unloadAddressName", names(l, "unloadAddressName"), "trainNumber", vehicles(c), "transportStartTime", cs(c, "transportStartTime"),
                "transportEndTime", cs(c, "transportEndTime"), "yuanChe", num(n(l, "yuanChe")), "yuanDun", num(n(l, "yuanDun")),
                "mileage", num(n(l, "mileage")), "bankName", bank[0], "bankCardInfo", bank[1]);
        JsonArray list = new JsonArray();
        for (Cargo g : held(q, u)) {
            int remain = remaining(q, g), offer = offer(c, remain);
            if (remain <= 0 || pending(q, g, s(c, "serialNumber"), -1)) continue;
            JsonObject row = productRow(q, g.product(), g.order() == null ? trains(g.product()) : i(g.order(), "trainNumber"), remain);
            row.addProperty("psn", key(g));
            row.add("transferPrice", Json.tree(num(capPrice(g.product(), l))));
            row.add("bespokeCash", Json.tree(num(perTrain(g.product(), "bespokeCash", "singleBespokeCash") * offer)));
            list.add(row);
        }
        return Json.obj("transportVo", vo, "invitationVoList", list);
    }

    Object inviteFromHall(Req q) {
        Store.User u = q.user();
        JsonObject co = q.store.company(u.companyId);
        Refused.check((co == null ? u.transportState : Json.integer(co, "transportState", u.transportState)) == 1, "您所在企业暂无运力邀约权限");
        JsonObject b = q.json(), c = openCapacity(q, u, s(b, "transportSerialNumber"));
        JsonArray keys = arr(b.get("productSerialNumbers"));
        Refused.check(!keys.isEmpty(), "请选择匹配的货源");
        List<Cargo> gs = new ArrayList<>();
        for (JsonElement k : keys) {
            Cargo g = cargo(q, u, k.getAsString());
            Refused.check(g != null, "货源不存在");
            Refused.check(remaining(q, g) > 0, "货源剩余车数不足");
            Refused.check(!pending(q, g, s(c, "serialNumber"), -1), "该货源已邀约过此运力");
            gs.add(g);
        }
        for (Cargo g : gs) invite(q, u, g, c, (long) n(b, "tid"));
        return Reply.ok(null, "邀约成功");
    }

    // ---- my cargo orders, capacities for them ----

    /** Products my company published (contractAttribute 2) and orders it holds (1), newest first. */
    Object myCargo(Req q) {
        Store.User u = q.user();
        String status = q.str("orderStatus"), load = q.str("loadFullAddress"), unload = q.str("unloadFullAddress");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject p : q.store.products.newest(p -> mine(u, p))) rows.add(cargoRow(q, new Cargo(p, null)));
        for (JsonObject o : q.store.orders.newest(o -> mine(u, o))) {
            JsonObject p = q.store.products.find("serialNumber", s(o, "productSerialNumber"));
            if (p != null) rows.add(cargoRow(q, new Cargo(p, o)));
        }
        rows.sort(Comparator.comparing((JsonObject x) -> s(x, "createTime")).reversed());
        rows.removeIf(x -> (!status.isEmpty() && !status.equals("0") && !status.equals(s(x, "contractStatusCode")))
                || !matches(s(x, "loadPlace"), load) || !matches(s(x, "unloadPlace"), unload));
        for (JsonObject x : rows) { x.remove("loadPlace"); x.remove("unloadPlace"); }
        return pageObj(q, rows);
    }

    private static JsonObject cargoRow(Req q, Cargo g) {
        JsonObject p = g.product(), o = g.order();
        String st = o == null ? s(p, "orderStatusCode") : orderStatus(o, p), way = String.valueOf((int) pn(p, "issueWay"));
        int t = o == null ? trains(p) : i(o, "trainNumber");
        return Json.obj("serialNumber", s(p, "serialNumber"), "psn", o == null ? s(p, "psn") : key(g), "contractStatus", label(q, st), "contractStatusCode", st,
                "contractAttribute", o == null ? 2 : 1, "contractAttributeName", o == null ? "发布合同" : "承接合同", "issueWay", (int) pn(p, "issueWay"),
                "issueWayName", ISSUE_WAYS.getOrDefault(way, ""), "loadAddressName", names(p, "loadAddressName"), "unloadAddressName", names(p, "unloadAddressName"),
                "mileage", num(pn(p, "mileage")), "transportType", (int) pn(p, "transportType"), "productNameName", ps(p, "productNameName"),
                "expectCost", num(perTrain(p, "expectCost", "singleExpectCost") * t), "startTime", ps(p, "startTime"), "endTime", ps(p, "endTime"),
                "payDeadline", ps(p, "payDeadline"), "signDeadline", ps(p, "signDeadline"), "linePrice", num(pn(p, "linePrice")),
                "yuanDun", pv(p, "yuanDun") == null ? null : num(pn(p, "yuanDun")), "unitName", unitName(p), "remainTrainNum", remaining(q, g),
                "createTime", or(s(o == null ? p : o, "createTime"), ""), "loadPlace", place(p, "load"), "unloadPlace", place(p, "unload"));
    }

    /** Open capacity lines of other companies for one of my cargoes, compared with it (labels, dearer / cheaper). */
    Object capacitiesForCargo(Req q) {
        Store.User u = q.user();
        Cargo g = cargo(q, u, q.str("serialNumber"));
        Refused.check(g != null, "合同不存在");
        JsonObject p = g.product();
        int remain = remaining(q, g);
        boolean car = "车".equals(unitName(p));
        double myPrice = pn(p, "linePrice"), remainQty = qty(p) / Math.max(1, trains(p)) * remain, myCost = myPrice * (car ? remain : remainQty);
        JsonObject vo = Json.obj("serialNumber", key(g), "loadFullAddress", ps(p, "loadFullAddress"), "unloadFullAddress", ps(p, "unloadFullAddress"),
                "remainTrainNum", remain, "bespokeCash", num(perTrain(p, "bespokeCash", "singleBespokeCash") * remain),
                "breakCash", num(perTrain(p, "breakCash", "singleBreakCash") * remain), "transportStartTime", ps(p, "startTime"),
                "transportEndTime", ps(p, "endTime"), "linePrice", num(myPrice), "unitName", unitName(p));
        List<JsonObject> rows = new ArrayList<>();
        Map<JsonObject, Integer> score = new HashMap<>();
        for (JsonObject c : q.store.capacities.newest(c -> !mine(u, c) && OPEN.contains(capStatus(q, c))))
            for (JsonObject l : lineList(c)) {
                if (pending(q, g, s(c, "serialNumber"), (long) n(l, "id"))) continue;
                double price = capPrice(p, l), cost = price * (car ? remain : remainQty);
                JsonObject row = Json.obj("tid", (long) n(l, "id"), "serialNumber", s(c, "serialNumber"), "loadAddressName", names(l, "loadAddressName"),
                        "loadLatitudeLongitude", s(l, "loadLatitudeLongitude"), "unloadAddressName", names(l, "unloadAddressName"),
                        "unloadLatitudeLongitude", s(l, "unloadLatitudeLongitude"), "mileage", num(n(l, "mileage")), "linePrice", num(price),
                        "totalLinePrice", num(Math.abs(price - myPrice)), "linePriceType", Double.compare(r2(price), r2(myPrice)),
                        "expectCost", num(cost), "totalExpectCost", num(Math.abs(cost - myCost)), "expectCostType", Double.compare(r2(cost), r2(myCost)),
                        "trainNumber", vehicles(c), "bespokeCash", num(lineCash(l, "bespokeCash")), "breakCash", num(lineCash(l, "breakCash")),
                        "transportStartTime", cs(c, "transportStartTime"), "transportEndTime", cs(c, "transportEndTime"), "label", null,
                        "teamName", issueName(q, c), "teamCarNumber", vehicles(c), "userHeadPortrait", head(q, c), "star", star(q, c));
                List<String> labels = new ArrayList<>();
                if (city(p, "load").equals(city(l, "load")) && city(p, "unload").equals(city(l, "unload")) && !city(l, "load").isEmpty()) labels.add("线路最优");
                String from = cs(c, "transportStartTime"), to = cs(c, "transportEndTime"), a = ps(p, "startTime"), z = ps(p, "endTime");
                if (from.length() >= 10 && to.length() >= 10 && a.length() >= 10 && z.length() >= 10
                        && from.substring(0, 10).compareTo(a.substring(0, 10)) <= 0 && to.substring(0, 10).compareTo(z.substring(0, 10)) >= 0) labels.add("时间最适");
                if (!labels.isEmpty()) row.addProperty("label", String.join(",", labels));
                score.put(row, labels.size());
                rows.add(row);
            }
        double min = rows.stream().mapToDouble(x -> n(x, "linePrice")).min().orElse(0);
        for (JsonObject row : rows)
            if (n(row, "linePrice") == min) { row.addProperty("label", s(row, "label").isEmpty() ? "价格最低" : s(row, "label") + ",价格最低"); score.merge(row, 1, Integer::sum); }
        rows.sort(Comparator.comparing((JsonObject x) -> -score.get(x)));
        return Json.obj("contractVo", vo, "contractInvitationVoList", Json.arr(rows));
    }

    Object inviteCapacities(Req q) {
        Store.User u = q.user();
        JsonObject b = q.json();
        Cargo g = cargo(q, u, s(b, "productSerialNumber"));
        Refused.check(g != null, "合同不存在");
        JsonArray picks = arr(b.get("transportSerialNumbers"));
        Refused.check(!picks.isEmpty(), "请先选择被邀约信息");
        Refused.check(remaining(q, g) > 0, "剩余车数不足");
        List<JsonObject> cs = new ArrayList<>();
        for (JsonElement e : picks) cs.add(openCapacity(q, u, s(e.getAsJsonObject(), "serialNumber")));
        for (int k = 0; k < cs.size(); k++) {
            long tid = (long) n(picks.get(k).getAsJsonObject(), "tid");
            if (!pending(q, g, s(cs.get(k), "serialNumber"), tid)) invite(q, u, g, cs.get(k), tid);
        }
        return Reply.ok(null, "发起邀约成功");
    }

    private static void invite(Req q, Store.User u, Cargo g, JsonObject c, long tid) {
        int t = offer(c, remaining(q, g));
        JsonObject l = line(c, tid);
        WalletArea.remind(q.store, i(c, "userId"), "003", "运力邀约", "收到运力邀约", issueName(q, Json.obj("companyId", u.companyId, "userId", u.id))
                + " 邀请您的运力 " + s(c, "serialNumber") + " 承运 " + ps(g.product(), "productNameName") + " " + t + " 车。", "");
        q.store.invitations.add(Json.obj("capacitySerialNumber", s(c, "serialNumber"), "tid", present(l, "id") ? (long) n(l, "id") : tid,
                "productSerialNumber", key(g), "product", s(g.product(), "serialNumber"), "order", g.order() == null ? "" : s(g.order(), "serialNumber"),
                "fromCompanyId", u.companyId, "fromUserId", u.id, "toCompanyId", i(c, "companyId"), "toUserId", i(c, "userId"), "trainNumber", t,
                "bespokeCash", num(perTrain(g.product(), "bespokeCash", "singleBespokeCash") * t), "state", "pending", "createTime", Store.now()));
    }

    /** Tells the inviter how the capacity owner answered. */
    private static void notify(Req q, JsonObject x, boolean accepted) {
        JsonObject p = q.store.products.find("serialNumber", s(x, "product"));
        WalletArea.remind(q.store, i(x, "fromUserId"), "003", "运力邀约", accepted ? "运力邀约已接受" : "运力邀约已拒绝",
                issueName(q, Json.obj("companyId", i(x, "toCompanyId"), "userId", i(x, "toUserId"))) + (accepted ? " 已接受" : " 已拒绝") + "您对运力 "
                        + s(x, "capacitySerialNumber") + " 的邀约（" + ps(p, "productNameName") + " " + i(x, "trainNumber") + " 车）。", "");
    }

    /** For PublishArea's GET contracts/unsubscribe and contracts/breach, which the capacity screens (FreightManage, FreightMore,
     *  FreightMoreInvite) also call with a capacity's number: unsubscribe ends a DEALED capacity contract, breach a SIGNED one
     *  (COMPENSATE); the trains go back to the cargo. Answers null when the number is no capacity. */
    static Reply endCapacityContract(Req q, boolean breach) {
        JsonObject c = q.store.capacities.find("serialNumber", q.str("serialNumber"));
        if (c == null) return null;
        Refused.check(mine(q.user(), c), "无权操作该运力");
        Refused.check(capStatus(q, c).equals(breach ? "SIGNED" : "DEALED"), breach ? "当前状态不可违约" : "当前状态不可退订");
        JsonObject o = contractOrder(q, c);
        if (o != null) {
            setStatus(q, o, breach ? "COMPENSATE" : "UNSOLD");
            JsonObject p = q.store.products.find("serialNumber", s(o, "productSerialNumber"));
            if (p != null && s(o, "parentOrder").isEmpty()) {
                int total = trains(p), remain = Math.min(total, i(p, "remainTrainNum") + i(o, "trainNumber"));
                boolean open = Store.secondsUntil(ps(p, "orderDeadline")) > 0;
                p.addProperty("remainTrainNum", remain);
                p.add("remainProductNum", Json.tree(num(qty(p) / Math.max(1, total) * remain)));
                p.addProperty("offeredNum", Math.max(0, i(p, "offeredNum") - i(o, "trainNumber")));
                setStatus(q, p, remain >= total ? (open ? "ISSUED" : "UNSOLD") : (open ? "DEALING" : "DEALED"));
            }
        }
        setStatus(q, c, breach ? "COMPENSATE" : "UNSOLD");
        c.addProperty("isAvailable", 0);
        return Reply.ok(null, breach ? "操作成功" : "退订成功");
    }

    // ---- follows ----

    Object followedProducts(Req q) {
        Store.User u = q.user();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject f : follows(q, u, "product")) {
            JsonObject p = q.store.products.find("serialNumber", s(f, "serialNumber"));
            if (p != null) rows.add(productRow(q, p, trains(p), i(p, "remainTrainNum")));
        }
        return Json.arr(Store.page(rows, q.page(), q.pageSize()));
    }

    Object followedCapacities(Req q) {
        Store.User u = q.user();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject f : follows(q, u, "transport")) {
            JsonObject c = q.store.capacities.find("serialNumber", s(f, "serialNumber"));
            if (c != null) rows.add(transportRow(q, c, line(c, (long) n(f, "tlId"))));
        }
        return Json.arr(Store.page(rows, q.page(), q.pageSize()));
    }

    // ---- split orders: inventory, assignees ----

    /** Orders my company holds, with what is left to split (no paging: the app asks once); serialNumber is the order's cargo key
     *  (TP_CONTINUE…), psn its product (TP_PRODUCT…): the app picks each number by its prefix. */
    Object inventory(Req q) {
        Store.User u = q.user();
        JsonArray out = new JsonArray();
        for (JsonObject o : q.store.orders.newest(o -> mine(u, o))) {
            JsonObject p = q.store.products.find("serialNumber", s(o, "productSerialNumber"));
            if (p == null || !HELD.contains(orderStatus(o, p))) continue;
            Cargo g = new Cargo(p, o);
            int t = i(o, "trainNumber"), remain = remaining(q, g);
            boolean split = remain < t;
            String sign = ps(p, "signDeadline");
            double perQty = qty(p) / Math.max(1, trains(p));
            // serialNumber is the order's own key: the split form asks its detail by serialNumber alone
            out.add(Json.obj("serialNumber", key(g), "psn", s(p, "serialNumber"), "divideState", split ? 2 : 1, "divideStateName", split ? "已拆分" : "未拆分",
                    "signCountdown", (int) Math.ceil(Store.secondsUntil(sign) / 86400.0), "remainProductNum", num(perQty * remain), "remainTrainNum", remain,
                    "loadAddress", String.join("", strings(pv(p, "loadAddressName"))), "loadAddressCode", Json.arr(List.of(ps(p, "loadAddress").split(","))),
                    "loadAddressName", names(p, "loadAddressName"), "loadFullAddress", ps(p, "loadFullAddress"), "loadLatitudeLongitude", ps(p, "loadLatitudeLongitude"),
                    "unloadAddress", String.join("", strings(pv(p, "unloadAddressName"))), "unloadAddressCode", Json.arr(List.of(ps(p, "unloadAddress").split(","))),
                    "unloadAddressName", names(p, "unloadAddressName"), "unloadFullAddress", ps(p, "unloadFullAddress"),
                    "unloadLatitudeLongitude", ps(p, "unloadLatitudeLongitude"), "mileage", num(pn(p, "mileage")),
                    "expectCost", num(perTrain(p, "expectCost", "singleExpectCost") * remain), "bespokeCash", num(perTrain(p, "bespokeCash", "singleBespokeCash") * t),
                    "signDeadline", sign, "linePrice", num(pn(p, "linePrice")), "preLinePrice", num(pn(p, "preLinePrice")), "startTime", ps(p, "startTime"),
                    "endTime", ps(p, "endTime"), "yuanDun", num(pn(p, "yuanDun")), "unit", unit(p), "issueWay", (int) pn(p, "issueWay"),
                    "wayType", ps(p, "transportWay")));
        }
        return out;
    }

    /** My company's fleets (UserArea records; body paging; numFilter 1 = only fleets with drivers). */
    Object fleets(Req q) {
        Store.User u = q.user();
        boolean nonEmpty = q.intParam("numFilter", 0) == 1;
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject f : u.companyId > 0 ? UserArea.fleets(q.store, u.companyId) : List.<JsonObject>of()) {
            JsonObject row = UserArea.fleetRow(q, f);
            row.addProperty("selected", false);
            if (!nonEmpty || i(row, "number") > 0) rows.add(row);
        }
        return pageObj(q, rows);
    }

    /** Drivers (the driver role) of my company as AssignDriver rows; transportation* null when no vehicle is bound. */
    Object drivers(Req q) {
        Store.User u = q.user();
        Refused.check(u.companyId > 0 && q.intParam("companyId", -1) == u.companyId, "无权查看该企业人员");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject m : UserArea.members(q.store, u.companyId)) {
            Store.User d = q.store.users.get(i(m, "userId"));
            if (d == null || !UserArea.hasRole(m, UserArea.DRIVER)) continue;
            JsonObject v = vehicle(q, d.id);
            String name = or(d.username, d.mobile);
            rows.add(Json.obj("userId", (long) d.id, "mobile", d.mobile, "firstName", name.substring(0, Math.min(1, name.length())),
                    "lastName", name.length() > 1 ? name.substring(1) : "", "name", name, "roleId", UserArea.DRIVER,
                    "roleName", UserArea.roleName(q, UserArea.DRIVER), "relation", Json.integer(m, "relation", 1), "isDanger", v == null ? 0 : i(v, "isDanger"),
                    "headPortrait", d.headPortraitUrl, "transportationType", v == null ? null : s(v, "transportationType"),
                    "transportationCategory", v == null ? null : s(v, "transportationCategory")));
        }
        return pageObj(q, rows);
    }

    // ---- pickups and waybills ----

    /** Pickup notes: the visible waybills grouped by order (originSn), filtered by the order number typed. */
    Object pickups(Req q) {
        Store.User u = q.user();
        String key = q.str("serialNumber");
        Map<String, List<JsonObject>> groups = new LinkedHashMap<>();
        for (JsonObject w : q.store.table("waybills").newest(w -> visible(q, u, w)))
            if (s(w, "originSn").contains(key)) groups.computeIfAbsent(s(w, "originSn"), k -> new ArrayList<>()).add(w);
        List<JsonObject> rows = new ArrayList<>();
        for (Map.Entry<String, List<JsonObject>> e : groups.entrySet()) {
            JsonObject p = origin(q, e.getValue().get(0))[1];
            String exp = e.getValue().stream().map(w -> s(w, "expectedShippingTime")).filter(x -> !x.isEmpty()).min(String::compareTo).orElse("");
            rows.add(Json.obj("originSn", e.getKey(), "realAmount", String.valueOf(num(e.getValue().stream().mapToDouble(w -> n(w, "realNumber")).sum())),
                    "transport_route", names(p, "loadAddressName").get(1).getAsString() + "-" + names(p, "unloadAddressName").get(1).getAsString(),
                    "expected_shipping_time", exp));
        }
        return Json.arr(Store.page(rows, q.page(), q.pageSize()));
    }

    Object pickup(Req q) {
        Store.User u = q.user();
        String sn = q.str("serialNumber");
        List<JsonObject> ws = q.store.table("waybills").newest(w -> sn.equals(s(w, "originSn")) && visible(q, u, w));
        Refused.check(!ws.isEmpty(), "提货单不存在");
        JsonObject p = origin(q, ws.get(0))[1];
        JsonArray users = new JsonArray();
        for (JsonObject w : ws) {
            JsonObject car = q.store.table("vehicles").find("mark", s(w, "plateNumber"));
            users.add(Json.obj("orderNumber", s(w, "executeDriverSn"), "name", s(w, "executeDriver"), "phone", s(w, "mobile"), "mark", s(w, "plateNumber"),
                    "tonnes", String.valueOf(num(n(w, "realNumber"))), "type", car == null ? "" : s(car, "transportationType"),
                    "time", or(s(w, "shippingTime"), s(w, "expectedShippingTime"))));
        }
        return Json.obj("originSn", sn, "loadingPlace", ps(p, "loadFullAddress"), "unloadingPlace", ps(p, "unloadFullAddress"),
                "tonnes", String.valueOf(num(ws.stream().mapToDouble(w -> n(w, "realNumber")).sum())),
                "time", ws.stream().map(w -> or(s(w, "shippingTime"), s(w, "expectedShippingTime"))).max(String::compareTo).orElse(""),
                "pickUpGoodsInfoCompAppListVos", users);
    }

    /** Carrier waybills, searched (body querySearch) in order no., waybill no., driver, phone and plate. */
    Object waybills(Req q) {
        Store.User u = q.user();
        String key = q.str("querySearch");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject w : q.store.table("waybills").newest(w -> visible(q, u, w))) {
            if (!(s(w, "originSn") + "|" + s(w, "executeDriverSn") + "|" + s(w, "executeDriver") + "|" + s(w, "mobile") + "|" + s(w, "plateNumber")).contains(key)) continue;
            JsonObject p = origin(q, w)[1];
            rows.add(Json.obj("originSn", s(w, "originSn"), "isComplete", i(w, "isComplete"), "loadAddressName", names(p, "loadAddressName"),
                    "unloadAddressName", names(p, "unloadAddressName"), "executeDriver", s(w, "executeDriver"), "mobile", s(w, "mobile"),
                    "plateNumber", s(w, "plateNumber"), "realNumber", num(n(w, "realNumber")), "realAmount", num(n(w, "realAmount")),
                    "expectedShippingTime", s(w, "expectedShippingTime"), "shippingTime", s(w, "shippingTime"), "executeDriverSn", s(w, "executeDriverSn"),
                    "mileage", String.valueOf(num(pn(p, "mileage"))), "isComment", "true".equals(s(w, "isComment"))));
        }
        return Json.arr(Store.page(rows, q.page(), q.pageSize()));
    }

    /** Rates the driver of a completed waybill once: score 1–5, content = tag values of dictionary 026. */
    Object rate(Req q) {
        Store.User u = q.user();
        JsonObject w = q.store.table("waybills").find("executeDriverSn", q.str("serialNumber"));
        Refused.check(w != null && visible(q, u, w), "承运单不存在");
        Refused.check(i(w, "isComplete") == 1, "运单未完成，暂不能评价");
        Refused.check(!"true".equals(s(w, "isComment")), "该运单已评价");
        int score = q.intParam("score", 0);
        Refused.check(score >= 1 && score <= 5, "请选择评分");
        String content = q.str("content");
        for (String tag : content.split(","))
            Refused.check(tag.isEmpty() || !q.backend.platform().label("026", tag).isEmpty(), "评价标签不存在");
        w.addProperty("isComment", true);
        w.addProperty("score", score);
        w.addProperty("content", content);
        w.addProperty("commentTime", Store.now());
        w.addProperty("commentUserId", u.id);
        Store.User driver = i(w, "driverUserId") > 0 ? q.store.users.get(i(w, "driverUserId")) : q.store.userByMobile(s(w, "mobile"));
        if (driver != null) q.store.table("driverComments").add(Json.obj("driverUserId", driver.id, "score", score, "content", content,
                "executeDriverSn", s(w, "executeDriverSn"), "userId", u.id, "createTime", Store.now()));
        return Reply.ok(null, "评价成功");
    }

    Object waybill(Req q) {
        Store.User u = q.user();
        JsonObject w = q.store.table("waybills").find("executeDriverSn", q.str("serialNumber"));
        Refused.check(w != null && visible(q, u, w), "承运单不存在");
        JsonObject[] op = origin(q, w);
        JsonObject o = op[0], p = op[1];
        int t = o == null ? trains(p) : i(o, "trainNumber");
        boolean car = "车".equals(unitName(p));
        double price = pn(p, "linePrice"), per = car ? (pn(p, "mileage") > 0 ? price / pn(p, "mileage") : 0) : (pn(p, "preLinePrice") > 0 ? pn(p, "preLinePrice") : price);
        JsonObject co = q.store.company(i(p, "companyId"));
        Store.User owner = q.store.users.get(i(p, "userId"));
        String round = or(ps(p, "roundDown"), "001");
        return Json.obj("loadingPlace", ps(p, "loadFullAddress"), "unloadingPlace", ps(p, "unloadFullAddress"),
                "category", or(ps(p, "productTypeName"), ps(p, "productNameName")), "productName", ps(p, "productNameName"),
                "tonnageCarried", String.valueOf(num(qty(p) / Math.max(1, trains(p)) * t)), "shippingTime", ps(p, "timeCost").isEmpty() ? "" : ps(p, "timeCost") + "小时",
                "freightUnitPrice", car ? num(price) + "元/车(" + num(per) + "元/车公里)" : num(price) + "元/吨(" + num(per) + "元/吨)",
                "chargingFineCompAppVo", Json.obj("zeroingMethod", q.backend.platform().label("009", round), "loadingFee", num(pn(p, "loadCost")),
                        "unloadingFee", num(pn(p, "unloadCost")), "poundOrderType", (int) pn(p, "poundBill"), "fixedDeduction", num(deduction(p, 1, "deductionMoney")),
                        "loseTonsDeduction", num(deduction(p, 2, "deductionMoney")), "increaseTonsDeduction", num(deduction(p, 3, "deductionMoney")),
                        "description", ps(p, "description")),
                "shipperInformationCompAppVo", Json.obj("companyName", co == null ? issueName(q, p) : s(co, "name"), "phone", owner == null ? "" : owner.mobile),
                "carrierInformationCompAppVo", Json.obj("name", s(w, "executeDriver"), "phone", s(w, "mobile"), "mark", s(w, "plateNumber"),
                        "transportationCategory", s(w, "transportationCategory")),
                "orderStatusCompAppVo", Json.obj("orderNumber", s(w, "originSn"), "carrierNumber", s(w, "executeDriverSn")));
    }

    /** [order or null, product] a waybill was carried under. */
    private static JsonObject[] origin(Req q, JsonObject w) {
        JsonObject o = q.store.orders.find("serialNumber", s(w, "originSn"));
        JsonObject p = q.store.products.find("serialNumber", o != null ? s(o, "productSerialNumber") : s(w, "originSn"));
        return new JsonObject[]{o, p == null ? new JsonObject() : p};
    }

    private static boolean visible(Req q, Store.User u, JsonObject w) {
        JsonObject[] op = origin(q, w);
        return mine(u, op[0]) || mine(u, op[1]) || mine(u, w);
    }

    // ---- shared rows ----

    /** A Product row (every entity field present: Gson leaves Kotlin defaults null) for held / remaining trains. */
    private static JsonObject productRow(Req q, JsonObject p, int held, int remain) {
        double perQty = qty(p) / Math.max(1, trains(p));
        String st = s(p, "orderStatusCode");
        return Json.obj("serialNumber", s(p, "serialNumber"), "psn", s(p, "psn"), "offeredNum", i(p, "offeredNum"), "orderStatusCode", st,
                "orderStatus", label(q, st), "issueName", issueName(q, p), "issueStar", star(q, p), "issueHeadPortrait", head(q, p),
                "totalProductNum", num(perQty * held), "totalTrainNum", held, "remainProductNum", num(perQty * remain), "remainTrainNum", remain,
                "productTypeName", ps(p, "productTypeName"), "productNameName", ps(p, "productNameName"), "loadAddressName", names(p, "loadAddressName"),
                "unloadAddressName", names(p, "unloadAddressName"), "mileage", num(pn(p, "mileage")), "linePrice", num(pn(p, "linePrice")),
                "expectCost", num(perTrain(p, "expectCost", "singleExpectCost") * held), "yuanDun", num(pn(p, "yuanDun")),
                "dateBack", OPEN.contains(st) ? Store.secondsUntil(ps(p, "orderDeadline")) : 0, "startTime", ps(p, "startTime"), "endTime", ps(p, "endTime"),
                "transportType", (int) pn(p, "transportType"), "loadFullAddress", ps(p, "loadFullAddress"), "unloadFullAddress", ps(p, "unloadFullAddress"),
                "transferPrice", num(pn(p, "transferPrice")), "transportStartTime", ps(p, "startTime"), "transportEndTime", ps(p, "endTime"),
                "showSelect", false, "selected", false, "unit", unit(p), "unitName", unitName(p), "issueWay", (int) pn(p, "issueWay"),
                "bespokeCash", num(perTrain(p, "bespokeCash", "singleBespokeCash") * held));
    }

    /** A Transport row: one line of a capacity. */
    private static JsonObject transportRow(Req q, JsonObject c, JsonObject l) {
        return Json.obj("serialNumber", s(c, "serialNumber"), "issueName", issueName(q, c), "issueStar", star(q, c), "issueHeadPortrait", head(q, c),
                "agentType", (int) cn(c, "agentType"), "transportationCategory", cs(c, "transportationCategory"), "transportationType", cs(c, "transportationType"),
                "transportStartTime", cs(c, "transportStartTime"), "transportEndTime", cs(c, "transportEndTime"), "tlId", (long) n(l, "id"),
                "loadAddressName", names(l, "loadAddressName"), "unloadAddressName", names(l, "unloadAddressName"), "mileage", num(n(l, "mileage")),
                "yuanChe", num(n(l, "yuanChe")), "yuanDun", num(n(l, "yuanDun")), "expectCost", num(n(l, "expectCost")), "number", vehicles(c),
                "dateBack", OPEN.contains(capStatus(q, c)) ? Store.secondsUntil(cs(c, "bespokeEndTime")) : 0, "showSelect", false, "selected", false);
    }

    /** teamInfo of a capacity: its fleet (agentId, UserArea's fleets) with the drivers' default vehicles. */
    private static JsonObject team(Req q, JsonObject c) {
        JsonObject f = q.store.table("fleets").get((long) cn(c, "agentId"));
        JsonArray users = new JsonArray();
        if (f == null) return Json.obj("name", cs(c, "agentName"), "overallLoad", num(cn(c, "overallLoad")), "teamTransportation", new JsonArray(), "tramUsers", users);
        for (JsonObject d : UserArea.drivers(f)) {
            Store.User du = q.store.users.get(i(d, "userId"));
            if (du == null) continue;
            JsonObject row = UserArea.driverRow(q, du, q.store.table("vehicles").get((long) n(d, "transportationId")));
            row.addProperty("mark", s(row, "defaultTransportation"));
            row.addProperty("headPortrait", du.headPortraitUrl);
            users.add(row);
        }
        JsonObject row = UserArea.fleetRow(q, f);
        return Json.obj("name", s(f, "name"), "overallLoad", row.get("overallLoad"), "teamTransportation",
                Json.arr(strings(row.get("transportationCategory"))), "tramUsers", users);
    }

    /** A user's default vehicle (UserArea), or null. */
    private static JsonObject vehicle(Req q, int userId) { return UserArea.defaultCar(q.store, userId); }

    /** [bankName, last 4 digits] of my company's verified card (WalletArea), else the wallet balance. */
    private static String[] bank(Req q, Store.User u) {
        for (JsonObject b : q.store.table(WalletArea.CARDS).newest(b -> u.companyId > 0 ? i(b, "companyId") == u.companyId : i(b, "userId") == u.id))
            if ("succeeded".equals(s(b, "status"))) return new String[]{s(b, "bankName"), s(b, "acctNo").substring(Math.max(0, s(b, "acctNo").length() - 4))};
        return new String[]{"钱包余额", ""};
    }

    // ---- cargo held by me ----

    /** The cargo behind a key: my order (by its key, then by its product), else my product (by serialNumber, then psn). */
    private static Cargo cargo(Req q, Store.User u, String k) {
        if (k == null || k.isEmpty()) return null;
        for (JsonObject o : q.store.orders.newest(o -> mine(u, o))) {
            JsonObject p = q.store.products.find("serialNumber", s(o, "productSerialNumber"));
            if (p != null && key(new Cargo(p, o)).equals(k)) return new Cargo(p, o);
        }
        for (JsonObject o : q.store.orders.newest(o -> mine(u, o) && k.equals(s(o, "productSerialNumber")))) {
            JsonObject p = q.store.products.find("serialNumber", k);
            if (p != null) return new Cargo(p, o);
        }
        JsonObject p = q.store.products.find("serialNumber", k);
        if (p == null) p = q.store.products.newest(x -> k.equals(s(x, "psn"))).stream().filter(x -> mine(u, x)).findFirst().orElse(null);
        return p != null && mine(u, p) ? new Cargo(p, null) : null;
    }

    private static Cargo cargoOf(Req q, JsonObject inv) {
        JsonObject p = q.store.products.find("serialNumber", s(inv, "product"));
        JsonObject o = s(inv, "order").isEmpty() ? null : q.store.orders.find("serialNumber", s(inv, "order"));
        return p == null || (!s(inv, "order").isEmpty() && o == null) ? null : new Cargo(p, o);
    }

    /** Everything my company can offer: orders it holds and its open products. */
    private static List<Cargo> held(Req q, Store.User u) {
        List<Cargo> out = new ArrayList<>();
        for (JsonObject o : q.store.orders.newest(o -> mine(u, o))) {
            JsonObject p = q.store.products.find("serialNumber", s(o, "productSerialNumber"));
            if (p != null && HELD.contains(orderStatus(o, p))) out.add(new Cargo(p, o));
        }
        for (JsonObject p : q.store.products.newest(p -> mine(u, p) && OPEN.contains(s(p, "orderStatusCode")))) out.add(new Cargo(p, null));
        return out;
    }

    private static String key(Cargo g) {
        if (g.order() == null) return s(g.product(), "serialNumber");
        String psn = s(g.order(), "psn");
        return !psn.isEmpty() && !psn.equals(s(g.product(), "psn")) ? psn : s(g.order(), "serialNumber");
    }

    private static int remaining(Req q, Cargo g) {
        if (g.order() == null) return i(g.product(), "remainTrainNum");
        String k = key(g), sn = s(g.order(), "serialNumber");
        int used = 0;
        for (JsonObject p : q.store.products.all())
            if (k.equals(s(p, "psn")) && i(p, "companyId") == i(g.order(), "companyId") && !DEAD.contains(s(p, "orderStatusCode"))) used += trains(p);
        for (JsonObject o : q.store.orders.all())
            if (sn.equals(s(o, "parentOrder")) && !DEAD.contains(s(o, "orderStatusCode"))) used += i(o, "trainNumber");
        return Math.max(0, i(g.order(), "trainNumber") - used);
    }

    private static boolean pending(Req q, Cargo g, String capacity, long tid) {
        String order = g.order() == null ? "" : s(g.order(), "serialNumber");
        return q.store.invitations.count(x -> capacity.equals(s(x, "capacitySerialNumber")) && "pending".equals(s(x, "state"))
                && s(g.product(), "serialNumber").equals(s(x, "product")) && order.equals(s(x, "order")) && (tid < 0 || (long) n(x, "tid") == tid)) > 0;
    }

    /** A held order's state: a group order still DEALING takes its product's state once the group is closed. */
    private static String orderStatus(JsonObject o, JsonObject p) {
        String st = s(o, "orderStatusCode");
        return st.equals("DEALING") && Set.of("DEALED", "SIGNED", "UNPAID").contains(s(p, "orderStatusCode")) ? s(p, "orderStatusCode") : st;
    }

    // ---- capacities ----

    private static JsonObject myCapacity(Req q, String sn) {
        Store.User u = q.user();
        JsonObject c = q.store.capacities.find("serialNumber", sn);
        Refused.check(c != null && mine(u, c), "运力不存在");
        return c;
    }

    private static JsonObject openCapacity(Req q, Store.User u, String sn) {
        JsonObject c = q.store.capacities.find("serialNumber", sn);
        Refused.check(c != null, "运力不存在");
        Refused.check(!mine(u, c), "不能邀约本企业发布的运力");
        Refused.check(OPEN.contains(capStatus(q, c)), "该运力已停止接单");
        return c;
    }

    /** The stored state; an ISSUED capacity past its bespokeEndTime becomes UNSOLD. */
    private static String capStatus(Req q, JsonObject c) {
        String st = s(c, "orderStatusCode"), end = cs(c, "bespokeEndTime");
        if (st.equals("ISSUED") && !end.isEmpty() && Store.secondsUntil(end) == 0) setStatus(q, c, st = "UNSOLD");
        return st;
    }

    private static JsonObject contractOrder(Req q, JsonObject c) {
        String sn = s(c, "serialNumber");
        return q.store.orders.newest(o -> sn.equals(s(o, "transportSerialNumber")) && !DEAD.contains(s(o, "orderStatusCode"))).stream().findFirst().orElse(null);
    }

    private static JsonObject info(JsonObject c) { JsonObject f = first(c.get("transportInfoVos")); return f == null ? c : f; }

    private static String cs(JsonObject c, String k) { return present(c, k) ? s(c, k) : s(info(c), k); }

    private static double cn(JsonObject c, String k) { return present(c, k) ? n(c, k) : n(info(c), k); }

    private static int vehicles(JsonObject c) { return (int) (cn(c, "number") > 0 ? cn(c, "number") : cn(c, "agentNumber")); }

    private static int offer(JsonObject c, int remain) { return vehicles(c) > 0 ? Math.min(remain, vehicles(c)) : remain; }

    private static List<JsonObject> lineList(JsonObject c) {
        JsonArray a = arr(c.get("transportLines"));
        if (a.isEmpty()) a = arr(info(c).get("transportLines"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : a) if (e.isJsonObject()) out.add(e.getAsJsonObject());
        if (out.isEmpty()) out.add(c);
        return out;
    }

    /** The line with this id, else the first. */
    private static JsonObject line(JsonObject c, long tlId) {
        List<JsonObject> ls = lineList(c);
        return ls.stream().filter(l -> present(l, "id") && (long) n(l, "id") == tlId).findFirst().orElse(ls.get(0));
    }

    private static double lineCash(JsonObject l, String k) { return present(l, k) ? n(l, k) : n(first(l.get("breakInfo")), k); }

    /** A capacity line's price in the cargo's unit: 元/车 from yuanChe (元/车公里), 元/吨 from yuanDun (元/吨公里), × km. */
    private static double capPrice(JsonObject p, JsonObject l) {
        return n(l, "车".equals(unitName(p)) ? "yuanChe" : "yuanDun") * (pn(p, "mileage") > 0 ? pn(p, "mileage") : n(l, "mileage"));
    }

    // ---- products ----

    /** A product field: the flat record first, then its posted contractInfoVo[0] and that contract's sections. */
    private static JsonElement pv(JsonObject p, String k) {
        if (present(p, k)) return p.get(k);
        JsonObject c = p == null ? null : first(p.get("contractInfoVo"));
        if (c == null) return null;
        for (String sec : SECTIONS) { JsonObject o = first(c.get(sec)); if (present(o, k)) return o.get(k); }
        return present(c, k) ? c.get(k) : null;
    }

    private static String ps(JsonObject p, String k) {
        JsonElement e = pv(p, k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static double pn(JsonObject p, String k) {
        try { return ps(p, k).isEmpty() ? 0 : Double.parseDouble(ps(p, k)); } catch (NumberFormatException e) { return 0; }
    }

    private static int trains(JsonObject p) { return (int) (pn(p, "totalTrainNum") > 0 ? pn(p, "totalTrainNum") : pn(p, "trainNumber")); }

    private static double qty(JsonObject p) { return pn(p, "totalProductNum") > 0 ? pn(p, "totalProductNum") : pn(p, "num"); }

    private static double perTrain(JsonObject p, String total, String single) {
        return pn(p, single) > 0 ? pn(p, single) : pn(p, total) / Math.max(1, trains(p));
    }

    private static String unitName(JsonObject p) { return or(ps(p, "unitName"), unit(p) == 1 ? "吨" : "车"); }

    /** 1 吨, else 车 (PublishArea writes 4). */
    private static int unit(JsonObject p) { return pn(p, "unit") > 0 ? (int) pn(p, "unit") : 1; }

    private static double deduction(JsonObject p, int rule, String k) {
        for (JsonElement e : arr(pv(p, "deductions")))
            if (e.isJsonObject() && Json.integer(e.getAsJsonObject(), "deductionRule", 0) == rule) return n(e.getAsJsonObject(), k);
        return 0;
    }

    /** The city code (second of "p,c,a") or, without codes, the city name. */
    private static String city(JsonObject o, String side) {
        String[] codes = ps(o, side + "Address").split(",");
        return codes.length > 1 && codes[1].matches("\\d+") ? codes[1] : names(o, side + "AddressName").get(1).getAsString();
    }

    // ---- small helpers ----

    static boolean mine(Store.User u, JsonObject rec) {
        if (rec == null) return false;
        int co = i(rec, "companyId");
        return u.companyId > 0 && co == u.companyId || co <= 0 && i(rec, "userId") == u.id;
    }

    private static JsonObject follow(Req q, Store.User u, String kind, String sn, long tlId) {
        return follows(q, u, kind).stream().filter(f -> sn.equals(s(f, "serialNumber")) && (kind.equals("product") || (long) n(f, "tlId") == tlId))
                .findFirst().orElse(null);
    }

    private static List<JsonObject> follows(Req q, Store.User u, String kind) {
        return q.store.table("follows").newest(f -> i(f, "userId") == u.id && kind.equals(s(f, "type")));
    }

    private static String issueName(Req q, JsonObject rec) {
        JsonObject co = q.store.company(i(rec, "companyId"));
        Store.User u = q.store.users.get(i(rec, "userId"));
        return co != null ? s(co, "name") : u == null ? "" : or(u.username, u.mobile);
    }

    private static double star(Req q, JsonObject rec) { JsonObject co = q.store.company(i(rec, "companyId")); return co == null ? 0 : n(co, "star"); }

    private static String head(Req q, JsonObject rec) { Store.User u = q.store.users.get(i(rec, "userId")); return u == null ? "" : u.headPortraitUrl; }

    private static String label(Req q, String code) { return q.backend.platform().label("011", code); }

    private static void setStatus(Req q, JsonObject rec, String code) {
        rec.addProperty("orderStatusCode", code);
        rec.addProperty("orderStatus", label(q, code));
    }

    private static void date(JsonArray dates, String label, String date) { if (!date.isEmpty()) dates.add(Json.obj("label", label, "date", date)); }

    private static JsonObject pageObj(Req q, List<JsonObject> rows) {
        int size = q.pageSize();
        return Json.obj("records", Json.arr(Store.page(rows, q.page(), size)), "total", rows.size(), "current", q.page(), "size", size,
                "pages", (rows.size() + size - 1) / size);
    }

    /** Region codes ("p,c,a": the most precise one given) or names (each part) found in the record's places. */
    private static boolean matches(String hay, String filter) {
        if (filter == null || filter.isBlank()) return true;
        if (filter.matches("[\\d,\\s]+")) {
            String k = "";
            for (String x : filter.split(",")) if (!x.isBlank()) k = x.trim();
            return k.isEmpty() || hay.contains(k);
        }
        for (String t : filter.split("[,，\\s]+")) if (!t.isEmpty() && !hay.contains(t)) return false;
        return true;
    }

    private static String place(JsonObject o, String side) {
        return ps(o, side + "Address") + "|" + ps(o, side + "FullAddress") + "|" + String.join("", strings(pv(o, side + "AddressName")));
    }

    /** Address names as an array of at least three (the app reads [0], [1] and often [2]). */
    private static JsonArray names(JsonObject o, String k) {
        List<String> l = new ArrayList<>(strings(pv(o, k)));
        while (l.size() < 3) l.add("");
        return Json.arr(l);
    }

    /** An array's texts, or a "a,b" text split. */
    private static List<String> strings(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e == null || e.isJsonNull()) return out;
        if (e.isJsonArray()) { for (JsonElement x : e.getAsJsonArray()) if (!x.isJsonNull()) out.add(x.isJsonPrimitive() ? x.getAsString() : x.toString()); }
        else for (String x : e.getAsString().split(",")) if (!x.isEmpty()) out.add(x);
        return out;
    }

    private static void fill(JsonObject target, JsonObject p, String... keys) {
        for (String k : keys) if (!present(target, k) && pv(p, k) != null) target.add(k, pv(p, k).deepCopy());
    }

    private static JsonObject sec(JsonObject ci, String name) { JsonObject o = first(ci.get(name)); return o == null ? new JsonObject() : o.deepCopy(); }

    private static JsonObject first(JsonElement e) {
        if (e == null) return null;
        if (e.isJsonObject()) return e.getAsJsonObject();
        return e.isJsonArray() && !e.getAsJsonArray().isEmpty() && e.getAsJsonArray().get(0).isJsonObject() ? e.getAsJsonArray().get(0).getAsJsonObject() : null;
    }

    private static JsonArray arr(JsonElement e) { return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray(); }

    private static boolean present(JsonObject o, String k) { return o != null && o.has(k) && !o.get(k).isJsonNull(); }

    private static String s(JsonObject o, String k) { return Json.str(o, k); }

    private static double n(JsonObject o, String k) { return Json.num(o, k, 0); }

    private static int i(JsonObject o, String k) { return Json.integer(o, k, 0); }

    private static double r2(double x) { return Math.round(x * 100) / 100.0; }

    /** Rounded to cents; whole numbers as integers (the app prints them as they come). */
    private static Number num(double x) { double v = r2(x); return v == Math.rint(v) && Math.abs(v) < 1e15 ? (Number) (long) v : v; }

    private static String or(String a, String b) { return a == null || a.isEmpty() ? b : a; }

    private static long lp(Req q, String k) {
        try { return q.str(k).isEmpty() ? -1 : (long) Double.parseDouble(q.str(k)); } catch (NumberFormatException e) { return -1; }
    }
}
