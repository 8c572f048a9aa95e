/*
 * Drives the real-name and company certification screens under Robolectric against the test
 * server. Photos are picked through the screens' upload dialogs; each one is uploaded and, where
 * it carries fields, read by OCR. The tests wait until the object storage and OCR view models have
 * answered before submitting. Each test then checks the request bodies the server saw and the
 * users, licences and companies in its store. Every test starts with fresh view models and photo
 * access granted.
 */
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
import com.company.transport.Photos;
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

    /**
     * Taps the upload button again in whichever window shows it, opens the album and hands the
     * photo back as the picker would.
     */
    private static void upload(int button, java.io.File photo) {
        tapAgain(find(button));
        Photos.album();
        Photos.picked(photo);
    }

    /** F15 + F18: ID card face and back read by OCR, submitted, the result page; submitting before the photos does nothing. */
    @Test
    public void realNameWithIdOcr() throws Exception {
        // Signs in with no company, as a user still to be certified.
        signIn("13810150001", null, false);
        CertificationActivity screen = Robolectric.buildActivity(CertificationActivity.class).setup().get();
        // The screen first loads the user's existing licence info.
        assertTrue(settle(() -> sent("/user/compApp/v1/licenseInfo").size() > 0 && answered(screen.getViewModel())));
        int before = sent("/datacenter/compApp/v1/add").size();
        tap(screen.findViewById(R.id.bn_confirm));
        // Confirming before any photo sends no add request.
        assertEquals(before, sent("/datacenter/compApp/v1/add").size());

        upload(R.id.bn_id_front, Photos.png("id-face", "num=110105199001011234", "birth=19900101", "sex=男", "name=张三",
                "address=北京市朝阳区某路1号"));
        // At least one idCard OCR call shows the face was read before the back is uploaded.
        assertTrue(settle(() -> sent("/datacenter/ocr/idCard").size() >= 1));
        upload(R.id.bn_id_reverse, Photos.png("id-back", "start_date=20200101", "end_date=20400101"));
        // Confirm becomes enabled only after both sides are read and both models have answered.
        assertTrue(settle(() -> screen.findViewById(R.id.bn_confirm).isEnabled() && sent("/datacenter/ocr/idCard").size() >= 2
                && answered(screen.getObsModel()) && answered(screen.getOcrModel())));
        tapAgain(screen.findViewById(R.id.bn_confirm));
        SuccessActivity done = next(SuccessActivity.class);
        assertTrue(texts(done.findViewById(android.R.id.content)).contains("身份证已上传成功"));
        Store.User u = server().store().userByMobile("13810150001");
        JsonObject lic = null;
        // Keeps the last licence in the table belonging to this user.
        for (JsonObject l : server().store().table("licenses").all()) if (Json.integer(l, "userId", -1) == u.id) lic = l;
        assertEquals("张三", Json.str(lic, "holder"));
        // The end date 20400101 from the back is stored reformatted as 2040-01-01.
        assertEquals("2040-01-01", Json.str(lic, "deadline"));

        tap(done.findViewById(R.id.bn_back));
        // Going back leaves result code 202 and opens MainActivity.
        assertEquals(202, shadowOf(done).getResultCode());
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * F16: a company registered with its business licence read by OCR and a road transport permit; a contact number that
     * is no phone number refused first, then the corrected form is sent.
     */
    @Test
    public void companyRegisterWithLicenceOcr() throws Exception {
        signIn("13810160001", null, false);
        // The licence state is set straight on the stored user before the screen loads it.
        server().store().userByMobile("13810160001").licenseState = 3;
        BusinessRegisterActivity screen = Robolectric.buildActivity(BusinessRegisterActivity.class).setup().get();
        assertTrue(settle(() -> sent("/company/compApp/v1/info/").size() > 0 && answered(screen.getViewModel())));
        upload(R.id.bn_all_yyzz, Photos.png("yyzz", "enterprise_NAME_CH=某某运输有限公司", "enterprise_ID=91110105MA00ABCD1X",
                "enterprise_OWNER=张三", "enterprise_PROVINCE=北京市", "enterprise_CITY=北京市", "enterprise_DISTRICT=朝阳区",
                "enterprise_REGISTER_ADDRESS=北京市朝阳区某路1号", "enterprise_TYPE=有限责任公司",
                "enterprise_VALID_DATE_START=2020年01月02日", "enterprise_VALID_DATE_END=2040年01月01日"));
        // The business licence triggers exactly one OCR call; the permit carries only a
        // placeholder field.
        assertTrue(settle(() -> sent("/datacenter/ocr/businessLicense").size() == 1));
        upload(R.id.bn_all_dlys, Photos.png("dlys", "x=1"));
        // One metadata request per uploaded photo, so two in all.
        assertTrue(settle(() -> sent("/datacenter/oss/metadata/").size() == 2 && answered(screen.getObsModel()) && answered(screen.getOcrModel())));

        ((EditText) screen.findViewById(R.id.et_contact)).setText("12345678901");
        tapAgain(screen.findViewById(R.id.bn_confirm));
        assertEquals("请正确填写联系电话", ShadowToast.getTextOfLatestToast());
        // 12345678901 is refused as a contact number, and nothing is sent.
        assertTrue(sent("/company/compApp/v1/add").isEmpty());
        ((EditText) screen.findViewById(R.id.et_contact)).setText("13810160009");
        tapAgain(screen.findViewById(R.id.bn_confirm));
        assertTrue(settle(screen::isFinishing));
        assertEquals("提交成功,请等待审核", ShadowToast.getTextOfLatestToast());
        String body = sent("/company/compApp/v1/add").get(0);
        // VALID_DATE_END 2040年01月01日 is sent as 2040-01-01, and the permit is included as licence
        // type 006.
        assertTrue(body, body.contains("\"consumerServicePhone\":\"13810160009\"") && body.contains("\"deadline\":\"2040-01-01\"")
                && body.contains("\"licenseType\":\"006\""));
        JsonObject company = server().store().company(server().store().userByMobile("13810160001").companyId);
        assertEquals("某某运输有限公司", Json.str(company, "name"));
        assertEquals("91110105MA00ABCD1X", Json.str(company, "creditCode"));
        // The company stores both licences: the business licence and the permit.
        assertEquals(2, company.getAsJsonArray("licenseVos").size());
    }

    /**
     * F17: my company; the business licence re-uploaded from it (read by OCR) and the road transport permit re-uploaded,
     * each sent as the company record with only its own licence; the upload help.
     */
    @Test
    public void companyDetailsAndLicenceReupload() throws Exception {
        signIn("13810170001", "某某物流有限公司", true);
        // The controller is kept so the screen can later be paused and resumed.
        org.robolectric.android.controller.ActivityController<BusinessActivity> mine = Robolectric.buildActivity(BusinessActivity.class).setup();
        BusinessActivity screen = mine.get();
        assertTrue(settle(() -> "某某物流有限公司".equals(((TextView) screen.findViewById(R.id.tx_name)).getText().toString())));
        // The signed-in company starts with its business licence certified.
        assertEquals("已认证", ((TextView) screen.findViewById(R.id.tx_yyzz_status)).getText().toString());
        tap(screen.findViewById(R.id.bn_help));
        next(UploadHelpActivity.class);

        tapAgain(screen.findViewById(R.id.bn_yyzz));
        LicenseYYZZActivity licence = next(LicenseYYZZActivity.class);
        upload(R.id.bn_all_yyzz, Photos.png("yyzz2", "enterprise_NAME_CH=某某物流集团有限公司", "enterprise_ID=91110105MA00XYZW2K",
                "enterprise_OWNER=张一", "enterprise_VALID_DATE_START=2021年03月04日", "enterprise_VALID_DATE_END=2041年03月03日"));
        // The OCR'd credit code lands in the licence's serialNumber.
        assertTrue(settle(() -> licence.getLicense() != null && "91110105MA00XYZW2K".equals(Json.str(licence.getLicense(), "serialNumber"))));
        tapAgain(licence.findViewById(R.id.bn_confirm));
        SuccessActivity done = next(SuccessActivity.class);
        assertTrue(texts(done.findViewById(android.R.id.content)).contains("您已提交营业执照，请耐心等待审核"));
        String body = sent("/company/compApp/v1/update").get(0);
        // The update carries only the business licence (005), with issueTime taken from
        // 2021年03月04日 as 2021-03-04.
        assertTrue(body, body.contains("\"licenseType\":\"005\"") && !body.contains("\"006\"") && body.contains("\"issueTime\":\"2021-03-04\""));
        JsonObject company = server().store().company(server().store().userByMobile("13810170001").companyId);
        assertEquals("某某物流集团有限公司", Json.str(company, "name"));
        assertEquals("91110105MA00XYZW2K", Json.str(company, "creditCode"));
        int asked = server().requests().size();
        mine.pause().resume();                                  // back on my company: reloaded
        // Resuming issues new requests and shows the new company name.
        assertTrue(settle(() -> server().requests().size() > asked && answered(screen.getViewModel())
                && "某某物流集团有限公司".equals(((TextView) screen.findViewById(R.id.tx_name)).getText().toString())));

        tapAgain(screen.findViewById(R.id.bn_dlys));
        LicenseDLYSActivity permit = next(LicenseDLYSActivity.class);
        upload(R.id.bn_all_dlys, Photos.png("dlys2", "x=1"));
        // The permit upload must yield a photo id before confirm is enabled.
        assertTrue(settle(() -> !permit.getId().isEmpty() && permit.findViewById(R.id.bn_confirm).isEnabled()));
        tapAgain(permit.findViewById(R.id.bn_confirm));
        next(SuccessActivity.class);
        // The second update is the permit's, carrying its photo id and no 005 licence.
        String sentPermit = sent("/company/compApp/v1/update").get(1);
        assertTrue(sentPermit, sentPermit.contains("\"photos\":\"" + permit.getId() + "\"") && !sentPermit.contains("\"005\""));
        String kept = "";
        for (com.google.gson.JsonElement e : company.getAsJsonArray("licenseVos"))
            if ("006".equals(Json.str(e.getAsJsonObject(), "licenseType"))) kept = Json.str(e.getAsJsonObject(), "photos");
        assertEquals(permit.getId(), kept);
        // The permit update leaves the name from the licence update in place.
        assertEquals("某某物流集团有限公司", Json.str(company, "name"));
    }
}
