// Part of the backend replacement: a small stand-in for the app's own servers, which can't be had here.
// The user area: password set/change, account cancellation, company members and roles,
// vehicles and their drivers, fleets, transport plans, real-name and company certification.
// There is no reviewer here, so a certification that passes the checks below is approved at once: real-name →
// licence status 3 and User.licenseState 3 (CheckState: >= 3 certified); company → companyState 3 and
// licenseAgentStatus 3 (CheckState: 3/5 certified); a vehicle → licenseState 3. An invitation (add/push) stays pending
// until the invitee answers it (WalletArea: companyUser/add/confirm/{state}, which adds the member).
// Tables kept here (other areas may read them):
//   licenses        real-name records {userId, licenseType "001", photos "faceId,backId", holder, gender, serialNumber,
//                   birthday, deadline, fullAddress, issueTime, status, comment}
//   companyUsers    members {companyId, userId, relation 1 职员 | 2 外协, roleVos [int] (8 负责人, 1 管理员, 7 司机 …),
//                   transportationIds [vehicle ids the member brought in on accepting]}
//   companyInvites  invitations (WalletArea.inviteToCompany) {companyId, fromUserId, userId, relation, roleVos, state}
//   vehicles        {companyId, userId, mark, type, category, transportationType (label), transportationCategory (name),
//                   transportationIcon, load, licenseState, relation 1 自有 | 2 外协, holder, peripheralData, location,
//                   isEtc, isDanger, licenseVos [{licenseType "008"|"009", photos, photosUrl, status, …OCR fields}]}
//   carBindings     driver ↔ vehicle {userId, transportationId, companyId, isDefault 0|1, subordinateType}
//   fleets          {companyId, name, serialNumber, isVirtual 0 自有 | 1 外协, members [{userId, transportationId}] (its drivers)}
//   transportSchedules  optional plan rows other areas may add {userId, mark, expectStartTime, expectEndTime,
//                   loadAddressName [3], unloadAddressName [3], mileage}; plans are also read from cargo sources and
//                   capacities naming drivers (agentType 1 + agentIds user ids) or fleets (agentType 2 + agentIds/agentId).
//   cancellations   account cancellation requests {userId, mobile, state "pending", createTime}
// Static helpers other areas may call: teamInfo (a handler for team/info), fleetRow, driverRow, bindCar, members, member,
// defaultCar, plans, inTransit.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the user-side endpoints it registers on the Router: passwords, account cancellation
 * requests, company members and roles, member–vehicle bindings, vehicles, fleets, monthly
 * transport plans, and real-name and company certification. Records live in the Store tables
 * companyUsers, carBindings, vehicles, fleets, licenses and cancellations, and in Store.User
 * fields and company rows. Handlers resolve the caller with q.user() and scope their work to the
 * caller's company, with requireManager guarding most member and company changes. A certification
 * that passes the checks gets status 3 at once, and approve copies company states onto its
 * members. Plans come from transportSchedules plus products and capacities naming drivers or
 * fleets, and inTransit uses them to block removals.
 */
final class UserArea implements Area {
    static final int OWNER = 8, ADMIN = 1, DRIVER = 7;
    private static final Set<String> NOT_PLANNED = Set.of("NEW", "OFFLINE", "UNSOLD", "REJECTED", "CANCELED", "DELETED");

    @Override
    public void register(Router r) {
        // settings
        r.post("/user/compApp/v1/password/set", this::setPassword);
        r.post("/user/compApp/v1/password/modify", this::modifyPassword);
        r.get("/user/compApp/v1/userCancellation/submit", this::cancellation);
        // members, roles, invitations
        r.get("/company/companyUser/companyRole/{companyId}", q -> { q.user(); return roles(q); });
        r.get("/company/compApp/v1/companyUser/page", this::memberPage);
        r.get("/company/compApp/v1/companyUser/userBymobile/{mobile}", this::userByMobile);
        r.post("/company/compApp/v1/companyUser/add/push", this::invite);
        r.get("/user/compApp/v1/userInfo/{userId}/{type}/{companyId}", this::userInfo);
        r.get("/company/compApp/v1/companyUser/info/{companyId}/{userId}", this::memberInfo);
        r.put("/company/compApp/v1/companyUser/update", this::updateMember);
        r.delete("/company/compApp/v1/companyUser/delete/{companyId}/{userId}", this::removeMember);
        // a member's vehicles and transport plans
        r.post("/transportation/compApp/v1/mount/query/page", this::mountable);
        r.post("/transportation/compApp/v1/user/add", this::bind);
        r.put("/transportation/compApp/v1/user/update", this::setDefault);
        r.delete("/transportation/compApp/v1/user/delete", this::unbind);
        r.get("/transportation/compApp/v1/transportSchedule/{userId}/{month}", q -> schedule(q, q.intParam("userId", 0), null));
        r.get("/transportation/compApp/v1/transportScheduleTruck/{mark}/{month}", q -> schedule(q, 0, q.str("mark")));
        // vehicles (the category dictionary GET …/dictionary/item/transport/category/release is registered by PublishArea)
        r.post("/transportation/compApp/v1/query/page", this::vehiclePage);
        r.post("/transportation/compApp/v1/one", this::vehicleOne);
        r.post("/transportation/compApp/v1/save", q -> saveVehicle(q, false));
        r.put("/transportation/compApp/v1/update", q -> saveVehicle(q, true));
        r.delete("/transportation/compApp/v1/delete", this::deleteVehicle);
        // fleets
        r.post("/company/compApp/v1/team/list/page/enterprise", this::fleetPage);
        r.post("/company/compApp/v1/team/add", this::addFleet);
        r.get("/company/compApp/v1/team/info/{teamId}/{page}/{pageSize}", UserArea::teamInfo);   // …/{teamId}/0/{page}/{pageSize}: PublishArea
        r.put("/company/compApp/v1/team/update", this::renameFleet);
        r.delete("/company/compApp/v1/team/delete/{teamId}", this::dissolveFleet);
        r.delete("/company/compApp/v1/team/user/del/{teamId}/{userId}", this::removeDriver);
        r.post("/company/compApp/v1/team/company/user/page", this::fleetCandidates);
        r.post("/transportation/compApp/v1/team/user/trans", this::fleetCars);
        r.post("/company/compApp/v1/team/user/add/{teamId}/{userId}/{transportationId}", q -> putDriver(q, false));
        r.put("/company/compApp/v1/team/user/update/{teamId}/{userId}/{transportationId}", q -> putDriver(q, true));
        // real-name and company certification
        r.get("/user/compApp/v1/licenseInfo", this::licenseInfo);
        r.post("/datacenter/compApp/v1/add", this::saveLicense);
        r.put("/datacenter/compApp/v1/update", this::saveLicense);
        r.get("/company/compApp/v1/info/{companyId}", this::companyInfo);
        r.post("/company/compApp/v1/add", this::addCompany);
        r.put("/company/compApp/v1/update", this::updateCompany);
        r.put("/company/compApp/v1/update/logo/phone", this::updateLogoPhone);
    }

    // ---- settings ----

    Object setPassword(Req q) {
        Store.User u = q.user();
        String pwd = q.str("password");
        Refused.check(u.password.isEmpty(), "您已设置过密码，请使用修改密码");
        Refused.check(pwd.matches("[0-9a-fA-F]{32}"), "请输入新密码");
        Refused.check(pwd.equalsIgnoreCase(q.str("againword")), "两次密码输入不一致");
        Refused.check(!q.str("smsCode").isEmpty(), "请输入验证码");
        Refused.check(q.store.useSmsCode(u.mobile, q.str("smsCode")), "验证码错误或已失效");
        u.password = pwd.toLowerCase();
        return Reply.ok(null, "密码设置成功");
    }

    Object modifyPassword(Req q) {
        Store.User u = q.user();
        String pwd = q.str("password"), old = q.str("originalPwd");
        Refused.check(!u.password.isEmpty(), "您还未设置密码，请先设置密码");
        Refused.check(u.password.equalsIgnoreCase(old), "原密码错误");
        Refused.check(pwd.matches("[0-9a-fA-F]{32}"), "请输入新密码");
        Refused.check(!pwd.equalsIgnoreCase(old), "新密码不能与原密码相同");
        u.password = pwd.toLowerCase();
        return Reply.ok(null, "密码修改成功");
    }

    /** Records the request; the account stays usable (a cancellation is reviewed, and no reviewer exists here). */
    Object cancellation(Req q) {
        Store.User u = q.user();
        Store.Table t = q.store.table("cancellations");
        Refused.check(t.count(c -> Json.integer(c, "userId", -1) == u.id && "pending".equals(Json.str(c, "state"))) == 0, "注销申请已提交，请勿重复提交");
        t.add(Json.obj("userId", u.id, "mobile", u.mobile, "state", "pending", "createTime", Store.now()));
        return Reply.ok(null, "注销账号申请成功");
    }

    // ---- members, roles, invitations ----

    static JsonArray roles(Req q) { return q.backend.platform().get("companyRoles").getAsJsonArray(); }

    static String roleName(Req q, int id) {
        for (JsonElement e : roles(q)) if (Json.integer(e.getAsJsonObject(), "value", -1) == id) return Json.str(e.getAsJsonObject(), "label");
        return "";
    }

    static List<JsonObject> members(Store s, int companyId) {
        List<JsonObject> out = s.table("companyUsers").all();
        out.removeIf(m -> Json.integer(m, "companyId", -1) != companyId);
        return out;
    }

    static JsonObject member(Store s, int companyId, int userId) {
        for (JsonObject m : s.table("companyUsers").all())
            if (Json.integer(m, "companyId", -1) == companyId && Json.integer(m, "userId", -1) == userId) return m;
        return null;
    }

    static List<Integer> ints(JsonObject o, String k) {
        List<Integer> out = new ArrayList<>();
        if (o != null && o.has(k) && o.get(k).isJsonArray()) for (JsonElement e : o.getAsJsonArray(k)) {
            try { out.add(e.getAsInt()); } catch (RuntimeException ignored) { }
        } else if (o != null && o.has(k)) {
            Matcher m = Pattern.compile("\\d+").matcher(Json.str(o, k));
            while (m.find()) out.add(Integer.parseInt(m.group()));
        }
        return out;
    }

    static boolean hasRole(JsonObject member, int role) { return member != null && ints(member, "roleVos").contains(role); }

    /** The user's certified company; refuses when there is none. */
    static JsonObject ownCompany(Req q, Store.User u) {
        JsonObject c = q.store.company(u.companyId);
        Refused.check(c != null, "请先完成企业认证");
        return c;
    }

    /** The company named by the caller must be the user's own. */
    static JsonObject sameCompany(Req q, Store.User u, int companyId) {
        JsonObject c = ownCompany(q, u);
        Refused.check(companyId <= 0 || companyId == u.companyId, "无权操作其他企业的数据");
        return c;
    }

    /** 负责人 or 管理员; a company with no such member on record (made outside this area) is managed by its owner or any member. */
    static void requireManager(Req q, Store.User u) {
        JsonObject me = member(q.store, u.companyId, u.id), c = q.store.company(u.companyId);
        boolean none = members(q.store, u.companyId).stream().noneMatch(m -> hasRole(m, OWNER) || hasRole(m, ADMIN));
        Refused.check(hasRole(me, OWNER) || hasRole(me, ADMIN) || c != null && Json.integer(c, "ownerUserId", -1) == u.id
                || none && c != null && !c.has("ownerUserId"), "无权限操作，请联系企业负责人或管理员");
    }

    static String displayName(Store.User u) { return u.username.isEmpty() ? u.mobile : u.username; }

    /** One member row (entity User): id = the member record's id. */
    static JsonObject memberRow(Req q, JsonObject m) {
        Store.User u = q.store.users.get(Json.integer(m, "userId", -1));
        JsonArray roles = new JsonArray();
        for (int id : ints(m, "roleVos")) roles.add(Json.obj("id", id, "name", roleName(q, id)));
        return Json.obj("id", (long) Json.num(m, "id", 0), "userId", u == null ? 0 : u.id, "mobile", u == null ? "" : u.mobile,
                "name", u == null ? "" : displayName(u), "roleVoList", roles, "headPortraitURL", u == null ? "" : u.headPortraitUrl,
                "state", u != null && inTransit(q, u.id) ? "1" : "0", "companyId", Json.str(m, "companyId"),
                "relation", Json.integer(m, "relation", 1));
    }

    /** Paged plain array, filtered by name or mobile, relation and any of the roles in jobList ("2,5" or "[2, 5]"). */
    Object memberPage(Req q) {
        Store.User u = q.user();
        sameCompany(q, u, q.intParam("companyId", u.companyId));
        String name = q.str("name");
        int relation = q.intParam("relation", 0);
        JsonObject f = Json.obj("jobList", q.str("jobList"));
        List<Integer> jobs = ints(f, "jobList");
        jobs.removeIf(j -> j == 0);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject m : members(q.store, u.companyId)) {
            Store.User mu = q.store.users.get(Json.integer(m, "userId", -1));
            if (mu == null) continue;
            if (!name.isEmpty() && !displayName(mu).contains(name) && !mu.mobile.contains(name)) continue;
            if (relation > 0 && Json.integer(m, "relation", 1) != relation) continue;
            if (!jobs.isEmpty() && Collections.disjoint(jobs, ints(m, "roleVos"))) continue;
            rows.add(memberRow(q, m));
        }
        return Json.arr(Store.page(rows, q.page(), q.pageSize()));
    }

    Object userByMobile(Req q) {
        q.user();
        String mobile = q.str("mobile");
        Refused.check(LoginArea.validMobile(mobile), "请输入正确的手机号");
        Store.User found = q.store.userByMobile(mobile);
        Refused.check(found != null, "该手机号未注册");
        return Json.obj("isVisitor", found.licenseState >= 3 ? 0 : 1, "mobile", found.mobile, "username", displayName(found), "userId", found.id);
    }

    /** A pending invitation and a remind to the invitee (WalletArea keeps invitations and their answers). */
    Object invite(Req q) {
        Store.User u = q.user();
        JsonObject c = sameCompany(q, u, q.intParam("companyId", u.companyId));
        requireManager(q, u);
        JsonObject b = q.json();
        Store.User who = q.store.users.get(q.intParam("userId", 0));
        int relation = q.intParam("relation", 0);
        List<Integer> roleVos = ints(b, "roleVos");
        Refused.check(who != null, "用户不存在");
        Refused.check(relation == 1 || relation == 2, "请选择所属关系");
        Refused.check(!roleVos.isEmpty(), "请选择职务");
        for (int r : roleVos) Refused.check(!roleName(q, r).isEmpty() && r != OWNER, "职务不存在或不可分配");
        Refused.check(relation == 1 || roleVos.stream().allMatch(r -> r == DRIVER), "外协人员只能担任司机");
        Refused.check(member(q.store, u.companyId, who.id) == null, "该用户已是本企业人员");
        Refused.check(who.companyId == 0 || who.companyId == u.companyId, "该用户已加入其他企业");
        Refused.check(q.store.table("companyInvites").count(i -> Json.integer(i, "companyId", -1) == u.companyId
                && Json.integer(i, "userId", -1) == who.id && "pending".equals(Json.str(i, "state"))) == 0, "已邀请该用户，请等待对方确认");
        WalletArea.inviteToCompany(q.store, Json.integer(c, "id", 0), u.id, who.id, relation, Json.arr(roleVos));
        return Reply.ok(null, "邀请成功");
    }

    /** A user with no company of their own takes this one (states come from the company record). */
    static void joinCompany(Req q, Store.User who, JsonObject c) {
        if (who.companyId != 0) return;
        who.companyId = Json.integer(c, "id", 0);
        who.companyState = Json.integer(c, "companyState", 0);
        if (who.companyState == 3 || who.companyState == 5) who.orderReceivingState = 1;
    }

    /** UserInfo: real name, gender, roles in the company and the vehicles bound to the user. */
    Object userInfo(Req q) {
        Store.User u = q.user();
        int cid = q.intParam("companyId", u.companyId);
        sameCompany(q, u, cid);
        Store.User who = q.store.users.get(q.intParam("userId", 0));
        JsonObject m = who == null ? null : member(q.store, u.companyId, who.id);
        Refused.check(m != null, "该人员不是本企业人员");
        JsonArray roles = new JsonArray();
        for (int id : ints(m, "roleVos")) roles.add(Json.obj("id", id, "name", roleName(q, id)));
        JsonObject lic = license(q.store, who.id);
        JsonArray cars = new JsonArray();
        for (JsonObject b : bindings(q.store, who.id)) {
            JsonObject car = q.store.table("vehicles").get((long) Json.num(b, "transportationId", 0));
            if (car != null && Json.integer(car, "companyId", -1) == u.companyId) cars.add(bindCar(q, car, who.id));
        }
        return Json.obj("gender", lic == null ? 0 : Json.integer(lic, "gender", 0), "mobile", who.mobile, "firstName", displayName(who),
                "companyHeadPortrait", who.headPortraitUrl, "roleVoList", roles, "transportationUserCompAppVo", cars);
    }

    Object memberInfo(Req q) {
        Store.User u = q.user();
        sameCompany(q, u, q.intParam("companyId", u.companyId));
        JsonObject m = member(q.store, u.companyId, q.intParam("userId", 0));
        Refused.check(m != null, "该人员不是本企业人员");
        return Json.obj("id", (long) Json.num(m, "id", 0), "companyId", u.companyId, "userId", Json.integer(m, "userId", 0),
                "relation", Json.integer(m, "relation", 1), "roleVos", Json.arr(ints(m, "roleVos")));
    }

    /** Relation and roles; 负责人 (8) can be neither given nor taken away here. */
    Object updateMember(Req q) {
        Store.User u = q.user();
        sameCompany(q, u, q.intParam("companyId", u.companyId));
        requireManager(q, u);
        JsonObject m = member(q.store, u.companyId, q.intParam("userId", 0));
        if (m == null) {
            JsonObject byId = q.store.table("companyUsers").get(q.intParam("id", 0));
            if (byId != null && Json.integer(byId, "companyId", -1) == u.companyId) m = byId;
        }
        Refused.check(m != null, "该人员不是本企业人员");
        int relation = q.intParam("relation", 0);
        Refused.check(relation == 1 || relation == 2, "请选择所属关系");
        List<Integer> roleVos = new ArrayList<>(new LinkedHashSet<>(ints(q.json(), "roleVos")));
        for (int r : roleVos) Refused.check(!roleName(q, r).isEmpty(), "职务不存在");
        boolean owner = hasRole(m, OWNER);
        roleVos.removeIf(r -> r == OWNER);
        if (owner) roleVos.add(0, OWNER);
        Refused.check(!roleVos.isEmpty(), "请选择职务");
        Refused.check(!owner || relation == 1, "企业负责人只能是职员");
        m.addProperty("relation", relation);
        m.add("roleVos", Json.arr(roleVos));
        return Reply.ok(null, "保存成功");
    }

    /** Removes the member with their bindings to the company's vehicles and their places in its fleets. */
    Object removeMember(Req q) {
        Store.User u = q.user();
        sameCompany(q, u, q.intParam("companyId", u.companyId));
        requireManager(q, u);
        int uid = q.intParam("userId", 0);
        JsonObject m = member(q.store, u.companyId, uid);
        Refused.check(m != null, "该人员不是本企业人员");
        Refused.check(!hasRole(m, OWNER), "不能移除企业负责人");
        Refused.check(!inTransit(q, uid), "该人员运输中，暂不能移除");
        q.store.table("companyUsers").remove((long) Json.num(m, "id", 0));
        for (JsonObject b : bindings(q.store, uid))
            if (Json.integer(b, "companyId", -1) == u.companyId) q.store.table("carBindings").remove((long) Json.num(b, "id", 0));
        for (JsonObject f : fleets(q.store, u.companyId)) removeFromFleet(f, uid);
        Store.User who = q.store.users.get(uid);
        if (who != null && who.companyId == u.companyId) {   // falls back to another company the user works for, else none
            who.companyId = 0; who.companyState = 0; who.orderReceivingState = 0;
            for (JsonObject other : q.store.table("companyUsers").all())
                if (Json.integer(other, "userId", -1) == uid && q.store.company(Json.integer(other, "companyId", 0)) != null) {
                    joinCompany(q, who, q.store.company(Json.integer(other, "companyId", 0)));
                    break;
                }
        }
        return Reply.ok(null, "移除成功");
    }

    // ---- a member's vehicles ----

    static List<JsonObject> bindings(Store s, int userId) {
        List<JsonObject> out = s.table("carBindings").all();
        out.removeIf(b -> Json.integer(b, "userId", -1) != userId);
        return out;
    }

    static JsonObject binding(Store s, int userId, long carId) {
        for (JsonObject b : bindings(s, userId)) if ((long) Json.num(b, "transportationId", 0) == carId) return b;
        return null;
    }

    /** The user's default car (isDefault 1, else the first bound), or null. */
    static JsonObject defaultCar(Store s, int userId) {
        JsonObject first = null;
        for (JsonObject b : bindings(s, userId)) {
            JsonObject car = s.table("vehicles").get((long) Json.num(b, "transportationId", 0));
            if (car == null) continue;
            if (Json.integer(b, "isDefault", 0) == 1) return car;
            if (first == null) first = car;
        }
        return first;
    }

    /** BindCar: id and transportationId are both the vehicle id (the app binds, unbinds and picks by either);
     *  defaultTransportationMark is the row's own plate (the member's car lists, BindCarAdapter and UserCarAdapter, show it
     *  as the plate), isDefault says whether it is the member's default car. */
    static JsonObject bindCar(Req q, JsonObject car, int userId) {
        JsonObject b = userId > 0 ? binding(q.store, userId, (long) Json.num(car, "id", 0)) : null;
        JsonObject def = userId > 0 ? defaultCar(q.store, userId) : null;
        long id = (long) Json.num(car, "id", 0);
        return Json.obj("transportationIcon", Json.str(car, "transportationIcon"),
                "defaultTransportationMark", Json.str(car, "mark"), "isDanger", Json.integer(car, "isDanger", 0),
                "licenseState", Json.integer(car, "licenseState", 0),
                "isDefault", b != null && def != null && (long) Json.num(def, "id", 0) == id ? 1 : 0,
                "transportationType", Json.str(car, "transportationType"), "transportationCategory", Json.str(car, "transportationCategory"),
                "mark", Json.str(car, "mark"), "relation", Json.integer(car, "relation", 1), "load", car.get("load"),
                "selected", false, "text", "", "transportationId", id, "id", id);
    }

    /** A vehicle the user may use (visible) or change and delete (not only brought in by a member). */
    static JsonObject companyCar(Req q, Store.User u, long id, boolean change) {
        JsonObject car = q.store.table("vehicles").get(id);
        Refused.check(car != null && visible(q.store, car, u), "车辆不存在");
        Refused.check(!change || owned(car, u), "外协车辆由车主维护");
        return car;
    }

    static boolean owned(JsonObject car, Store.User u) {
        int cid = Json.integer(car, "companyId", 0);
        return cid > 0 ? cid == u.companyId : Json.integer(car, "userId", -1) == u.id;
    }

    /** The company's vehicles, the user's own, and those its members brought in when accepting an invitation. */
    static boolean visible(Store s, JsonObject car, Store.User u) {
        if (owned(car, u)) return true;
        if (u.companyId <= 0 || Json.integer(car, "companyId", 0) > 0) return false;
        long id = (long) Json.num(car, "id", 0);
        for (JsonObject m : members(s, u.companyId))
            if (Json.integer(m, "userId", -1) == Json.integer(car, "userId", -2) && ints(m, "transportationIds").contains((int) id)) return true;
        return false;
    }

    /** Certified company vehicles not yet bound to the user (plain array). */
    Object mountable(Req q) {
        Store.User u = q.user();
        ownCompany(q, u);
        int uid = q.intParam("userId", 0);
        Refused.check(member(q.store, u.companyId, uid) != null, "该人员不是本企业人员");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject car : q.store.table("vehicles").newest(c -> visible(q.store, c, u)
                && Json.integer(c, "licenseState", 0) == 3))
            if (binding(q.store, uid, (long) Json.num(car, "id", 0)) == null) rows.add(bindCar(q, car, uid));
        return Json.arr(Store.page(rows, q.page(), q.pageSize()));
    }

    Object bind(Req q) {
        Store.User u = q.user();
        ownCompany(q, u);
        int uid = q.intParam("userId", 0);
        Refused.check(member(q.store, u.companyId, uid) != null, "该人员不是本企业人员");
        long carId = (long) Json.num(q.json(), "transportId", 0);
        Refused.check(carId > 0, "请选择车辆");
        JsonObject car = companyCar(q, u, carId, false);
        Refused.check(Json.integer(car, "licenseState", 0) == 3, "车辆未认证，不能绑定");
        addBinding(q, u.companyId, uid, car, q.intParam("subordinateType", 1));
        return Reply.ok(null, "绑定成功");
    }

    static JsonObject addBinding(Req q, int companyId, int uid, JsonObject car, int subordinateType) {
        long carId = (long) Json.num(car, "id", 0);
        Refused.check(binding(q.store, uid, carId) == null, "该人员已绑定此车辆");
        return q.store.table("carBindings").add(Json.obj("userId", uid, "transportationId", carId, "companyId", companyId,
                "isDefault", defaultCar(q.store, uid) == null ? 1 : 0, "subordinateType", subordinateType));
    }

    Object setDefault(Req q) {
        Store.User u = q.user();
        ownCompany(q, u);
        int uid = q.intParam("userId", 0);
        JsonObject b = binding(q.store, uid, (long) Json.num(q.json(), "transportId", 0));
        Refused.check(b != null && Json.integer(b, "companyId", -1) == u.companyId, "该人员未绑定此车辆");
        for (JsonObject x : bindings(q.store, uid)) x.addProperty("isDefault", x == b ? 1 : 0);
        b.addProperty("subordinateType", q.intParam("subordinateType", Json.integer(b, "subordinateType", 2)));
        return Reply.ok(null, "设置成功");
    }

    Object unbind(Req q) {
        Store.User u = q.user();
        ownCompany(q, u);
        int uid = q.intParam("userId", 0);
        long carId = (long) Json.num(q.json(), "transportId", 0);
        JsonObject b = binding(q.store, uid, carId);
        Refused.check(b != null && Json.integer(b, "companyId", -1) == u.companyId, "该人员未绑定此车辆");
        for (JsonObject f : fleets(q.store, u.companyId))
            for (JsonObject d : drivers(f))
                Refused.check(Json.integer(d, "userId", -1) != uid || (long) Json.num(d, "transportationId", 0) != carId,
                        "该车辆正在车队「" + Json.str(f, "name") + "」中使用，请先切换车辆");
        boolean wasDefault = Json.integer(b, "isDefault", 0) == 1;
        q.store.table("carBindings").remove((long) Json.num(b, "id", 0));
        List<JsonObject> rest = bindings(q.store, uid);
        if (wasDefault && !rest.isEmpty()) rest.get(0).addProperty("isDefault", 1);
        return Reply.ok(null, "解绑成功");
    }

    // ---- transport plans ----

    /** Plan of a driver (userId > 0) or of a truck (mark) in the month asked ("yyyy-MM"). */
    Object schedule(Req q, int userId, String mark) {
        Store.User u = q.user();
        String month = q.str("month");
        Refused.check(month.matches("\\d{4}-\\d{1,2}"), "请选择月份");
        if (month.length() == 6) month = month.substring(0, 5) + "0" + month.substring(5);
        Store.User who = mark == null ? q.store.users.get(userId) : null;
        if (mark == null) Refused.check(who != null && (who.id == u.id || member(q.store, u.companyId, who.id) != null), "用户不存在");
        else Refused.check(!mark.isEmpty() && q.store.table("vehicles").count(c -> Json.str(c, "mark").equals(mark) && visible(q.store, c, u)) > 0, "车辆不存在");
        String from = month + "-01 00:00", to = month + "-31 23:59";
        JsonArray rows = new JsonArray();
        for (JsonObject p : plans(q, userId, mark)) {
            String s = Json.str(p, "expectStartTime"), e = Json.str(p, "expectEndTime");
            if (s.isEmpty()) s = e;
            if (e.isEmpty()) e = s;
            if (!s.isEmpty() && s.compareTo(to) <= 0 && e.compareTo(from) >= 0) rows.add(p);
        }
        double stars = 0;
        if (who != null) {
            List<JsonObject> rated = q.store.table("driverComments").newest(c -> Json.integer(c, "driverUserId", -1) == userId);
            for (JsonObject c : rated) stars += Json.num(c, "score", 0) / rated.size();
        }
        return Json.obj("transportationInfo", Json.obj("headPortraitURL", who == null ? "" : who.headPortraitUrl, "stars", Math.round(stars * 10) / 10.0,
                "userName", who == null ? "" : displayName(who), "date", Store.now()), "transportInfo", rows);
    }

    static boolean inTransit(Req q, int userId) {
        for (JsonObject p : plans(q, userId, null)) if (Json.integer(p, "transportState", 1) == 2) return true;
        return false;
    }

    /** Every plan entry of the driver or truck, oldest start first. */
    static List<JsonObject> plans(Req q, int userId, String mark) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject s : q.store.table("transportSchedules").all())
            if (userId > 0 ? Json.integer(s, "userId", -1) == userId : Json.str(s, "mark").equals(mark)) out.add(entry(s, s));
        List<JsonObject> recs = q.store.products.all();
        recs.addAll(q.store.capacities.all());
        for (JsonObject rec : recs) {
            if (NOT_PLANNED.contains(Json.str(rec, "orderStatusCode"))) continue;
            boolean mine = false;
            for (String[] d : assigned(q, rec)) mine |= userId > 0 ? d[0].equals(String.valueOf(userId)) : d[1].equals(mark);
            if (!mine) continue;
            JsonArray lines = rec.has("transportLines") && rec.get("transportLines").isJsonArray() ? rec.getAsJsonArray("transportLines") : new JsonArray();
            if (lines.isEmpty()) out.add(entry(rec, rec));
            else for (JsonElement l : lines) if (l.isJsonObject()) out.add(entry(rec, l.getAsJsonObject()));
        }
        out.sort(Comparator.comparing(p -> Json.str(p, "expectStartTime")));
        return out;
    }

    /** {userId, mark} of each driver a cargo source or capacity names: agentType 1 = drivers, 2 = fleets (with their fleet car). */
    static List<String[]> assigned(Req q, JsonObject rec) {
        List<JsonObject> holders = new ArrayList<>(List.of(rec));
        for (Map.Entry<String, JsonElement> e : rec.entrySet()) {
            if (e.getValue().isJsonObject()) holders.add(e.getValue().getAsJsonObject());
            else if (e.getValue().isJsonArray()) for (JsonElement x : e.getValue().getAsJsonArray()) if (x.isJsonObject()) holders.add(x.getAsJsonObject());
        }
        List<String[]> out = new ArrayList<>();
        for (JsonObject h : holders) {
            int type = Json.integer(h, "agentType", 0);
            if (type != 1 && type != 2) continue;
            List<Integer> ids = ints(h, "agentIds");
            if (ids.isEmpty() && !Json.str(h, "agentId").isEmpty()) ids = ints(Json.obj("x", Json.str(h, "agentId")), "x");
            for (int id : ids) {
                if (type == 1) {
                    JsonObject car = defaultCar(q.store, id);
                    out.add(new String[]{String.valueOf(id), car == null ? "" : Json.str(car, "mark")});
                } else {
                    JsonObject f = q.store.table("fleets").get(id);
                    if (f != null) for (JsonObject d : drivers(f)) {
                        JsonObject car = q.store.table("vehicles").get((long) Json.num(d, "transportationId", 0));
                        out.add(new String[]{Json.str(d, "userId"), car == null ? "" : Json.str(car, "mark")});
                    }
                }
            }
        }
        return out;
    }

    /** A TransportInfo row from a record (times) and its line (places, mileage); state 2 while under way now. */
    static JsonObject entry(JsonObject rec, JsonObject line) {
        String start = minute(first(line, rec, "expectStartTime", "transportStartTime", "startTime"));
        String end = minute(first(line, rec, "expectEndTime", "transportEndTime", "endTime"));
        String now = Store.now().substring(0, 16);
        boolean going = !start.isEmpty() && start.compareTo(now) <= 0 && (end.isEmpty() || end.compareTo(now) >= 0);
        return Json.obj("transportState", going ? 2 : 1, "expectStartTime", start, "expectEndTime", end,
                "loadAddressName", places(line, rec, "load"), "unloadAddressName", places(line, rec, "unload"),
                "mileage", new BigDecimal(String.valueOf(Json.num(line, "mileage", Json.num(rec, "mileage", 0)))));
    }

    private static String first(JsonObject a, JsonObject b, String... keys) {
        for (String k : keys) { if (!Json.str(a, k).isEmpty()) return Json.str(a, k); if (!Json.str(b, k).isEmpty()) return Json.str(b, k); }
        return "";
    }

    private static String minute(String t) { return t.length() > 16 ? t.substring(0, 16) : t.length() == 10 ? t + " 00:00" : t; }

    /** [province, city, detail]: the name array's first two, then the full address (or the third name). */
    private static JsonArray places(JsonObject line, JsonObject rec, String side) {
        JsonObject src = line.has(side + "AddressName") ? line : rec;
        List<String> names = new ArrayList<>();
        JsonElement n = src.get(side + "AddressName");
        if (n != null && n.isJsonArray()) for (JsonElement x : n.getAsJsonArray()) names.add(x.isJsonPrimitive() ? x.getAsString() : "");
        else if (n != null && n.isJsonPrimitive()) names.addAll(Arrays.asList(n.getAsString().split("[,|]")));
        String detail = first(line, rec, side + "FullAddress");
        while (names.size() < 3) names.add("");
        if (!detail.isEmpty()) names.set(2, detail);
        return Json.arr(names.subList(0, 3));
    }

    // ---- vehicles ----

    static JsonObject category(Req q, String code) {
        for (JsonElement g : q.backend.platform().get("vehicleCategories").getAsJsonObject().getAsJsonArray("shaftList"))
            for (JsonElement c : g.getAsJsonObject().getAsJsonArray("list")) {
                String cc = Json.str(c.getAsJsonObject(), "code");
                if (cc.equals(code) || code.matches("\\d+") && cc.matches("\\d+") && Integer.parseInt(cc) == Integer.parseInt(code)) return c.getAsJsonObject();
            }
        return null;
    }

    /** "id1,id2" → "url1,url2" (unknown ids give ""). */
    static String urls(Req q, String ids) {
        List<String> out = new ArrayList<>();
        for (String id : ids.split(",")) {
            JsonObject f = id.trim().matches("\\d+") ? q.store.files.get(Long.parseLong(id.trim())) : null;
            if (!id.isBlank()) out.add(f == null ? "" : StorageArea.fileUrl(q, f));
        }
        return String.join(",", out);
    }

    static boolean fileExists(Req q, String id) { return id.trim().matches("\\d+") && q.store.files.get(Long.parseLong(id.trim())) != null; }

    Object vehiclePage(Req q) {
        Store.User u = q.user();
        int relation = q.intParam("relation", 0), status = q.intParam("licenseStatus", 0);
        String mark = q.str("mark").toUpperCase();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject car : q.store.table("vehicles").newest(c -> visible(q.store, c, u)))
            if ((relation <= 0 || Json.integer(car, "relation", 1) == relation) && (status <= 0 || Json.integer(car, "licenseState", 0) == status)
                    && (mark.isEmpty() || Json.str(car, "mark").toUpperCase().contains(mark))) rows.add(bindCar(q, car, 0));
        return paged(rows, q.page(), q.pageSize());
    }

    static JsonObject paged(List<JsonObject> rows, int page, int size) {
        return Json.obj("records", Json.arr(Store.page(rows, page, size)), "total", rows.size(), "current", page, "size", size,
                "pages", (rows.size() + size - 1) / size);
    }

    Object vehicleOne(Req q) {
        Store.User u = q.user();
        JsonObject car = companyCar(q, u, (long) Json.num(q.json(), "transportationId", q.intParam("transportationId", 0)), false);
        JsonObject t = Json.obj("transportationIcon", Json.str(car, "transportationIcon"), "id", (long) Json.num(car, "id", 0),
                "mark", Json.str(car, "mark"), "licenseState", Json.integer(car, "licenseState", 0), "load", car.get("load"),
                "transportationCategory", Json.str(car, "transportationCategory"), "transportationType", Json.str(car, "transportationType"),
                "holder", Json.str(car, "holder"), "peripheralData", Json.str(car, "peripheralData"), "location", Json.integer(car, "location", 0),
                "isEtc", Json.integer(car, "isEtc", 0), "category", Json.str(car, "category"), "type", Json.str(car, "type"),
                "relation", Json.integer(car, "relation", 1));
        JsonArray lic = new JsonArray();
        for (JsonElement e : car.getAsJsonArray("licenseVos")) {
            JsonObject l = e.getAsJsonObject().deepCopy();
            l.addProperty("photosUrl", urls(q, Json.str(l, "photos")));
            lic.add(l);
        }
        return Json.obj("transportation", t, "licenseVos", lic);
    }

    /** Save or update: type (dictionary 001), category (vehicle categories), load > 0, driving licence (008) front
     *  with the plate read from it; an optional road transport certificate (009). Approved at once (licenseState 3). */
    Object saveVehicle(Req q, boolean update) {
        Store.User u = q.user();
        JsonObject b = q.json();
        JsonObject t = b.has("transportation") && b.get("transportation").isJsonObject() ? b.getAsJsonObject("transportation") : new JsonObject();
        JsonObject car = update ? companyCar(q, u, (long) Json.num(t, "id", 0), true) : null;
        String type = Json.str(t, "type"), typeLabel = q.backend.platform().label("001", type);
        JsonObject cat = category(q, Json.str(t, "category"));
        Refused.check(cat != null, "请选择车辆种类");
        Refused.check(!typeLabel.isEmpty(), "请选择车辆类型");
        BigDecimal load;
        try { load = new BigDecimal(Json.str(t, "load").trim()); } catch (NumberFormatException e) { load = BigDecimal.ZERO; }
        Refused.check(load.signum() > 0, "请输入最大载货量");
        JsonObject drive = null, road = null;
        if (b.has("licenseVos") && b.get("licenseVos").isJsonArray()) for (JsonElement e : b.getAsJsonArray("licenseVos")) {
            if (!e.isJsonObject()) continue;
            if ("008".equals(Json.str(e.getAsJsonObject(), "licenseType"))) drive = e.getAsJsonObject();
            if ("009".equals(Json.str(e.getAsJsonObject(), "licenseType"))) road = e.getAsJsonObject();
        }
        String front = drive == null ? "" : Json.str(drive, "photos").split(",")[0];
        Refused.check(fileExists(q, front), "请上传机动车行驶证主副页");
        for (String p : Json.str(drive, "photos").split(",")) Refused.check(p.isBlank() || fileExists(q, p), "行驶证照片不存在，请重新上传");
        Refused.check(road == null || Json.str(road, "photos").isBlank() || fileExists(q, Json.str(road, "photos")), "道路运输证照片不存在，请重新上传");
        String mark = Json.str(drive, "mark").trim().toUpperCase();
        if (mark.isEmpty() && car != null) mark = Json.str(car, "mark");
        Refused.check(!mark.isEmpty(), "未识别到车牌号，请重新上传清晰的行驶证主页");
        final String plate = mark;
        final long self = car == null ? -1 : (long) Json.num(car, "id", 0);
        Refused.check(q.store.table("vehicles").count(c -> owned(c, u) && Json.str(c, "mark").equals(plate) && (long) Json.num(c, "id", 0) != self) == 0,
                "车辆 " + plate + " 已存在");
        if (car == null) {
            JsonObject me = u.companyId > 0 ? member(q.store, u.companyId, u.id) : null;
            car = q.store.table("vehicles").add(Json.obj("companyId", u.companyId, "userId", u.id,
                    "relation", u.companyId == 0 || me != null && Json.integer(me, "relation", 1) == 2 ? 2 : 1,   // a personal car is 外协 to any company "location", 0, "isEtc", 0, "isDanger", 0,
                    "licenseVos", new JsonArray(), "createTime", Store.now()));
        }
        car.addProperty("mark", mark);
        car.addProperty("type", type);
        car.addProperty("transportationType", typeLabel);
        car.addProperty("category", Json.str(cat, "code"));
        car.addProperty("transportationCategory", Json.str(cat, "name"));
        car.addProperty("transportationIcon", Json.str(cat, "img"));
        car.add("load", new JsonPrimitive(load));
        if (!Json.str(drive, "holder").isEmpty()) car.addProperty("holder", Json.str(drive, "holder"));
        if (!Json.str(drive, "peripheralData").isEmpty()) car.addProperty("peripheralData", Json.str(drive, "peripheralData").replaceAll("(?i)mm$", ""));
        for (String k : List.of("holder", "peripheralData")) if (!car.has(k)) car.addProperty(k, "");
        JsonArray lic = new JsonArray();
        JsonObject d = drive.deepCopy();
        d.addProperty("licenseName", "机动车行驶证");
        d.addProperty("status", 3);
        d.addProperty("comment", "");
        d.remove("photosUrl");
        lic.add(d);
        if (road != null && !Json.str(road, "photos").isBlank())
            lic.add(Json.obj("licenseType", "009", "licenseName", "道路运输证", "photos", Json.str(road, "photos"), "status", 3, "comment", ""));
        car.add("licenseVos", lic);
        car.addProperty("licenseState", 3);
        return Reply.ok(Json.obj("id", Json.str(car, "id")), update ? "修改成功" : "保存成功");
    }

    /** Deletes the vehicle and its driver bindings; refused while a fleet uses it. */
    Object deleteVehicle(Req q) {
        Store.User u = q.user();
        JsonObject car = companyCar(q, u, (long) Json.num(q.json(), "transportationId", q.intParam("transportationId", 0)), true);
        long id = (long) Json.num(car, "id", 0);
        for (JsonObject f : q.store.table("fleets").all())
            for (JsonObject d : drivers(f))
                Refused.check((long) Json.num(d, "transportationId", 0) != id, "该车辆正在车队「" + Json.str(f, "name") + "」中使用，请先移出车队");
        for (JsonObject b : q.store.table("carBindings").all())
            if ((long) Json.num(b, "transportationId", 0) == id) {
                q.store.table("carBindings").remove((long) Json.num(b, "id", 0));
                int uid = Json.integer(b, "userId", 0);
                if (Json.integer(b, "isDefault", 0) == 1 && !bindings(q.store, uid).isEmpty()) bindings(q.store, uid).get(0).addProperty("isDefault", 1);
            }
        q.store.table("vehicles").remove(id);
        return Reply.ok(null, "删除成功");
    }

    // ---- fleets ----

    static List<JsonObject> fleets(Store s, int companyId) {
        return s.table("fleets").newest(f -> Json.integer(f, "companyId", -1) == companyId);
    }

    static List<JsonObject> drivers(JsonObject fleet) {
        List<JsonObject> out = new ArrayList<>();
        if (fleet.has("members")) for (JsonElement e : fleet.getAsJsonArray("members")) out.add(e.getAsJsonObject());
        return out;
    }

    static JsonObject driver(JsonObject fleet, int userId) {
        for (JsonObject d : drivers(fleet)) if (Json.integer(d, "userId", -1) == userId) return d;
        return null;
    }

    static void removeFromFleet(JsonObject fleet, int userId) {
        JsonArray keep = new JsonArray();
        for (JsonObject d : drivers(fleet)) if (Json.integer(d, "userId", -1) != userId) keep.add(d);
        fleet.add("members", keep);
    }

    /** Fleet row: total load of its cars; type and category when all its cars share them (else null); number = drivers (one car each). */
    static JsonObject fleetRow(Req q, JsonObject f) {
        BigDecimal load = BigDecimal.ZERO;
        Set<String> types = new LinkedHashSet<>(), cats = new LinkedHashSet<>();
        List<JsonObject> ds = drivers(f);
        for (JsonObject d : ds) {
            JsonObject car = q.store.table("vehicles").get((long) Json.num(d, "transportationId", 0));
            if (car == null) continue;
            load = load.add(car.get("load").getAsBigDecimal());
            types.add(Json.str(car, "transportationType"));
            cats.add(Json.str(car, "transportationCategory"));
        }
        return Json.obj("id", (long) Json.num(f, "id", 0), "name", Json.str(f, "name"), "serialNumber", Json.str(f, "serialNumber"),
                "isVirtual", Json.integer(f, "isVirtual", 0), "overallLoad", load,
                "transportationCategory", cats.size() == 1 ? cats.iterator().next() : null,
                "transportationType", types.size() == 1 ? types.iterator().next() : null,
                "number", ds.size(), "totalPerson", ds.size(), "companyId", Json.integer(f, "companyId", 0));
    }

    /** Driver row: id is the user id (the app plans, switches and removes by it). */
    static JsonObject driverRow(Req q, Store.User u, JsonObject car) {
        return Json.obj("id", u.id, "userId", u.id, "name", displayName(u), "phone", u.mobile, "mobile", u.mobile, "model", "",
                "userAvatar", u.headPortraitUrl, "headPortraitURL", u.headPortraitUrl, "state", inTransit(q, u.id) ? "1" : "0",
                "defaultTransportation", car == null ? "" : Json.str(car, "mark"),
                "transportationType", car == null ? "" : Json.str(car, "transportationType"),
                "transportationCategory", car == null ? "" : Json.str(car, "transportationCategory"),
                "load", car == null ? BigDecimal.ZERO : car.get("load"));
    }

    static JsonObject ownFleet(Req q, Store.User u, long teamId) {
        JsonObject f = q.store.table("fleets").get(teamId);
        Refused.check(f != null && Json.integer(f, "companyId", -1) == u.companyId, "车队不存在");
        return f;
    }

    Object fleetPage(Req q) {
        Store.User u = q.user();
        sameCompany(q, u, q.intParam("companyId", u.companyId));
        String key = q.str("searchKey");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject f : fleets(q.store, u.companyId))
            if (key.isEmpty() || Json.str(f, "name").contains(key) || Json.str(f, "serialNumber").contains(key)) rows.add(fleetRow(q, f));
        return paged(rows, q.page(), q.pageSize());
    }

    private static String teamName(Req q, Store.Table fleets, Store.User u, long self) {
        String name = q.str("teamName");
        Refused.check(!name.isEmpty(), "请输入车队名称");
        Refused.check(name.length() <= 20, "车队名称不能超过20个字");
        Refused.check(fleets.count(f -> Json.integer(f, "companyId", -1) == u.companyId && Json.str(f, "name").equals(name)
                && (long) Json.num(f, "id", 0) != self) == 0, "车队名称已存在");
        return name;
    }

    Object addFleet(Req q) {
        Store.User u = q.user();
        ownCompany(q, u);
        int virtual = q.intParam("isVirtual", -1);
        Refused.check(virtual == 0 || virtual == 1, "请选择车队类型");
        String name = teamName(q, q.store.table("fleets"), u, -1);
        JsonObject f = q.store.table("fleets").add(Json.obj("companyId", u.companyId, "name", name, "serialNumber", q.store.serial("TD"),
                "isVirtual", virtual, "members", new JsonArray(), "creatorId", u.id, "createTime", Store.now()));
        return Reply.ok(fleetRow(q, f), "创建成功");
    }

    /** Team header and its drivers paged; also fits the publish/dismantle form …/{teamId}/0/{page}/{pageSize} (the 0 is no filter). */
    static Object teamInfo(Req q) {
        Store.User u = q.user();
        JsonObject f = ownFleet(q, u, q.intParam("teamId", 0));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject d : drivers(f)) {
            Store.User du = q.store.users.get(Json.integer(d, "userId", -1));
            if (du != null) rows.add(driverRow(q, du, q.store.table("vehicles").get((long) Json.num(d, "transportationId", 0))));
        }
        JsonObject out = fleetRow(q, f);
        out.add("tramUsers", paged(rows, q.page(), q.pageSize()));
        return out;
    }

    Object renameFleet(Req q) {
        Store.User u = q.user();
        JsonObject f = ownFleet(q, u, q.intParam("teamId", 0));
        f.addProperty("name", teamName(q, q.store.table("fleets"), u, (long) Json.num(f, "id", 0)));
        return Reply.ok(null, "修改成功");
    }

    Object dissolveFleet(Req q) {
        Store.User u = q.user();
        JsonObject f = ownFleet(q, u, q.intParam("teamId", 0));
        for (JsonObject d : drivers(f)) Refused.check(!inTransit(q, Json.integer(d, "userId", 0)), "车队有司机正在运输中，暂不能解散");
        q.store.table("fleets").remove((long) Json.num(f, "id", 0));
        return Reply.ok(null, "车队已解散");
    }

    Object removeDriver(Req q) {
        Store.User u = q.user();
        JsonObject f = ownFleet(q, u, q.intParam("teamId", 0));
        int uid = q.intParam("userId", 0);
        Refused.check(driver(f, uid) != null, "该司机不在车队中");
        Refused.check(!inTransit(q, uid), "该司机正在运输中，暂不能移除");
        removeFromFleet(f, uid);
        return Reply.ok(null, "移除成功");
    }

    /** Company drivers (role 7) not yet in this fleet, by name or mobile. */
    Object fleetCandidates(Req q) {
        Store.User u = q.user();
        JsonObject f = ownFleet(q, u, q.intParam("teamId", 0));
        String name = q.str("name");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject m : members(q.store, u.companyId)) {
            Store.User mu = q.store.users.get(Json.integer(m, "userId", -1));
            if (mu == null || !hasRole(m, DRIVER) || driver(f, mu.id) != null) continue;
            if (!name.isEmpty() && !displayName(mu).contains(name) && !mu.mobile.contains(name)) continue;
            rows.add(driverRow(q, mu, defaultCar(q.store, mu.id)));
        }
        return paged(rows, q.page(), q.pageSize());
    }

    /** binding: the driver's own certified company cars; other: the rest, leaving out cars other drivers of the fleet use. */
    Object fleetCars(Req q) {
        Store.User u = q.user();
        JsonObject f = ownFleet(q, u, q.intParam("teamId", 0));
        int uid = q.intParam("userId", 0);
        Refused.check(member(q.store, u.companyId, uid) != null, "该人员不是本企业人员");
        Set<Long> taken = new HashSet<>();
        for (JsonObject d : drivers(f)) if (Json.integer(d, "userId", -1) != uid) taken.add((long) Json.num(d, "transportationId", 0));
        JsonArray bound = new JsonArray(), other = new JsonArray();
        for (JsonObject car : q.store.table("vehicles").newest(c -> visible(q.store, c, u) && Json.integer(c, "licenseState", 0) == 3)) {
            long id = (long) Json.num(car, "id", 0);
            if (taken.contains(id)) continue;
            (binding(q.store, uid, id) != null ? bound : other).add(bindCar(q, car, uid));
        }
        return Json.obj("binding", bound, "other", other);
    }

    /** Adds a driver with a car to the fleet, or switches the car; a car the driver was not bound to gets bound. */
    Object putDriver(Req q, boolean switching) {
        Store.User u = q.user();
        JsonObject f = ownFleet(q, u, q.intParam("teamId", 0));
        int uid = q.intParam("userId", 0);
        long carId = q.intParam("transportationId", 0);
        JsonObject m = member(q.store, u.companyId, uid);
        Refused.check(m != null, "请选择用户");
        Refused.check(hasRole(m, DRIVER), "该人员不是司机");
        Refused.check(carId > 0, "请选择车辆");
        JsonObject car = companyCar(q, u, carId, false);
        Refused.check(Json.integer(car, "licenseState", 0) == 3, "车辆未认证");
        JsonObject d = driver(f, uid);
        Refused.check(switching ? d != null : d == null, switching ? "该司机不在车队中" : "该司机已在车队中");
        for (JsonObject o : drivers(f))
            Refused.check(Json.integer(o, "userId", -1) == uid || (long) Json.num(o, "transportationId", 0) != carId, "该车辆已被车队其他司机使用");
        if (binding(q.store, uid, carId) == null) addBinding(q, u.companyId, uid, car, 2);
        if (d == null) f.getAsJsonArray("members").add(Json.obj("userId", uid, "transportationId", carId, "joinTime", Store.now()));
        else d.addProperty("transportationId", carId);
        return Reply.ok(null, switching ? "切换车辆成功" : "添加成功");
    }

    // ---- real-name certification ----

    /** Test setup: the user is real-name certified and owns a certified company (with a road transport permit when transport). */
    static int certify(Store s, Store.User u, String holder, String company, boolean transport) {
        s.table("licenses").add(Json.obj("userId", u.id, "licenseType", "001", "photos", "", "holder", holder, "gender", 1,
                "serialNumber", "11010519900101" + String.format("%04d", u.id), "status", 3, "comment", "", "createTime", Store.now()));
        u.licenseState = 3;
        u.username = holder;
        JsonArray lic = new JsonArray();
        lic.add(Json.obj("licenseType", "005", "licenseName", "营业执照", "photos", "", "serialNumber", "91110000" + u.mobile, "status", 0));
        if (transport) lic.add(Json.obj("licenseType", "006", "licenseName", "道路运输经营许可证", "photos", "", "serialNumber", "110000" + u.mobile, "status", 0));
        JsonObject c = s.companies.add(Json.obj("name", company, "creditCode", "91110000" + u.mobile, "consumerServicePhone", u.mobile,
                "corporationName", holder, "companyState", 0, "licenseAgentStatus", 0, "transportState", 0, "licenseVos", lic,
                "ownerUserId", u.id, "star", 0, "createTime", Store.now()));
        int id = Json.integer(c, "id", 0);
        s.table("companyUsers").add(Json.obj("companyId", id, "userId", u.id, "relation", 1, "roleVos", Json.arr(List.of(OWNER, ADMIN)),
                "createTime", Store.now()));
        u.companyId = id;
        approve(s, c);
        return id;
    }

    static JsonObject license(Store s, int userId) {
        for (JsonObject l : s.table("licenses").all()) if (Json.integer(l, "userId", -1) == userId) return l;
        return null;
    }

    Object licenseInfo(Req q) {
        Store.User u = q.user();
        JsonObject l = license(q.store, u.id);
        if (l == null) return Json.obj("id", 0, "licenseType", "001", "licenseName", "身份证", "photos", "", "photosURL", "", "photosUrl", "",
                "status", u.licenseState, "comment", "");
        String urls = urls(q, Json.str(l, "photos"));
        return Json.obj("id", (long) Json.num(l, "id", 0), "licenseType", "001", "licenseName", "身份证", "photos", Json.str(l, "photos"),
                "photosURL", urls, "photosUrl", urls, "status", Json.integer(l, "status", 0), "comment", Json.str(l, "comment"),
                "holder", Json.str(l, "holder"), "serialNumber", Json.str(l, "serialNumber"), "deadline", Json.str(l, "deadline"));
    }

    /** Add or update: both ID photos, a name, an 18-digit number not certified by another account, not expired. Approved at once. */
    Object saveLicense(Req q) {
        Store.User u = q.user();
        String[] photos = q.str("photos").split(",");
        Refused.check(photos.length == 2 && fileExists(q, photos[0]) && fileExists(q, photos[1]), "请上传身份证人像面和国徽面照片");
        String holder = q.str("holder"), number = q.str("serialNumber").toUpperCase(), deadline = q.str("deadline");
        Refused.check(!holder.isEmpty(), "姓名未识别,请重新上传身份证人像面");
        Refused.check(number.matches("\\d{17}[\\dX]"), "身份证号格式不正确");
        if (deadline.matches("\\d{4}-\\d{2}-\\d{2}"))
            Refused.check(deadline.compareTo(new SimpleDateFormat("yyyy-MM-dd").format(new Date())) >= 0, "身份证已过期，请上传有效证件");
        Refused.check(q.store.table("licenses").count(l -> Json.integer(l, "userId", -1) != u.id && Json.str(l, "serialNumber").equals(number)
                && Json.integer(l, "status", 0) == 3) == 0, "该身份证已被其他账号认证");
        JsonObject l = license(q.store, u.id);
        if (l == null) l = q.store.table("licenses").add(Json.obj("userId", u.id, "createTime", Store.now()));
        l.addProperty("licenseType", "001");
        l.addProperty("photos", photos[0].trim() + "," + photos[1].trim());
        l.addProperty("holder", holder);
        l.addProperty("gender", q.intParam("gender", 0));
        l.addProperty("serialNumber", number);
        for (String k : List.of("birthday", "deadline", "model", "fullAddress", "issueTime")) l.addProperty(k, q.str(k));
        l.addProperty("status", 3);
        l.addProperty("comment", "");
        u.licenseState = 3;
        u.username = holder;
        return Reply.ok(null, "提交成功");
    }

    // ---- company certification ----

    private static final List<String> COMPANY_FIELDS = List.of("name", "creditCode", "corporationName", "address", "fullAddress",
            "fullAddressCoordinate", "businessScope", "type", "consumerServicePhone");

    Object companyInfo(Req q) {
        Store.User u = q.user();
        JsonObject c = q.store.company(q.intParam("companyId", 0));
        if (c == null) return Json.obj("id", 0, "consumerServicePhone", "", "licenseAgentStatus", 0, "companyState", 0, "licenseVos", new JsonArray());
        JsonObject out = Json.obj("id", (long) Json.num(c, "id", 0));
        for (String k : COMPANY_FIELDS) out.addProperty(k, Json.str(c, k));
        out.addProperty("logo", Json.str(c, "logo").isEmpty() ? "" : urls(q, Json.str(c, "logo")));
        for (String k : List.of("companyState", "licenseAgentStatus", "transportState")) out.addProperty(k, Json.integer(c, k, 0));
        JsonArray lic = new JsonArray();
        for (JsonElement e : c.getAsJsonArray("licenseVos")) {
            JsonObject l = e.getAsJsonObject().deepCopy();
            String p = Json.str(l, "photos");
            if (p.matches("\\d+")) l.addProperty("photos", Long.parseLong(p));
            l.addProperty("photosUrl", urls(q, p));
            lic.add(l);
        }
        out.add("licenseVos", lic);
        out.addProperty("isMine", u.companyId == Json.integer(c, "id", -1));
        return out;
    }

    /** Registers the user's company; the creator becomes its 负责人 (role 8). */
    Object addCompany(Req q) {
        Store.User u = q.user();
        Refused.check(u.licenseState >= 3, "请先完成实名认证");
        Refused.check(q.store.company(u.companyId) == null, "您已加入企业，不能重复创建");
        JsonObject c = Json.obj("companyState", 0, "licenseAgentStatus", 0, "transportState", 0, "licenseVos", new JsonArray(),
                "ownerUserId", u.id, "star", 0, "createTime", Store.now());
        applyCompany(q, c, q.json());
        c = q.store.companies.add(c);
        q.store.table("companyUsers").add(Json.obj("companyId", Json.integer(c, "id", 0), "userId", u.id, "relation", 1,
                "roleVos", Json.arr(List.of(OWNER, ADMIN)), "createTime", Store.now()));
        u.companyId = Json.integer(c, "id", 0);
        approve(q, c);
        return Reply.ok(null, "提交成功,请等待审核");
    }

    /** R2 (whole form), R4/R5 (the info JSON with one licence): licences merge by type, server-kept fields are ignored. */
    Object updateCompany(Req q) {
        Store.User u = q.user();
        JsonObject c = q.store.company(q.intParam("id", u.companyId));
        Refused.check(c != null, "企业不存在");
        Refused.check(Json.integer(c, "id", -1) == u.companyId, "无权修改该企业信息");
        requireManager(q, u);
        JsonObject copy = c.deepCopy();
        applyCompany(q, copy, q.json());
        for (Map.Entry<String, JsonElement> e : copy.entrySet()) c.add(e.getKey(), e.getValue());
        approve(q, c);
        return Reply.ok(null, "提交成功,请等待审核");
    }

    Object updateLogoPhone(Req q) {
        Store.User u = q.user();
        JsonObject c = q.store.company(q.intParam("companyId", u.companyId));
        Refused.check(c != null && Json.integer(c, "id", -1) == u.companyId, "无权修改该企业信息");
        String logo = q.str("logo"), phone = q.str("phone");
        Refused.check(logo.isEmpty() || fileExists(q, logo), "图片不存在");
        Refused.check(phone.isEmpty() || phone.length() <= 13 && phone.matches("[\\d-]+"), "请正确填写联系电话");
        if (!logo.isEmpty()) c.addProperty("logo", logo);
        if (!phone.isEmpty()) c.addProperty("consumerServicePhone", phone);
        return Reply.ok(null, "修改成功");
    }

    /** Copies the form fields and merges the licences (005 business licence, 006 road transport permit; 011 read as 006), then checks. */
    static void applyCompany(Req q, JsonObject c, JsonObject b) {
        for (String k : COMPANY_FIELDS) if (b.has(k) && !b.get(k).isJsonNull()) c.addProperty(k, Json.str(b, k).trim());
        Map<String, JsonObject> lic = new LinkedHashMap<>();
        for (JsonElement e : c.getAsJsonArray("licenseVos")) lic.put(Json.str(e.getAsJsonObject(), "licenseType"), e.getAsJsonObject());
        if (b.has("licenseVos") && b.get("licenseVos").isJsonArray()) for (JsonElement e : b.getAsJsonArray("licenseVos")) {
            if (!e.isJsonObject()) continue;
            JsonObject l = e.getAsJsonObject();
            String type = "011".equals(Json.str(l, "licenseType")) ? "006" : Json.str(l, "licenseType");
            if (!type.equals("005") && !type.equals("006")) continue;
            String photos = Json.str(l, "photos");
            Refused.check(fileExists(q, photos), type.equals("005") ? "请上传营业执照" : "道路运输经营许可证照片不存在，请重新上传");
            lic.put(type, Json.obj("licenseType", type, "licenseName", type.equals("005") ? "营业执照" : "道路运输经营许可证", "photos", photos,
                    "serialNumber", Json.str(l, "serialNumber"), "issueDepartment", Json.str(l, "issueDepartment"),
                    "deadline", Json.str(l, "deadline"), "issueTime", Json.str(l, "issueTime"), "status", 0, "comment", ""));
        }
        c.add("licenseVos", Json.arr(new ArrayList<>(lic.values())));
        String phone = Json.str(c, "consumerServicePhone");
        Refused.check(!phone.isEmpty(), "请填写联系电话");
        Refused.check(phone.length() <= 13 && (phone.length() != 11 || LoginArea.validMobile(phone)), "请正确填写联系电话");
        Refused.check(lic.containsKey("005"), "请上传营业执照");
        Refused.check(!Json.str(c, "name").isEmpty(), "未识别到企业名称，请重新上传清晰的营业执照");
        Refused.check(!Json.str(c, "creditCode").isEmpty(), "未识别到统一社会信用代码，请重新上传清晰的营业执照");
        JsonObject l005 = lic.get("005");
        String deadline = Json.str(l005, "deadline");
        if (deadline.matches("\\d{4}-\\d{2}-\\d{2}"))
            Refused.check(deadline.compareTo(new SimpleDateFormat("yyyy-MM-dd").format(new Date())) >= 0, "营业执照已过期");
        long self = (long) Json.num(c, "id", -1);
        Predicate<JsonObject> same = o -> (long) Json.num(o, "id", 0) != self
                && (Json.str(o, "creditCode").equals(Json.str(c, "creditCode")) || Json.str(o, "name").equals(Json.str(c, "name")));
        Refused.check(q.store.companies.count(same) == 0, "该企业已注册");
    }

    /** No reviewer here: the company and its licences are certified at once; a road transport permit (006) lets it
     *  publish capacity (transportState 1, company type 002 besides 001). Members of the company may take orders. */
    static void approve(Req q, JsonObject c) { approve(q.store, c); }

    static void approve(Store store, JsonObject c) {
        boolean permit = false;
        for (JsonElement e : c.getAsJsonArray("licenseVos")) {
            e.getAsJsonObject().addProperty("status", 3);
            permit |= "006".equals(Json.str(e.getAsJsonObject(), "licenseType"));
        }
        c.addProperty("companyState", 3);
        c.addProperty("licenseAgentStatus", 3);
        c.addProperty("transportState", permit ? 1 : 0);
        c.add("typeCodes", Json.arr(permit ? List.of("001", "002") : List.of("001")));
        int id = Json.integer(c, "id", 0);
        for (Store.User m : store.users.values())
            if (m.companyId == id) { m.companyState = 3; m.transportState = permit ? 1 : 0; m.orderReceivingState = 1; }
    }
}
