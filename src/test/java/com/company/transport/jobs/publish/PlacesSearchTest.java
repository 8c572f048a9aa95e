/*
 * Covers the place pickers and the route search: CityActivity for a region, with search within the
 * level shown; PositionActivity for an exact address near a simulated GPS fix or in another city;
 * ProvinceActivity for a city with its pick history; and SearchProductActivity narrowing hall
 * sources by load place. Each picker is checked through its result code and result intent extras,
 * and the hall search through the rows shown and the request it sends. open builds any activity
 * from an intent, child finds the nth view of a type, and pickCity taps a city once it appears.
 */
package com.company.transport.jobs.publish;

import static com.company.transport.TestApp.*;
import static com.company.transport.jobs.publish.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.company.core.component.PositionItem;
import com.company.transport.R;
import com.company.transport.city.CityActivity;
import com.company.transport.city.PositionActivity;
import com.company.transport.city.ProvinceActivity;
import com.company.transport.product.SearchProductActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** C7–C10: picking regions, an exact address and a city; searching the hall by route. */
@RunWith(RobolectricTestRunner.class)
public class PlacesSearchTest {

    /**
     * setClass sets the component, so callers pass intents that carry only extras.
     */
    private static <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /**
     * Returns the nth (counted from 0) direct child that is an instance of type, or null if there
     * are fewer; seen++ compares before counting, so with children [TextView, PositionItem,
     * TextView, PositionItem] and n = 1 the child at index 3 is returned.
     */
    private static View child(ViewGroup group, Class<?> type, int n) {
        int seen = 0;
        for (int i = 0; i < group.getChildCount(); i++)
            if (type.isInstance(group.getChildAt(i)) && seen++ == n) return group.getChildAt(i);
        return null;
    }

    @Test
    public void pickRegionPreselectedThenSearchedAnew() throws Exception {
        signIn("13900070701", "豫地区物流有限公司", true);
        // Names are space-separated and codes comma-joined, the same shapes the result carries
        // back.
        CityActivity city = open(CityActivity.class, new Intent().putExtra("names", "河南省 郑州市 管城回族区").putExtra("codes", "410000,410100,410104"));
        // the names show at once; the regions (and tapping 省) wait for the reply
        assertTrue(settle(() -> answeredAll(city) && "河南省".contentEquals(((TextView) city.findViewById(R.id.tx_province)).getText())));
        // The province tab returns to province level before that level is searched.
        tap(city.findViewById(R.id.tx_province));
        ((EditText) city.findViewById(R.id.et_content)).setText("山东");
        // The result of this settle is ignored; it only lets the filter run.
        settle(() -> true);
        pickRegion(city, "山东省", "青岛市", "黄岛区");
        // Result code 1003 carries the new pick, replacing the preselection.
        assertEquals(1003, shadowOf(city).getResultCode());
        Intent result = shadowOf(city).getResultIntent();
        assertEquals("山东省 青岛市 黄岛区", result.getStringExtra("names"));
        assertEquals("370000,370200,370211", result.getStringExtra("codes"));
    }

    /** C7: the region search looks through the whole level shown, and an emptied box shows that level again. */
    @Test
    public void searchRegionsWithinTheLevelShown() throws Exception {
        signIn("13900070702", "豫检索物流有限公司", true);
        CityActivity city = open(CityActivity.class, new Intent());
        ViewGroup content = city.findViewById(R.id.ly_content);
        // The picker starts at province level once its regions are answered.
        assertTrue(settle(() -> answeredAll(city) && item(content, "河南省") != null));
        pickRegion(city, "河南省");
        EditText search = city.findViewById(R.id.et_content);
        // After 河南省 is chosen the search runs over its cities, so 阳市 matches 洛阳市 but not 郑州市.
        search.setText("阳市");
        settle(() -> true);
        assertNotNull(item(content, "洛阳市"));
        assertNull(item(content, "郑州市"));
        search.getText().delete(0, 1);   // "市": both cities of 河南省 match again
        settle(() -> true);
        assertNotNull(item(content, "洛阳市"));
        assertNotNull(item(content, "郑州市"));
        // An emptied box lists the city level again, not the provinces.
        search.setText("");
        settle(() -> true);
        assertNotNull(item(content, "郑州市"));
        assertNull(item(content, "河南省"));
    }

    @Test
    public void pickExactAddressNearHereOrInAnotherCity() throws Exception {
        signIn("13900070801", "豫地址物流有限公司", true);
        // Location permission and a simulated GPS fix, which the test expects to resolve to 郑州市,
        // let the screen name its current city.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(34.7302);
        here.setLongitude(113.7298);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(here);
        PositionActivity position = open(PositionActivity.class, new Intent());
        TextView province = position.findViewById(R.id.tx_province);
        assertTrue(settle(() -> "郑州市".contentEquals(province.getText())));
        ((EditText) position.findViewById(R.id.et_content)).setText("郑州");
        ViewGroup list = position.findViewById(R.id.ly_content);
        // Searching in the current city must list at least two places.
        assertTrue(settle(() -> list.getChildCount() >= 2));
        // ly_position opens the city picker to switch cities.
        tap(position.findViewById(R.id.ly_position));
        ProvinceActivity cities = next(ProvinceActivity.class);
        pickCity(cities, "青岛市");
        back(position, cities);
        assertEquals("青岛市", province.getText().toString());
        ((EditText) position.findViewById(R.id.et_content)).setText("前湾");
        // In 青岛市 the query matches exactly one place.
        assertTrue(settle(() -> list.getChildCount() == 1));
        tap(list.getChildAt(0));
        // Result code 1001 with the place as JSON in data, including its district in area.
        assertEquals(1001, shadowOf(position).getResultCode());
        JsonObject poi = JsonParser.parseString(shadowOf(position).getResultIntent().getStringExtra("data")).getAsJsonObject();
        assertEquals("青岛前湾港", poi.get("name").getAsString());
        assertEquals("黄岛区", poi.get("area").getAsString());
    }

    /**
     * Polls until the named city appears, then clicks the entry's first child, which takes the
     * click instead of the entry itself.
     */
    private static void pickCity(ProvinceActivity cities, String name) {
        ViewGroup all = cities.findViewById(R.id.ly_container);
        assertTrue(settle(() -> item(all, name) != null));
        ((ViewGroup) item(all, name)).getChildAt(0).performClick();
    }

    @Test
    public void pickCityBySearchAndFromHistory() throws Exception {
        signIn("13900070901", "豫城市物流有限公司", true);
        ProvinceActivity first = open(ProvinceActivity.class, new Intent().putExtra("city", "郑州市"));
        assertTrue(settle(() -> answeredAll(first) && item(first.findViewById(R.id.ly_container), "青岛市") != null));   // the cities' reply lists every city
        ((EditText) first.findViewById(R.id.et_content)).setText("洛");
        settle(() -> true);
        // Typing 洛 hides cities that do not match.
        assertNull(item(first.findViewById(R.id.ly_container), "青岛市"));
        pickCity(first, "洛阳市");
        // Result code 1002 carries the city name and its code as separate extras.
        assertEquals(1002, shadowOf(first).getResultCode());
        assertEquals("洛阳市", shadowOf(first).getResultIntent().getStringExtra("name"));
        assertEquals("410300", shadowOf(first).getResultIntent().getStringExtra("code"));
        // A second pick, 济南市, made without searching.
        ProvinceActivity again = open(ProvinceActivity.class, new Intent().putExtra("city", "郑州市"));
        pickCity(again, "济南市");
        ProvinceActivity third = open(ProvinceActivity.class, new Intent().putExtra("city", "郑州市"));
        ViewGroup history = third.findViewById(R.id.ly_history);
        // A third opening shows the history row holding both earlier picks.
        assertEquals(View.VISIBLE, history.getVisibility());
        assertTrue(texts(history).toString(), texts(history).contains("洛阳市") && texts(history).contains("济南市"));
    }

    @Test
    public void searchHallByRoute() throws Exception {
        // Two sources from different companies; the second has its load place moved to 洛阳市 洛龙区
        // with a full address naming the logistics park.
        String zz = Seed.publish("13900071001", "豫搜索物流有限公司", Seed.entity(1, 3, "2400"));
        JsonObject luoyang = Seed.entity(1, 2, "2000");
        JsonObject line = luoyang.getAsJsonArray("contractInfoVo").get(0).getAsJsonObject().getAsJsonObject("transportLines");
        line.addProperty("loadFullAddress", "河南省洛阳市洛龙区开元大道洛阳钢铁物流园");
        line.addProperty("loadAddress", "410000,410300,410311");
        line.add("loadAddressName", JsonParser.parseString("['河南省','洛阳市','洛龙区']"));
        String ly = Seed.publish("13900071002", "豫搜索二物流有限公司", luoyang);
        SearchProductActivity search = open(SearchProductActivity.class, new Intent().putExtra("from", "home").putExtra("theme", "blue"));
        // tx_from starts the load-place search, whose views are reached with find.
        tap(search.findViewById(R.id.tx_from));
        ((EditText) find(R.id.et_search)).setText("洛阳钢铁");
        tap(find(R.id.bn_search));
        // Results are PositionItem children among other views, so child skips the rest and the
        // first result is tapped.
        assertTrue(settle(() -> child((ViewGroup) find(R.id.ly_container), PositionItem.class, 0) != null));
        tap(child((ViewGroup) find(R.id.ly_container), PositionItem.class, 0));
        // The load field shows the place name, not the full address.
        assertEquals("洛阳钢铁物流园", ((TextView) search.findViewById(R.id.tx_from)).getText().toString());
        // Confirming runs the hall search with that place.
        tap(search.findViewById(R.id.bn_confirm));
        View first = row(search, 0);
        assertTrue(texts(first).toString(), texts(first).stream().anyMatch(t -> t.contains("洛阳市")));
        // Only the Luoyang source matches, so the Zhengzhou one is filtered out.
        assertEquals(1, ((androidx.recyclerview.widget.RecyclerView) search.findViewById(R.id.rv_content)).getAdapter().getItemCount());
        // The place name is sent in the body of the hall products request.
        assertTrue(server().requests().stream().anyMatch(r -> r.path().endsWith("hall/contracts/products") && r.body().contains("洛阳钢铁物流园")));
        // The two seeded sources got different values back from Seed.publish.
        assertNotEquals(zz, ly);
    }
}
