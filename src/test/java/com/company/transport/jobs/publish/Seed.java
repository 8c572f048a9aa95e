/*
 * Builds the publish tests' data in two ways. A cargo entity JSON is sent over HTTP to the test
 * server's batchIssue endpoint, under a freshly signed-in user's token. A fleet is written
 * straight into the server's store while its lock is held. The static drivers counter is shared by
 * all fleet calls in the JVM, so driver mobiles are not reused between tests in one run.
 */
package com.company.transport.jobs.publish;

import static com.company.transport.TestApp.server;

import com.company.transport.TestApp;
import com.company.transport.entity.LoginData;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Test data of the publish jobs: cargo sources published by another company, a fleet with vehicles. */
final class Seed {
    private Seed() {}

    /**
     * Each vehicle takes the next value, formatted to eight digits after "137", so the first
     * driver gets 13700007000.
     */
    private static int drivers = 7000;

    /** A cargo entity as SourcePublishViewModel.createEntity builds it: Zhengzhou → Qingdao, coal, trains × 20 t. */
    static String day(int days) {
        // Returns today plus days in the default time zone as yyyy-MM-dd, counting 86400000 ms per
        // day; for example, day(7) gives the date a week ahead.
        return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() + 86400000L * days));
    }

    /** A cargo entity as SourcePublishViewModel.createEntity builds it: Zhengzhou → Qingdao, coal, trains × 20 t. */
    static JsonObject entity(int issueWay, int trains, String linePrice) {
        // Every date is relative to today: order deadline +5, sign +6, load window +7 to +9, pay
        // +10 days. The quantity is trains × 20, so 5 trains give num '100'. issueWay and
        // linePrice are spliced in as strings.
        String json = "{psn:'',serialNumber:'',contractInfoVo:[{transportWay:1,"
                + "products:[{unit:'1',productType:'001',productName:'001001',num:'" + trains * 20 + "',description:''}],contractRouteCitys:[],"
                + "transport:{vehicleType:'001',vehicleTypeName:['厢式'],vehicleVariety:'201',vehicleVarietyName:['2轴-4.2米厢车'],specialRequire:'',specialRequireName:[],"
                + "trainNumber:'" + trains + "',averageCargo:'20',poundBill:'1',poundBillUpload:'1',minCarriers:'1'},"
                + "transportLines:{transportType:'2',loadAddress:'410000,410100,410104',loadAddressName:['河南省','郑州市','管城回族区'],"
                + "loadFullAddress:'河南省郑州市管城回族区航海东路郑州国际陆港',loadLatitudeLongitude:'[113.7298,34.7302]',"
                + "unloadAddress:'370000,370200,370211',unloadAddressName:['山东省','青岛市','黄岛区'],unloadFullAddress:'山东省青岛市黄岛区前湾港路青岛前湾港',"
                + "unloadLatitudeLongitude:'[120.203,36.012]',mileage:'800',timeCost:'13',startTime:'" + day(7) + " 00:00:00',endTime:'" + day(9) + " 23:59:59',"
                + "loadCostHas:'0',unloadCostHas:'0',linePrice:'" + linePrice + "',transportWay:1,truckType:2,"
                + "loadLinkmans:[{name:'王装',phone:'13700000001'}],unLoadLinkmans:[{name:'李卸',phone:'13700000002'}]},"
                + "deductions:[],breakInfo:{bespokeType:'2',bespokePercent:'5',breakType:'2',breakPercent:'10',roundDown:'001',isInvoice:'1',refresh:''},"
                + "issue:{issueWay:'" + issueWay + "',orderDeadline:'" + day(5) + " 10:00:00',signDeadline:'" + day(6) + " 00:00:00',payDeadline:'" + day(10) + " 00:00:00'}}]}";
        // JsonParser reads leniently, so the single quotes and unquoted keys above parse.
        return JsonParser.parseString(json).getAsJsonObject();
    }

    /** Signs in mobile with a certified company and publishes the entity as the preview's batchIssue does; returns its serial number. */
    static String publish(String mobile, String company, JsonObject entity) throws Exception {
        return publish(TestApp.signIn(mobile, company, true), entity);
    }

    /**
     * The body is a one-element array. The reply must carry success.code 200, and the new serial
     * number is the first element of success.data. Any other code fails with the raw reply.
     */
    static String publish(LoginData user, JsonObject entity) throws Exception {
        JsonArray body = new JsonArray();
        body.add(entity);
        String reply = call(user.getToken(), "/product/compApp/v1/contracts/products/batchIssue?companyId=" + user.getCompanyId(), body.toString());
        JsonObject success = JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("success");
        if (success.get("code").getAsInt() != 200) throw new AssertionError(reply);
        return success.getAsJsonArray("data").get(0).getAsString();
    }

    static String call(String token, String path, String body) throws Exception {
        // The token travels in the jiujiutoken header. A null body leaves the builder at its
        // default GET.
        Request.Builder b = new Request.Builder().url(server().url() + path).header("jiujiutoken", token);
        if (body != null) b.post(RequestBody.create(body, MediaType.get("application/json")));
        // The body is read whatever the HTTP status, and try-with-resources closes the response.
        try (okhttp3.Response r = new OkHttpClient().newCall(b.build()).execute()) {
            return r.body().string();
        }
    }

    /** A fleet of the user's company with one driver and vehicle per load given (tons); returns the fleet id. */
    static long fleet(String mobile, String name, int isVirtual, double... loads) {
        backend.Store store = server().store();
        // All reads and adds below run under the store's monitor, so code that locks the same
        // store never sees a half-built fleet.
        synchronized (store) {
            backend.Store.User owner = store.userByMobile(mobile);
            JsonArray members = new JsonArray();
            int i = 0;
            for (double load : loads) {
                String driverMobile = "137" + String.format("%08d", drivers++);
                // i is incremented before use, so plates end in 1, 2, …, e.g. 豫A12341 for the
                // first load.
                i++;
                int driver = server().createUser(driverMobile, "abc123");
                JsonObject car = store.table("vehicles").add(obj("mark", "豫A1234" + i, "load", load, "transportationType", "厢式",
                        "transportationCategory", "2轴-4.2米厢车", "userId", driver, "companyId", owner.companyId));
                // A member pairs the driver's user id with the id the vehicles table gave the new
                // car.
                members.add(obj("userId", driver, "transportationId", car.get("id").getAsLong()));
            }
            // The serial number is "TD" plus the mobile from its eighth character, e.g.
            // 13900070101 → TD0101.
            JsonObject f = store.table("fleets").add(obj("companyId", owner.companyId, "name", name, "serialNumber", "TD" + mobile.substring(7), "isVirtual", isVirtual));
            f.add("members", members);
            return f.get("id").getAsLong();
        }
    }

    /**
     * Takes alternating keys and values. Each value goes through Gson's toJsonTree, so a double
     * stays a JSON number and a String a JSON string. An odd count fails on the last key.
     */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], new com.google.gson.Gson().toJsonTree(kv[i + 1]));
        return o;
    }
}
