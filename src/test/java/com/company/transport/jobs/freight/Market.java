/*
 * Builds published capacity, cargo and invitation records as Gson JSON objects and adds them to
 * the test backend's store. Each record is written in Gson's lenient syntax, with unquoted keys
 * and single-quoted strings, and parsed with JsonParser. capacity and product look up the seller
 * by mobile and take a fresh serial from the store. invitation reads serials, company and user ids
 * and the first line id from records returned earlier, so those two must run first. Every builder
 * works while holding the store's monitor, and the static line counter is shared by every capacity
 * built.
 */
package com.company.transport.jobs.freight;

import static com.company.transport.TestApp.server;

import backend.Store;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Published cargo and capacity records, written as PublishArea stores them (see the comment at its top). */
final class Market {
    /**
     * Source of transport line ids. It is pre-incremented, so the first line gets 90001, and this
     * class never resets it. Lines therefore keep distinct ids across every capacity built while
     * the class stays loaded.
     */
    private static long lineId = 90000;

    private Market() {}

    /**
     * Returns the calendar date this many days from now as yyyy-MM-dd, in the default time zone;
     * day(0) is today and a negative count gives a past date.
     */
    static String day(int days) {
        // The L suffix makes the product long arithmetic, so day(20) is 1 728 000 000 ms with no
        // int overflow.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    /** A capacity of the user's company with one route line per "from-to" pair (province names from the gazetteer). */
    static JsonObject capacity(String mobile, String status, String... routes) {
        Store store = server().store();
        // The lookup, the serial and the add run under one lock, like the tests' own seeding
        // blocks that lock the same store.
        synchronized (store) {
            // Assumes a user with this mobile is already in the store, since its companyId and id
            // are read into the record below.
            Store.User u = store.userByMobile(mobile);
            // One serial covers the capacity and every one of its lines.
            String sn = store.serial("TP_TRANSPORT");
            StringBuilder lines = new StringBuilder();
            for (String r : routes) {
                // A route such as "A-B" gives load place A and unload place B, with names [A, A市,
                // A区]. A route without a dash fails on p[1].
                String[] p = r.split("-");
                long id = ++lineId;
                // Puts commas between line objects only, so an empty route list yields
                // transportLines:[].
                if (lines.length() > 0) lines.append(',');
                // Every line gets the same prices. Its breakInfo reuses the line id, and
                // bespokeCash 150 = 3 × singleBespokeCash 50.
                lines.append("{id:").append(id).append(",serialNumber:'").append(sn).append("',transportWay:1,")
                        .append("loadAddressName:['").append(p[0]).append("','").append(p[0]).append("市','").append(p[0]).append("区'],")
                        .append("unloadAddressName:['").append(p[1]).append("','").append(p[1]).append("市','").append(p[1]).append("区'],")
                        .append("loadAddress:'").append(p[0]).append("',unloadAddress:'").append(p[1]).append("',")
                        .append("linePrice:5,yuanChe:5,mileage:200,expectCost:3000,expectProfit:0,yuanDun:0.5,singleExpectCost:1000,")
                        .append("singleBespokeCash:50,singleBreakCash:100,bespokeCash:150,breakCash:300,")
                        .append("breakInfo:{id:").append(id).append(",bespokeType:2,bespokePercent:5,bespokeCash:150,breakType:2,breakPercent:10,breakCash:300}}");
            }
            // The status goes into both orderStatusCode and orderStatus. Booking closes at day(3)
            // 18:00 and transport runs from day(5) to the end of day(20).
            JsonObject c = JsonParser.parseString("{serialNumber:'" + sn + "',createTime:'" + Store.now() + "',companyId:" + u.companyId
                    + ",userId:" + u.id + ",orderStatusCode:'" + status + "',orderStatus:'" + status + "',relation:'1',agentType:2,agentId:0,"
                    + "agentName:'一队',agentNumber:3,number:3,totalPerson:3,overallLoad:30,transportationCategory:'重型货车',"
                    + "transportationType:'厢式',bespokeStartTime:'" + Store.now() + "',bespokeEndTime:'" + day(3) + " 18:00:00',"
                    + "transportStartTime:'" + day(5) + " 00:00:00',transportEndTime:'" + day(20) + " 23:59:59',bespokePercent:5,"
                    + "breakPercent:10,transportWay:1,splitProfit:{splitProfitType:'2',splitProfitPercent:0},rejectReasons:'',"
                    + "issueTime:'" + Store.now() + "',transportLines:[" + lines + "]}").getAsJsonObject();
            // Returns what the store's add returns for the parsed capacity.
            return store.capacities.add(c);
        }
    }

    /** An open (ISSUED) cargo source of the user's company, 4 trains of 30 吨 coal from one place to another. */
    static JsonObject product(String mobile, String name, String from, String to) {
        Store store = server().store();
        synchronized (store) {
            Store.User u = store.userByMobile(mobile);
            String sn = store.serial("TP_PRODUCT");
            // The figures agree with each other: 4 trains of 30 make 120. expectCost 12000 = 4 ×
            // 3000. bespokeCash 600 is 5% of 12000, or 150 per train, and breakCash 1200 is 10%,
            // or 300 per train.
            JsonObject p = JsonParser.parseString("{serialNumber:'" + sn + "',psn:'',companyId:" + u.companyId + ",userId:" + u.id
                    + ",contractAttribute:2,orderStatusCode:'ISSUED',orderStatus:'已发布',issueWay:1,issueWayName:'公开直摘',unit:1,unitName:'吨',"
                    + "productType:'01',productTypeName:'煤炭',productName:'0101',productNameName:'" + name + "',description:'',"
                    + "totalTrainNum:4,remainTrainNum:4,totalProductNum:120,remainProductNum:120,offeredNum:0,"
                    + "loadAddress:'" + from + "',loadAddressName:['" + from + "','" + from + "市','" + from + "区'],loadFullAddress:'" + from + "市" + from + "区1号',"
                    + "unloadAddress:'" + to + "',unloadAddressName:['" + to + "','" + to + "市','" + to + "区'],unloadFullAddress:'" + to + "市" + to + "区2号',"
                    + "mileage:200,timeCost:4,transportType:1,startTime:'" + day(5) + " 00:00:00',endTime:'" + day(20) + " 23:59:59',"
                    + "transportStartTime:'" + day(5) + " 00:00:00',transportEndTime:'" + day(20) + " 23:59:59',linePrice:100,preLinePrice:0.5,yuanDun:0.5,"
                    + "expectCost:12000,singleExpectCost:3000,bespokeType:1,bespokePercent:5,bespokeCash:600,singleBespokeCash:150,breakType:1,"
                    + "breakPercent:10,breakCash:1200,singleBreakCash:300,loadCost:0,unloadCost:0,poundBill:1,vehicleTypeName:['厢式'],"
                    + "vehicleVarietyName:['重型货车'],specialRequireName:[],orderDeadline:'" + day(3) + " 18:00:00',signDeadline:'" + day(4)
                    + " 00:00:00',payDeadline:'" + day(4) + " 00:00:00',createTime:'" + Store.now() + "',issueTime:'" + Store.now() + "'}").getAsJsonObject();
            return store.products.add(p);
        }
    }

    /** A pending invitation of the cargo to one line of the capacity (what hall/invitation/launch stores). */
    static JsonObject invitation(JsonObject product, JsonObject capacity, int trains) {
        Store store = server().store();
        synchronized (store) {
            // Always targets the capacity's first line, so the capacity needs at least one route.
            long tid = capacity.getAsJsonArray("transportLines").get(0).getAsJsonObject().get("id").getAsLong();
            // The cargo's company and user are the sender and the capacity's are the receiver. The
            // deposit is 150 per train, so 2 trains give bespokeCash 300.
            return store.invitations.add(JsonParser.parseString("{capacitySerialNumber:'" + capacity.get("serialNumber").getAsString()
                    + "',tid:" + tid + ",productSerialNumber:'" + product.get("serialNumber").getAsString() + "',product:'"
                    + product.get("serialNumber").getAsString() + "',order:'',fromCompanyId:" + product.get("companyId") + ",fromUserId:"
                    + product.get("userId") + ",toCompanyId:" + capacity.get("companyId") + ",toUserId:" + capacity.get("userId")
                    + ",trainNumber:" + trains + ",bespokeCash:" + 150 * trains + ",state:'pending',createTime:'" + Store.now() + "'}").getAsJsonObject());
        }
    }

    /**
     * Returns the id of the line at this index; an index past the last line throws.
     */
    static long tlId(JsonObject capacity, int line) {
        return capacity.getAsJsonArray("transportLines").get(line).getAsJsonObject().get("id").getAsLong();
    }
}
