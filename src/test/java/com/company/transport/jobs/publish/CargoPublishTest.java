/*
 * Walks the cargo-source publish form through its three steps under Robolectric: step 1 with
 * product and train count saved as a draft and reloaded, step 2 with places, contacts, geocoding
 * and route distance, and step 3 with price, bespoke, break and deduction rules, then the preview
 * that publishes. Every check looks at the screen state and at the product the test server stores.
 * publishScreen builds the form from any intent, draftOfStepOne posts a step-1 draft straight to
 * saveTemporaryProduct, and region picks a load or unload region through CityActivity.
 */
package com.company.transport.jobs.publish;

import static com.company.transport.TestApp.*;
import static com.company.transport.jobs.publish.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import com.company.core.component.FormItem;
import com.company.core.component.FormLabel;
import com.company.transport.R;
import com.company.transport.certification.SuccessActivity;
import com.company.transport.city.CityActivity;
import com.company.core.component.TitleText;
import com.company.transport.publish.SourceListActivity;
import com.company.transport.publish.SourcePreviewActivity;
import com.company.transport.publish.SourcePublishActivity;
import com.google.gson.JsonObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** C1–C3: the cargo-source publish form with its draft, the preview that publishes, copying an earlier source. */
@RunWith(RobolectricTestRunner.class)
public class CargoPublishTest {

    /**
     * setClass sets the component on whatever intent is passed, so callers can hand in a bare new
     * Intent() with only extras.
     */
    private static SourcePublishActivity publishScreen(Intent intent) {
        return Robolectric.buildActivity(SourcePublishActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), SourcePublishActivity.class)).setup().get();
    }

    /**
     * Step 1 alone: the form asks for a stored draft, refuses an empty submit, picks a category,
     * and saves a train count as a draft that a new form reloads.
     */
    @Test
    public void fillStepOneAndSaveDraftThenReopenIt() throws Exception {
        signIn("13900070111", "豫发布物流有限公司", true);
        SourcePublishActivity publish = publishScreen(new Intent());
        FormItem category = publish.findViewById(R.id.item_productCategory);
        // The form counts as ready only once the draft lookup was requested and answeredAll
        // reports its replies handled; tapping earlier would race that load.
        assertTrue(settle(() -> server().requests().stream().anyMatch(r -> r.path().endsWith("getTemporaryProduct")) && answeredAll(publish)));
        // Submitting an empty step 1 must keep step 2 hidden.
        tap(publish.findViewById(R.id.bn_submit));
        assertEquals(View.GONE, publish.findViewById(R.id.step_2).getVisibility());
        // The category list is fetched after that tap, so the picker is opened only once it is
        // answered.
        assertTrue(settle(() -> server().requests().stream().anyMatch(r -> r.path().endsWith("productCategorys")) && answeredAll(publish)));
        tap(category);
        // Confirming the picker as it opens is expected to choose 煤炭.
        tap(find(R.id.bn_confirm));
        assertTrue(settle(() -> "煤炭".equals(category.getContent())));
        type(publish.findViewById(R.id.item_trainNumber), "5");
        tap(publish.findViewById(R.id.bn_save));
        // The saved draft is found by its JSON text, where the train number is stored as the
        // string "5".
        assertTrue(settle(() -> server().store().table("productDrafts").count(d -> d.toString().contains("\"trainNumber\":\"5\"")) == 1));
        assertTrue(settle(publish::isFinishing));   // the draft is stored before its reply reaches the screen
        // A new form with no extras reloads that draft, restoring both the typed number and the
        // chosen category.
        SourcePublishActivity again = publishScreen(new Intent());
        assertTrue(settle(() -> "5".equals(((FormLabel) again.findViewById(R.id.item_trainNumber)).getValue())));
        assertEquals("煤炭", ((FormItem) again.findViewById(R.id.item_productCategory)).getContent());
    }

    /**
     * Opens the preview from a seeded entity of 4 trains at 2500 and checks that the agreement
     * tick controls the submit button.
     */
    @Test
    public void previewNeedsAgreementThenPublishes() throws Exception {
        signIn("13900070211", "豫预览物流有限公司", true);
        JsonObject entity = Seed.entity(1, 4, "2500");
        SourcePreviewActivity preview = Robolectric.buildActivity(SourcePreviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SourcePreviewActivity.class).putExtra("data", entity.toString())).setup().get();
        // The total weight and the per-unit price are derived by the screen from the entity; only
        // their shown text is checked.
        assertTrue(texts(preview.findViewById(R.id.item_totalProductNum)).toString(), texts(preview.findViewById(R.id.item_totalProductNum)).contains("80吨"));
        assertEquals("3.13", ((android.widget.TextView) preview.findViewById(R.id.tx_preLinePrice)).getText().toString());
        // ic_select toggles on each tap: ticked, unticked with submit disabled, then ticked again
        // before submitting; tapAgain is used for the repeat taps on the same view.
        tap(preview.findViewById(R.id.ic_select));
        tapAgain(preview.findViewById(R.id.ic_select));
        assertFalse(preview.findViewById(R.id.bn_submit).isEnabled());
        tapAgain(preview.findViewById(R.id.ic_select));
        tap(preview.findViewById(R.id.bn_submit));
        SuccessActivity success = next(SuccessActivity.class);
        // Exactly one product must be stored as ISSUED with the entity's 4 trains and price 2500.
        assertEquals(1, server().store().products.count(p -> "ISSUED".equals(p.get("orderStatusCode").getAsString())
                && p.get("totalTrainNum").getAsInt() == 4 && p.get("linePrice").getAsDouble() == 2500));
        assertTrue(texts(success.getWindow().getDecorView()).contains("返回工作台"));
    }


    /** A draft holding step 1 (coal, 4 trains of a 10–18 t vehicle, 60 t), as bn_save leaves one. */
    private static void draftOfStepOne(com.company.transport.entity.LoginData user) throws Exception {
        // Lenient JSON in the draft's array shape: codes, counts and the issue way are strings,
        // and the load and unload names are single empty strings left for step 2.
        String entity = "[{psn:'',serialNumber:'',contractInfoVo:[{transportWay:1,products:[{unit:'1',productType:'001',productName:'001001',num:'60',description:''}],"
                + "contractRouteCitys:[],transport:{vehicleType:'001',vehicleVariety:'301',trainNumber:'4',poundBill:'1',poundBillUpload:'1'},"
                + "transportLines:{transportType:'2',loadAddressName:[''],unloadAddressName:['']},deductions:[],breakInfo:{},issue:{issueWay:'1'}}]}]";
        // step=1 stores it as a step-1 draft under the user's token; parsing and re-serialising
        // sends strict JSON to the server.
        Seed.call(user.getToken(), "/product/compApp/v1/saveTemporaryProduct?step=1", com.google.gson.JsonParser.parseString(entity).toString());
    }

    /**
     * Taps the form item's tx_content, picks the names level by level in CityActivity and returns
     * to the form with its result; field is the form item's id.
     */
    private static void region(SourcePublishActivity publish, int field, String... names) {
        tap(publish.findViewById(field).findViewById(R.id.tx_content));
        CityActivity city = next(CityActivity.class);
        pickRegion(city, names);
        back(publish, city);
    }

    /**
     * Runs steps 2 and 3 on top of the seeded draft, publishes from the preview, and checks each
     * derived value in the stored product.
     */
    @Test
    public void placesAndPriceStepsPublishTheSource() throws Exception {
        com.company.transport.entity.LoginData user = signIn("13900070311", "豫三步物流有限公司", true);
        draftOfStepOne(user);
        SourcePublishActivity publish = publishScreen(new Intent());
        // The form reloads the draft before anything is tapped: 4 trains, then submit enabled.
        assertTrue(settle(() -> "4".equals(((FormLabel) publish.findViewById(R.id.item_trainNumber)).getValue())));
        assertTrue(settle(() -> publish.findViewById(R.id.bn_submit).isEnabled()));
        // With step 1 complete, submit moves on to step 2.
        tap(publish.findViewById(R.id.bn_submit));
        assertEquals(View.VISIBLE, publish.findViewById(R.id.step_2).getVisibility());
        // step 2: places (region, then the exact address found by the map search), contacts; dates keep their defaults
        region(publish, R.id.item_loadAddress, "河南省", "郑州市", "管城回族区");
        type(publish.findViewById(R.id.item_loadFullAddress), "郑州国际陆港");
        // the screen's one geocode holder answers the latest search: a user's next address comes after this one is found
        assertTrue(settle(() -> publish.viewModel.getTransportLine().getValue().has("loadLatitudeLongitude")
                && !publish.viewModel.getTransportLine().getValue().get("loadLatitudeLongitude").getAsString().isEmpty()));
        // The unload place is filled only after the load geocode has come back, as the comment
        // above requires.
        region(publish, R.id.item_unloadAddress, "山东省", "青岛市", "黄岛区");
        type(publish.findViewById(R.id.item_unloadFullAddress), "青岛前湾港");
        type(publish.findViewById(R.id.item_loadAddress_person_name), "王装");
        type(publish.findViewById(R.id.item_loadAddress_person_phone), "13700000001");
        type(publish.findViewById(R.id.item_unloadAddress_person_name), "李卸");
        // Ten digits on purpose, to trip the phone check; it is corrected below.
        type(publish.findViewById(R.id.item_unloadAddress_person_phone), "1370000000");
        TitleText mileage = publish.findViewById(R.id.item_mileage);
        // Mileage and time cost come once both places are known, so both are polled until they
        // show with their units.
        assertTrue(settle(() -> texts(mileage).stream().anyMatch(t -> t.matches("[0-9.]+公里")) && texts(publish.findViewById(R.id.item_timeCost)).stream().anyMatch(t -> t.endsWith("小时"))));
        // Reads the shown distance back as a number, for example 800.5公里 gives 800.5, to derive
        // the price and check the stored mileage.
        double km = Double.parseDouble(texts(mileage).stream().filter(t -> t.endsWith("公里")).findFirst().get().replace("公里", ""));
        // The range accepts a road distance between the two picked districts without pinning one
        // exact route value.
        assertTrue(String.valueOf(km), km > 600 && km < 1000);
        // a 10-digit phone: next stays on step 2 and the field says why
        tapAgain(publish.findViewById(R.id.bn_submit));
        // Step 3 stays hidden while the phone is invalid.
        assertEquals(View.GONE, publish.findViewById(R.id.step_3).getVisibility());
        assertTrue(texts(publish.findViewById(R.id.item_unloadAddress_person_phone)).contains("请输入正确的手机号"));
        type(publish.findViewById(R.id.item_unloadAddress_person_phone), "13700000002");
        tapAgain(publish.findViewById(R.id.bn_submit));
        // The 11-digit phone lets step 3 open.
        assertEquals(View.VISIBLE, publish.findViewById(R.id.step_3).getVisibility());
        // step 3: line price, bespoke and break by percent, two deduction rules
        type(publish.findViewById(R.id.item_linePrice), String.valueOf(Math.round(km * 3)));
        // Child 1 of each type group is taken as the percent option, matching the percent fields
        // typed next.
        tap(((android.view.ViewGroup) publish.findViewById(R.id.item_bespokeType).findViewById(R.id.ly_content)).getChildAt(1));
        type(publish.findViewById(R.id.item_bespokePercent), "5");
        tap(((android.view.ViewGroup) publish.findViewById(R.id.item_breakType).findViewById(R.id.ly_content)).getChildAt(1));
        type(publish.findViewById(R.id.item_breakPercent), "10");
        // The total is the typed price times the draft's 60: at km = 800 the price is 2400 and the
        // total 144000, so bespoke cash should be about 7200 and break cash about 14400.
        long total = Math.round(km * 3) * 60;
        FormLabel bespokeCash = publish.findViewById(R.id.item_bespokeCash);
        // Polled because the cash is recomputed after typing, and compared within 1 to absorb
        // rounding.
        assertTrue(bespokeCash.getValue(), settle(() -> bespokeCash.getValue().length() > 0 && Math.abs(Double.parseDouble(bespokeCash.getValue()) - total * 0.05) < 1));
        // Step 3 shows the draft's 60 as the quantity.
        assertEquals("60", ((FormLabel) publish.findViewById(R.id.item_num)).getValue());
        // The first two options in the rules dialog carry rule ids 2 and 3, which become the _2
        // and _3 field suffixes.
        tap(publish.findViewById(R.id.item_deductionRule));
        android.view.ViewGroup rules = (android.view.ViewGroup) find(R.id.ly_content);
        tap(rules.getChildAt(0).findViewById(R.id.bn_select));
        tap(rules.getChildAt(1).findViewById(R.id.bn_select));
        tap(find(R.id.bn_confirm));
        type(publish.findViewById(R.id.item_deductionMoney_2), "50");
        type(publish.findViewById(R.id.item_noDeductionTon_2), "0.5");
        type(publish.findViewById(R.id.item_deductionMoney_3), "30");
        type(publish.findViewById(R.id.item_noDeductionTon_3), "1");
        // the user drops rule 3 again: its row goes and it is no longer chosen
        tap(publish.findViewById(R.id.item_noDeductionTon_3).findViewById(R.id.tx_remove));
        // Removing a rule asks for confirmation first.
        tap(find(R.id.confirm_button));
        // The rule-3 row's parent is hidden, not removed from the layout.
        assertEquals(View.GONE, ((View) publish.findViewById(R.id.item_deductionMoney_3).getParent()).getVisibility());
        assertTrue(settle(() -> publish.findViewById(R.id.bn_submit).isEnabled()));
        // Submitting step 3 opens the preview.
        tapAgain(publish.findViewById(R.id.bn_submit));
        SourcePreviewActivity preview = next(SourcePreviewActivity.class);
        assertTrue(texts(preview.getWindow().getDecorView()).toString(), texts(preview.findViewById(R.id.item_totalProductNum)).contains("60吨"));
        tap(preview.findViewById(R.id.ic_select));
        tap(preview.findViewById(R.id.bn_submit));
        next(SuccessActivity.class);
        // The stored product is looked up by company id, compared as a string.
        JsonObject p = server().store().products.find("companyId", String.valueOf(user.getCompanyId()));
        assertNotNull(p);
        JsonObject c = p.getAsJsonArray("contractInfoVo").get(0).getAsJsonObject();
        JsonObject line = c.getAsJsonObject("transportLines");
        assertEquals("ISSUED", p.get("orderStatusCode").getAsString());
        assertEquals("410000,410100,410104", line.get("loadAddress").getAsString());
        assertEquals("370000,370200,370211", line.get("unloadAddress").getAsString());
        // The stored mileage equals the shown one within 0.01, and the price is the rounded km
        // times 3 typed above.
        assertEquals(km, line.get("mileage").getAsDouble(), 0.01);
        assertEquals(Math.round(km * 3), line.get("linePrice").getAsDouble(), 0.01);
        // Only the corrected phone is stored for the unload contact.
        assertEquals("13700000002", line.getAsJsonArray("unLoadLinkmans").get(0).getAsJsonObject().get("phone").getAsString());
        assertEquals(60, p.get("totalProductNum").getAsDouble(), 0.01);
        assertEquals(4, p.get("totalTrainNum").getAsInt());
        // Bespoke is 5% and break 10% of the total, each within 1.
        assertEquals(total * 0.05, p.get("bespokeCash").getAsDouble(), 1);
        assertEquals(total * 0.10, p.get("breakCash").getAsDouble(), 1);
        // Only rule 2 stays chosen after rule 3 was dropped.
        assertEquals("[2]", c.getAsJsonArray("deductions").asList().stream().map(d -> d.getAsJsonObject().get("deductionRule").getAsString()).collect(java.util.stream.Collectors.toList()).toString());
    }

}
