// Part of the backend replacement: a small stand-in for the app's own servers, which can't be had here.
// The wallet and the messages. Money moves only in here: a company's wallet is
// opened by an application (checked at once) whose account card is verified by a random test deposit of a few fen
// the user reads back; cards are bound the same way; withdrawals take from the balance. Reminds, system notices,
// appeal threads and company invitations keep their read states here. Test hooks: the public static methods at the end.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.*;

public final class WalletArea implements Area {
    /** Tables: the opening application per company {companyId, posted fields, status, remark, currentPage, bankCardId};
     *  wallets {companyId, balance (fen), accountName, virtualBankCode, openBank}; cards {companyId, userId, acctNo,
     *  bankCode, bankName, bankBranchCode, bankBranchName, status, deposit (fen), failures}; money logs {companyId,
     *  amountTypeName, inOrOut, amount (fen), createTime, bankCode, orderSerialNumber}; pending settlements (the same +
     *  futureSettleTime); withdrawals; company invitations {companyId, fromUserId, userId, relation, roleVos, state
     *  pending|accepted|refused, remindId}; members (UserArea companyUsers: {companyId, userId, relation,
     *  roleVos, transportationIds}) joined by an invitation; vehicles (UserArea; read: rows with userId). */
    static final String APPLY = "walletApplications", WALLETS = "wallets", CARDS = "walletCards", LOGS = "walletLogs",
            PENDING = "walletPending", WITHDRAWALS = "withdrawals", INVITES = "companyInvites", MEMBERS = "companyUsers",
            VEHICLES = "vehicles", ANNOUNCES = "announces";
    private static final String[] APPLY_FIELDS = {"bsCardType", "organizationCertCopy", "organizationCertNumber",
            "organizationCertLongTime", "organizationCertValidityBegin", "organizationCertValidityEnd", "taxRegistrationCertCopy",
            "taxRegistrationCertNumber", "lepName", "lepPhone", "lepAddress", "lepCardNo", "lepValidityBegin", "lepValidityEnd",
            "lepUrlA", "lepUrlB", "bankCode", "bankBranchCode", "bankAcctNo"};
    private static final Set<String> EDITABLE = Set.of("", "failure", "audit_failed"),
            BINDABLE = Set.of("need_verify", "verify_failure", "verify_three_failure", "succeeded");
    private static final String MANY_FAILED = "打款验证失败已达3次，请联系客服(400-555-0100)重新打款认证";

    @Override
    public void register(Router r) {
        String w = "/payment/compApp/v1/", b = "/bus/compApp/v1/";
        r.post(w + "virtualBank/queryOpenBank", this::openBank);
        r.post(w + "virtualBank/queryCompanyInfo", this::companyInfo);
        r.post(w + "virtualBank/companyApply", this::apply);
        r.post(w + "payBankCard/bankList", this::banks);
        r.post(w + "payBankCard/branchBankList", this::branches);
        r.post(w + "payBankCard/bindCard", this::bindCard);
        r.get(w + "payBankCard/bindCard", this::cardInfo);
        r.post(w + "payBankCard/payCheck", this::payCheck);
        r.post(w + "payBankCard/bankCardList", this::cardList);
        r.get(w + "virtualBank/amountTotal", this::amountTotal);
        r.post(w + "withdrawal/cashOut", this::cashOut);
        r.get(w + "virtualBank/getDetail", this::virtualAccount);
        r.get(w + "virtualBank/amountList", q -> moneyList(q, LOGS, "payLogs"));
        r.get(w + "virtualBank/unsettlementList", q -> moneyList(q, PENDING, "payWaits"));
        r.get(b + "remind/notifications", q -> Json.arr(Store.page(mine(q, "2", q.user()).stream().map(WalletArea::remindRow).toList(), q.page(), q.pageSize())));
        r.get(b + "remind/notification/{notifyId}", q -> remindRow(read(q, "2")));
        r.get(b + "announce/notifications", this::notices);
        r.get(b + "announce/notification/{notifyId}", q -> noticeRow(read(q, "1"), q.user()));
        r.get(b + "appeal/notifications", q -> Json.arr(Store.page(mine(q, "3", q.user()).stream().map(WalletArea::appealRow).toList(), q.page(), q.pageSize())));
        r.get(b + "appeal/notification/{notifyId}", this::appealDetail);
        r.get(b + "all/notificationCount", this::counts);
        r.put(b + "all/changeState", this::changeState);
        r.put(b + "appeal/reply", this::reply);
        r.put(b + "appeal/complete", this::complete);
        r.put(b + "appeal/appraise", this::appraise);
        r.post("/transportation/compApp/v1/query/personal/page", this::myVehicles);
        r.post("/company/compApp/v1/companyUser/add/confirm/{state}", this::confirmInvite);
    }

    // ---- opening application ----

    /** The user's certified company; refuses otherwise. */
    private static JsonObject company(Req q, Store.User u) {
        JsonObject c = q.store.company(u.companyId);
        Refused.check(c != null, "请先完成企业认证");
        int state = Json.integer(c, "companyState", u.companyState);
        Refused.check(state == 3 || state == 5, "企业认证通过后才能开通钱包");
        return c;
    }

    private static JsonObject application(Store s, int companyId) {
        return companyId <= 0 ? null : s.table(APPLY).find("companyId", String.valueOf(companyId));
    }

    Object openBank(Req q) {
        Store.User u = q.user();
        JsonObject a = application(q.store, u.companyId);
        if (a == null) return null;
        JsonObject out = new JsonObject();
        for (String k : APPLY_FIELDS) out.addProperty(k, Json.str(a, k));
        out.addProperty("organizationCertCopyUrl", url(q, Json.str(a, "organizationCertCopy")));
        out.addProperty("taxRegistrationCertCopyUrl", url(q, Json.str(a, "taxRegistrationCertCopy")));
        out.addProperty("lepUrlAurl", url(q, Json.str(a, "lepUrlA")));
        out.addProperty("lepUrlBurl", url(q, Json.str(a, "lepUrlB")));
        for (String k : List.of("bankName", "bankBranchName", "remark", "status")) out.addProperty(k, Json.str(a, k));
        out.addProperty("bankCardId", Json.integer(a, "bankCardId", 0));
        out.addProperty("currentPage", Json.integer(a, "currentPage", 1));
        return out;
    }

    /** Company name and its business licence image (licence type 005 of the company record). */
    Object companyInfo(Req q) {
        Store.User u = q.user();
        JsonObject c = q.store.company(u.companyId);
        if (c == null) return Json.obj("companyName", "", "cardUrl", "");
        String url = or(Json.str(c, "cardUrl"), Json.str(c, "licenseUrl"));
        if (c.has("licenseVos") && c.get("licenseVos").isJsonArray())
            for (JsonElement e : c.getAsJsonArray("licenseVos")) {
                JsonObject l = e.getAsJsonObject();
                if (url.isEmpty() && "005".equals(Json.str(l, "licenseType")))
                    url = or(Json.str(l, "photosUrl"), url(q, Json.str(l, "photos").split(",")[0]));
            }
        return Json.obj("companyName", Json.str(c, "name"), "cardUrl", url);
    }

    /** Stores the application and checks it at once (no bank here to audit it): the account card is bound and a test
     *  deposit made to it; the user then reads the amount back (payCheck) to open the wallet. */
    Object apply(Req q) {
        Store.User u = q.user();
        JsonObject c = company(q, u), a = application(q.store, u.companyId);
        String status = a == null ? "" : Json.str(a, "status");
        Refused.check(!"succeeded".equals(status), "钱包已开通");
        Refused.check(EDITABLE.contains(status), "开户申请已提交，请勿重复提交");
        JsonObject f = new JsonObject();
        for (String k : APPLY_FIELDS) f.addProperty(k, q.str(k));
        Refused.check(!Json.str(f, "lepName").isEmpty(), "请输入法人姓名");
        Refused.check(Json.str(f, "lepCardNo").matches("\\d{17}[\\dXx]"), "请输入正确的法人身份证号");
        Refused.check(!Json.str(f, "lepValidityBegin").isEmpty() && !Json.str(f, "lepValidityEnd").isEmpty(), "请选择法人身份证有效期");
        Refused.check(!Json.str(f, "lepAddress").isEmpty(), "请输入法人住址");
        Refused.check(LoginArea.validMobile(Json.str(f, "lepPhone")), "请输入正确的法人手机号");
        Refused.check(Json.str(f, "bankAcctNo").matches("\\d{8,30}"), "请输入正确的对公账号");
        JsonObject[] bank = bank(q, Json.str(f, "bankCode"), Json.str(f, "bankBranchCode"));
        if ("1".equals(Json.str(f, "bsCardType"))) {
            Refused.check(!Json.str(f, "organizationCertNumber").isEmpty(), "请输入组织机构代码");
            Refused.check(!Json.str(f, "organizationCertCopy").isEmpty(), "请上传组织机构代码证");
            Refused.check(!Json.str(f, "taxRegistrationCertCopy").isEmpty(), "请上传税务登记证");
            Refused.check("1".equals(Json.str(f, "organizationCertLongTime")) || !Json.str(f, "organizationCertValidityBegin").isEmpty()
                    && !Json.str(f, "organizationCertValidityEnd").isEmpty(), "请选择组织机构代码证有效期");
        }
        for (String k : List.of("organizationCertCopy", "taxRegistrationCertCopy", "lepUrlA", "lepUrlB"))
            Refused.check(Json.str(f, k).isEmpty() || file(q, Json.str(f, k)) != null, "图片不存在");
        if (a == null) a = q.store.table(APPLY).add(Json.obj("companyId", u.companyId, "createTime", Store.now()));
        for (String k : APPLY_FIELDS) a.add(k, f.get(k));
        a.addProperty("userId", u.id);
        a.addProperty("bankName", Json.str(bank[0], "name"));
        a.addProperty("bankBranchName", Json.str(bank[1], "name"));
        a.addProperty("updateTime", Store.now());
        JsonObject card = bind(q, c, u, Json.str(f, "bankAcctNo"), bank);
        a.addProperty("bankCardId", Json.integer(card, "id", 0));
        a.addProperty("status", "need_verify");
        a.addProperty("currentPage", 2);
        a.addProperty("remark", "");
        return Reply.ok(null, "开户申请已提交，请查收打款金额进行验证");
    }

    // ---- banks and cards ----

    Object banks(Req q) {
        String name = q.str("name");
        JsonArray out = new JsonArray();
        for (JsonElement e : q.backend.platform().get("banks").getAsJsonArray()) {
            JsonObject b = e.getAsJsonObject();
            if (Json.str(b, "name").contains(name)) out.add(Json.obj("name", Json.str(b, "name"), "bankCode", Json.str(b, "bankCode")));
        }
        return out;
    }

    Object branches(Req q) {
        String name = q.str("name"), code = q.str("bankCode");
        JsonArray out = new JsonArray();
        for (JsonElement e : q.backend.platform().get("banks").getAsJsonArray()) {
            JsonObject b = e.getAsJsonObject();
            if (!code.isEmpty() && !Json.str(b, "bankCode").equals(code)) continue;
            for (JsonElement x : b.getAsJsonArray("branches"))
                if (Json.str(x.getAsJsonObject(), "name").contains(name))
                    out.add(Json.obj("name", Json.str(x.getAsJsonObject(), "name"), "bankBranchCode", Json.str(x.getAsJsonObject(), "bankBranchCode")));
        }
        return out;
    }

    /** [bank, branch] from the platform's banks; refuses unknown codes or a branch of another bank. */
    private static JsonObject[] bank(Req q, String code, String branch) {
        for (JsonElement e : q.backend.platform().get("banks").getAsJsonArray()) {
            JsonObject b = e.getAsJsonObject();
            if (!Json.str(b, "bankCode").equals(code)) continue;
            for (JsonElement x : b.getAsJsonArray("branches"))
                if (Json.str(x.getAsJsonObject(), "bankBranchCode").equals(branch)) return new JsonObject[] {b, x.getAsJsonObject()};
            throw new Refused(-1, "请选择开户支行");
        }
        throw new Refused(-1, "请选择开户银行");
    }

    Object bindCard(Req q) {
        Store.User u = q.user();
        JsonObject c = company(q, u), a = application(q.store, u.companyId);
        Refused.check(a != null && BINDABLE.contains(Json.str(a, "status")), "请先提交钱包开户申请");
        String acct = q.str("acctNo").replace(" ", "");
        Refused.check(acct.matches("\\d{8,30}"), "请输入正确的银行账号");
        JsonObject card = bind(q, c, u, acct, bank(q, q.str("bankCode"), q.str("bankBranchCode")));
        return Json.obj("id", Json.integer(card, "id", 0), "status", Json.str(card, "status"), "failureMsg", "");
    }

    /** Binds (or re-binds) the company's card and makes a new random test deposit of 1-99 fen to it. */
    private static JsonObject bind(Req q, JsonObject company, Store.User u, String acct, JsonObject[] bank) {
        int cid = Json.integer(company, "id", 0);
        Store.Table cards = q.store.table(CARDS);
        JsonObject card = cards.all().stream().filter(k -> Json.integer(k, "companyId", -1) == cid && Json.str(k, "acctNo").equals(acct)).findFirst().orElse(null);
        Refused.check(card == null || !"succeeded".equals(Json.str(card, "status")), "该银行卡已绑定");
        if (card == null) card = cards.add(Json.obj("companyId", cid, "userId", u.id, "acctNo", acct, "createTime", Store.now()));
        card.addProperty("bankCode", Json.str(bank[0], "bankCode"));
        card.addProperty("bankName", Json.str(bank[0], "name"));
        card.addProperty("bankBranchCode", Json.str(bank[1], "bankBranchCode"));
        card.addProperty("bankBranchName", Json.str(bank[1], "name"));
        card.addProperty("status", "unverified");
        card.addProperty("deposit", 1 + q.store.randomInt(99));
        card.addProperty("failures", 0);
        JsonObject a = application(q.store, cid);
        if (a != null && Json.integer(a, "bankCardId", 0) == Json.integer(card, "id", 0) && Json.str(a, "status").startsWith("verify_")) {
            a.addProperty("status", "need_verify");
            a.addProperty("remark", "");
        }
        System.out.println("[backend] test deposit to card " + acct + ": " + yuan(Json.integer(card, "deposit", 0))
                + " 元 (not sent: no bank here)");
        return card;
    }

    private static JsonObject card(Req q, Store.User u, int id) {
        JsonObject card = q.store.table(CARDS).get(id);
        Refused.check(card != null && u.companyId > 0 && Json.integer(card, "companyId", -1) == u.companyId, "银行卡不存在");
        return card;
    }

    Object cardInfo(Req q) {
        JsonObject c = card(q, q.user(), q.intParam("id", 0));
        return Json.obj("id", Json.integer(c, "id", 0), "acctNo", Json.str(c, "acctNo"), "bankName", Json.str(c, "bankName"),
                "bankBranchName", Json.str(c, "bankBranchName"), "bankCode", Json.str(c, "bankCode"),
                "bankBranchCode", Json.str(c, "bankBranchCode"), "status", Json.str(c, "status"));
    }

    /** Checks the test deposit read back: 3 wrong amounts lock the card until it is bound again. */
    Object payCheck(Req q) {
        Store.User u = q.user();
        JsonObject card = card(q, u, q.intParam("id", 0)), a = application(q.store, u.companyId);
        boolean appCard = a != null && Json.integer(a, "bankCardId", 0) == Json.integer(card, "id", 0);
        String st = Json.str(card, "status");
        if (st.equals("succeeded")) return Json.obj("status", "succeeded", "failureMsg", "");
        if (st.equals("manyVerifyFailed")) return Json.obj("status", "manyVerifyFailed", "failureMsg", MANY_FAILED);
        long fen = fen(q.str("payAmount"));
        Refused.check(fen > 0, "请输入正确的打款金额");
        if (fen == Json.integer(card, "deposit", -1)) {
            card.addProperty("status", "succeeded");
            card.addProperty("verifyTime", Store.now());
            if (appCard && !"succeeded".equals(Json.str(a, "status"))) {
                a.addProperty("status", "succeeded");
                a.addProperty("currentPage", 3);
                a.addProperty("remark", "");
                JsonObject co = q.store.company(u.companyId);
                wallet(q.store, u.companyId, q.backend.platform()).addProperty("accountName", co == null ? "" : Json.str(co, "name"));
                remind(q.store, u.id, "004", "钱包通知", "钱包开通成功", "企业钱包已开通，可以充值、提现并查看收支明细。", "");
            } else remind(q.store, u.id, "004", "钱包通知", "银行卡认证成功",
                    Json.str(card, "bankName") + "尾号" + tail(card) + "的银行卡已认证，可用于提现。", "");
            return Json.obj("status", "succeeded", "failureMsg", "");
        }
        int failures = Json.integer(card, "failures", 0) + 1;
        card.addProperty("failures", failures);
        boolean locked = failures >= 3;
        card.addProperty("status", locked ? "manyVerifyFailed" : "verifyFailed");
        if (appCard && !"succeeded".equals(Json.str(a, "status"))) {
            a.addProperty("status", locked ? "verify_three_failure" : "verify_failure");
            a.addProperty("remark", locked ? MANY_FAILED : "打款金额验证失败");
        }
        return Json.obj("status", locked ? "manyVerifyFailed" : "failed",
                "failureMsg", locked ? MANY_FAILED : "打款金额不正确，还可验证" + (3 - failures) + "次");
    }

    Object cardList(Req q) {
        Store.User u = q.user();
        String status = q.str("status");
        JsonArray out = new JsonArray();
        for (JsonObject c : q.store.table(CARDS).all())
            if (u.companyId > 0 && Json.integer(c, "companyId", -1) == u.companyId && (status.isEmpty() || status.equals(Json.str(c, "status"))))
                out.add(Json.obj("id", Json.integer(c, "id", 0), "name", Json.str(c, "bankName"), "acctNo", Json.str(c, "acctNo"),
                        "status", Json.str(c, "status"), "icon", ""));
        return out;
    }

    // ---- money ----

    /** The company's wallet, or null; opened (virtual account at the platform's first bank branch) when open is given. */
    private static JsonObject wallet(Store s, int companyId, Platform open) {
        JsonObject w = companyId <= 0 ? null : s.table(WALLETS).find("companyId", String.valueOf(companyId));
        if (w == null && open != null) {
            JsonObject bank = open.get("banks").getAsJsonArray().get(0).getAsJsonObject();
            String openBank = Json.str(bank.getAsJsonArray("branches").get(0).getAsJsonObject(), "name");
            w = s.table(WALLETS).add(Json.obj("companyId", companyId, "balance", 0, "accountName", "", "openBank", openBank,
                    "virtualBankCode", String.format("9558%04d%08d", companyId % 10000, s.randomInt(100_000_000)), "openTime", Store.now()));
        }
        if (w != null) settleDue(s, companyId, w);
        return w;
    }

    private static JsonObject openWallet(Req q, Store.User u) {
        JsonObject w = wallet(q.store, u.companyId, null);
        Refused.check(w != null, "钱包未开通");
        return w;
    }

    /** Pending settlements whose time has come move into the balance. */
    private static void settleDue(Store s, int companyId, JsonObject w) {
        String now = Store.now();
        for (JsonObject p : s.table(PENDING).all()) {
            if (Json.integer(p, "companyId", -1) != companyId || Json.str(p, "futureSettleTime").compareTo(now) > 0) continue;
            long fen = (long) Json.num(p, "amount", 0);
            w.addProperty("balance", (long) Json.num(w, "balance", 0) + ("OUT".equals(Json.str(p, "inOrOut")) ? -fen : fen));
            s.table(LOGS).add(Json.obj("companyId", companyId, "amountTypeName", Json.str(p, "amountTypeName"), "inOrOut", Json.str(p, "inOrOut"),
                    "amount", fen, "createTime", now, "bankCode", "", "orderSerialNumber", Json.str(p, "orderSerialNumber")));
            s.table(PENDING).remove((long) Json.num(p, "id", 0));
        }
    }

    Object amountTotal(Req q) {
        Store.User u = q.user();
        JsonObject w = wallet(q.store, u.companyId, null);
        long balance = w == null ? 0 : (long) Json.num(w, "balance", 0), waiting = 0;
        for (JsonObject p : q.store.table(PENDING).all())
            if (Json.integer(p, "companyId", -1) == u.companyId && !"OUT".equals(Json.str(p, "inOrOut"))) waiting += (long) Json.num(p, "amount", 0);
        return Json.obj("totalAmount", yuan(balance + waiting), "waitPayAmount", yuan(waiting), "availableAmount", yuan(balance),
                "availableWithDrawlAmount", yuan(balance), "unAvailableWithDrawlAmount", yuan(waiting));
    }

    /** Withdrawal to a verified card: the balance goes down at once (the bank transfer follows within 24 hours). */
    Object cashOut(Req q) {
        Store.User u = q.user();
        JsonObject w = openWallet(q, u), card = card(q, u, q.intParam("bankCarkId", 0));
        Refused.check("succeeded".equals(Json.str(card, "status")), "请选择已认证的银行卡");
        long fen = fen(q.str("amount")), balance = (long) Json.num(w, "balance", 0);
        Refused.check(fen > 0, "请输入正确的提现金额，最少提现金额为0.01元");
        Refused.check(fen <= balance, "可提现余额不足");
        w.addProperty("balance", balance - fen);
        q.store.table(LOGS).add(Json.obj("companyId", u.companyId, "amountTypeName", "提现", "inOrOut", "OUT", "amount", fen,
                "createTime", Store.now(), "bankCode", Json.str(card, "acctNo"), "orderSerialNumber", ""));
        q.store.table(WITHDRAWALS).add(Json.obj("companyId", u.companyId, "userId", u.id, "cardId", Json.integer(card, "id", 0),
                "amount", fen, "state", "processing", "createTime", Store.now()));
        remind(q.store, u.id, "004", "钱包通知", "提现申请已提交", "您申请提现￥" + yuan(fen) + "至" + Json.str(card, "bankName") + "尾号"
                + tail(card) + "，我们将在24小时内处理。", "");
        return Reply.ok(null, "申请提现成功");
    }

    Object virtualAccount(Req q) {
        Store.User u = q.user();
        JsonObject w = openWallet(q, u), co = q.store.company(u.companyId);
        return Json.obj("accountName", or(Json.str(w, "accountName"), co == null ? "" : Json.str(co, "name")),
                "virtualBankCode", Json.str(w, "virtualBankCode"), "openBank", Json.str(w, "openBank"));
    }

    /** [{totalTransferOut, totalTransferIn, <key>: the page's rows}] of the month searchTime (yyyy-MM, default this month). */
    Object moneyList(Req q, String table, String key) {
        Store.User u = q.user();
        wallet(q.store, u.companyId, null);
        String month = or(q.str("searchTime"), new SimpleDateFormat("yyyy-MM").format(new Date()));
        Refused.check(month.matches("\\d{4}-\\d{2}"), "查询月份格式不正确");
        List<JsonObject> rows = q.store.table(table).newest(x -> u.companyId > 0 && Json.integer(x, "companyId", -1) == u.companyId
                && Json.str(x, "createTime").startsWith(month));
        long in = 0, out = 0;
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject x : rows) {
            long fen = (long) Json.num(x, "amount", 0);
            if ("OUT".equals(Json.str(x, "inOrOut"))) out += fen; else in += fen;
            JsonObject row = Json.obj("amountTypeName", Json.str(x, "amountTypeName"), "inOrOut", Json.str(x, "inOrOut"), "amount", yuan(fen),
                    "createTime", Json.str(x, "createTime"), "orderSerialNumber", Json.str(x, "orderSerialNumber"));
            row.addProperty(table.equals(LOGS) ? "bankCode" : "futureSettleTime", Json.str(x, table.equals(LOGS) ? "bankCode" : "futureSettleTime"));
            list.add(row);
        }
        JsonArray out1 = new JsonArray();
        out1.add(Json.obj("totalTransferOut", yuan(out), "totalTransferIn", yuan(in), key, Json.arr(Store.page(list, q.page(), q.pageSize()))));
        return out1;
    }

    // ---- messages: 1 system notices, 2 reminds, 3 appeals ----

    /** System notices: the platform's announcements (copied in on first use) and those published since; readBy = user ids. */
    private static Store.Table notices(Store s, Platform p) {
        Store.Table t = s.table(ANNOUNCES);
        if (s.table("announcesSeeded").get(1) == null) {
            s.table("announcesSeeded").add(Json.obj("id", 1));
            JsonElement seed = p.get("announcements");
            if (seed != null) for (JsonElement e : seed.getAsJsonArray()) {
                e.getAsJsonObject().add("readBy", new JsonArray());
                t.add(e.getAsJsonObject());
            }
        }
        return t;
    }

    /** The user's messages of a type, newest first (notices: all of them). */
    private static List<JsonObject> mine(Req q, String type, Store.User u) {
        return switch (type) {
            case "1" -> notices(q.store, q.backend.platform()).newest(x -> true);
            case "2" -> q.store.reminds.newest(x -> Json.integer(x, "userId", -1) == u.id);
            default -> q.store.appeals.newest(x -> Json.integer(x, "userId", -1) == u.id);
        };
    }

    private static boolean isRead(JsonObject m, Store.User u) {
        if (m.has("readBy")) { for (JsonElement e : m.getAsJsonArray("readBy")) if (e.getAsInt() == u.id) return true; return false; }
        return "true".equals(Json.str(m, "isRead"));
    }

    private static void markRead(JsonObject m, Store.User u) {
        if (m.has("readBy")) { if (!isRead(m, u)) m.getAsJsonArray("readBy").add(u.id); }
        else m.addProperty("isRead", true);
    }

    /** The message {notifyId} of the user, marked read. */
    private static JsonObject read(Req q, String type) {
        Store.User u = q.user();
        long id = q.intParam("notifyId", 0);
        JsonObject m = mine(q, type, u).stream().filter(x -> Json.num(x, "id", 0) == id).findFirst().orElse(null);
        Refused.check(m != null, "消息不存在");
        markRead(m, u);
        return m;
    }

    private static JsonObject remindRow(JsonObject m) {
        return Json.obj("id", Json.integer(m, "id", 0), "remindType", Json.str(m, "remindType"), "remindName", Json.str(m, "remindName"),
                "title", Json.str(m, "title"), "content", Json.str(m, "content"), "transmitContent", Json.str(m, "transmitContent"),
                "createTime", Json.str(m, "createTime"), "isRead", "true".equals(Json.str(m, "isRead")));
    }

    private static JsonObject noticeRow(JsonObject n, Store.User u) {
        return Json.obj("id", Json.integer(n, "id", 0), "announceTypeName", Json.str(n, "announceTypeName"), "title", Json.str(n, "title"),
                "content", Json.str(n, "content"), "announceType", Json.str(n, "announceType"),
                "realPublishTime", Json.str(n, "realPublishTime"), "isRead", isRead(n, u));
    }

    Object notices(Req q) {
        Store.User u = q.user();
        return Json.arr(Store.page(mine(q, "1", u).stream().map(n -> noticeRow(n, u)).toList(), q.page(), q.pageSize()));
    }

    private static JsonObject appealRow(JsonObject a) {
        return Json.obj("id", Json.integer(a, "id", 0), "appealType", Json.str(a, "appealType"), "appealTypeName", Json.str(a, "appealTypeName"),
                "content", Json.str(a, "content"), "appealState", Json.str(a, "appealState"), "appealStateName", Json.str(a, "appealStateName"),
                "isRead", "true".equals(Json.str(a, "isRead")), "receiveTime", Json.str(a, "receiveTime"));
    }

    private static boolean closed(JsonObject a) { return Set.of("005", "006").contains(Json.str(a, "appealState")); }

    Object appealDetail(Req q) {
        JsonObject a = read(q, "3"), out = appealRow(a);
        out.addProperty("orderId", Json.str(a, "orderId"));
        out.addProperty("uploadPicUrl", urls(q, Json.str(a, "uploadPicUrl")));
        JsonArray replies = new JsonArray();
        if (a.has("replies")) for (JsonElement e : a.getAsJsonArray("replies")) {
            JsonObject r = e.getAsJsonObject();
            replies.add(Json.obj("isAnswer", "true".equals(Json.str(r, "isAnswer")), "createTime", Json.str(r, "createTime"),
                    "content", Json.str(r, "content"), "uploadPicUrl", urls(q, Json.str(r, "uploadPicUrl"))));
        }
        out.add("replies", replies);
        out.addProperty("canReply", !closed(a));
        out.addProperty("score", Json.integer(a, "score", 0));
        out.addProperty("appraise", Json.str(a, "appraise"));
        return out;
    }

    Object counts(Req q) {
        Store.User u = q.user();
        Map<String, Integer> n = new HashMap<>();
        for (String t : List.of("1", "2", "3")) n.put(t, (int) mine(q, t, u).stream().filter(m -> !isRead(m, u)).count());
        return Json.obj("announceUnreadCount", n.get("1"), "appealUnreadCount", n.get("3"), "remindUnreadCount", n.get("2"));
    }

    /** changeState 1 = read the ids given ("" = all of the type), 2 = delete reminds, 3 = read all (of the type, "" = every type). */
    Object changeState(Req q) {
        Store.User u = q.user();
        int change = q.intParam("changeState", 1);
        String type = q.str("notifyType");
        Refused.check(change >= 1 && change <= 3, "操作类型不正确");
        Refused.check(type.matches("[123]?"), "消息类型不正确");
        Refused.check(change != 2 || type.equals("2"), "该消息不能删除");
        Set<Long> ids = new HashSet<>();
        for (String s : q.str("notifyIds").split(",")) if (!s.isBlank()) ids.add(number(s));
        if (change == 3) ids.clear();
        Refused.check(change == 3 || !type.isEmpty(), "消息类型不正确");
        Refused.check(change != 2 || !ids.isEmpty(), "请选择要删除的消息");
        for (String t : type.isEmpty() ? List.of("1", "2", "3") : List.of(type)) {
            List<JsonObject> rows = mine(q, t, u);
            if (!ids.isEmpty()) {
                rows = rows.stream().filter(m -> ids.contains((long) Json.num(m, "id", 0))).toList();
                Refused.check(rows.size() == ids.size(), "消息不存在");
            }
            for (JsonObject m : rows) if (change == 2) q.store.reminds.remove((long) Json.num(m, "id", 0)); else markRead(m, u);
        }
        return Reply.ok(null, change == 2 ? "删除成功" : "操作成功");
    }

    private static JsonObject myAppeal(Req q, Store.User u) {
        JsonObject a = q.store.appeals.get(q.intParam("notifyId", 0));
        Refused.check(a != null && Json.integer(a, "userId", -1) == u.id, "申诉不存在");
        return a;
    }

    Object reply(Req q) {
        Store.User u = q.user();
        JsonObject a = myAppeal(q, u);
        Refused.check(!closed(a), "该申诉已完成，不能再回复");
        String content = q.str("content"), pics = q.str("uploadPicUrl");
        Refused.check(!content.isEmpty() || !pics.isEmpty(), "请输入回复内容");
        for (String id : pics.split(",")) Refused.check(id.isBlank() || file(q, id.trim()) != null, "图片不存在");
        if (!a.has("replies")) a.add("replies", new JsonArray());
        a.getAsJsonArray("replies").add(Json.obj("isAnswer", false, "createTime", Store.now(), "content", content, "uploadPicUrl", pics));
        return Reply.ok(null, "回复成功");
    }

    Object complete(Req q) {
        JsonObject a = myAppeal(q, q.user());
        Refused.check(!closed(a), "该申诉已完成");
        state(q.backend, a, "005");
        a.addProperty("isResolve", !"false".equals(q.str("isResolve")));
        a.addProperty("completeTime", Store.now());
        return Reply.ok(null, "申诉已完成");
    }

    Object appraise(Req q) {
        JsonObject a = myAppeal(q, q.user());
        Refused.check(!"006".equals(Json.str(a, "appealState")), "该申诉已评价");
        Refused.check("005".equals(Json.str(a, "appealState")), "请先完成申诉");
        int score = q.intParam("score", 0);
        Refused.check(score >= 1 && score <= 5, "请选择评分");
        String tags = q.str("appraise");
        for (String t : tags.split(",")) Refused.check(t.isBlank() || !q.backend.platform().label("023", t.trim()).isEmpty(), "评价标签不存在");
        a.addProperty("score", score);
        a.addProperty("appraise", tags);
        state(q.backend, a, "006");
        return Reply.ok(null, "评价成功");
    }

    private static void state(Backend b, JsonObject a, String state) {
        a.addProperty("appealState", state);
        a.addProperty("appealStateName", b.platform().label("appealState", state));
    }

    // ---- company invitation (driver side) ----

    /** The user's own vehicles (rows of the vehicles table with userId; fields flat or under "transportation"). */
    Object myVehicles(Req q) {
        Store.User u = q.user();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject v : q.store.table(VEHICLES).all()) {
            if (Json.integer(v, "userId", -1) != u.id) continue;
            JsonObject t = v.has("transportation") && v.get("transportation").isJsonObject() ? v.getAsJsonObject("transportation") : v;
            rows.add(Json.obj("transportationIcon", or(Json.str(t, "transportationIcon"), Json.str(v, "transportationIcon")),
                    "id", (long) Json.num(v, "id", 0), "mark", or(Json.str(t, "mark"), Json.str(v, "mark")),
                    "licenseState", Json.integer(v, "licenseState", Json.integer(t, "licenseState", 0)),
                    "relation", Json.integer(v, "relation", 1), "load", Json.num(t, "load", Json.num(v, "load", 0)),
                    "transportationCategory", or(Json.str(t, "transportationCategory"), Json.str(t, "category")),
                    "transportationType", or(Json.str(t, "transportationType"), Json.str(t, "type"))));
        }
        return Json.obj("records", Json.arr(Store.page(rows, q.page(), q.pageSize())), "total", rows.size(), "page", q.page(), "pageSize", q.pageSize());
    }

    /** confirm/1 accepts (the user joins the company with the invitation's relation and roles), confirm/0 or /2 refuses. */
    Object confirmInvite(Req q) {
        Store.User u = q.user();
        int state = q.intParam("state", -1);
        Refused.check(state >= 0 && state <= 2, "操作类型不正确");
        Store.Table invites = q.store.table(INVITES);
        JsonObject inv = invites.get(q.intParam("companyInviteId", 0));
        if (inv == null && q.intParam("companyId", 0) > 0)
            inv = invites.newest(i -> Json.integer(i, "userId", -1) == u.id && Json.integer(i, "companyId", -1) == q.intParam("companyId", 0)
                    && "pending".equals(Json.str(i, "state"))).stream().findFirst().orElse(null);
        Refused.check(inv != null && Json.integer(inv, "userId", -1) == u.id, "邀约不存在");
        Refused.check("pending".equals(Json.str(inv, "state")), "该邀约已处理");
        int cid = Json.integer(inv, "companyId", 0);
        JsonObject co = q.store.company(cid);
        Refused.check(co != null, "企业不存在");
        boolean accept = state == 1;
        if (accept) {
            Refused.check(u.companyId == 0 || u.companyId == cid, "您已加入其他企业，不能接受该邀约");
            JsonArray cars = new JsonArray();
            if (q.json().has("transportationIds") && q.json().get("transportationIds").isJsonArray())
                for (JsonElement e : q.json().getAsJsonArray("transportationIds")) {
                    if (e.getAsString().isBlank()) continue;   // no car chosen: the app sends [""]
                    JsonObject v = q.store.table(VEHICLES).get(number(e.getAsString()));
                    Refused.check(v != null && Json.integer(v, "userId", -1) == u.id, "车辆不存在");
                    cars.add(number(e.getAsString()));
                }
            UserArea.joinCompany(q, u, co);
            Store.Table members = q.store.table(MEMBERS);
            JsonObject m = members.all().stream().filter(x -> Json.integer(x, "companyId", -1) == cid && Json.integer(x, "userId", -1) == u.id).findFirst()
                    .orElseGet(() -> members.add(Json.obj("companyId", cid, "userId", u.id, "state", "0", "createTime", Store.now())));
            m.addProperty("relation", Json.integer(inv, "relation", q.intParam("relation", 1)));
            m.add("roleVos", inv.has("roleVos") ? inv.get("roleVos").deepCopy() : q.json().has("roleVos") ? q.json().get("roleVos").deepCopy() : new JsonArray());
            m.add("transportationIds", cars);
        }
        inv.addProperty("state", accept ? "accepted" : "refused");
        inv.addProperty("answerTime", Store.now());
        JsonObject r = q.store.reminds.get((long) Json.num(inv, "remindId", 0));
        if (r != null) r.addProperty("isRead", true);
        String who = u.username.isEmpty() ? u.mobile : u.username;
        remind(q.store, Json.integer(inv, "fromUserId", 0), "006", "邀约结果", "企业邀约" + (accept ? "已接受" : "已拒绝"),
                who + (accept ? "已接受" : "已拒绝") + "加入" + Json.str(co, "name") + "的邀约。", "");
        return Reply.ok(null, accept ? "您已接受企业邀约" : "您已拒绝企业邀约");
    }

    // ---- shared helpers (other areas may call these) ----

    /** A new unread remind for the user. */
    public static JsonObject remind(Store s, int userId, String type, String name, String title, String content, String transmit) {
        if (userId <= 0) return null;
        return s.reminds.add(Json.obj("userId", userId, "remindType", type, "remindName", name, "title", title, "content", content,
                "transmitContent", transmit, "createTime", Store.now(), "isRead", false));
    }

    /** Invites a user to join a company (for companyUser/add/push): a pending invitation and a remind to the invitee whose
     *  transmitContent carries {companyInviteId, companyId, companyName, relation, roleVos}. */
    public static JsonObject inviteToCompany(Store s, int companyId, int fromUserId, int userId, int relation, JsonArray roleVos) {
        JsonObject co = s.company(companyId);
        Refused.check(co != null, "企业不存在");
        Refused.check(s.users.containsKey(userId), "用户不存在");
        JsonObject inv = s.table(INVITES).add(Json.obj("companyId", companyId, "fromUserId", fromUserId, "userId", userId, "relation", relation,
                "roleVos", roleVos == null ? new JsonArray() : roleVos.deepCopy(), "state", "pending", "createTime", Store.now()));
        JsonObject r = remind(s, userId, "005", "企业邀约", "企业邀约", Json.str(co, "name") + "邀请您加入企业。",
                Json.GSON.toJson(Json.obj("companyInviteId", Json.integer(inv, "id", 0), "companyId", companyId, "companyName", Json.str(co, "name"),
                        "relation", relation, "roleVos", inv.get("roleVos"))));
        inv.addProperty("remindId", Json.integer(r, "id", 0));
        return inv;
    }

    /** "12.34" → 1234 fen; -1 when not a positive amount with at most 2 decimals. */
    static long fen(String s) {
        try {
            BigDecimal d = new BigDecimal(s.trim());
            return d.signum() > 0 && d.stripTrailingZeros().scale() <= 2 ? d.movePointRight(2).longValueExact() : -1;
        } catch (RuntimeException e) { return -1; }
    }

    static String yuan(long fen) { return BigDecimal.valueOf(fen, 2).toPlainString(); }

    private static String tail(JsonObject card) { String a = Json.str(card, "acctNo"); return a.substring(Math.max(0, a.length() - 4)); }

    private static JsonObject file(Req q, String id) { return id.matches("\\d+") ? q.store.files.get(Long.parseLong(id)) : null; }

    private static String url(Req q, String id) { JsonObject f = file(q, id.trim()); return f == null ? "" : StorageArea.fileUrl(q, f); }

    /** Comma-joined file ids → comma-joined URLs (unknown ids dropped). */
    private static String urls(Req q, String ids) {
        StringJoiner j = new StringJoiner(",");
        for (String id : ids.split(",")) { String u = id.isBlank() ? "" : url(q, id); if (!u.isEmpty()) j.add(u); }
        return j.toString();
    }

    private static long number(String s) { try { return (long) Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return -1; } }

    private static String or(String a, String b) { return a == null || a.isEmpty() ? (b == null ? "" : b) : a; }

    // ---- test hooks (plain Java, never reachable over HTTP) ----

    private static Store.User user(Backend b, String mobile) {
        Store.User u = b.store().userByMobile(mobile);
        if (u == null) throw new IllegalArgumentException("unknown user: " + mobile);
        return u;
    }

    /** The test deposit made to the newest card with this account number (e.g. "0.37"), or null. */
    public static String testDeposit(Backend b, String acctNo) {
        synchronized (b.store()) {
            List<JsonObject> c = b.store().table(CARDS).newest(k -> Json.str(k, "acctNo").equals(acctNo));
            return c.isEmpty() ? null : yuan(Json.integer(c.get(0), "deposit", 0));
        }
    }

    /** A bank transfer into the user's company wallet (recharge has no app call: money arrives at the virtual account). */
    public static void recharge(Backend b, String mobile, String amount) {
        synchronized (b.store()) {
            Store s = b.store();
            Store.User u = user(b, mobile);
            JsonObject w = wallet(s, u.companyId, null);
            if (w == null) throw new IllegalStateException("wallet not open for " + mobile);
            long f = fen(amount);
            if (f <= 0) throw new IllegalArgumentException("bad amount " + amount);
            w.addProperty("balance", (long) Json.num(w, "balance", 0) + f);
            s.table(LOGS).add(Json.obj("companyId", u.companyId, "amountTypeName", "充值", "inOrOut", "IN", "amount", f, "createTime", Store.now(),
                    "bankCode", "", "orderSerialNumber", s.serial("TP_RECHARGE")));
        }
    }

    /** Freight income of an order awaiting settlement; it moves into the balance once futureSettleTime ("yyyy-MM-dd HH:mm:ss") passes. */
    public static void pendingSettlement(Backend b, String mobile, String amount, String orderSerialNumber, String futureSettleTime) {
        synchronized (b.store()) {
            Store.User u = user(b, mobile);
            b.store().table(PENDING).add(Json.obj("companyId", u.companyId, "amountTypeName", "运费收入", "inOrOut", "IN", "amount", fen(amount),
                    "createTime", Store.now(), "futureSettleTime", futureSettleTime, "orderSerialNumber", orderSerialNumber));
        }
    }

    /** Sets the state of the company's opening application (e.g. "auditing", "failure" with a remark), creating an empty one. */
    public static void setApplicationStatus(Backend b, String mobile, String status, String remark) {
        synchronized (b.store()) {
            Store.User u = user(b, mobile);
            JsonObject a = application(b.store(), u.companyId);
            if (a == null) a = b.store().table(APPLY).add(Json.obj("companyId", u.companyId, "createTime", Store.now()));
            a.addProperty("status", status);
            a.addProperty("remark", remark == null ? "" : remark);
            a.addProperty("currentPage", status.equals("succeeded") ? 3 : BINDABLE.contains(status) ? 2 : 1);
            if (status.equals("succeeded")) wallet(b.store(), u.companyId, b.platform());
        }
    }

    /** A customer-service answer to an appeal: the thread gets the reply, turns 处理中 and unread. */
    public static void answerAppeal(Backend b, long appealId, String content) {
        synchronized (b.store()) {
            JsonObject a = b.store().appeals.get(appealId);
            if (a == null) throw new IllegalArgumentException("unknown appeal " + appealId);
            if (!a.has("replies")) a.add("replies", new JsonArray());
            a.getAsJsonArray("replies").add(Json.obj("isAnswer", true, "createTime", Store.now(), "content", content, "uploadPicUrl", ""));
            if ("001".equals(Json.str(a, "appealState"))) state(b, a, "002");
            a.addProperty("isRead", false);
        }
    }

    /** Publishes a system notice to every user; returns its id. */
    public static int publishNotice(Backend b, String title, String content) {
        synchronized (b.store()) {
            return Json.integer(notices(b.store(), b.platform()).add(Json.obj("announceType", "001", "announceTypeName", "系统公告", "title", title,
                    "content", content, "realPublishTime", Store.now(), "readBy", new JsonArray())), "id", 0);
        }
    }
}
