// Part of the backend replacement: a small stand-in for the app's own servers, which can't be had here.
// The publish area: cargo-source drafts, save / publish (batchIssue), the publish form's
// price maths (dataResult), my earlier sources to copy, product categories and names, vehicle categories, the
// order detail and its actions (follow, take, off-shelf, delete, cancel assignment, unsubscribe, breach),
// capacity save / publish with route lines, fleets and their drivers to choose, capacity detail.
// The trade hall lists and joinDelegation are CoreArea's; they read the records written here.
//
// Records written here (numbers as JSON numbers, money rounded to 2 decimals; dates "yyyy-MM-dd HH:mm:ss"):
// store.products — one flat record per cargo source (what the hall, the detail and the manage lists read) plus the
//   posted contract: serialNumber "TP_PRODUCT…", psn ("" or the TP_CONTINUE number of the taken order it was split
//   from), companyId, userId, contractAttribute 2, orderStatusCode (dictionary 011: NEW on save, ISSUED on publish,
//   DEALING/DEALED after takes, OFFLINE, UNSOLD, COMPENSATE) + orderStatus (label), operationType, issueWay (1|2|3)
//   + issueWayName, unit (1 吨 | 4 车) + unitName, productType/productTypeName, productName/productNameName,
//   description, totalTrainNum, remainTrainNum, totalProductNum, remainProductNum, offeredNum (trains taken),
//   loadAddress "p,c,a", loadAddressName [3], loadFullAddress, loadLatitudeLongitude, unload… (same),
//   mileage, timeCost, transportType (1 往复 | 2 单程), startTime, endTime, transportStartTime/EndTime (= start/end),
//   linePrice, preLinePrice, yuanDun (= preLinePrice, 元/吨公里), expectCost (= linePrice × num), singleExpectCost,
//   bespokeType, bespokePercent, bespokeCash, singleBespokeCash, breakType, breakPercent, breakCash,
//   singleBreakCash, loadCost, unloadCost (0 when none), poundBill, vehicleTypeName [], vehicleVarietyName [],
//   specialRequireName [], orderDeadline, signDeadline, payDeadline, createTime, updateTime, issueTime,
//   rejectReasons, contractInfoVo [contract as posted, its money fields recomputed] (contract.contractAssignVo for
//   issueWay 3). Taken-order numbers follow CoreArea.takeTrains.
// store.orders — orders taken here (PUT contracts/receive): serialNumber "TP_ORDER…", psn "TP_CONTINUE…" (the
//   taker's contract number, the one the app shows for taken rows and splits from), productSerialNumber,
//   contractAttribute 1, companyId, userId, trainNumber, productNum, bespokeCash, breakCash, expectCost, startTime,
//   endTime, orderStatusCode (DEALED; UNSOLD when unsubscribed; COMPENSATE after a breach) + orderStatus, createTime.
//   (CoreArea.joinDelegation writes the same shape with psn = the product's psn and DEALING.)
// store.capacities — header: serialNumber "TP_TRANSPORT…", companyId, userId, orderStatusCode (NEW | ISSUED | …) +
//   orderStatus, relation, agentType (2), agentId (fleet id), agentName, number (= agentNumber, the fleet's
//   vehicles), totalPerson, overallLoad, transportationCategory, transportationType (from the fleet),
//   bespokeStartTime, bespokeEndTime, transportStartTime, transportEndTime, bespokePercent, breakPercent,
//   transportWay, productCategory, truckType, dispatchWay, splitProfit {splitProfitType, splitProfitPercent},
//   createTime, updateTime, issueTime; transportLines [{id (the hall's tlId), serialNumber, transportWay,
//   loadAddressName [], unloadAddressName [], loadAddress, unloadAddress, loadLatitudeLongitude,
//   unloadLatitudeLongitude, linePrice, yuanChe, mileage, expectCost (= yuanChe × mileage × number), expectProfit,
//   yuanDun (= yuanChe / (overallLoad / number)), singleExpectCost, singleBespokeCash, singleBreakCash, bespokeCash,
//   breakCash, breakInfo {id, bespokeType, bespokePercent, bespokeCash, breakType, breakPercent, breakCash,
//   bespokeCoefficient, breakCoefficient, singleBespokeCash, singleBreakCash}}].
// store.table("productDrafts") — {userId, step, entity (the posted entity), saveTime}: one per user.
// store.table("follows") — {userId, companyId, type "product" | "transport", serialNumber, tlId?, createTime}.
// Read, not written: UserArea's fleets / vehicles (through UserArea.fleetRow, drivers, driverRow, teamInfo), WalletArea's
//   cards (the take-order dialog's bank line). A taken order's cargo key (what a split carries as psn) is, as in
//   FreightArea, its psn when that differs from its product's psn, else its serialNumber.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.*;

final class PublishArea implements Area {
    private static final Set<String> EDITABLE = Set.of("NEW", "UNSOLD", "REJECTED", "OFFLINE");
    private static final Set<String> OPEN = Set.of("ISSUED", "DEALING");
    private static final Set<String> TAKEN = Set.of("DEALING", "DEALED", "SIGNED", "UNPAID"), DEAD = Set.of("UNSOLD", "OFFLINE", "COMPENSATE");

    @Override
    public void register(Router r) {
        // cargo sources (api.freight.example)
        r.post("/product/compApp/v1/saveTemporaryProduct", this::saveDraft);
        r.get("/product/compApp/v1/getTemporaryProduct", this::getDraft);
        r.get("/product/compApp/v1/contract/detail", this::contractDetail);
        r.post("/product/compApp/v1/contract", q -> saveProducts(q, false));
        r.post("/product/compApp/v1/contracts/products/batchIssue", q -> saveProducts(q, true));
        r.get("/product/compApp/v1/contracts/page", this::myProducts);
        r.post("/product/compApp/v1/dataResult", q -> { q.user(); return productCalc(q.json()); });
        // platform data for the form (api.transport.example, api.fleet.example)
        r.get("/datacenter/productCategorys", this::categories);
        r.get("/datacenter/{category}/products", this::productNames);
        r.get("/datacenter/business/v1/dictionary/item/transport/category/release", q -> q.backend.platform().get("vehicleCategories"));
        // order detail and actions (api.transport.example, api.cargo.example)
        r.get("/product/compApp/v1/contract", this::detail);
        r.post("/product/compApp/v1/contracts/thumbs", this::follow);
        r.put("/product/compApp/v1/contracts/receive", this::receive);
        r.get("/product/compApp/v1/contracts/unsubscribe", this::unsubscribe);
        r.get("/product/compApp/v1/offShelf/{sn}", this::offShelf);
        r.delete("/product/compApp/v1/contract/{sn}", this::delete);
        r.get("/transport/compApp/v1/contracts/cancelProductAssign", this::cancelAssign);
        r.get("/product/compApp/v1/contracts/breach", this::breach);
        // capacity (api.freight.example)
        r.post("/company/compApp/v1/team/list/page/companyType", this::fleets);
        r.get("/company/compApp/v1/team/info/{teamId}/0/{page}/{pageSize}", UserArea::teamInfo);   // the fleet's drivers (DialogFleetDriver)
        r.post("/transport/compApp/v1/dataResult", q -> { q.user(); return capacityCalc(q.json()); });
        r.post("/transport/compApp/v1/transportCapacity", q -> saveCapacity(q, false));
        r.post("/transport/compApp/v1/transportCapacity/issue", q -> saveCapacity(q, true));
        r.get("/transport/compApp/v1/transportCapacity/{sn}", this::capacityDetail);
    }

    // ---- drafts ----

    Object saveDraft(Req q) {
        Store.User u = q.user();
        JsonArray body = q.jsonArray();
        Refused.check(body.size() > 0 && body.get(0).isJsonObject(), "保存失败：内容为空");
        JsonObject entity = body.get(0).getAsJsonObject();
        contractOf(entity);
        Store.Table drafts = q.store.table("productDrafts");
        JsonObject d = drafts.find("userId", String.valueOf(u.id));
        if (d == null) d = drafts.add(Json.obj("userId", u.id));
        d.addProperty("step", q.intParam("step", 1));
        d.add("entity", entity);
        d.addProperty("saveTime", Store.now());
        return Reply.ok(null, "保存成功");
    }

    /** {info:[{step, saveTime, contractInfoVo:[contract]}]}, or null when the user has no draft. */
    Object getDraft(Req q) {
        Store.User u = q.user();
        JsonObject d = q.store.table("productDrafts").find("userId", String.valueOf(u.id));
        if (d == null) return null;
        JsonObject info = Json.obj("step", d.get("step"), "saveTime", d.get("saveTime"), "serialNumber", "", "psn", "",
                "contractInfoVo", one(normalized(contractOf(d.getAsJsonObject("entity")))));
        return Json.obj("info", one(info));
    }

    // ---- save / publish ----

    Object saveProducts(Req q, boolean issue) {
        Store.User u = q.user();
        requireCompany(q, u, issue);
        JsonArray body = q.jsonArray();
        Refused.check(body.size() > 0, "货源信息不能为空");
        List<JsonObject> saved = new ArrayList<>();
        for (JsonElement e : body) {
            Refused.check(e.isJsonObject(), "货源信息格式错误");
            saved.add(upsertProduct(q, u, e.getAsJsonObject(), issue));
        }
        q.store.table("productDrafts").newest(d -> Json.integer(d, "userId", -1) == u.id).forEach(d -> q.store.table("productDrafts").remove((long) Json.num(d, "id", 0)));
        JsonArray sns = new JsonArray();
        for (JsonObject p : saved) sns.add(Json.str(p, "serialNumber"));
        return Reply.ok(sns, issue ? "发布成功" : "保存成功");
    }

    private JsonObject upsertProduct(Req q, Store.User u, JsonObject entity, boolean issue) {
        String sn = Json.str(entity, "serialNumber").trim(), psn = Json.str(entity, "psn").trim();
        if (!sn.startsWith("TP_PRODUCT") && psn.startsWith("TP_PRODUCT")) { String t = sn; sn = psn; psn = t; }
        JsonObject c = contractOf(entity).deepCopy();
        JsonObject rec = null;
        if (!sn.isEmpty()) {
            rec = q.store.products.find("serialNumber", sn);
            Refused.check(rec != null, "货源不存在");
            Refused.check(owns(u, rec), "无权修改该货源");
            Refused.check(EDITABLE.contains(Json.str(rec, "orderStatusCode")), "当前状态不可编辑");
        }
        fillContract(q, c);
        if (issue) checkForIssue(c);
        if (!psn.isEmpty()) {   // a split of a taken order (its remaining trains are published again)
            JsonObject parent = orderByKey(q, psn);
            Refused.check(parent != null && takenBy(u, parent), "原合同不存在");
            int remain = orderRemainTrains(q, parent, sn);
            Refused.check(Json.integer(obj(c, "transport"), "trainNumber", 0) <= remain, "拆分车次不能超过剩余车次（" + remain + "车）");
        }
        if (rec == null) rec = q.store.products.add(Json.obj("serialNumber", q.store.serial("TP_PRODUCT"), "createTime", Store.now()));
        rec.addProperty("psn", psn);
        rec.addProperty("companyId", u.companyId);
        rec.addProperty("userId", u.id);
        rec.addProperty("contractAttribute", 2);
        rec.addProperty("operationType", q.intParam("operationType", issue ? 0 : 1));
        flatten(q, rec, c);
        rec.add("contractInfoVo", one(c));
        rec.addProperty("updateTime", Store.now());
        rec.addProperty("rejectReasons", "");
        setStatus(q, rec, issue ? "ISSUED" : "NEW");
        if (issue) rec.addProperty("issueTime", Store.now());
        return rec;
    }

    /** Works out the money fields of a posted contract (as dataResult does) and the name arrays from the codes. */
    private void fillContract(Req q, JsonObject c) {
        JsonObject product = firstProduct(c), transport = obj(c, "transport"), line = obj(c, "transportLines"), brk = obj(c, "breakInfo");
        obj(c, "issue");
        JsonObject in = Json.obj("linePrice", Json.str(line, "linePrice"), "num", Json.str(product, "num"),
                "trainNumber", Json.str(transport, "trainNumber"), "bespokeType", Json.str(brk, "bespokeType"),
                "bespokePercent", Json.str(brk, "bespokePercent"), "bespokeCash", Json.str(brk, "bespokeCash"),
                "breakType", Json.str(brk, "breakType"), "breakPercent", Json.str(brk, "breakPercent"), "breakCash", Json.str(brk, "breakCash"));
        JsonObject calc = productCalc(in);
        for (String k : List.of("bespokeCash", "breakCash", "bespokePercent", "breakPercent", "singleBespokeCash", "singleBreakCash"))
            brk.add(k, calc.get(k));
        if (Json.str(brk, "roundDown").isEmpty()) brk.addProperty("roundDown", "001");
        line.add("expectCost", calc.get("expectCost"));
        line.add("singleExpectCost", calc.get("singleExpectCost"));
        double mileage = Json.num(line, "mileage", 0);
        if (mileage > 0) line.addProperty("preLinePrice", txt(Json.num(line, "linePrice", 0) / mileage));
        for (String side : List.of("loadAddressName", "unloadAddressName"))
            if (!line.has(side) || !line.get(side).isJsonArray()) line.add(side, names(Json.str(line, side), " "));
        transport.add("vehicleTypeName", labels(q, "001", Json.str(transport, "vehicleType"), transport.get("vehicleTypeName")));
        transport.add("specialRequireName", labels(q, "003", Json.str(transport, "specialRequire"), transport.get("specialRequireName")));
        transport.add("vehicleVarietyName", varieties(q, Json.str(transport, "vehicleVariety"), transport.get("vehicleVarietyName")));
        if (!c.has("deductions") || !c.get("deductions").isJsonArray()) c.add("deductions", new JsonArray());
        JsonArray ded = new JsonArray();
        for (JsonElement d : c.getAsJsonArray("deductions"))
            if (d.isJsonObject() && !Json.str(d.getAsJsonObject(), "deductionRule").isEmpty()) ded.add(d);
        c.add("deductions", ded);
    }

    private void checkForIssue(JsonObject c) {
        JsonObject product = firstProduct(c), transport = obj(c, "transport"), line = obj(c, "transportLines"),
                brk = obj(c, "breakInfo"), issue = obj(c, "issue");
        Refused.check(!Json.str(product, "productType").isEmpty(), "请选择货品品类");
        Refused.check(!Json.str(product, "productName").isEmpty(), "请选择货品名称");
        Refused.check(Json.num(product, "num", 0) > 0, "请输入货品数量");
        int trains = Json.integer(transport, "trainNumber", 0);
        Refused.check(trains >= 1 && trains <= 9999, "请输入邀约车次（1~9999）");
        Refused.check(!Json.str(transport, "vehicleType").isEmpty(), "请选择车辆类型");
        Refused.check(!Json.str(transport, "vehicleVariety").isEmpty(), "请选择车型");
        Refused.check(!Json.str(line, "loadAddress").isEmpty() && !Json.str(line, "loadFullAddress").isEmpty(), "请选择装货地");
        Refused.check(!Json.str(line, "unloadAddress").isEmpty() && !Json.str(line, "unloadFullAddress").isEmpty(), "请选择卸货地");
        Refused.check(Json.num(line, "mileage", 0) > 0, "运输距离无效，请重新选择装卸货地");
        String order = Json.str(issue, "orderDeadline"), sign = day(Json.str(issue, "signDeadline")), pay = day(Json.str(issue, "payDeadline")),
                start = day(Json.str(line, "startTime")), end = day(Json.str(line, "endTime"));
        Refused.check(epoch(order) > System.currentTimeMillis(), "接单截止时间已过，请重新选择");
        Refused.check(sign.length() == 10 && sign.compareTo(day(order)) > 0, "签约截止日期须晚于接单截止日期");
        Refused.check(start.length() == 10 && start.compareTo(sign) > 0, "运输开始日期须晚于签约截止日期");
        Refused.check(end.length() == 10 && end.compareTo(start) >= 0, "运输结束日期不能早于开始日期");
        Refused.check(pay.length() == 10 && pay.compareTo(end) > 0, "付款截止日期须晚于运输结束日期");
        Refused.check(Json.num(line, "linePrice", 0) > 0, "请输入线路单价");
        int way = Json.integer(issue, "issueWay", 0);
        Refused.check(way >= 1 && way <= 3, "请选择发布方式");
        if (way == 3) {
            JsonObject a = c.has("contractAssignVo") && c.get("contractAssignVo").isJsonObject() ? c.getAsJsonObject("contractAssignVo") : new JsonObject();
            Refused.check(a.has("agentIds") && a.get("agentIds").isJsonArray() && a.getAsJsonArray("agentIds").size() > 0, "请选择车队或个人");
        }
        double total = Json.num(line, "expectCost", 0), bespoke = Json.num(brk, "bespokeCash", 0), brkCash = Json.num(brk, "breakCash", 0);
        Refused.check(bespoke >= round(total * 0.01) && bespoke <= round(total * 0.1), "预约金须在运费总价的1%~10%之间");
        Refused.check(brkCash >= round(total * 0.01) && brkCash <= round(total * 0.5), "保证金须在运费总价的1%~50%之间");
        Refused.check(brkCash >= bespoke, "保证金金额必须大于等于预约金金额");
        for (JsonElement d : c.getAsJsonArray("deductions")) {
            JsonObject x = d.getAsJsonObject();
            Refused.check(Json.num(x, "deductionMoney", 0) > 0, "请输入扣款金额");
            Refused.check(Json.str(x, "deductionRule").equals("1") || !Json.str(x, "noDeductionTon").isEmpty(), "请输入免扣吨数");
        }
    }

    /** The flat fields every list and the detail read, from the contract. */
    private void flatten(Req q, JsonObject rec, JsonObject c) {
        JsonObject product = firstProduct(c), transport = obj(c, "transport"), line = obj(c, "transportLines"),
                brk = obj(c, "breakInfo"), issue = obj(c, "issue");
        int trains = Json.integer(transport, "trainNumber", 0), unit = Json.integer(product, "unit", 1), way = Json.integer(issue, "issueWay", 1);
        double num = Json.num(product, "num", 0);
        String type = Json.str(product, "productType");
        rec.addProperty("issueWay", way);
        rec.addProperty("issueWayName", way == 1 ? "公开直摘" : way == 2 ? "公开团摘" : "固定指派");
        rec.addProperty("unit", unit);
        rec.addProperty("unitName", unit == 4 ? "车" : "吨");
        rec.addProperty("productType", type);
        rec.addProperty("productTypeName", categoryLabel(q, type));
        rec.addProperty("productName", Json.str(product, "productName"));
        rec.addProperty("productNameName", productLabel(q, type, Json.str(product, "productName")));
        rec.addProperty("description", Json.str(product, "description"));
        rec.addProperty("totalTrainNum", trains);
        rec.addProperty("remainTrainNum", trains);
        rec.add("totalProductNum", n(num));
        rec.add("remainProductNum", n(num));
        rec.addProperty("offeredNum", 0);
        for (String k : List.of("loadAddress", "loadFullAddress", "loadLatitudeLongitude", "unloadAddress", "unloadFullAddress", "unloadLatitudeLongitude", "startTime", "endTime"))
            rec.addProperty(k, Json.str(line, k));
        rec.add("loadAddressName", line.get("loadAddressName").deepCopy());
        rec.add("unloadAddressName", line.get("unloadAddressName").deepCopy());
        rec.addProperty("transportStartTime", Json.str(line, "startTime"));
        rec.addProperty("transportEndTime", Json.str(line, "endTime"));
        rec.add("mileage", n(Json.num(line, "mileage", 0)));
        rec.add("timeCost", n(Json.num(line, "timeCost", 0)));
        rec.addProperty("transportType", Json.integer(line, "transportType", 2));
        rec.add("linePrice", n(Json.num(line, "linePrice", 0)));
        rec.add("preLinePrice", n(Json.num(line, "preLinePrice", 0)));
        rec.add("yuanDun", n(Json.num(line, "preLinePrice", 0)));
        rec.add("expectCost", n(Json.num(line, "expectCost", 0)));
        rec.add("singleExpectCost", n(Json.num(line, "singleExpectCost", 0)));
        rec.add("loadCost", n("1".equals(Json.str(line, "loadCostHas")) ? Json.num(line, "loadCost", 0) : 0));
        rec.add("unloadCost", n("1".equals(Json.str(line, "unloadCostHas")) ? Json.num(line, "unloadCost", 0) : 0));
        for (String k : List.of("bespokePercent", "bespokeCash", "singleBespokeCash", "breakPercent", "breakCash", "singleBreakCash"))
            rec.add(k, n(Json.num(brk, k, 0)));
        rec.addProperty("bespokeType", Json.str(brk, "bespokeType"));
        rec.addProperty("breakType", Json.str(brk, "breakType"));
        rec.addProperty("poundBill", Json.str(transport, "poundBill"));
        rec.add("vehicleTypeName", transport.get("vehicleTypeName").deepCopy());
        rec.add("vehicleVarietyName", transport.get("vehicleVarietyName").deepCopy());
        rec.add("specialRequireName", transport.get("specialRequireName").deepCopy());
        for (String k : List.of("orderDeadline", "signDeadline", "payDeadline")) rec.addProperty(k, Json.str(issue, k));
    }

    /** dataResult: expectCost = linePrice × num; cash from the percent (type 2) or the percent from the cash (type 1); single* per train. */
    static JsonObject productCalc(JsonObject b) {
        double total = round(Json.num(b, "linePrice", 0) * Json.num(b, "num", 0));
        int trains = Json.integer(b, "trainNumber", 0);
        JsonObject out = Json.obj("expectCost", txt(total), "singleExpectCost", per(total, trains), "trainNumber", Json.str(b, "trainNumber"));
        for (String kind : List.of("bespoke", "break")) {
            String type = Json.str(b, kind + "Type"), pctText = Json.str(b, kind + "Percent"), cashText = Json.str(b, kind + "Cash");
            double pct = Json.num(b, kind + "Percent", 0), cash = Json.num(b, kind + "Cash", 0);
            boolean byCash = "2".equals(type) ? false : !cashText.isEmpty() && ("1".equals(type) || pctText.isEmpty());
            if (byCash) pct = total > 0 ? round(cash * 100 / total) : 0;
            else cash = round(total * pct / 100);
            boolean none = pctText.isEmpty() && cashText.isEmpty();
            out.addProperty(kind + "Cash", none ? "" : txt(cash));
            out.addProperty(kind + "Percent", none ? "" : txt(pct));
            out.addProperty("single" + (kind.equals("bespoke") ? "Bespoke" : "Break") + "Cash", none ? "" : per(cash, trains));
        }
        return out;
    }

    // ---- my earlier sources, categories ----

    /** My company's published sources (contractAttribute 2), newest first: {records:[{serialNumber, psn, totals, contractInfoVo}], total, …}. */
    Object myProducts(Req q) {
        Store.User u = q.user();
        String attr = q.str("contractAttribute");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject p : q.store.products.newest(p -> owns(u, p) && (attr.isEmpty() || attr.equals(Json.str(p, "contractAttribute"))))) {
            expire(q, p);
            JsonObject row = Json.obj("serialNumber", p.get("serialNumber"), "psn", p.get("psn"), "orderStatusCode", p.get("orderStatusCode"),
                    "orderStatus", p.get("orderStatus"), "issueWay", p.get("issueWay"), "totalProductNum", p.get("totalProductNum"),
                    "totalTrainNum", p.get("totalTrainNum"), "unit", p.get("unit"), "unitName", p.get("unitName"),
                    "productNameName", p.get("productNameName"), "createTime", p.get("createTime"));
            JsonObject c = normalized(contractOf(p));
            JsonObject line = obj(c, "transportLines");
            line.add("mileage", n(Json.num(line, "mileage", 0)));
            line.add("expectCost", n(Json.num(line, "expectCost", 0)));
            line.add("linePrice", n(Json.num(line, "linePrice", 0)));
            line.add("preLinePrice", n(Json.num(line, "preLinePrice", 0)));
            row.add("contractInfoVo", one(c));
            rows.add(row);
        }
        return paged(rows, q.page(), q.pageSize());
    }

    Object categories(Req q) {
        JsonArray out = new JsonArray();
        for (JsonElement e : q.backend.platform().get("productCategories").getAsJsonArray())
            out.add(Json.obj("label", e.getAsJsonObject().get("label"), "value", e.getAsJsonObject().get("value")));
        return out;
    }

    Object productNames(Req q) {
        JsonObject c = category(q, q.vars.get("category"));
        return c == null ? new JsonArray() : c.getAsJsonArray("products");
    }

    // ---- the order detail ----

    /** GET contract/detail: {serialNumber, psn, psnLinePrice, psnPreLinePrice, remainTrainNum, remainProductNum, subContractInfoVos, contractInfoVo:[contract]}. */
    Object contractDetail(Req q) {
        Store.User u = q.user();
        JsonObject[] po = resolve(q, q.str("serialNumber"), q.str("psn"));
        JsonObject p = po[0], order = po[1];
        Refused.check(p != null, "货源不存在");
        JsonObject base = order == null ? p : orElse(q.store.products.find("serialNumber", Json.str(order, "productSerialNumber")), p);
        JsonObject out = Json.obj("serialNumber", p.get("serialNumber"), "psn", p.get("psn"), "orderStatusCode", p.get("orderStatusCode"),
                "orderStatus", p.get("orderStatus"), "psnLinePrice", txt(Json.num(base, "linePrice", 0)),
                "psnPreLinePrice", txt(Json.num(base, "preLinePrice", 0)));
        if (order != null && takenBy(u, order)) {
            int remain = orderRemainTrains(q, order, "");
            double perTrain = Json.num(base, "totalProductNum", 0) / Math.max(1, Json.integer(base, "totalTrainNum", 1));
            out.addProperty("remainTrainNum", remain);
            out.add("remainProductNum", n(remain * perTrain));
            JsonArray subs = new JsonArray();
            String k = key(q, order);
            for (JsonObject s : q.store.products.newest(s -> k.equals(Json.str(s, "psn"))))
                subs.add(Json.obj("serialNumber", s.get("serialNumber"), "psn", s.get("psn"), "orderStatusCode", s.get("orderStatusCode"),
                        "orderStatus", s.get("orderStatus"), "contractInfoVo", one(normalized(contractOf(s)))));
            out.add("subContractInfoVos", subs.isEmpty() ? null : subs);
        } else {
            out.add("remainTrainNum", p.get("remainTrainNum"));
            out.add("remainProductNum", p.get("remainProductNum"));
            out.add("subContractInfoVos", null);
        }
        out.add("contractInfoVo", one(normalized(contractOf(p))));
        return out;
    }

    /** GET contract: the flat order detail (SourceMoreActivity, SourceConfirmActivity, SourceSuccessActivity, DialogShareSource). */
    Object detail(Req q) {
        Store.User u = q.user();
        JsonObject[] po = resolve(q, q.str("serialNumber"), q.str("psn"));
        JsonObject p = po[0], order = po[1];
        Refused.check(p != null, "订单不存在");
        JsonObject out = p.deepCopy();
        out.remove("contractInfoVo");
        JsonObject c = contractOf(p);
        boolean mine = owns(u, p);
        if (order != null && takenBy(u, order) && Json.str(order, "productSerialNumber").equals(Json.str(p, "serialNumber"))) {   // the taker's view of its own order
            out.add("orderStatusCode", order.get("orderStatusCode"));
            out.add("orderStatus", order.get("orderStatus"));
            out.add("orderSerialNumber", order.get("serialNumber"));
        }
        boolean taker = !q.store.orders.newest(o -> Json.str(o, "productSerialNumber").equals(Json.str(p, "serialNumber")) && takenBy(u, o)).isEmpty();
        JsonObject issue = obj(c, "issue"), line = obj(c, "transportLines");
        JsonArray dates = new JsonArray();
        String[][] labels = {{"发布时间", or(Json.str(p, "issueTime"), Json.str(p, "createTime"))}, {"接单截止", Json.str(issue, "orderDeadline")},
                {"签约截止", Json.str(issue, "signDeadline")}, {"运输开始", Json.str(line, "startTime")}, {"运输结束", Json.str(line, "endTime")},
                {"付款截止", Json.str(issue, "payDeadline")}};
        for (int i = 0; i < labels.length; i++) {
            if (i > 1 && labels[i][1].length() < 10) break;
            dates.add(Json.obj("label", labels[i][0], "date", labels[i][1]));
        }
        out.add("contractDateVos", dates);
        long deadline = epoch(Json.str(issue, "orderDeadline"));
        out.addProperty("dateBack", deadline < 0 ? -1 : (deadline - System.currentTimeMillis()) / 1000);
        JsonArray ded = c.has("deductions") && c.get("deductions").isJsonArray() ? c.getAsJsonArray("deductions") : new JsonArray();
        out.add("deductions", ded.isEmpty() ? null : ded);
        out.addProperty("poundBill", "1".equals(Json.str(p, "poundBill")) ? "一张磅单" : Json.str(p, "poundBill").isEmpty() ? "" : "两张磅单");
        JsonObject co = q.store.company(Json.integer(p, "companyId", 0));
        double star = co == null ? 0 : Json.num(co, "star", 0);
        out.addProperty("issueName", co == null ? "" : Json.str(co, "name"));
        out.addProperty("issueStar", star);
        out.addProperty("score", star);
        out.addProperty("logo", co == null ? "" : or(Json.str(co, "logo"), Json.str(co, "logoUrl")));
        out.addProperty("issueHeadPortrait", out.get("logo").getAsString());
        out.addProperty("isFocus", followed(q, u, "product", Json.str(p, "serialNumber")) ? 1 : 0);
        out.addProperty("canFocus", u.licenseState >= 3 ? 1 : 0);
        out.addProperty("linkManShow", mine || taker ? "1" : "0");
        out.add("loadLinkmans", arrOr(line, "loadLinkmans"));
        out.add("unLoadLinkmans", arrOr(line, "unLoadLinkmans"));
        out.add("eventVoList", new JsonArray());
        JsonObject a = c.has("contractAssignVo") && c.get("contractAssignVo").isJsonObject() ? c.getAsJsonObject("contractAssignVo") : new JsonObject();
        String[] assignee = assignee(q, a);
        out.addProperty("assignName", assignee[0]);
        out.addProperty("phone", assignee[1]);
        out.addProperty("license", assignee[2]);
        String[] card = bankCard(q, u);
        out.addProperty("bankName", card[0]);
        out.addProperty("bankCardInfo", card[1]);
        return out;
    }

    /** Assignee of an issueWay 3 source: name(s), a phone and a plate or fleet number from the fleet/driver records when there are some. */
    private static String[] assignee(Req q, JsonObject a) {
        if (a.size() == 0) return new String[]{"", "", ""};
        String name = or(Json.str(a, "zhipaiName"), Json.str(a, "name"));
        if (name.isEmpty() && a.has("names") && a.get("names").isJsonArray()) name = join(a.getAsJsonArray("names"), ",");
        String phone = "", license = "";
        JsonArray ids = a.has("agentIds") && a.get("agentIds").isJsonArray() ? a.getAsJsonArray("agentIds") : new JsonArray();
        if (Json.integer(a, "type", 0) == 0 && ids.size() > 0) {
            JsonObject team = q.store.table("fleets").get(ids.get(0).getAsLong());
            if (team != null) { license = Json.str(team, "serialNumber"); if (name.isEmpty()) name = Json.str(team, "name"); }
        } else if (ids.size() > 0) {
            Store.User d = q.store.users.get(ids.get(0).getAsInt());
            if (d != null) phone = d.mobile;
            JsonObject car = UserArea.defaultCar(q.store, ids.get(0).getAsInt());
            if (car != null) license = Json.str(car, "mark");
        }
        return new String[]{name, phone, license};
    }

    /** [bankName, last 4 digits] of the company's verified wallet card (WalletArea), else the wallet balance (as FreightArea shows it). */
    private static String[] bankCard(Req q, Store.User u) {
        for (JsonObject b : q.store.table(WalletArea.CARDS).newest(b -> u.companyId > 0 ? Json.integer(b, "companyId", -1) == u.companyId : Json.integer(b, "userId", -1) == u.id))
            if ("succeeded".equals(Json.str(b, "status"))) { String a = Json.str(b, "acctNo"); return new String[]{Json.str(b, "bankName"), "(" + a.substring(Math.max(0, a.length() - 4)) + ")"}; }
        return new String[]{"钱包余额", ""};
    }

    // ---- follow, take ----

    Object follow(Req q) {
        Store.User u = q.user();
        JsonObject b = q.json();
        Refused.check(b.has("serialNumbers") && b.get("serialNumbers").isJsonArray() && b.getAsJsonArray("serialNumbers").size() > 0, "请选择货源");
        boolean select = !"false".equals(Json.str(b, "select"));
        Store.Table follows = q.store.table("follows");
        for (JsonElement e : b.getAsJsonArray("serialNumbers")) {
            String sn = e.getAsString();
            List<JsonObject> had = follows.newest(f -> Json.integer(f, "userId", -1) == u.id && "product".equals(Json.str(f, "type")) && sn.equals(Json.str(f, "serialNumber")));
            if (select) {
                Refused.check(q.store.products.find("serialNumber", sn) != null, "货源不存在");
                if (had.isEmpty()) follows.add(Json.obj("userId", u.id, "companyId", u.companyId, "type", "product", "serialNumber", sn, "createTime", Store.now()));
            } else had.forEach(f -> follows.remove((long) Json.num(f, "id", 0)));
        }
        return Reply.ok(null, select ? "关注成功" : "取消关注成功");
    }

    /** 公开直摘: takes all the remaining trains of the source; the order is DEALED, the source sold out. */
    Object receive(Req q) {
        Store.User u = q.user();
        Refused.check(u.companyId > 0, "请先完成企业认证");
        JsonObject p = q.store.products.find("serialNumber", q.str("productSerialNumber"));
        Refused.check(p != null, "货源不存在");
        Refused.check(epoch(Json.str(p, "orderDeadline")) > System.currentTimeMillis(), "接单已截止");
        Refused.check(OPEN.contains(Json.str(p, "orderStatusCode")), "该货源已不可接单");
        Refused.check(Json.integer(p, "issueWay", 1) == 1, "该货源为团摘货源，请参团承接");
        Refused.check(!owns(u, p), "不能承接本企业发布的货源");
        int trains = Json.integer(p, "remainTrainNum", 0);
        Refused.check(trains > 0, "剩余车数不足");
        double perTrain = Json.num(p, "totalProductNum", 0) / Math.max(1, Json.integer(p, "totalTrainNum", 1));
        JsonObject order = q.store.orders.add(Json.obj("serialNumber", q.store.serial("TP_ORDER"), "psn", q.store.serial("TP_CONTINUE"),
                "productSerialNumber", Json.str(p, "serialNumber"), "contractAttribute", 1, "companyId", u.companyId, "userId", u.id,
                "trainNumber", trains, "productNum", n(perTrain * trains), "bespokeCash", n(Json.num(p, "singleBespokeCash", 0) * trains),
                "breakCash", n(Json.num(p, "singleBreakCash", 0) * trains), "expectCost", n(Json.num(p, "singleExpectCost", 0) * trains),
                "startTime", or(q.str("startTime"), Json.str(p, "startTime")), "endTime", or(q.str("endTime"), Json.str(p, "endTime")),
                "createTime", Store.now()));
        setStatus(q, order, "DEALED");
        CoreArea.takeTrains(q, p, trains);
        JsonObject co = q.store.company(u.companyId);
        q.store.orderFeed.add(Json.obj("content", (co == null ? "用户" + u.mobile.substring(7) : Json.str(co, "name")) + " 承接 "
                + Json.str(p, "productNameName") + " " + trains + " 车", "createTime", Store.now()));
        return Reply.ok(Json.obj("serialNumber", order.get("serialNumber"), "psn", order.get("psn"), "productSerialNumber", p.get("serialNumber")), "接单成功");
    }

    // ---- actions of the source's owner or taker ----

    Object offShelf(Req q) {
        Store.User u = q.user();
        JsonObject p = ownProduct(q, u, q.vars.get("sn"));
        Refused.check(OPEN.contains(Json.str(p, "orderStatusCode")), "当前状态不可下架");
        setStatus(q, p, Json.integer(p, "offeredNum", 0) > 0 ? "DEALED" : "OFFLINE");
        return Reply.ok(null, "下架成功");
    }

    Object delete(Req q) {
        Store.User u = q.user();
        JsonObject p = ownProduct(q, u, q.vars.get("sn"));
        Refused.check(EDITABLE.contains(Json.str(p, "orderStatusCode")), "当前状态不可删除");
        q.store.products.remove((long) Json.num(p, "id", 0));
        Store.Table follows = q.store.table("follows");
        follows.newest(f -> "product".equals(Json.str(f, "type")) && Json.str(f, "serialNumber").equals(Json.str(p, "serialNumber")))
                .forEach(f -> follows.remove((long) Json.num(f, "id", 0)));
        return Reply.ok(null, "删除成功");
    }

    /** 撤销指派: an assigned (issueWay 3) source not yet taken goes back to NEW, to be edited and published again. */
    Object cancelAssign(Req q) {
        Store.User u = q.user();
        JsonObject p = ownProduct(q, u, q.str("serialNumber"));
        Refused.check(Json.integer(p, "issueWay", 0) == 3, "该货源不是指派货源");
        Refused.check("ISSUED".equals(Json.str(p, "orderStatusCode")), "当前状态不可撤销指派");
        setStatus(q, p, "NEW");
        return Reply.ok(null, "撤销指派成功");
    }

    /** 退订: the owner ends the source (it and its orders become UNSOLD); a taker gives its trains back to the source. */
    Object unsubscribe(Req q) {
        Store.User u = q.user();
        Reply capacity = FreightArea.endCapacityContract(q, false);
        if (capacity != null) return capacity;
        JsonObject p = q.store.products.find("serialNumber", q.str("serialNumber"));
        Refused.check(p != null, "订单不存在");
        List<JsonObject> mine = activeOrders(q, p, u);
        if (owns(u, p)) {
            Refused.check(TAKEN.contains(Json.str(p, "orderStatusCode")), "当前状态不可退订");
            setStatus(q, p, "UNSOLD");
            for (JsonObject o : activeOrders(q, p, null)) setStatus(q, o, "UNSOLD");
            return Reply.ok(null, "退订成功");
        }
        Refused.check(!mine.isEmpty(), "没有可退订的订单");
        int back = 0;
        for (JsonObject o : mine) { back += Json.integer(o, "trainNumber", 0); setStatus(q, o, "UNSOLD"); }
        int total = Json.integer(p, "totalTrainNum", 0), remain = Math.min(total, Json.integer(p, "remainTrainNum", 0) + back);
        double perTrain = Json.num(p, "totalProductNum", 0) / Math.max(1, total);
        p.addProperty("remainTrainNum", remain);
        p.add("remainProductNum", n(perTrain * remain));
        p.addProperty("offeredNum", Math.max(0, Json.integer(p, "offeredNum", 0) - back));
        boolean open = epoch(Json.str(p, "orderDeadline")) > System.currentTimeMillis();
        setStatus(q, p, remain >= total ? (open ? "ISSUED" : "UNSOLD") : (open ? "DEALING" : "DEALED"));
        return Reply.ok(null, "退订成功");
    }

    /** 违约: a signed source (or the taker's signed order) goes to COMPENSATE. */
    Object breach(Req q) {
        Store.User u = q.user();
        Reply capacity = FreightArea.endCapacityContract(q, true);
        if (capacity != null) return capacity;
        JsonObject p = q.store.products.find("serialNumber", q.str("serialNumber"));
        Refused.check(p != null, "订单不存在");
        List<JsonObject> orders = owns(u, p) ? activeOrders(q, p, null) : activeOrders(q, p, u);
        boolean signed = "SIGNED".equals(Json.str(p, "orderStatusCode")) || orders.stream().anyMatch(o -> "SIGNED".equals(Json.str(o, "orderStatusCode")));
        Refused.check(owns(u, p) || !orders.isEmpty(), "无权操作该订单");
        Refused.check(signed, "当前状态不可违约");
        for (JsonObject o : orders) setStatus(q, o, "COMPENSATE");
        setStatus(q, p, "COMPENSATE");
        return Reply.ok(null, "操作成功");
    }

    // ---- capacity ----

    /** Fleets of the user's company to choose: {records:[Fleet]} (numFilter 1: only fleets with vehicles), paged by the body. */
    Object fleets(Req q) {
        Store.User u = q.user();
        boolean withCars = q.intParam("numFilter", 0) == 1;
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject t : UserArea.fleets(q.store, u.companyId)) {
            JsonObject f = UserArea.fleetRow(q, t);
            f.addProperty("selected", false);
            if (!withCars || Json.integer(f, "number", 0) > 0) rows.add(f);
        }
        return paged(rows, q.page(), q.pageSize());
    }

    /** transport dataResult: expectCost = yuanChe × mileage × trainNumber; bespoke/break cash by percent; single* per vehicle. */
    static JsonObject capacityCalc(JsonObject b) {
        double single = round(Json.num(b, "yuanChe", 0) * Json.num(b, "mileage", 0));
        int n = Math.max(0, Json.integer(b, "trainNumber", 0));
        double total = round(single * n), bp = Json.num(b, "bespokePercent", 0), kp = Json.num(b, "breakPercent", 0);
        return Json.obj("expectCost", txt(total), "singleExpectCost", txt(single), "bespokeCash", txt(total * bp / 100),
                "breakCash", txt(total * kp / 100), "singleBespokeCash", txt(single * bp / 100), "singleBreakCash", txt(single * kp / 100));
    }

    Object saveCapacity(Req q, boolean issue) {
        Store.User u = q.user();
        requireCompany(q, u, issue);
        JsonObject b = q.json();
        JsonArray vos = b.has("transportInfoVos") && b.get("transportInfoVos").isJsonArray() ? b.getAsJsonArray("transportInfoVos") : new JsonArray();
        Refused.check(vos.size() > 0 && vos.get(0).isJsonObject(), "运力信息不能为空");
        JsonObject h = vos.get(0).getAsJsonObject();
        String sn = Json.str(b, "serialNumber");
        JsonObject rec = null;
        if (!sn.isEmpty()) {
            rec = q.store.capacities.find("serialNumber", sn);
            Refused.check(rec != null, "运力不存在");
            Refused.check(Json.integer(rec, "companyId", -2) == u.companyId, "无权修改该运力");
            Refused.check(EDITABLE.contains(Json.str(rec, "orderStatusCode")), "当前状态不可编辑");
        }
        JsonObject team = q.store.table("fleets").get(Json.integer(h, "agentId", 0));
        Refused.check(team != null && Json.integer(team, "companyId", -1) == u.companyId, "请选择车队");
        JsonObject f = UserArea.fleetRow(q, team);
        int number = Json.integer(f, "number", 0);
        double load = Json.num(f, "overallLoad", 0), bp = Json.num(h, "bespokePercent", 0), kp = Json.num(h, "breakPercent", 0);
        JsonObject split = h.has("splitProfit") && h.get("splitProfit").isJsonObject() ? h.getAsJsonObject("splitProfit").deepCopy() : new JsonObject();
        double sp = Json.num(split, "splitProfitPercent", 0);
        JsonArray lines = h.has("transportLines") && h.get("transportLines").isJsonArray() ? h.getAsJsonArray("transportLines") : new JsonArray();
        Refused.check(lines.size() > 0, "请添加运输线路");
        Refused.check(lines.size() <= 5, "最多添加5条运输线路");
        Refused.check(Json.integer(f, "isVirtual", 0) == 1 || sp == 0, "自有车队不设分润比例");
        Refused.check(sp >= 0 && sp <= 30, "分润比例范围0~30%");
        if (issue) {
            Refused.check(number > 0 && load > 0, "所选车队暂无车辆");
            Refused.check(bp >= 1 && bp <= 10, "预约金比例范围1~10%");
            Refused.check(kp >= 1 && kp <= 50, "保证金比例范围1~50%");
            Refused.check(kp >= bp, "保证金比例必须大于等于预约金比例");
            String end = Json.str(h, "bespokeEndTime"), ts = day(Json.str(h, "transportStartTime")), te = day(Json.str(h, "transportEndTime"));
            Refused.check(epoch(end) > System.currentTimeMillis(), "预约截止时间已过，请重新选择");
            Refused.check(ts.length() == 10 && ts.compareTo(day(end)) > 0, "运输开始日期须晚于预约截止日期");
            Refused.check(te.length() == 10 && te.compareTo(ts) >= 0, "运输结束日期不能早于开始日期");
        }
        if (rec == null) rec = q.store.capacities.add(Json.obj("serialNumber", q.store.serial("TP_TRANSPORT"), "createTime", Store.now()));
        long nextId = nextLineId(q);
        JsonArray stored = new JsonArray();
        for (JsonElement e : lines) {
            Refused.check(e.isJsonObject(), "线路信息格式错误");
            JsonObject l = e.getAsJsonObject().deepCopy();
            for (String side : List.of("loadAddressName", "unloadAddressName"))
                if (!l.has(side) || !l.get(side).isJsonArray()) l.add(side, names(Json.str(l, side), " "));
            double price = Json.num(l, "yuanChe", Json.num(l, "linePrice", 0)), km = Json.num(l, "mileage", 0);
            Refused.check(!Json.str(l, "loadAddress").isEmpty() && l.getAsJsonArray("loadAddressName").size() > 0, "请选择线路装货地");
            Refused.check(!Json.str(l, "unloadAddress").isEmpty() && l.getAsJsonArray("unloadAddressName").size() > 0, "请选择线路卸货地");
            Refused.check(price > 0, "请输入线路价格");
            if (issue) Refused.check(km > 0, "线路距离无效，请重新选择装卸货地");
            long id = (long) Json.num(l, "id", 0);
            if (id <= 0 || !lineOf(rec, id)) id = nextId++;
            JsonObject calc = capacityCalc(Json.obj("yuanChe", price, "mileage", km, "bespokePercent", bp, "breakPercent", kp, "trainNumber", number));
            double cost = Json.num(calc, "expectCost", 0);
            l.addProperty("id", id);
            l.addProperty("serialNumber", Json.str(rec, "serialNumber"));
            l.addProperty("transportWay", 1);
            l.add("linePrice", n(price));
            l.add("yuanChe", n(price));
            l.add("mileage", n(km));
            l.add("expectCost", n(cost));
            l.add("expectProfit", n(cost * sp / 100));
            l.add("yuanDun", n(number > 0 && load > 0 ? price / (load / number) : 0));
            for (String k : List.of("singleExpectCost", "singleBespokeCash", "singleBreakCash", "bespokeCash", "breakCash")) l.add(k, n(Json.num(calc, k, 0)));
            l.add("breakInfo", Json.obj("id", id, "bespokeType", 2, "bespokePercent", n(bp), "bespokeCash", l.get("bespokeCash"),
                    "breakType", 2, "breakPercent", n(kp), "breakCash", l.get("breakCash"), "bespokeCoefficient", 100, "breakCoefficient", 100,
                    "singleBespokeCash", l.get("singleBespokeCash"), "singleBreakCash", l.get("singleBreakCash")));
            l.remove("breakInfoId");
            stored.add(l);
        }
        rec.addProperty("companyId", u.companyId);
        rec.addProperty("userId", u.id);
        rec.addProperty("relation", or(Json.str(b, "relation"), "1"));
        rec.addProperty("agentType", 2);
        rec.addProperty("agentId", (long) Json.num(team, "id", 0));
        rec.addProperty("agentName", Json.str(f, "name"));
        rec.addProperty("agentNumber", number);
        rec.addProperty("number", number);
        rec.addProperty("totalPerson", Json.integer(f, "totalPerson", number));
        rec.add("overallLoad", n(load));
        rec.addProperty("transportationCategory", Json.str(f, "transportationCategory"));
        rec.addProperty("transportationType", Json.str(f, "transportationType"));
        rec.addProperty("bespokeStartTime", or(Json.str(h, "bespokeStartTime"), Store.now()));
        for (String k : List.of("bespokeEndTime", "transportStartTime", "transportEndTime")) rec.addProperty(k, Json.str(h, k));
        rec.add("bespokePercent", n(bp));
        rec.add("breakPercent", n(kp));
        rec.addProperty("transportWay", 1);
        rec.addProperty("productCategory", 0);
        rec.addProperty("truckType", 2);
        rec.addProperty("dispatchWay", 0);
        split.addProperty("splitProfitType", or(Json.str(split, "splitProfitType"), "2"));
        split.add("splitProfitPercent", n(sp));
        rec.add("splitProfit", split);
        rec.add("transportLines", stored);
        rec.addProperty("rejectReasons", "");
        rec.addProperty("updateTime", Store.now());
        setStatus(q, rec, issue ? "ISSUED" : "NEW");
        if (issue) rec.addProperty("issueTime", Store.now());
        return Reply.ok(Json.obj("serialNumber", rec.get("serialNumber")), issue ? "发布成功" : "保存成功");
    }

    /** GET transportCapacity/{sn}: {serialNumber, tlId, orderStatus, orderStatusKey, …, transportInfoVos:[header + lines], teamInfo}. */
    Object capacityDetail(Req q) {
        Store.User u = q.user();
        JsonObject c = q.store.capacities.find("serialNumber", q.vars.get("sn"));
        Refused.check(c != null, "运力不存在");
        JsonObject h = c.deepCopy();
        JsonArray lines = h.has("transportLines") && h.get("transportLines").isJsonArray() ? h.getAsJsonArray("transportLines") : new JsonArray();
        h.addProperty("id", (long) Json.num(c, "id", 0));
        if (!h.has("splitProfit") || !h.get("splitProfit").isJsonObject()) h.add("splitProfit", Json.obj("splitProfitType", "2", "splitProfitPercent", 0));
        String code = Json.str(c, "orderStatusCode");
        JsonObject out = Json.obj("serialNumber", c.get("serialNumber"), "tlId", lines.isEmpty() ? 0 : lines.get(0).getAsJsonObject().get("id"),
                "orderStatusKey", code, "orderStatusCode", code, "orderStatus", q.backend.platform().label("011", code),
                "rejectReasons", Json.str(c, "rejectReasons"),
                "isFocus", followed(q, u, "transport", Json.str(c, "serialNumber")) ? 1 : 0, "canFocus", u.licenseState >= 3 ? 1 : 0,
                "eventVoList", FreightArea.capacityEvents(q, c), "transportInfoVos", one(h));
        // teamInfo: the fleet with its drivers; teamTransportation holds one plate per vehicle (the form reads its size as agentNumber)
        JsonObject team = q.store.table("fleets").get(Json.integer(c, "agentId", 0));
        JsonArray drivers = new JsonArray(), cars = new JsonArray();
        if (team != null) for (JsonObject d : UserArea.drivers(team)) {
            Store.User du = q.store.users.get(Json.integer(d, "userId", -1));
            JsonObject car = q.store.table("vehicles").get((long) Json.num(d, "transportationId", 0));
            if (du != null) drivers.add(UserArea.driverRow(q, du, car));
            if (car != null) cars.add(Json.str(car, "mark"));
        }
        while (cars.size() < Json.integer(c, "number", 0)) cars.add("");
        JsonObject f = team == null ? Json.obj("name", c.get("agentName"), "serialNumber", "", "overallLoad", c.get("overallLoad")) : UserArea.fleetRow(q, team);
        out.add("teamInfo", Json.obj("name", f.get("name"), "serialNumber", f.get("serialNumber"), "overallLoad", f.get("overallLoad"),
                "teamTransportation", cars, "tramUsers", drivers));
        return out;
    }

    // ---- helpers ----

    private static void requireCompany(Req q, Store.User u, boolean issue) {
        Refused.check(u.companyId > 0, "请先完成企业认证");
        JsonObject co = q.store.company(u.companyId);
        int state = co == null ? u.companyState : Json.integer(co, "companyState", u.companyState);
        Refused.check(!issue || state == 3 || state == 5, "企业认证审核通过后才能发布");
    }

    private static boolean owns(Store.User u, JsonObject rec) {
        return u.companyId > 0 ? Json.integer(rec, "companyId", -1) == u.companyId : Json.integer(rec, "userId", -1) == u.id;
    }

    private static JsonObject ownProduct(Req q, Store.User u, String sn) {
        JsonObject p = sn == null || sn.isEmpty() ? null : q.store.products.find("serialNumber", sn);
        Refused.check(p != null, "订单不存在");
        Refused.check(owns(u, p), "无权操作该订单");
        expire(q, p);
        return p;
    }

    /** Orders on the product still running (of the user's company, or all when u is null). */
    private static List<JsonObject> activeOrders(Req q, JsonObject p, Store.User u) {
        return q.store.orders.newest(o -> Json.str(o, "productSerialNumber").equals(Json.str(p, "serialNumber"))
                && TAKEN.contains(Json.str(o, "orderStatusCode")) && (u == null || takenBy(u, o)));
    }

    private static boolean takenBy(Store.User u, JsonObject order) {
        return u.companyId > 0 ? Json.integer(order, "companyId", -1) == u.companyId : Json.integer(order, "userId", -1) == u.id;
    }

    /** A taken order's cargo key: its psn when that differs from its product's psn, else its serialNumber (as FreightArea). */
    private static String key(Req q, JsonObject order) {
        JsonObject p = q.store.products.find("serialNumber", Json.str(order, "productSerialNumber"));
        String psn = Json.str(order, "psn");
        return !psn.isEmpty() && (p == null || !psn.equals(Json.str(p, "psn"))) ? psn : Json.str(order, "serialNumber");
    }

    private static JsonObject orderByKey(Req q, String k) {
        for (JsonObject o : q.store.orders.all()) if (key(q, o).equals(k)) return o;
        return null;
    }

    /** Trains of a taken order not yet split off: minus its live splits (products carrying its key as psn; except one
     *  being edited) and child orders (parentOrder). */
    private static int orderRemainTrains(Req q, JsonObject order, String exceptSn) {
        String k = key(q, order), sn = Json.str(order, "serialNumber");
        int used = 0;
        for (JsonObject s : q.store.products.all())
            if (k.equals(Json.str(s, "psn")) && !Json.str(s, "serialNumber").equals(exceptSn) && !DEAD.contains(Json.str(s, "orderStatusCode")))
                used += Json.integer(s, "totalTrainNum", 0);
        for (JsonObject o : q.store.orders.all())
            if (sn.equals(Json.str(o, "parentOrder")) && !DEAD.contains(Json.str(o, "orderStatusCode"))) used += Json.integer(o, "trainNumber", 0);
        return Math.max(0, Json.integer(order, "trainNumber", 0) - used);
    }

    /** {product, order}: the product by serialNumber (else by psn), the taken order by psn / serial number (else by the split product's psn). */
    private static JsonObject[] resolve(Req q, String sn, String psn) {
        sn = sn == null || sn.equals("null") ? "" : sn;
        psn = psn == null || psn.equals("null") ? "" : psn;
        JsonObject order = null;
        for (String k : List.of(psn, sn)) {
            if (order != null || k.isEmpty()) continue;
            order = orderByKey(q, k);
            if (order == null) order = q.store.orders.find("psn", k);
            if (order == null) order = q.store.orders.find("serialNumber", k);
        }
        JsonObject p = sn.isEmpty() ? null : q.store.products.find("serialNumber", sn);
        if (p == null && !psn.isEmpty()) p = q.store.products.find("serialNumber", psn);
        if (p == null && order != null) p = q.store.products.find("serialNumber", Json.str(order, "productSerialNumber"));
        if (order == null && p != null && !Json.str(p, "psn").isEmpty()) order = orderByKey(q, Json.str(p, "psn"));   // a split names its order by its psn
        if (p != null) expire(q, p);
        return new JsonObject[]{p, order};
    }

    /** Past its order deadline an open source closes: DEALED when some trains were taken, else UNSOLD. */
    private static void expire(Req q, JsonObject p) {
        if (!OPEN.contains(Json.str(p, "orderStatusCode")) || epoch(Json.str(p, "orderDeadline")) > System.currentTimeMillis()) return;
        String code = Json.integer(p, "offeredNum", 0) > 0 ? "DEALED" : "UNSOLD";
        p.addProperty("orderStatusCode", code);
        p.addProperty("orderStatus", q.backend.platform().label("011", code));
    }

    private static boolean followed(Req q, Store.User u, String type, String sn) {
        return q.store.table("follows").count(f -> Json.integer(f, "userId", -1) == u.id && type.equals(Json.str(f, "type")) && sn.equals(Json.str(f, "serialNumber"))) > 0;
    }

    private void setStatus(Req q, JsonObject rec, String code) {
        rec.addProperty("orderStatusCode", code);
        rec.addProperty("orderStatus", q.backend.platform().label("011", code));
    }

    private static long nextLineId(Req q) {
        long max = 0;
        for (JsonObject c : q.store.capacities.all())
            if (c.has("transportLines") && c.get("transportLines").isJsonArray())
                for (JsonElement l : c.getAsJsonArray("transportLines")) max = Math.max(max, (long) Json.num(l.getAsJsonObject(), "id", 0));
        return max + 1;
    }

    private static boolean lineOf(JsonObject rec, long id) {
        if (!rec.has("transportLines") || !rec.get("transportLines").isJsonArray()) return false;
        for (JsonElement l : rec.getAsJsonArray("transportLines")) if ((long) Json.num(l.getAsJsonObject(), "id", 0) == id) return true;
        return false;
    }

    /** The first contractInfoVo of an entity or record; refused when there is none. */
    private static JsonObject contractOf(JsonObject entity) {
        JsonElement c = entity == null ? null : entity.get("contractInfoVo");
        Refused.check(c != null && c.isJsonArray() && c.getAsJsonArray().size() > 0 && c.getAsJsonArray().get(0).isJsonObject(), "货源信息不完整");
        return c.getAsJsonArray().get(0).getAsJsonObject();
    }

    /** A copy with every part the app's initData reads present: products[0], transport, transportLines (name arrays), breakInfo, issue, deductions, contractAssignVo. */
    private static JsonObject normalized(JsonObject contract) {
        JsonObject c = contract.deepCopy();
        if (!c.has("products") || !c.get("products").isJsonArray() || c.getAsJsonArray("products").isEmpty()) c.add("products", one(new JsonObject()));
        for (String k : List.of("transport", "transportLines", "breakInfo", "issue")) obj(c, k);
        JsonObject line = c.getAsJsonObject("transportLines");
        for (String side : List.of("loadAddressName", "unloadAddressName"))
            if (!line.has(side) || !line.get(side).isJsonArray()) line.add(side, names(Json.str(line, side), " "));
        if (!c.has("deductions") || !c.get("deductions").isJsonArray()) c.add("deductions", new JsonArray());
        if (!c.has("contractAssignVo") || !c.get("contractAssignVo").isJsonObject()) c.add("contractAssignVo", null);
        return c;
    }

    private static JsonObject firstProduct(JsonObject c) {
        if (!c.has("products") || !c.get("products").isJsonArray() || c.getAsJsonArray("products").isEmpty() || !c.getAsJsonArray("products").get(0).isJsonObject())
            c.add("products", one(new JsonObject()));
        return c.getAsJsonArray("products").get(0).getAsJsonObject();
    }

    /** The object under key, created (and put there) when absent. */
    private static JsonObject obj(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonObject()) o.add(k, new JsonObject());
        return o.getAsJsonObject(k);
    }

    private static JsonElement arrOr(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonArray() ? o.get(k).deepCopy() : new JsonArray();
    }

    private static JsonArray one(JsonElement e) { JsonArray a = new JsonArray(); a.add(e); return a; }

    private static JsonArray names(String s, String sep) {
        JsonArray a = new JsonArray();
        for (String x : s.trim().split(sep)) if (!x.isBlank()) a.add(x.trim());
        return a;
    }

    private static String join(JsonArray a, String sep) {
        StringBuilder sb = new StringBuilder();
        for (JsonElement e : a) sb.append(sb.length() > 0 ? sep : "").append(e.isJsonPrimitive() ? e.getAsString() : e.toString());
        return sb.toString();
    }

    /** Dictionary labels of comma-joined codes, else the names the app sent. */
    private static JsonArray labels(Req q, String dict, String codes, JsonElement sent) {
        JsonArray out = new JsonArray();
        for (String c : codes.split(",")) { String l = q.backend.platform().label(dict, c.trim()); if (!l.isEmpty()) out.add(l); }
        return out.isEmpty() && sent != null && sent.isJsonArray() ? sent.getAsJsonArray().deepCopy() : out;
    }

    private static JsonArray varieties(Req q, String codes, JsonElement sent) {
        JsonArray out = new JsonArray();
        JsonObject cats = q.backend.platform().get("vehicleCategories").getAsJsonObject();
        for (String c : codes.split(","))
            for (JsonElement shaft : cats.getAsJsonArray("shaftList"))
                for (JsonElement v : shaft.getAsJsonObject().getAsJsonArray("list"))
                    if (Json.str(v.getAsJsonObject(), "code").equals(c.trim())) out.add(Json.str(v.getAsJsonObject(), "name"));
        return out.isEmpty() && sent != null && sent.isJsonArray() ? sent.getAsJsonArray().deepCopy() : out;
    }

    private static JsonObject category(Req q, String value) {
        for (JsonElement e : q.backend.platform().get("productCategories").getAsJsonArray())
            if (Json.str(e.getAsJsonObject(), "value").equals(value)) return e.getAsJsonObject();
        return null;
    }

    private static String categoryLabel(Req q, String value) { JsonObject c = category(q, value); return c == null ? "" : Json.str(c, "label"); }

    private static String productLabel(Req q, String type, String value) {
        JsonObject c = category(q, type);
        if (c != null) for (JsonElement e : c.getAsJsonArray("products")) if (Json.str(e.getAsJsonObject(), "value").equals(value)) return Json.str(e.getAsJsonObject(), "label");
        return "";
    }

    /** {records, total, current, size, pages}. */
    private static JsonObject paged(List<JsonObject> rows, int page, int size) {
        return Json.obj("records", Json.arr(Store.page(rows, page, size)), "total", rows.size(), "current", page, "size", size,
                "pages", (rows.size() + size - 1) / size);
    }

    private static JsonObject orElse(JsonObject a, JsonObject b) { return a != null ? a : b; }

    private static String or(String a, String b) { return a == null || a.isEmpty() ? (b == null ? "" : b) : a; }

    static double round(double v) { return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).doubleValue(); }

    /** A money number as JSON: whole values as integers, else 2 decimals. */
    static JsonElement n(double v) {
        BigDecimal b = BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
        return Json.tree(b.scale() <= 0 ? (Object) b.longValue() : b);
    }

    /** The same as text ("250", "12.5"). */
    static String txt(double v) {
        BigDecimal b = BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
        return b.scale() <= 0 ? String.valueOf(b.longValue()) : b.toPlainString();
    }

    private static String per(double total, int trains) { return trains > 0 ? txt(total / trains) : ""; }

    /** "yyyy-MM-dd" of a date or date-time text. */
    private static String day(String s) { s = s == null ? "" : s.trim(); return s.length() >= 10 ? s.substring(0, 10) : s; }

    /** Epoch millis of "yyyy-MM-dd[ HH:mm[:ss]]", -1 when unparsable. */
    static long epoch(String s) {
        if (s == null || s.isBlank()) return -1;
        for (String f : List.of("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(f);
                fmt.setLenient(false);
                return fmt.parse(s.trim()).getTime();
            } catch (java.text.ParseException ignored) { }
        }
        return -1;
    }
}
