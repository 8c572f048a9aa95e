package com.company.transport.jobs.user;

import static com.company.transport.TestApp.*;
import static com.company.transport.jobs.user.People.*;
import static com.company.transport.jobs.user.Rows.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import backend.Json;
import backend.Store;
import com.company.transport.MainActivity;
import com.company.transport.R;
import com.company.transport.certification.*;
import com.google.gson.JsonObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * F15–F18: real-name and company certification through the screens' own upload dialogs (photos handed back as the picker
 * hands them, uploaded to the object storage replacement, read by the OCR replacement from their tEXt chunks).
 */
@RunWith(RobolectricTestRunner.class)
public class CertificationJobsTest {
    @Before
    public void fresh() throws Exception {
        freshViewModels();
        Photos.grant();
    }

    private static void upload(int button, java.io.File photo) {
        press(find(button));
        Photos.album();
        Photos.picked(photo);
    }

    /** F15 + F18: ID card face and back read by OCR, submitted, the result page; submitting before the photos does nothing. */
    @Test
    public void realNameWithIdOcr() throws Exception {
        signIn("13810150001", null, false);
        CertificationActivity screen = Robolectric.buildActivity(CertificationActivity.class).setup().get();
        settle(() -> sent("/user/compApp/v1/licenseInfo").size() > 0);
        settle(() -> false);
        int before = sent("/datacenter/compApp/v1/add").size();
        tap(screen.findViewById(R.id.bn_confirm));
        assertEquals(before, sent("/datacenter/compApp/v1/add").size());

        upload(R.id.bn_id_front, Photos.png("id-face", "num=110105199001011234", "birth=19900101", "sex=男", "name=张三",
                "address=北京市朝阳区某路1号"));
        assertTrue(settle(() -> sent("/datacenter/ocr/idCard").size() >= 1));
        upload(R.id.bn_id_reverse, Photos.png("id-back", "start_date=20200101", "end_date=20400101"));
        assertTrue(settle(() -> screen.findViewById(R.id.bn_confirm).isEnabled() && sent("/datacenter/ocr/idCard").size() >= 2));
        settle(() -> false);
        press(screen.findViewById(R.id.bn_confirm));
        SuccessActivity done = next(SuccessActivity.class);
        assertTrue(texts(done.findViewById(android.R.id.content)).contains("身份证已上传成功"));
        Store.User u = server().store().userByMobile("13810150001");
        JsonObject lic = null;
        for (JsonObject l : server().store().table("licenses").all()) if (Json.integer(l, "userId", -1) == u.id) lic = l;
        assertEquals("张三", Json.str(lic, "holder"));
        assertEquals("2040-01-01", Json.str(lic, "deadline"));

        tap(done.findViewById(R.id.bn_back));
        assertEquals(202, shadowOf(done).getResultCode());
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /** F17: my company from the workbench; the road transport permit's re-upload screen from it takes a new photo; the upload help. */
    @Test
    public void companyDetailsAndPermitReupload() throws Exception {
        signIn("13810170001", "某某物流有限公司", true);
        BusinessActivity screen = Robolectric.buildActivity(BusinessActivity.class).setup().get();
        assertTrue(settle(() -> "某某物流有限公司".equals(((TextView) screen.findViewById(R.id.tx_name)).getText().toString())));
        tap(screen.findViewById(R.id.bn_help));
        next(UploadHelpActivity.class);

        press(screen.findViewById(R.id.bn_dlys));
        LicenseDLYSActivity permit = next(LicenseDLYSActivity.class);
        upload(R.id.bn_all_dlys, Photos.png("dlys2", "x=1"));
        assertTrue(settle(() -> permit.findViewById(R.id.bn_confirm).isEnabled()));
    }
}
