package backend;

import com.google.gson.JsonObject;
import java.util.Calendar;
import java.util.List;

/** Test-side only: paying a package. The payment service has no replacement, so the backend leaves every purchase unpaid. */
public final class PackagePayments {
    private PackagePayments() {}

    /** Marks the user's newest unpaid purchase of the package paid (creating it when there is none); its term follows any earlier one. */
    public static void markPackagePaid(Backend b, String mobile, String code) {
        Store s = b.store();
        synchronized (s) { markPaid(b, s, mobile, code); }
    }

    private static void markPaid(Backend b, Store s, String mobile, String code) {
        Store.User u = s.userByMobile(mobile);
        JsonObject p = CoreArea.pkg(b, code);
        if (u == null || p == null) throw new IllegalArgumentException("unknown user or package: " + mobile + " " + code);
        List<JsonObject> unpaid = s.packageOrders.newest(o -> Json.integer(o, "userId", -1) == u.id && Json.str(o, "code").equals(code) && !"true".equals(Json.str(o, "paid")));
        JsonObject o = unpaid.isEmpty() ? s.packageOrders.add(Json.obj("userId", u.id, "code", code, "packageName", Json.str(p, "name"))) : unpaid.get(0);
        String start = Store.now();
        for (JsonObject x : s.packageOrders.all())
            if (Json.integer(x, "userId", -1) == u.id && "true".equals(Json.str(x, "paid")) && Json.str(x, "endTime").compareTo(start) > 0) start = Json.str(x, "endTime");
        Calendar c = Calendar.getInstance();
        try { c.setTime(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start)); } catch (java.text.ParseException e) { throw new IllegalStateException(e); }
        c.add(Calendar.DAY_OF_MONTH, Json.integer(p, "timeNum", 30));
        o.addProperty("paid", true);
        o.addProperty("startTime", start);
        o.addProperty("endTime", Store.format(c.getTime()));
        o.addProperty("maxsStock", Json.str(p, "stock"));
        o.addProperty("surplusStock", Json.str(p, "stock"));
        o.addProperty("timeNum", Json.str(p, "timeNum"));
        o.addProperty("timeUnit", Json.str(p, "timeUnit"));
    }
}
