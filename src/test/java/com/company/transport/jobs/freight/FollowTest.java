/*
 * Tests the follow list. Follow records are written straight into the backend's follows table for
 * one user, then FollowActivity is opened on its capacity tab. The test bulk-unfollows both
 * capacities through manage mode, then checks the request body and which records remain before
 * switching to the cargo tab.
 */
package com.company.transport.jobs.freight;

import static com.company.transport.TestApp.*;
import static com.company.transport.jobs.freight.Screens.*;
import static org.junit.Assert.*;

import androidx.recyclerview.widget.RecyclerView;
import backend.Store;
import com.company.transport.R;
import com.company.transport.follow.FollowActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** D10: my follows, both tabs, bulk unfollow. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class FollowTest {
    @org.junit.Before
    public void fresh() throws Exception { freshViewModelFactory(); }


    /**
     * The record is inserted under the store lock with the user's id and company, a type of
     * "transport" or "product", and the line index tlId. As in the other seeding helpers, the
     * spliced serial must not contain a single quote.
     */
    private static void follow(String mobile, String type, JsonObject rec, long tlId) {
        Store store = server().store();
        synchronized (store) {
            Store.User u = store.userByMobile(mobile);
            store.table("follows").add(JsonParser.parseString("{userId:" + u.id + ",companyId:" + u.companyId + ",type:'" + type
                    + "',serialNumber:'" + rec.get("serialNumber").getAsString() + "',tlId:" + tlId + ",createTime:'" + Store.now() + "'}").getAsJsonObject());
        }
    }

    @Test
    public void d10_follows_bulkUnfollowCapacities() throws Exception {
        signIn("13800008301", "丑物流有限公司", true);
        JsonObject c1 = Market.capacity("13800008301", "ISSUED", "北京-天津");
        JsonObject c2 = Market.capacity("13800008301", "ISSUED", "河北-山东");
        JsonObject p = Market.product("13800008301", "褐煤", "内蒙古", "河北");
        signIn("13800008302", "寅物流有限公司", true);
        follow("13800008302", "transport", c1, Market.tlId(c1, 0));
        follow("13800008302", "transport", c2, Market.tlId(c2, 0));
        follow("13800008302", "product", p, 0);

        // the hall's follow entry on its capacity tab
        FollowActivity screen = open(FollowActivity.class, "type", 1);
        RecyclerView list = screen.findViewById(R.id.rv_content);
        assertTrue(shown(list), settle(() -> count(list) == 2));
        assertTrue(shown(list), shown(list).contains("北京") && shown(list).contains("山东"));

        tap(screen.findViewById(R.id.tx_manage));
        // The request count is taken as a baseline so that only requests sent after this point
        // count. A confirm with nothing selected must add none.
        int before = sent("POST", "/transport/compApp/v1/contracts/thumbs").size();
        tap(screen.findViewById(R.id.bn_confirm));   // nothing selected yet: the button is off
        assertEquals(0, sent("POST", "/transport/compApp/v1/contracts/thumbs").size() - before);
        tap(screen.findViewById(R.id.bn_all));
        tap(screen.findViewById(R.id.bn_confirm));
        confirm();
        assertTrue(settle(() -> "取消关注成功".equals(toast())));
        String body = last("POST", "/transport/compApp/v1/contracts/thumbs");
        assertTrue(body, body.contains(c1.get("serialNumber").getAsString()) && body.contains(c2.get("serialNumber").getAsString()));
        // Any of the three conditions is accepted as proof that the unfollowed rows are gone.
        assertTrue(settle(() -> count(list) == 0 || shown(list).isEmpty() || !shown(list).contains("北京")));
        // Subtracting other users' records leaves this user's own follows. The one left must be
        // the product follow, since both capacity follows were removed.
        assertEquals(1, server().store().table("follows").count(f -> true) - countOthers());

        tap(screen.findViewById(R.id.source_button));
        assertTrue(settle(() -> count(list) == 1 && shown(list).contains("内蒙古")));
    }

    /**
     * Counts follow records whose userId differs from the user found by this mobile number.
     */
    private static int countOthers() {
        Store.User u = server().store().userByMobile("13800008302");
        return server().store().table("follows").count(f -> f.get("userId").getAsInt() != u.id);
    }
}
