// Part of the backend replacement: a small stand-in for the app's own servers, which can't be had here.
// All in-memory state, shared by every area. Handlers run one at a time (Backend locks the store around each
// call), so plain collections are fine. Records other than users are JsonObjects kept in named Tables.
package backend;

import com.google.gson.JsonObject;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;

public final class Store {
    /** A user account; the certification / company areas change the states. */
    public static final class User {
        public int id;
        public String mobile, password = "";   // password: MD5 hex as the app sends it ("" = none set)
        public String username = "", headPortrait = "", headPortraitUrl = "";
        public int companyId, licenseState, companyState, transportState, orderReceivingState, transportAgreeState;
    }

    /** Rows keyed by a numeric "id" (assigned by add when absent), kept in insertion order. */
    public static final class Table {
        private final LinkedHashMap<Long, JsonObject> rows = new LinkedHashMap<>();
        private long seq;

        public JsonObject add(JsonObject row) {
            long id = row.has("id") && !Json.str(row, "id").isEmpty() ? (long) Json.num(row, "id", 0) : ++seq;
            seq = Math.max(seq, id);
            row.addProperty("id", id);
            rows.put(id, row);
            return row;
        }

        public JsonObject get(long id) { return rows.get(id); }

        /** First row whose field has this text value (e.g. find("serialNumber", sn)), or null. */
        public JsonObject find(String field, String value) {
            for (JsonObject r : rows.values()) if (Json.str(r, field).equals(value)) return r;
            return null;
        }

        public List<JsonObject> all() { return new ArrayList<>(rows.values()); }

        /** Matching rows, newest first. */
        public List<JsonObject> newest(Predicate<JsonObject> p) {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject r : rows.values()) if (p.test(r)) out.add(0, r);
            return out;
        }

        public int count(Predicate<JsonObject> p) { return (int) rows.values().stream().filter(p).count(); }

        public boolean remove(long id) { return rows.remove(id) != null; }
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<String, Integer> tokens = new HashMap<>();          // jiujiutoken → user id
    public final Map<String, String> smsCodes = new HashMap<>();         // mobile → last code issued
    public final Map<String, byte[]> objects = new HashMap<>();          // object storage: "bucket/key" → bytes
    private final Map<String, Table> tables = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long serialSeq;
    private int userSeq;

    // The shared tables. Field conventions other areas rely on are noted per table.
    /** Companies: {id, name, companyState (int), transportState (int), typeCodes ["001",..], ...posted fields}. User.companyId points here. */
    public final Table companies = table("companies");
    /** Cargo sources, one flat record each, with the fields GET product/compApp/v1/contract answers: serialNumber
     *  ("TP_PRODUCT…"), psn, companyId, userId, orderStatusCode (dictionary 011 value) + orderStatus, issueWay,
     *  totalTrainNum, remainTrainNum, totalProductNum, remainProductNum, offeredNum, loadAddress "p,c,a" codes,
     *  loadAddressName [3], loadFullAddress, unload…, mileage, linePrice, expectCost, yuanDun, orderDeadline
     *  "yyyy-MM-dd HH:mm:ss", … The trade hall lists those ISSUED or DEALING. */
    public final Table products = table("products");
    /** Capacities: header fields (serialNumber, companyId, userId, orderStatusCode, agentType, transportationCategory,
     *  transportationType, transportStartTime, transportEndTime, number, bespokeEndTime) and transportLines
     *  [{id, loadAddressName[], unloadAddressName[], loadAddress, unloadAddress, mileage, yuanChe, yuanDun, expectCost}]. */
    public final Table capacities = table("capacities");
    /** Orders taken on cargo sources: {serialNumber, psn, productSerialNumber, companyId, userId, trainNumber, startTime, endTime, orderStatusCode}. */
    public final Table orders = table("orders");
    /** Invitations to a capacity: {capacitySerialNumber, toCompanyId, fromCompanyId, state "pending"|"accepted"|"refused"}. */
    public final Table invitations = table("invitations");
    /** User messages ("remind"): {userId, remindType, remindName, title, content, transmitContent, createTime, isRead}. */
    public final Table reminds = table("reminds");
    /** Platform-wide order feed of the trade hall marquee: {content, createTime}. */
    public final Table orderFeed = table("orderFeed");
    /** Appeals: {userId, appealType, appealTypeName, content, uploadPicUrl, orderId, appealState, appealStateName, isRead, receiveTime, replies []}. */
    public final Table appeals = table("appeals");
    /** Uploaded files (after the OBS callback): {id, bucket, object, mimeType, fileName, operationType, userId}. */
    public final Table files = table("files");
    /** Package purchases: {userId, code, packageName, paid (bool), maxsStock, surplusStock, startTime, endTime, timeNum, timeUnit}. */
    public final Table packageOrders = table("packageOrders");

    /** A named table, created on first use; other areas may keep their own kinds here. */
    public Table table(String name) { return tables.computeIfAbsent(name, k -> new Table()); }

    // ---- users, tokens, SMS ----

    public User userByToken(String token) {
        Integer id = token == null || token.isEmpty() ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    public User userByMobile(String mobile) {
        for (User u : users.values()) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    public User addUser(String mobile, String passwordMd5) {
        User u = new User();
        u.id = ++userSeq;
        u.mobile = mobile;
        u.password = passwordMd5 == null ? "" : passwordMd5;
        users.put(u.id, u);
        return u;
    }

    public String newToken(User u) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, u.id);
        return t;
    }

    /** Issues a random 6-digit code for the mobile (replacing any earlier one). */
    public String newSmsCode(String mobile) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(mobile, code);
        return code;
    }

    /** True when code is the mobile's last issued code; a used code is spent. */
    public boolean useSmsCode(String mobile, String code) {
        if (code == null || code.isEmpty() || !code.equals(smsCodes.get(mobile))) return false;
        smsCodes.remove(mobile);
        return true;
    }

    public JsonObject company(int id) { return id <= 0 ? null : companies.get(id); }

    // ---- helpers ----

    public int randomInt(int bound) { return random.nextInt(bound); }

    /** A new serial number such as TP_PRODUCT20240101120000001. */
    public String serial(String prefix) { return prefix + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%03d", ++serialSeq % 1000); }

    public static String now() { return format(new Date()); }

    public static String format(Date d) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d); }

    /** Seconds from now until "yyyy-MM-dd[ HH:mm:ss]", 0 when passed or unparsable. */
    public static long secondsUntil(String when) {
        if (when == null || when.isBlank()) return 0;
        String w = when.trim().length() == 10 ? when.trim() + " 23:59:59" : when.trim();
        try {
            return Math.max(0, (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(w).getTime() - System.currentTimeMillis()) / 1000);
        } catch (java.text.ParseException e) { return 0; }
    }

    /** The page (1-based) of a list. */
    public static <T> List<T> page(List<T> all, int page, int pageSize) {
        int from = Math.min(all.size(), (page - 1) * pageSize);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + pageSize)));
    }
}
