/*
 * Robolectric tests that drive AppealActivity against the backend returned by server(). The upload
 * test sends a generated card PNG through the activity's OBS view model and waits for its URL in
 * the appeal view model's photo list. It checks that the backend stored the same bytes, then
 * passes that URL to face-side and back-side ID-card OCR through callbacks on the OCR view model.
 * The share test opens DialogShareApp with a share URL taken from preferences, then counts the
 * WeChat SDK's log lines for both send helpers.
 */
package com.company.transport.jobs.home;

import static com.company.transport.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import androidx.lifecycle.ViewModelProvider;
import backend.Backend;
import com.company.core.util.SharedPreferencesUtils;
import com.company.transport.Photos;
import com.company.transport.R;
import com.company.transport.appeal.AppealActivity;
import com.company.transport.component.DialogShareApp;
import com.company.transport.entity.IDCard;
import com.company.transport.util.OBSViewModel;
import com.company.transport.util.OCRViewModel;
import com.company.transport.util.WXUtilKt;
import org.robolectric.shadows.ShadowLog;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A14–A15: the upload chain with OCR, and the WeChat share. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UploadShareTest {

    /**
     * Gives the current test's Application, used here to build the preferences helper.
     */
    private static Context app() { return RuntimeEnvironment.getApplication(); }

    @Test
    public void a14UploadStoresTheImageAndOcrReadsIt() throws Exception {
        Backend server = server();
        signIn("13500000141", null, false);
        AppealActivity host = Robolectric.buildActivity(AppealActivity.class).setup().get();
        OBSViewModel obs = host.obsViewModel;
        // The provider is scoped to the host activity, so it returns the same OCRViewModel
        // instance that any other lookup with this activity as owner would get.
        OCRViewModel ocr = new ViewModelProvider(host).get(OCRViewModel.class);
        // The name and number put into the image are the values the face OCR must return below.
        File card = Photos.png("card", "name=王五", "num=110101199001011234", "sex=男");
        obs.upload(card.getPath());
        // The list is read only once, before the upload finishes, so the wait below succeeds only
        // if the URL is added to this same list object.
        java.util.List<String> urls = host.appealViewModel.getPhotos().getValue();   // the dialog's image callback
        assertTrue(settle(() -> urls.size() == 1));
        String url = urls.get(0);
        assertTrue(url, url.startsWith(server.url()));
        // Arrays.equals compares contents, since equals on arrays compares identity. The check
        // passes if any stored object matches the file byte for byte.
        assertTrue(server.store().objects.values().stream().anyMatch(b -> java.util.Arrays.equals(b, readAll(card))));

        // A one-element array lets the lambda hand back its result, because a captured local must
        // be effectively final.
        IDCard[] card0 = new IDCard[1];
        // The callback is a Kotlin function returning Unit, so the Java lambda returns
        // Unit.INSTANCE. It is registered before idcardFace is called so that the answer cannot
        // arrive unheard.
        ocr.getIdcardFace().setSuccess(c -> { card0[0] = c; return kotlin.Unit.INSTANCE; });   // as the certification screen listens
        ocr.idcardFace(url);
        assertTrue(settle(() -> card0[0] != null));
        IDCard read = card0[0];
        assertEquals("王五", read.getName());
        assertEquals("110101199001011234", read.getNum());

        String[] refused = new String[1];
        ocr.getIdcardBack().setCallback((code, message) -> { refused[0] = code + " " + message; return kotlin.Unit.INSTANCE; });
        ocr.idcardBack(url);   // the face side has no validity dates
        assertTrue(settle(() -> refused[0] != null));
        // The callback joins the code and the message with one space, so this is code 500 with the
        // server's message.
        assertEquals("500 图片无法识别", refused[0]);
    }

    /**
     * Wraps the checked exception so that readAll can be called inside the stream lambda above,
     * which cannot throw checked exceptions.
     */
    private static byte[] readAll(File f) {
        try { return Files.readAllBytes(f.toPath()); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    @Test
    public void a15ShareAppQrCodeAndWebPageToWeChat() throws Exception {
        server();
        SharedPreferencesUtils preferences = new SharedPreferencesUtils(app());
        // Set before the dialog is built, and read again below as the link passed to both WeChat
        // sends.
        preferences.setShareUrl("https://app-download.company.example/");
        AppealActivity host = Robolectric.buildActivity(AppealActivity.class).setup().get();
        DialogShareApp share = new DialogShareApp(host);
        share.init();
        share.showDialog();
        // Runs the main-thread work the dialog posted, so that its views exist before find looks
        // them up.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView code = (ImageView) find(R.id.im_code);
        assertTrue(settle(() -> code.getDrawable() != null));
        tap(find(R.id.bn_hy));   // no storage permission yet: it is asked for and the dialog stays
        // The check uses contains, so the request may also ask for other permissions.
        assertTrue(java.util.Arrays.asList(shadowOf(host).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertTrue(code.isShown());

        // Clears earlier log lines so that only lines from the two sends below are counted.
        ShadowLog.clear();
        WXUtilKt.sendToHy(host, preferences.getShareUrl(), "明天运企业端", "货源运力一站找");
        WXUtilKt.sendToPyq(host, preferences.getShareUrl(), "明天运企业端", "货源运力一站找");
        long reached = ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream()
                .filter(l -> l.msg.contains("sendReq failed for wechat app signature check failed")).count();
        assertEquals("both requests reach the SDK, which stops at the missing WeChat app", 2, reached);
        share.release();
    }
}
