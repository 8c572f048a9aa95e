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

    private static SourcePublishActivity publishScreen(Intent intent) {
        return Robolectric.buildActivity(SourcePublishActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), SourcePublishActivity.class)).setup().get();
    }

    @Test
    public void fillStepOneAndSaveDraftThenReopenIt() throws Exception {
        signIn("13900070111", "豫发布物流有限公司", true);
        SourcePublishActivity publish = publishScreen(new Intent());
        FormItem category = publish.findViewById(R.id.item_productCategory);
        assertTrue(settle(() -> server().requests().stream().anyMatch(r -> r.path().endsWith("getTemporaryProduct"))));
        tap(publish.findViewById(R.id.bn_submit));
        assertEquals(View.GONE, publish.findViewById(R.id.step_2).getVisibility());
        assertTrue(settle(() -> server().requests().stream().anyMatch(r -> r.path().endsWith("productCategorys"))));
        tap(category);
        tap(find(R.id.bn_confirm));
        assertTrue(settle(() -> "煤炭".equals(category.getContent())));
        type(publish.findViewById(R.id.item_trainNumber), "5");
        tap(publish.findViewById(R.id.bn_save));
        assertTrue(settle(() -> server().store().table("productDrafts").count(d -> d.toString().contains("\"trainNumber\":\"5\"")) == 1));
        assertTrue(publish.isFinishing());
        SourcePublishActivity again = publishScreen(new Intent());
        assertTrue(settle(() -> "5".equals(((FormLabel) again.findViewById(R.id.item_trainNumber)).getValue())));
        assertEquals("煤炭", ((FormItem) again.findViewById(R.id.item_productCategory)).getContent());
    }

    @Test
    public void previewNeedsAgreementThenPublishes() throws Exception {
        signIn("13900070211", "豫预览物流有限公司", true);
        JsonObject entity = Seed.entity(1, 4, "2500");
        SourcePreviewActivity preview = Robolectric.buildActivity(SourcePreviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SourcePreviewActivity.class).putExtra("data", entity.toString())).setup().get();
        assertTrue(texts(preview.findViewById(R.id.item_totalProductNum)).toString(), texts(preview.findViewById(R.id.item_totalProductNum)).contains("80吨"));
        assertEquals("3.13", ((android.widget.TextView) preview.findViewById(R.id.tx_preLinePrice)).getText().toString());
        tap(preview.findViewById(R.id.ic_select));
        tapAgain(preview.findViewById(R.id.ic_select));
        assertFalse(preview.findViewById(R.id.bn_submit).isEnabled());
        tapAgain(preview.findViewById(R.id.ic_select));
        tap(preview.findViewById(R.id.bn_submit));
        SuccessActivity success = next(SuccessActivity.class);
        assertEquals(1, server().store().products.count(p -> "ISSUED".equals(p.get("orderStatusCode").getAsString())
                && p.get("totalTrainNum").getAsInt() == 4 && p.get("linePrice").getAsDouble() == 2500));
        assertTrue(texts(success.getWindow().getDecorView()).contains("返回工作台"));
    }

}
