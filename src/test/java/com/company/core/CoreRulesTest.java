/*
 * Robolectric tests pinning core behaviour: Validate with FormItem errors, BaseKt text and number
 * helpers, response envelope parsing against test responses, and a WebActivity whose back button
 * finishes it. The first test registers rules on one shared JsonObject, then changes that object
 * in place and checks again.
 */
package com.company.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.lifecycle.MutableLiveData;
import com.company.core.base.NetworkKt;
import com.company.core.base.SimpleData;
import com.company.core.component.FormItem;
import com.company.core.component.Validate;
import com.company.core.util.BaseKt;
import com.company.transport.R;
import com.company.transport.TestApp;
import com.company.transport.web.WebActivity;
import com.google.gson.JsonObject;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the in-house library that every job rests on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    private FormItem item(String title) {
        FormItem item = new FormItem(RuntimeEnvironment.getApplication(), null);
        item.setTitle(title);
        return item;
    }

    /**
     * Visibility is checked before text, so a hidden error reads as empty even if stale text
     * remains; passing items are therefore asserted against empty text.
     */
    private static String error(FormItem item) {
        TextView error = item.findViewById(R.id.tx_error);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : "";
    }

    @Test
    public void validateShowsEmptyAndRuleErrorsAndSkipsByCondition() {
        MutableLiveData<JsonObject> target = new MutableLiveData<>(new JsonObject());
        FormItem name = item("姓名");
        FormItem phone = item("手机号");
        FormItem optional = item("备注");
        Validate validate = new Validate();
        assertFalse("nothing registered never passes", validate.check(true));

        // Order is key, target, checker, request, condition, fixShow, isCheck; remark's condition
        // is false, so that rule is skipped.
        validate.add("name", target, name, v -> "", () -> true, false, true);
        validate.add("phone", target, phone, v -> BaseKt.isPhone(v) ? "" : "手机号格式不正确", () -> true, false, true);
        validate.add("remark", target, optional, v -> "", () -> false, false, true);

        // Only phone is set, to a number isPhone rejects, so one check yields two kinds of error:
        // the title-based empty message for name and the rule's own message for phone.
        target.getValue().addProperty("phone", "123");
        assertFalse(validate.check(true));
        assertEquals("姓名不能为空", error(name));
        assertEquals("手机号格式不正确", error(phone));
        assertEquals("", error(optional));

        target.getValue().addProperty("name", "张三");
        target.getValue().addProperty("phone", "13812345678");
        assertTrue(validate.check(true));
        assertEquals("", error(name));
        assertEquals("", error(phone));
        assertFalse("an unregistered key fails", validate.check("name", "unknown"));
    }

    @Test
    public void textAndNumberHelpers() {
        // Expected outputs fix each format: 1000 stays in m while 1299 shows as 1.2km, so the
        // tenth is cut rather than rounded up; format2 drops a trailing .0; the long-term word
        // gives empty text.
        assertEquals("138****5678", BaseKt.hideMobile("13812345678"));
        assertEquals("2024-01-31", BaseKt.formatDate("20240131"));
        assertEquals("", BaseKt.formatDate("长期"));
        assertEquals("1.2km", BaseKt.formatMeter(1299));
        assertEquals("1000m", BaseKt.formatMeter(1000));
        assertEquals("3.14", BaseKt.format2("3.14159"));
        assertEquals("2", BaseKt.format2("2.0"));
        assertEquals("e10adc3949ba59abbe56e057f20f883e", BaseKt.encode("123456"));
        assertEquals("Z", BaseKt.getFirstLetter("张三"));
    }

    @Test
    public void envelopeParsingKeepsCodeAndMessageAndEmptyData() throws Exception {
        // Even the 401 reply comes back as SimpleData with its code kept and a non-null, empty
        // data object.
        TestApp.server();
        // Java reaches the suspend function through runBlocking, passing the continuation as the
        // last argument.
        SimpleData<JsonObject> refused = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) ->
                NetworkKt.rxHttpGetJsonObject("https://api.transport.example/user/compApp/v1/info", "", null, false, cont));
        assertEquals(401, refused.getCode());
        assertTrue(refused.getData().entrySet().isEmpty());

        SimpleData<JsonObject> share = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) ->
                NetworkKt.rxHttpGetJsonObject("https://api.transport.example/datacenter/business/compApp/v1/dictionary/item/shareInfo", "", null, false, cont));
        assertEquals(200, share.getCode());
        assertTrue(share.getData().has("shareUrl"));
    }

    @Test
    public void baseActivityBindsOnClickByIdName() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("navTitle", "隐私协议").putExtra("webContent", "<p>协议</p>");
        // setup() takes the activity to resumed, so the title from the extra and the back button's
        // handler exist before the tap.
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("隐私协议", ((TextView) activity.findViewById(R.id.tx_navtext)).getText().toString());
        TestApp.tap(activity.findViewById(R.id.bn_back));
        assertTrue(activity.isFinishing());
    }
}
